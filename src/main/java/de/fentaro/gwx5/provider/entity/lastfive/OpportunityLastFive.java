package de.fentaro.gwx5.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.json.JSONObject;

/**
 * The last opened opportunities.
 */
public class OpportunityLastFive extends BaseLastFiveEntity {
	/**
	 * Construct a new entity based on a existing one
	 * 
	 * @param detailsEntity
	 */
	public OpportunityLastFive(BaseDetailsEntity detailsEntity) {
		super(detailsEntity);
	}

	@Override
	protected void markNullDate(JSONObject fields, ContentValues cv) {
		// -1 marks a missing start date
		if (!fields.has(Opportunity.START_DT.name)) {
			// Writes -1 only when the JSON has no start-date key. A present key, whatever its
			// value, is left alone.
			cv.put(Opportunity.START_DT.name, -1);
		}
	}
}
