/*
 * Category views of the parent entity, cached in table gwphonecall_category and loaded from
 * gwphonecall/view.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class PhonecallCategory extends BaseCategoryEntity {
	
	public PhonecallCategory(final BaseDetailsEntity parent) {
		super(parent, "gwphonecall" , "gwphonecall/view");
	}
}
