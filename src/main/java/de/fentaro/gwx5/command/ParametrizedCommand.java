package de.fentaro.gwx5.command;

import de.fentaro.gwx5.Defect;

/**
 * Capsules code that could be executed later.
 *
 * @param <T> the type of the argument
 */
public abstract class ParametrizedCommand<T> extends Command {

	/**
	 * Can be given in the constructor or through set(). execute() throws Defect while it is null.
	 */
	private T parameter;
	
	/**
	 * Does nothing.
	 */
	public static final ParametrizedCommand nullCommand = new ParametrizedCommand<Object>(new Object()) {
		// The no-argument execute() is final, so this instance is given a non-null parameter
		// up front to keep it from throwing Defect.
		@Override
		public void execute(Object p) {
			// nothing to do
		}
	};

	public ParametrizedCommand() {
		// For subclasses that have no construct-time parameter
	}

	public ParametrizedCommand(T parameter) {
		this.parameter = parameter;
	}

	/**
	 * Remember a parameter for later use.
	 * Should only be called once, directly before execute()
	 * @param parameter
	 * @return itself
	 */
	public ParametrizedCommand<T> set(T parameter) {
		this.parameter = parameter;
		return this;
	}

	@Override
	final public void execute() {
		if (this.parameter == null) {
			// The parameter can be set in the constructor or by calling 
			// set(parameter)
			throw new Defect();
		}
		execute(this.parameter);
	}

	abstract protected void execute(T parameter);

}
