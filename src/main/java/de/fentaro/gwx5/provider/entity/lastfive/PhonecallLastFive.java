package de.fentaro.gwx5.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.json.JSONObject;

/**
 * The last opened phonecalls.
 */
public class PhonecallLastFive extends BaseLastFiveEntity {
	/**
	 * Construct a new entity based on a existing one
	 * 
	 * @param detailsEntity
	 */
	public PhonecallLastFive(BaseDetailsEntity detailsEntity) {
		super(detailsEntity);
	}

	@Override
	protected void markNullDate(JSONObject fields, ContentValues cv) {
		// -1 marks a missing start date
		if (!fields.has(Opportunity.START_DT.name)) {
			// The column name comes from Opportunity.START_DT. -1 is written only when the JSON
			// lacks that key.
			cv.put(Opportunity.START_DT.name, -1);
		}
	}
}
