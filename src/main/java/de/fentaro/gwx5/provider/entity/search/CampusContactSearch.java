/*
 * Searches campus contacts, sending a fixed lecturer flag with each request. All other steps, such
 * as caching and sorting, are inherited.
 */
package de.fentaro.gwx5.provider.entity.search;

import android.content.Context;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Campus Contact specific search routine
 */
public class CampusContactSearch extends BaseSearchEntity {

    public CampusContactSearch(BaseDetailsEntity parent) {
        // The "_campus" suffix gives this search its own table, named after the parent table plus
        // "_search_campus". Its cached rows therefore stay apart from other searches on the same
        // parent.
        super(parent, "_campus");
    }

    @Override
    protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] passedInSelectionArgs, String passedInSortOrder, String searchExp, StringBuilder selectColoumns) {
        QueryParameter[] qp = new QueryParameter[6];
        qp[0] = new QueryParameter<>("fields", projection == null ? getFieldString(queryFields) : selectColoumns);
        qp[1] = new QueryParameter<String>("search", searchExp);
        // The flag is the constant "1" and does not depend on the caller's arguments.
        qp[2] = new QueryParameter<String>("lecturer", "1");
        qp[3] = new QueryParameter<String>("page", passedInSelectionArgs[2]);
        // Paging parameters come after the flag, so the array needs six slots.
        qp[4] = new QueryParameter<>("entries-per-page", getSessionRowsPerPage());
        qp[5] = new QueryParameter<String>("order-by", passedInSortOrder);
        return qp;
    }

}
