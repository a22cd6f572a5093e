/*
 * Searches campus appointments through the inherited search flow, which parses the view from the
 * URI, calls the server, caches the rows and answers from the cache. Only the request parameters
 * are built here.
 */
package de.fentaro.gwx5.provider.entity.search;

import android.content.Context;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Campus Appointment specific search routine
 */
public class CampusAppointmentSearch extends BaseSearchEntity {

    public CampusAppointmentSearch(BaseDetailsEntity parent) {
        super(parent);
    }

    /**
     * Replaces the base parameters and has no contact-person branch, so all five parameters,
     * paging included, are always sent.
     */
    @Override
    protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] passedInSelectionArgs, String passedInSortOrder, String searchExp, StringBuilder selectColoumns) {
        QueryParameter[] qp = new QueryParameter[5];
        qp[0] = new QueryParameter<>("fields", projection == null ? getFieldString(queryFields) : selectColoumns);
        // The cleaned search expression goes out under the key "room" rather than "search".
        qp[1] = new QueryParameter<String>("room", searchExp);
        // Index 2 must hold the page number, because queryNet parses the same element as the cache
        // page.
        qp[2] = new QueryParameter<String>("page", passedInSelectionArgs[2]);
        qp[3] = new QueryParameter<>("entries-per-page", getSessionRowsPerPage());
        qp[4] = new QueryParameter<String>("order-by", passedInSortOrder);
        return qp;
    }

}
