/*
 * Base for commands whose work runs only while the controller grants the browser event lock.
 * executePreventBrowserEvent is skipped when the lock is refused, and the lock is released even if
 * it throws.
 */
package de.fentaro.gwx5.command;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.controller.Controller;

public abstract class CommandWithEventLock extends Command {

	private final Controller controller;

	public CommandWithEventLock(Controller controller) {
		if (controller == null) {
			throw new Defect();
		}
		this.controller = controller;
	}

	@Override
	public void execute() {
		if (controller.getEventLock(Controller.ACTIVITY_ID_BROWSER)) {
			try { 
				executePreventBrowserEvent();
			} finally {
				controller.freeEventLock();
			}
		}		
	}

	abstract public void executePreventBrowserEvent();

}
