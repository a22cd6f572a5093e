/*
 * Asks the user to confirm, running a replaceable confirm command on yes and the cancel command on
 * no.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.NullCommand;

public class ConfirmationDialog extends MessageDialog {

    private Command confirmCommand;

    public ConfirmationDialog() {
        title = context.getString(R.string.are_you_sure);

        confirmCommand = new NullCommand();

        addXButtonToTop();
        addYesButton(new Command() {
            @Override
            public void execute() {
                // Reads the field at click time, so a command set later through setConfirmCommand
                // is the one that runs.
                confirmCommand.execute();
            }
        });
        addNoButton(cancelCommand);
    }

    public void setConfirmCommand(Command confirmCommand) {
        this.confirmCommand = confirmCommand;
    }

}
