/*
 * Keeps a set of targets and runs a command on each: every target is handed to the same command
 * object with set and then executed. Adding a target twice has no effect, and the order of
 * execution is that of the HashSet.
 */
package de.fentaro.gwx5.adapter.control;

import de.fentaro.gwx5.command.ParametrizedCommand;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Holder<T> {
	private Set<T> valueControls = new HashSet<T>();
	
	public void set(T control) {
		valueControls.add(control);
	}
	
	public void unset(T control) {
		valueControls.remove(control);
	}

	public void execute(ParametrizedCommand<T> command) {
		for(Iterator<T> iter = valueControls.iterator(); iter.hasNext();) {
			command.set(iter.next());
			command.execute();
		}
	} 
}
