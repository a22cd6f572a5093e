/*
 * Caches campus events in the rwthevent table, listed per field from a fixed campus endpoint and
 * fetched with getArray directly. After a single event is fetched through the base queryNet, its
 * values are also written into the matching row of the campus event search cache, which this class
 * returns as its search entity.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.json.JSONArray;

import java.util.Set;

public class CampusEvent extends BaseDetailsEntity {

    /* specific json fields */
    public static final DatabaseField RWEV_TYPE = new DatabaseField("RWEV_TYPE", "TEXT");
    public static final DatabaseField RWEV_TERM = new DatabaseField("RWEV_TERM", "TEXT");
    public static final DatabaseField RWEV_TITLEGER = new DatabaseField("RWEV_TITLEGER", "TEXT");
    public static final DatabaseField RWEV_COURSENUMBER = new DatabaseField("RWEV_COURSENUMBER", "TEXT");
    public static final DatabaseField RWEV_SWS = new DatabaseField("RWEV_SWS", "TEXT");
    public static final DatabaseField RWEV_ECTS = new DatabaseField("RWEV_ECTS", "TEXT");
    public static final DatabaseField RWEV_LANGUAGE = new DatabaseField("RWEV_LANGUAGE", "TEXT");
    public static final DatabaseField RWEV_DESCRGER = new DatabaseField("RWEV_DESCRGER", "TEXT");
    public static final DatabaseField RWEV_PREDECESSOR = new DatabaseField("RWEV_PREDECESSOR", "TEXT");

    public CampusEvent() {
        super("rwthevent", false, new DatabaseField[]{
                DELETE_MARK, ACCOUNT_ID, GGUID,
                RWEV_TYPE, RWEV_TERM, RWEV_TITLEGER, RWEV_COURSENUMBER, RWEV_SWS, RWEV_ECTS, RWEV_LANGUAGE, RWEV_DESCRGER, RWEV_PREDECESSOR, ETAG, SERVER_SORT_ORDER
        },
        new Set[] {
                newSet(new DatabaseField[]{ACCOUNT_ID, GGUID})
        },
        new DatabaseField[]{GGUID, RWEV_TITLEGER, RWEV_TYPE}
        );
    }

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/geteventsbyfield";
	}

    @Override
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        // Same rule as for chronologies: at least one arg is required, and the result is null for
        // several args or for a first arg of "_campus".
        return (selectionArgs.length > 1 || selectionArgs[0].equals("_campus")) ? null : selectionArgs;
    }

    @Override
    protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
        return getArray(restPath, queryParameters);
    }

    @Override
    protected QueryParameter<String>[] getQueryParametersForQueryListNet(final String[] selectionArgs, final String sortOrder) {
        // The layout is parent, page, field id. For example, {p, "2", f} sends fieldgguid=f,
        // page=2 and the session's rows per page. With a single arg the result is null and no
        // parameters are sent.
        boolean hasIdAndPage = selectionArgs.length > 1;
        // the field gguid is passed as the last selection arg
        QueryParameter params[] = hasIdAndPage ?
                new QueryParameter[]{
                        new QueryParameter<>("fieldgguid", selectionArgs[selectionArgs.length - 1]),
                        new QueryParameter<>("page", selectionArgs[1]),
                        new QueryParameter<>("entries-per-page", "" + getSessionRowsPerPage()),
                } : null;
        return params;

    }


    @Override
    public BaseSearchEntity getSearchForDetails() {
        // Being non-null, this makes the base queryNet update the matching search row after each
        // successful event fetch that wrote values.
        return getEntities().campusEventSearch;
    }

}
