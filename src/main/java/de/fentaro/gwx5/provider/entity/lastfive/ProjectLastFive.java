package de.fentaro.gwx5.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Project;
import de.fentaro.json.JSONObject;

/**
 * The last opened projects.
 */
public class ProjectLastFive extends BaseLastFiveEntity {
	/**
	 * Construct a new entity based on a existing one
	 * 
	 * @param detailsEntity
	 */
	public ProjectLastFive(BaseDetailsEntity detailsEntity) {
		super(detailsEntity);
	}

	@Override
	protected void markNullDate(JSONObject fields, ContentValues cv) {
		// -1 marks a missing start date
		if (!fields.has(Project.STARTDATE.name)) {
			// Writes -1 only when the key is absent. A key that is present, whatever its value,
			// skips this.
			cv.put(Project.STARTDATE.name, -1);
		}
	}
}
