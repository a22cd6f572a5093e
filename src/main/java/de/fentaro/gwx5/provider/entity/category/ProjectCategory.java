/*
 * Category views of the parent entity, cached in table project_category and loaded from
 * project/view.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class ProjectCategory extends BaseCategoryEntity {

	public ProjectCategory(final BaseDetailsEntity parent) {
		super(parent, "project", "project/view");
	}
}
