/*
 * Searches campus events by lecturer or title on a fixed external service path instead of the
 * parent's REST path. Requests carry the current term of the calling session and paging, but no
 * field list or order. Results still pass through the inherited caching and local sorting in
 * queryNet.
 */
package de.fentaro.gwx5.provider.entity.search;

import android.content.Context;
import android.os.Binder;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;

import java.io.IOException;

/**
 * Campus Event specific search routine
 */
public class CampusEventSearch extends BaseSearchEntity {
    /** The path to search at */
    public static final String EXTERNALSERVICE_CAMPUS_GETEVENTSBYLECTURERORTITLE = "/externalservice/campus/geteventsbylecturerortitle";

    public CampusEventSearch(BaseDetailsEntity parent) {
        super(parent);
    }



    @Override
    protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] passedInSelectionArgs, String passedInSortOrder, String searchExp, StringBuilder selectColoumns) {
        QueryParameter[] qp = new QueryParameter[4];
        qp[0] = new QueryParameter<String>("searchtext", searchExp);
        // Binder.getCallingPid picks the session of the process making the current provider call.
        // Outside a binder transaction it returns this process's own pid.
        qp[1] = new QueryParameter<String>("termgguid", mServerCalls.getSession(Binder.getCallingPid()).getSemesterGguid().idAsText);
        qp[2] = new QueryParameter<String>("page", passedInSelectionArgs[2]);
        qp[3] = new QueryParameter<>("entries-per-page", getSessionRowsPerPage());
        return qp;
    }

    /**
     * The view path is ignored. A view ID in the URI still selects the cache partition but does
     * not change the server path.
     */
    @Override
    protected String getRestPath(String viewPath) {
        return CampusEventSearch.EXTERNALSERVICE_CAMPUS_GETEVENTSBYLECTURERORTITLE;
    }

    /**
     * Fetches with getArray rather than the base getFullObjectList.
     */
    @Override
    protected JSONArray getJsonArrayFromWebservice(String restPath, QueryParameter[] qp) throws IOException, JSONException, ServerException {
        return getArray(restPath, qp);
    }

}
