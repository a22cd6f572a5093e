/*
 * Project search that stores -1 as STARTDATE for cached rows lacking a start date from the server.
 * Querying and caching are inherited.
 */
package de.fentaro.gwx5.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Project;
import de.fentaro.json.JSONObject;

/**
 * Project specific search routine
 */
public class ProjectSearch extends BaseSearchEntity {

    public ProjectSearch(BaseDetailsEntity parent) {
        super(parent);
    }

    @Override
    protected void markNullDate(JSONObject jsonFields, ContentValues values) {
        if (!jsonFields.has(Project.STARTDATE.name))
            values.put(Project.STARTDATE.name, -1);
    }

}
