package de.fentaro.gwx5.command;

import de.fentaro.gwx5.Defect;

import java.io.Serializable;

/**
 * Commands are used to wrap special actions, especially click listener.
 * Commands can support asyc processes, that are started by {@link #execute()}.
 * After completion of that process, {@link #done()} must be called.
 */
public abstract class Command implements Serializable {

	/**
	 * Set by CompositeCommand when this command is added to it. done() and reset() pass on to it.
	 */
	private Command nextCommand = null;
	/**
	 * When true, a CompositeCommand does not move on after execute(). The command must call done()
	 * itself to continue the chain.
	 */
	private boolean asynchron = false;
	
	public static final Command nullCommand = new Command() {
		@Override
		public void execute() {
			// nothing to do
		}
	};

	protected boolean isAsynchron() {
		return asynchron;
	}

	protected void asynchron() {
		this.asynchron = true;
	}

	/**
	 * Package-private, so only classes in this package can link a command to its successor.
	 */
	final void setCommandToNotifyWhenDone(Command nextCommand) {
		this.nextCommand = nextCommand;
	}

	/**
	 * Must be called by asynchronous executions.
	 * @throws Defect if command is not asynchron
	 */
	public final void done() {
		if (!isAsynchron()) {
			throw new Defect();
		}
		if (nextCommand != null) {
			nextCommand.execute();
		}
	}

	/**
	 * Must be implemented by composite commands to reset their status.
	 */
	public void reset() {
		if (!isAsynchron()) {
			throw new Defect();
		}
		if (nextCommand != null) {
			nextCommand.reset();
		}
	}
	
	/**
	 * Implement this method handle the click event.
	 */
	abstract public void execute();

}
