/*
 * Caches course-structure nodes in the RWTHFIELD table and fetches them from one of two campus
 * endpoints, chosen by a type the caller appends as the last selection arg. queryListNet stores
 * that type in the shared type field before delegating. The base list flow then reads it through
 * getQueryListNetRestPath and getQueryParametersForQueryListNet, and synchronization keeps two
 * list queries on one instance from swapping the type between these reads. Cache reads ignore the
 * SQL args and filter by the first selection arg as parent, with page 0.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONArray;

import java.util.Set;

public class CampusCourseStructure extends BaseDetailsEntity {

    /* specific json fields */
    public static final DatabaseField CHILDCOUNT = new DatabaseField("CHILDCOUNT", "INTEGER");
    public static final DatabaseField EVENTCOUNT = new DatabaseField("EVENTCOUNT", "INTEGER");

    public static final String BASE_GROUP_NAME = "Vorlesungsverzeichnis";

    public static final String TYPE_GROUP = "Group";
    public static final String TYPE_SUBFIELD = "Subfield";

    /**
     * Defaults to group and holds the type of the most recent list query until the next one
     * overwrites it.
     */
    private String type = TYPE_GROUP;

	public CampusCourseStructure() {
		super("RWTHFIELD", false, new DatabaseField[]{
                DELETE_MARK, ACCOUNT_ID, GGUID,
                KEYWORD,
                CHILDCOUNT, EVENTCOUNT,
                ETAG},
                new Set[] {newSet(new DatabaseField[]{ACCOUNT_ID, GGUID})},
                new DatabaseField[]{GGUID, KEYWORD, CHILDCOUNT, EVENTCOUNT}
                );
    }

    /**
     * The expected layout is parent id, page, type. For example, {parent, "0", "Subfield"} queries
     * getsubfields with parentgguid=parent and page "0".
     */
    @Override
    public synchronized Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // the last selection arg names the type of structure to query
        type = selectionArgs[selectionArgs.length - 1];
        return super.queryListNet(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    private boolean isGroup() {
        return TYPE_GROUP.equals(type);
    }

    private boolean isSubField() {
        return TYPE_SUBFIELD.equals(type);
    }

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
	    final String path;
	    // Any type other than Group or Subfield throws IllegalArgumentException. The base
	    // queryListNet asks for the path before its try block, so the exception leaves
	    // queryListNet instead of becoming an error cursor.
	    if (isGroup()) {
            path = "/externalservice/campus/getfields";
        } else if (isSubField()) {
            path = "/externalservice/campus/getsubfields";
        } else {
            throw new IllegalArgumentException(type + " is wrong type for querying RWTHFIELD");
        }
        return path;
	}

    @Override
    protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
        return getArray(restPath, queryParameters);
    }

    @Override
    protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {
        final QueryParameter<String>[] params;
        if (isGroup()) {
            // Groups are looked up by the semester GGUID of the calling process's session and the
            // fixed base group name; the parent id in arg 0 is not sent.
            params = new QueryParameter[]{
                    new QueryParameter<>("termgguid",
                            mServerCalls.getSession(Binder.getCallingPid()).getSemesterGguid().idAsText),
                    new QueryParameter<>("groupname", BASE_GROUP_NAME),
                    new QueryParameter<>("page", selectionArgs[1]),
                    new QueryParameter<>("entries-per-page", "" + getSessionRowsPerPage()),                };
        } else if (isSubField()) {
            // Subfields are looked up under the parent GGUID from arg 0. Both branches read arg 1
            // as the page, so at least two args are required.
            params = new QueryParameter[]{
                    new QueryParameter<>("parentgguid",
                            selectionArgs[0]),
                    new QueryParameter<>("page", selectionArgs[1]),
                    new QueryParameter<>("entries-per-page", "" + getSessionRowsPerPage()),                };
        } else {
            throw new IllegalArgumentException(type + " is wrong type for querying RWTHFIELD");
        }
        return params;
    }

    @Override
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        // Null or up to two args pass unchanged; three or more, as in the list layout, give null.
        return (selectionArgs == null || selectionArgs.length <= 2) ? selectionArgs : null;
    }

    @Override
    public Cursor queryCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The given args are not used as SQL args. Only arg 0 is used, as the parent id, with page
        // 0, so selectionArgs must be non-null and non-empty.
        return queryCache(context, uri, projection, selection, null, parseCollateLocalized(sortOrder), selectionArgs[0], 0);
    }

    @Override
    public Cursor queryListCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Same cache read as queryCache: parent from arg 0, page 0.
        return queryCache(context, uri, projection, selection, null, parseCollateLocalized(sortOrder), selectionArgs[0], 0);
    }

}
