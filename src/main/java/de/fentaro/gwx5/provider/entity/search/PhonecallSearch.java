/*
 * Search that writes -1 into the column named by Opportunity.START_DT whenever a server row lacks
 * that key. All other search behaviour is inherited.
 */
package de.fentaro.gwx5.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.json.JSONObject;

/**
 * Standard Activity search routine
 */
public class PhonecallSearch extends BaseSearchEntity {

    public PhonecallSearch(BaseDetailsEntity parent) {
        super(parent);
    }

    @Override
    protected void markNullDate(JSONObject jsonFields, ContentValues values) {
        if (!jsonFields.has(Opportunity.START_DT.name))
            values.put(Opportunity.START_DT.name, -1);
    }
}
