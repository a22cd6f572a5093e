package de.fentaro.gwx5.command.wrapper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.fentaro.gwx5.command.Command;

/**
 * Helper which posts the wrapped command as a message, so that it is executed
 * later and outside of the current call.
 * 
 * Commands are executed on the UI-Thread.
 */
public class MessageWrapperCommand extends Command {

	/**
	 * Bound to the main looper, so wrapped commands run on the UI thread even when execute() is
	 * called from another thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Command command = (Command) msg.obj;
			command.execute();
		}
	};
	private final Command command;

	public MessageWrapperCommand(Command command) {
		this.command = command;
	}

	@Override
	public void execute() {
		// Returns at once. The wrapped command runs later, in its own message-loop pass.
		call(handler);
	}

	private void call(Handler handler) {
		Message message = Message.obtain();
		message.setTarget(handler);
		message.obj = command;
		message.sendToTarget();
	}

}
