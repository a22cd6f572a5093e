/*
 * Category views of the parent entity, cached in table opportunity_category and loaded from
 * gwopportunity/view.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class OpportunityCategory extends BaseCategoryEntity {
	
	public OpportunityCategory(BaseDetailsEntity parent) {
		super(parent, "opportunity", "gwopportunity/view");
	}
}
