package de.fentaro.gwx5.provider.entity.search;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Search results for one data object type are cached in their own table, named after the parent's
 * table plus "_search" and an optional suffix. The parent's unique and short field sets are reused
 * unchanged.
 */
public abstract class BaseSearchEntity extends ProviderEntity {
    /** Special search field that describes the search */
    public static final DatabaseField SEARCHEXPRESSION = new DatabaseField("_SEARCHEXPRESSION", "TEXT");
    /** Additional hidden search fields */
    private static final DatabaseField[] SEARCH_FIELDS = new DatabaseField[] { SEARCHEXPRESSION };
    /** The dataobject entity to which this search belongs */
    private BaseDetailsEntity parent;
    /** The select fields */
    protected DatabaseField[] queryFields;

    /**
     * Create a search entity
     * @param parent The dataobject to which this search belongs
     */
    public BaseSearchEntity(BaseDetailsEntity parent) {
        // With an empty suffix the table is the parent's table name plus "_search".
        this(parent, "");
    }

    /**
     * Create a search entity for given data object
     * @param parent The data object to which this search belongs
     * @param tableSuffix The appendix to append to the table name (for multiple searches with same name)
     */
    public BaseSearchEntity(BaseDetailsEntity parent, String tableSuffix) {
        // The suffix keeps several searches on the same parent apart. For example, "_company"
        // gives a table named like the parent's plus "_search_company".
        super(parent.getTableName() + "_search" + tableSuffix, false, getFields(parent), parent.getUniques(), parent.getFieldsShort());
        this.parent = parent;
        // Fields whose names start with "_", such as SEARCHEXPRESSION, are stored locally only.
        // They are left out of the field list sent to the server.
        ArrayList<DatabaseField> tmp = new ArrayList<DatabaseField>();
        for (DatabaseField f : fields_short)
            if (!f.name.startsWith("_"))
                tmp.add(f);
        queryFields = new DatabaseField[tmp.size()];
        queryFields = tmp.toArray(queryFields);
        // Lets the base class store each row's search expression in the hidden column.
        searchExpField = SEARCHEXPRESSION;
    }

    /**
     * Get the data object this search belongs to
     * @return The object
     */
    public BaseDetailsEntity getParent() {
        return parent;
    }

    /**
     * Get the fields of a parent and the afterwards appended search fields
     * @param parent The parent data object
     * @return An array of all fields
     */
    private static DatabaseField[] getFields(BaseDetailsEntity parent) {
        // SEARCHEXPRESSION always comes first, followed by the parent's fields in their order. A
        // parent with 3 fields yields 4 columns, with the search expression at index 0.
        DatabaseField[] databaseFields = new DatabaseField[parent.getDatabaseFields().length + SEARCH_FIELDS.length];
        System.arraycopy(SEARCH_FIELDS, 0, databaseFields, 0, SEARCH_FIELDS.length);
        System.arraycopy(parent.getDatabaseFields(), 0, databaseFields, SEARCH_FIELDS.length, parent.getDatabaseFields().length);
        return databaseFields;
    }

    /* (non-Javadoc)
     * @see de.fentaro.gwx5.provider.ProviderEntity#addUrisToUriMatcher(android.content.UriMatcher)
     */
    @Override
    public void addUrisToUriMatcher(UriMatcher uriMatcher) {
        // "type/term" searches the whole data object and "type/view/term" searches within a view.
        // Both share one match id. The "_cache" forms read the local table only.
        uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "/*", getMatchId()); // For searching the complete dataobject
        uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "/*/*", getMatchId()); // For a search within a view
        uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "_cache/", getCachedMatchId());
        uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "_cache/*", getCachedMatchId());
        uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "_cache/*/*", getCachedMatchId());
    }

    /* (non-Javadoc)
     * @see de.fentaro.gwx5.provider.ProviderEntity#prepareSelectionArgs(java.lang.String[])
     */
    @Override
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        // Only the search expression is kept when more arguments are given. Zero or one arguments
        // pass through unchanged.
        return selectionArgs.length > 1 ? new String[] { selectionArgs[0] } : selectionArgs;
    }

    /* (non-Javadoc)
     * @see de.fentaro.gwx5.provider.ProviderEntity#queryNet(android.content.Context, android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor queryNet(Context context,
                           Uri uri,
                           String[] projection,
                           String selection,
                           String[] passedInSelectionArgs,
                           String passedInSortOrder) {
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "uri " + uri.toString());
        String restPathOriginal = uri.getEncodedPath();
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "restPathOriginal " + restPathOriginal);
        // For "/Type/term" the split gives ["", "Type", "term"]. For "/Type/view/term" it gives
        // ["", "Type", "view", "term"].
        String[] segments = restPathOriginal.split("/");

        String viewID = createViewID(segments);
        String viewPath = createViewPath(viewID);

        // Backslashes and newlines become "_" and the result is trimmed. The value is written back
        // into the caller's array, so the server call, the cache marking and the cache query all
        // see the same expression.
        passedInSelectionArgs[0] = passedInSelectionArgs[0].replace('\\', '_').replace('\n','_').trim();
        String searchExp = passedInSelectionArgs[0];
        String restPath = getRestPath(viewPath);
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "restPathOriginal " + restPath);
        StringBuilder selectColoumns = new StringBuilder();
        if (projection != null) {
            boolean first = true;
            for (String s : projection) {
                if (!first)
                    selectColoumns.append(',');
                else
                    first = false;
                selectColoumns.append(s);
            }
        }
        // Built before the sort order is rewritten below, so the server receives the caller's
        // order-by unchanged.
        QueryParameter[] qp = createQueryParameters(context, projection, passedInSelectionArgs, passedInSortOrder, searchExp, selectColoumns);

        JSONArray jsonArray;
        try {
            // On any failure an error cursor is returned and the cache is left untouched.
            jsonArray = getJsonArrayFromWebservice(restPath, qp);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }
        // The third selection argument must be a numeric page. Otherwise parsing throws, and only
        // after the server call has already been made.
        int page = Integer.parseInt(passedInSelectionArgs[2]);

        // Marking, updating and deleting run in one transaction, so a failure part way keeps the
        // previous rows. With no array the cache is not updated and existing rows are queried.
        if (jsonArray != null) {
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            try {
                db.beginTransaction();
                markToDeleteRecords(context, selection, passedInSelectionArgs, page, viewID);
                updateTable(context, jsonArray, viewID, searchExp, null, page);
                deleteMarkedRecords(context);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // Used only for the local query. "name asc, town" becomes "name COLLATE LOCALIZED asc,town
        // COLLATE LOCALIZED". Empty entries between commas are dropped.
        if (passedInSortOrder != null) {
            boolean first = true;
            String sort = "";
            for (String w : passedInSortOrder.split(",")) {
                if (Utility.isNotEmpty(w)) {
                    if (first) first = false;
                    else sort += ",";
                    String[] ww = w.trim().split(" ");
                    sort += ww[0] + " COLLATE LOCALIZED";
                    if (ww.length > 1) {

                        for (int i = 1; i < ww.length; i++) {
                            sort += " " + ww[i];
                        }

                    }
                }
            }
            passedInSortOrder = sort;
        }
        final Cursor cursor = queryCache(context, uri, projection, selection, passedInSelectionArgs, passedInSortOrder, viewID, page);
        return cursor;
    }

    /**
     * Call to the server via webservice. Can be overwritten by subclasses to adapt URI and parameters.
     * @param restPath The path on which the search is running
     * @param qp The query parameters
     * @return A JSON array with the result
     */
    protected JSONArray getJsonArrayFromWebservice(String restPath,
                                                   QueryParameter[] qp) throws IOException, JSONException, ServerException {
        return getFullObjectList(restPath, qp);
    }

    /**
     * Get the path to the webservice that holds the data
     * @param viewPath The path to the view it is called on
     * @return The path on which the call runs
     */
    protected String getRestPath(String viewPath) {
        // Global searches get an empty view path, so they run on the parent's REST path itself.
        return parent.getRestPathName() + viewPath;
    }

    /**
     * Create the path to the view
     * @param viewID The guid of the view
     * @return The path to the view or an empty string if global search
     */
    protected String createViewPath(String viewID) {
        String viewPath = "";
        // Any id that is not a valid guid, such as the "_gs" fallback, gives an empty path.
        if (Gguid.isValidGguid(viewID))
            viewPath = "/view/" + viewID + "/";
        return viewPath;
    }

    /**
     * Create the view id from given path segments, i.e. the segment before the last containing the view guid or _gs
     * @param segments The path segments in the uri
     * @return The view id
     */
    protected String createViewID(String[] segments) {
        // Requires at least two segments. The second-to-last segment is the view for
        // "type/view/term". For "type/term" it is the type itself, which falls back to "_gs".
        String viewID = segments[segments.length - 2];
        if (viewID == null || viewID.equals("") || viewID.equals(getDataObjectType()))
            viewID = "_gs";
        return viewID;
    }

    /**
     * Create the query parameters
     * @param context Context of the Android application
     * @param projection The projection array
     * @param passedInSelectionArgs The search parameter elements
     * @param passedInSortOrder The sort order parameter elements
     * @param searchExp The search expression string for server
     * @param selectColoumns The projection string of select fields
     * @return The QueryParameter array
     */
    protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] passedInSelectionArgs, String passedInSortOrder, String searchExp, StringBuilder selectColoumns) {
        // Requires at least three selection arguments: the expression at 0 and the page at 2.
        QueryParameter[] qp;
        qp = new QueryParameter[5];
        qp[0] = new QueryParameter<>("fields", projection == null ? getFieldString(queryFields) : selectColoumns);
        qp[1] = new QueryParameter<String>("search", searchExp);
        qp[2] = new QueryParameter<String>("page", passedInSelectionArgs[2]);
        qp[3] = new QueryParameter<>("entries-per-page", getSessionRowsPerPage());
        qp[4] = new QueryParameter<String>("order-by", passedInSortOrder);

        // Special case: a search for contact persons is sent without paging parameters
        if (passedInSelectionArgs.length == 5) {
            String contactType = passedInSelectionArgs[4];
            if (contactType.equals(context.getString(R.string.cform_cat_contact_persons))) {
                qp = new QueryParameter[3];
                qp[0] = new QueryParameter<>("fields", projection == null ? getFieldString(queryFields) : selectColoumns);
                qp[1] = new QueryParameter<String>("search", searchExp);
                qp[2] = new QueryParameter<String>("order-by", passedInSortOrder);
            }
        }

        return qp;
    }

    /* (non-Javadoc)
     * @see de.fentaro.gwx5.provider.ProviderEntity#queryListNet(android.content.Context, android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor queryListNet(Context context, Uri uri,
                               String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
        return null;
    }

    /* (non-Javadoc)
     * @see de.fentaro.gwx5.provider.ProviderEntity#hasItemListTable()
     */
    @Override
    public boolean hasItemListTable() {
        return true;
    }

    @Override
    public Cursor queryCache(Context context,
                             Uri uri,
                             String[] projection,
                             String selection,
                             String[] selectionArgs,
                             String sortOrder) {
        // The second selection argument is passed in the view-id position. The page is fixed at 0.
        return queryCache(context, uri, projection, selection, selectionArgs, sortOrder, selectionArgs.length > 1 ? selectionArgs[1] : null, 0);
    }

}
