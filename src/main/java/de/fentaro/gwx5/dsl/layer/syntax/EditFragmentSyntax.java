package de.fentaro.gwx5.dsl.layer.syntax;

import de.fentaro.gwx5.orm.entities.BaseEntityORM;

/**
 * Extends NameSyntax, so both steps are optional. parent returns NameSyntax, so withDarkener must
 * come before parent.
 */
public interface EditFragmentSyntax extends NameSyntax {

	/**
	 * Sets the parent Entity for this Layer.
	 * 
	 * @param parent
	 *            Parent Entity
	 * @return NameSyntax
	 */
	NameSyntax parent(BaseEntityORM parent);

	/**
	 * Pushes the current fragment to the background.
	 * 
	 * @return EditFragmentSyntax
	 */
	EditFragmentSyntax withDarkener();
}
