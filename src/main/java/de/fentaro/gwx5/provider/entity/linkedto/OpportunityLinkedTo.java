package de.fentaro.gwx5.provider.entity.linkedto;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.json.JSONObject;

/**
 * The opportunities linked to another item.
 */
public class OpportunityLinkedTo extends BaseLinkedToEntity {

	/**
	 * Construct a new entity based on a existing one
	 * 
	 * @param entity
	 */
    public OpportunityLinkedTo(BaseDetailsEntity entity) {
		super(entity);
	}

	@Override
    protected void markNullDate(JSONObject jsonFields, ContentValues cv) {
		// -1 marks a missing start date
		if (!jsonFields.has(Opportunity.START_DT.name)) {
			// Writes -1 only when the JSON lacks the start-date key. A present key, whatever its
			// value, skips this branch.
			cv.put(Opportunity.START_DT.name, -1);
		}
	}
}
