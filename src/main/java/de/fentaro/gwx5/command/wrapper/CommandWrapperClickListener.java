/*
 * Adapts a command to an Android click listener, running the command on each click; the clicked
 * view is ignored.
 */
package de.fentaro.gwx5.command.wrapper;

import android.view.View;

import de.fentaro.gwx5.command.Command;

/**
 * Convenience class to deal with command pattern
 */
public class CommandWrapperClickListener implements View.OnClickListener {

	private Command command;

	public CommandWrapperClickListener(Command command) {
		this.command = command;
	}

	@Override
	public void onClick(View v) {
		command.execute();
	}

}
