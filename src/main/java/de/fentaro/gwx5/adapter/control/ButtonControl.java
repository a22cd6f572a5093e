/*
 * A button row that shows its title and, when a real command is set, runs it on click, either
 * directly or after a confirmation dialog. With the default NullCommand no click listener is
 * attached, so setClickCommand must be called before convertView for the row to respond. Setting a
 * non-empty confirm message turns confirmation on, and a missing message falls back to the
 * localized are_you_sure string.
 */
package de.fentaro.gwx5.adapter.control;

import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.NullCommand;
import de.fentaro.gwx5.fragment.dialog.flexible.ConfirmationDialog;
import de.fentaro.gwx5.util.Utility;

public class ButtonControl extends Control {

    private String confirmMessage = null;
    private Command clickCommand = new NullCommand();
    private boolean needConfirm = false;

    public ButtonControl(String title) {
        super(19);
        this.itemType = 1;
        this.title = title;
    }

    /**
     * Only switches confirmation on, never off: an empty or null message leaves needConfirm
     * unchanged, and a later setNeedConfirm(false) overrides it.
     */
    public void setConfirmMessage(String message) {
        this.confirmMessage = message;
        if (Utility.isNotEmpty(message)) {
            needConfirm = true;
        }
    }

    public void setClickCommand(Command clickCommand) {
        this.clickCommand = clickCommand;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    @Override
    public void convertView(View v) {
        TextView title = (TextView) v.findViewById(R.id.item_title);
        title.setText(getTitle());
        if (!(clickCommand instanceof NullCommand)) {
            bindCommandToClick(v);
        }
    }

    private void bindCommandToClick(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needConfirm) {
                    showConfirmationDialog();
                } else {
                    clickCommand.execute();
                }
            }
        });
    }

    /**
     * The dialog receives the same command and is shown through the adapter's fragment manager, so
     * the adapter and its fragment must be set by the time the row is clicked.
     */
    private void showConfirmationDialog() {
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setMessage(getConfirmMessage());
        confirmationDialog.setConfirmCommand(clickCommand);
        confirmationDialog.show(adapter.getFragment().getFragmentManager());
    }

    /**
     * Resolved lazily and cached, so the resource string is looked up only on the first
     * confirmation and the context must be available then.
     */
    private String getConfirmMessage() {
        if (confirmMessage == null) {
            confirmMessage = context.getString(R.string.are_you_sure);
        }
        return confirmMessage;
    }

    @Override
    public void detachView(View v) {
        v.setOnClickListener(null);
        v.setClickable(false);
    }
}
