/*
 * Category views of the parent entity, cached in table address_category and loaded from
 * address/view.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class ContactCategory extends BaseCategoryEntity {
	public ContactCategory(final BaseDetailsEntity parent) {
		super(parent, "address", "address/view");
	}
}
