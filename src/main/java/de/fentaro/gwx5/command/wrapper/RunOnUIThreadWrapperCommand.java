package de.fentaro.gwx5.command.wrapper;

import android.os.Handler;
import android.os.Looper;

import de.fentaro.gwx5.command.Command;

/**
 * Runs the wrapped command on the UI thread. execute() returns at once; the command runs when the
 * main looper reaches it.
 */
public class RunOnUIThreadWrapperCommand extends Command {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final Command command;

	public RunOnUIThreadWrapperCommand(Command command) {
		this.command = command;
	}

	@Override
	public void execute() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				command.execute();
			}
		});
	}

}
