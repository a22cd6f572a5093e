package de.fentaro.gwx5.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.json.JSONObject;

/**
 * The last opened tasks.
 */
public class TaskLastFive extends BaseLastFiveEntity {
	/**
	 * Construct a new entity based on a existing one
	 * 
	 * @param detailsEntity
	 */
	public TaskLastFive(BaseDetailsEntity detailsEntity) {
		super(detailsEntity);
	}

	@Override
	protected void markNullDate(JSONObject fields, ContentValues cv) {
		// -1 marks a missing start date
		if (!fields.has(Task.START_DT.name)) {
			// Writes -1 only when the key is absent. A key that is present, whatever its value,
			// skips this.
			cv.put(Task.START_DT.name, -1);
		}
	}
}
