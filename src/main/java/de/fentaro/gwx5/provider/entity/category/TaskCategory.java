/*
 * Sets up task category views with a fixed table prefix and rest path.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class TaskCategory extends BaseCategoryEntity {
	public TaskCategory(BaseDetailsEntity parent) {
		// The prefix "task" makes the table name "task_category".
		super(parent, "task", "todo/view");
	}
}
