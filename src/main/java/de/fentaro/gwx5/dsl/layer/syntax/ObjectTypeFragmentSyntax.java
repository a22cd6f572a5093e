package de.fentaro.gwx5.dsl.layer.syntax;

import de.fentaro.gwx5.core.entity.ObjectType;

/**
 * Combines the main and cockpit steps, so with(ObjectType) is optional. openedFromGbtFile returns
 * this same step and can come first.
 */
public interface ObjectTypeFragmentSyntax extends MainFragmentSyntax,
		CockpitFragmentSyntax {
	/**
	 * Sets the ObjectType for this Layer.
	 * 
	 * @param objectType
	 *            ObjectType
	 * @return MainFragmentSyntax
	 */
	MainFragmentSyntax with(ObjectType objectType);

	/**
	 * Sets additional flag. Is used while opening the GBT file.
	 * 
	 * @return ObjectTypeFragmentSyntax
	 */
	ObjectTypeFragmentSyntax openedFromGbtFile();
}
