package de.fentaro.gwx5.interfaces;

/** Resolves string resource values by id. */
public interface IResources {
	
	/**
	 * Calling with no formatArgs passes an empty array, not null.
	 */
	public String getString(int id, Object... formatArgs);
}
