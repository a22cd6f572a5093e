package de.fentaro.gwx5.dsl.layer.syntax;

import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;

/**
 * parent and linktTo both return NameSyntax, so only one of them can be given.
 */
public interface NewFragmentSyntax extends NameSyntax {
	/**
	 * Sets the parent Entity for this Layer.
	 * 
	 * @param parent
	 *            Parent Entity
	 * @return NameSyntax
	 */
	NameSyntax parent(BaseEntityORM parent);

	/**
	 * Sets the link to Entity for this Layer.
	 * 
	 * @param linkTo
	 *            Link to Entity
	 * @return NameSyntax
	 */
	NameSyntax linktTo(GwObject linkTo);
}
