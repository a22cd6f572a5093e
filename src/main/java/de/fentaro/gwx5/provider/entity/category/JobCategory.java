/*
 * Category views of the parent entity, cached in table job_category and loaded from task/view.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class JobCategory extends BaseCategoryEntity {
	public JobCategory(final BaseDetailsEntity parent) {
		super(parent, "job", "task/view");
	}
}
