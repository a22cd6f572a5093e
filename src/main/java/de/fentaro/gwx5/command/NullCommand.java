package de.fentaro.gwx5.command;

/**
 * Useful, e.g., in case where commands are lazy initialized.
 */
public class NullCommand extends Command {

	/**
	 * Does nothing, so callers can execute it without a null check.
	 */
	@Override
	public void execute() {
		// nothing to do
	}

}
