package de.fentaro.gwx5.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Executes several commands in order. Very useful for Asynchron processes
 * See {@link #execute()} for details. 
 * 
 * Note, that there must be no cyclic relations between commands.
 * A command must not be used in more than one compositeCommand and not twice
 * in two different compositeCommands. 
 */
public class CompositeCommand extends Command {

	private List<Command> commands;
	/**
	 * Position of the current child. It is -1 before the first execute(), and each execute() call
	 * advances it by one.
	 */
	private int index = -1;

	public CompositeCommand(Command... commands) {
		this.commands = new ArrayList<Command>(Arrays.asList(commands));
		for (Command command : commands) {
			setCompositeCommand(command);
		}
	}

	public void addCommand(Command command) {
		setCompositeCommand(command);
		commands.add(command);
	}

	private void setCompositeCommand(Command command) {
		// Makes this composite the child's successor, so the child's done() calls execute() here
		// and the next child starts.
		command.setCommandToNotifyWhenDone(this);
	}

	
	/**
	 * Executes sub-commands in the order. Initially stars the first command.
	 * If 'done()' is called, this is notified by the sub command and the next
	 * child-command is started. If the following command is an asynchron command
	 * the next command and its executed in the 'done()' call itself.
	 */
	@Override
	public void execute() {
		index++;
		if (index < commands.size()) {
			Command command = commands.get(index);
			command.execute();
			// A synchronous child is followed at once by a recursive call. An asynchronous one is
			// followed only when it calls done().
			if (!command.isAsynchron()) {
				execute();
			}
		}
	}
	

	/**
	 * Resets the CompositeCommand to its initial state.
	 */
	@Override
	public void reset() {
		index = -1;
	}

}
