/*
 * Caches exam bricks in the brick table: lists of bricks are fetched per module and single bricks
 * by id, from fixed campus endpoints through getArray and getObject. The queryListCalled flag ties
 * the query entry points to prepareSelectionArgs: queryNet clears it and both list methods set it
 * before running. All three are synchronized, so another of them cannot change the flag while one
 * runs. The flag keeps its value after a call until the next of these methods sets it.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class CampusExam extends BaseDetailsEntity {
    public static final String MODULE = "MODULE";
    public static final String CREDITS_STATUS = "CREDITS_STATUS";
    public static final String STATUS = "STATUS";

    /* specific json fields */
    public static final DatabaseField CABR_ID = new DatabaseField("CABR_ID", "TEXT");
    public static final DatabaseField CABR_NAME = new DatabaseField("CABR_NAME", "TEXT");
    public static final DatabaseField CAGR_GRADEINPUBLICATIONSYSTEM = new DatabaseField("CAGR_GRADEINPUBLICATIONSYSTEM", "TEXT");
    public static final DatabaseField CSBR_PASSED = new DatabaseField("CSBR_PASSED", "TEXT");
    public static final DatabaseField CSBR_STARTED = new DatabaseField("CSBR_STARTED", "TEXT");
    public static final DatabaseField CABV_REQUIREDCREDITS = new DatabaseField("CABV_REQUIREDCREDITS", "INTEGER");
    public static final DatabaseField CSBR_DEFINITIVENOTPASSED = new DatabaseField("CSBR_DEFINITIVENOTPASSED", "TEXT");
    public static final DatabaseField EVENTGGUID = new DatabaseField("EVENTGGUID", "TEXT");

    /* set by the list queries so that the cache is queried without selection args */
    private boolean queryListCalled;
    public CampusExam() {
        super("brick", false, new DatabaseField[]{
                WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID,
                CABR_ID, CABR_NAME, CAGR_GRADEINPUBLICATIONSYSTEM, CSBR_PASSED, CSBR_STARTED, CSBR_DEFINITIVENOTPASSED, CABV_REQUIREDCREDITS,
                EVENTGGUID, SERVER_SORT_ORDER, ETAG
        },
                new Set[] {
                        newSet(new DatabaseField[]{ACCOUNT_ID, GGUID})
                },
                new DatabaseField[]{GGUID, CABR_ID, CABR_NAME, CAGR_GRADEINPUBLICATIONSYSTEM, CSBR_PASSED, CSBR_STARTED, CSBR_DEFINITIVENOTPASSED, CABV_REQUIREDCREDITS}
        );
    }

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
	    return "/externalservice/campus/getbricks";
	}

	/**
	 * The detail path carries no id; the brick id travels as the brickgguid parameter instead.
	 */
	@Override
	public String getQueryNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getbrick";
	}

    @Override
    protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
        return getArray(restPath, queryParameters);
    }

    @Override
    protected JSONObject getObjectFromServer(String path, QueryParameter[] query_parameters) throws Exception {
        return getObject(path, query_parameters);
    }

    @Override
    protected QueryParameter<String>[] getQueryParametersForQueryListNet(final String[] selectionArgs, final String sortOrder) {
        boolean hasIdAndPage = selectionArgs.length > 1;
        // Arg 0 is the module GGUID in both cases. With a page in arg 1, the session's rows per
        // page are added; e.g. {m, "1"} sends modulegguid=m, page=1 and entries-per-page.
        QueryParameter params[] = hasIdAndPage ?
                new QueryParameter[]{
                        new QueryParameter<>("modulegguid", selectionArgs[0]),
                        new QueryParameter<>("page", selectionArgs[1]),
                        new QueryParameter<>("entries-per-page", "" + getSessionRowsPerPage()),
                } : new QueryParameter[] {new QueryParameter<>("modulegguid", selectionArgs[0])};
        return params;
    }

    @Override
    protected QueryParameter<String>[] getQueryParametersForQueryNet(final String[] selectionArgs, final String sortOrder) {
        // Arg 0 is the brick GGUID, so detail queries need non-null, non-empty selectionArgs.
        return new QueryParameter[] {new QueryParameter<>("brickgguid", selectionArgs[0])};
    }

    @Override
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        // Returns null after a list query or list cache read. After a detail query, or before any
        // query has run (the flag starts false), the args come back unchanged.
        return queryListCalled ? null : selectionArgs;
    }

    @Override
    public synchronized Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Cleared before delegating so the detail flow keeps its selection args.
        queryListCalled = false;
        return super.queryNet(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public synchronized Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queryListCalled = true;
        return super.queryListNet(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public synchronized Cursor queryListCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queryListCalled = true;
        // The cache read filters by arg 0 as parent, the module, with page 0. selectionArgs is
        // still passed, and the flag set just above decides what prepareSelectionArgs returns for
        // it.
        return queryCache(context, uri, projection, selection, selectionArgs, parseCollateLocalized(sortOrder), selectionArgs[0], 0);
    }
}
