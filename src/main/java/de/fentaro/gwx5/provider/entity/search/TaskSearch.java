/*
 * Task search that writes -1 into the start date column of cached rows whose server data omits
 * START_DT. Querying, caching and sorting are inherited.
 */
package de.fentaro.gwx5.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.json.JSONObject;

/**
 * Standard Activity search routine
 */
public class TaskSearch extends BaseSearchEntity {

    public TaskSearch(BaseDetailsEntity parent) {
        super(parent);
    }

    @Override
    protected void markNullDate(JSONObject jsonFields, ContentValues values) {
        if (!jsonFields.has(Task.START_DT.name))
            values.put(Task.START_DT.name, -1);
    }
}
