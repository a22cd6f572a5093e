/*
 * Job search that stores -1 in the start date column of cached rows whose server data has no start
 * date. Everything else is inherited.
 */
package de.fentaro.gwx5.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.json.JSONObject;

/**
 * Standard Job search routine
 */
public class JobSearch extends BaseSearchEntity {

    public JobSearch(BaseDetailsEntity parent) {
        super(parent);
    }

    @Override
    protected void markNullDate(JSONObject jsonFields, ContentValues values) {
        if (!jsonFields.has(Job.START_DT.name))
            values.put(Job.START_DT.name, -1);
    }

}
