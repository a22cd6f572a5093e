/*
 * Wraps any command so it runs only when the controller grants the browser event lock, and frees
 * the lock afterwards even if the command throws; when the lock is refused, the command is
 * skipped.
 */
package de.fentaro.gwx5.command.wrapper;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.controller.Controller;

public class EventLockWrapperCommand extends Command {
	
	private final Command command;
	private final Controller controller;

	public EventLockWrapperCommand(Command command, Controller controller) {
		if (controller == null) {
			throw new Defect();
		}
		this.command = command;
		this.controller = controller;
	}

	@Override
	public void execute() {
		if (controller.getEventLock(Controller.ACTIVITY_ID_BROWSER)) {
			try { 
				command.execute();
			} finally {
				controller.freeEventLock();
			}
		}		
	}

}
