package de.fentaro.gwx5.command;

import de.fentaro.gwx5.Defect;

/**
 * Capsules code that could be executed later.
 *
 */
public abstract class DoubleParametrizedCommand<T1, T2> extends Command {

	private T1 constructtimeParameter;
	private T2 runtimeParameter;
	private boolean hasConstructtimeParameter;

	public DoubleParametrizedCommand() {
		// For subclasses that have no construct-time parameter
	}

	public DoubleParametrizedCommand(T1 parameter) {
		this.constructtimeParameter = parameter;
		this.hasConstructtimeParameter = true;
	}

	/**
	 * Remember a runtime parameter for later use.
	 * Should only be called once, directly before execute()
	 * @param parameter
	 * @return itself
	 */
	public DoubleParametrizedCommand<T1, T2> set(T2 parameter) {
		// The value stays set after execute(), so a later execute() without set() uses it again.
		this.runtimeParameter = parameter;
		return this;
	}

	@Override
	final public void execute() {
		// Only the construct-time parameter is checked. The runtime parameter may still be null,
		// for example when set() was never called.
		if (hasConstructtimeParameter && constructtimeParameter == null) {
			// The construct-time parameter must be set in the constructor
			throw new Defect();
		}
		execute(constructtimeParameter, runtimeParameter);
	}

	abstract protected void execute(T1 p1, T2 p2);

}
