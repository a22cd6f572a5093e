/*
 * Provides the shared server-to-cache flow for detail entities: queryNet fetches one object,
 * queryListNet fetches a page of objects for a parent, and both finish by reading the local cache.
 * A fetched single object is written to this entity's table and then mirrored into optional
 * last-five, cockpit and search tables. Subclasses expose those tables through the get…ForDetails
 * and getCockpitType hooks, which default to none here. List fetches mark, rewrite and delete the
 * cached rows of one parent and page inside a transaction. Subclasses mainly override the REST
 * paths, the query parameters and how objects or arrays are fetched.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import java.util.Arrays;
import java.util.Set;

public abstract class BaseDetailsEntity extends ProviderEntity {

    public static final String POSITION_PLACEHOLDER = "PositionPlaceholder";

    /* fields common to most details json */
    public static final DatabaseField CURRENCYNAT = new DatabaseField("CURRENCYNAT", "TEXT");
    public static final DatabaseField START_DT = new DatabaseField("START_DT", "DATEINT");
    public static final DatabaseField END_DT = new DatabaseField("END_DT", "DATEINT");
    public static final DatabaseField PHONECALLUSER = new DatabaseField("PHONECALLUSER", "TEXT");
    public static final DatabaseField GWNOTESFORMAT = new DatabaseField("GWNOTESFORMAT", "INTEGER");

    public BaseDetailsEntity(String database_table_name, boolean permanent_table, DatabaseField[] databaseFields,
                             Set<DatabaseField>[] uniques,
                             DatabaseField[] fields_short) {
        super(database_table_name, permanent_table, databaseFields, uniques, fields_short);
    }

    public BaseDetailsEntity(String database_table_name, boolean permanent_table, DatabaseField[] databaseFields,
                             Set<DatabaseField>[] uniques,
                             String appLicense) {
        super(database_table_name, permanent_table, databaseFields, uniques, appLicense);
    }

    public BaseDetailsEntity(String database_table_name, boolean permanent_table, DatabaseField[] databaseFields,
                             Set<DatabaseField>[] uniques,
                             DatabaseField[] fields_short, String appLicense) {
        super(database_table_name, permanent_table, databaseFields, uniques, fields_short, appLicense);
    }

    @Override
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        // Returns null when more than one selection arg is given, as in a list query carrying a
        // parent id and a page. Null, zero args or one arg are returned unchanged; e.g. {id} stays
        // {id}, while {id, "3"} becomes null.
        return (selectionArgs != null && selectionArgs.length > 1) ? null : selectionArgs;
    }

    @Override
    protected boolean hasItemListTable() {
        return true;
    }

    /**
     * Get the LastFive table for the details
     * @return matching LastFive or null
     */
    public BaseLastFiveEntity getLastFiveForDetails() {
        // The default of null means queryNet neither removes not-found ids from a last-five cache
        // nor inserts fetched objects into one; overriding it enables both.
        return null;
    }

    /**
     * Get the Search table for the details
     * @return matching Search or null
     */
    public BaseSearchEntity getSearchForDetails() {
        // Null skips the search-cache update in queryNet; a non-null entity gets its cached row
        // matching the fetched record updated with the written values.
        return null;
    }

    /**
     * Not consulted by queryNet or queryListNet; returns null unless overridden.
     */
    public BaseCategoryEntity getCategoryForDetails() {
        return null;
    }

    /**
     * Returns the matching cockpit type, if it exists, otherwise -1;
     * @return the cockpit type or -1
     */
    public int getCockpitType(){
        // -1 is the sentinel queryNet checks before touching the cockpit table, so this default
        // skips the cockpit update.
        return -1;
    }

    /**
     * Server failures come back as an error cursor rather than an exception. On success the cache
     * is updated first, and the result is always read from the cache, so a null object from the
     * server still yields the cached rows.
     */
    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,"");
        final String restPath = getQueryNetRestPath(context, uri);
        JSONObject jsonObject;

        try {
            jsonObject = getObjectFromServer(restPath, getQueryParametersForQueryNet(selectionArgs, sortOrder));
        } catch (ServerException se) {
            // On a not-found error the id is dropped from the last-five cache. The id is the text
            // after the last slash of the REST path: "/a/b/1234" gives "1234", and a path without
            // a slash is used whole, since lastIndexOf returns -1 and -1 plus 1 is 0.
            if (se.getErrorCode().equals("not-found")) {
                BaseLastFiveEntity lastFiveEntity = getLastFiveForDetails();
                if (lastFiveEntity != null) {
                    String id = restPath.substring(restPath.lastIndexOf("/") +1);
                    lastFiveEntity.removeFromCache(context, id);
                }
            }
            XrmLogger.logger().e("return error cursor", se);
            return getErrorCursor(se);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }

        if (jsonObject != null) {
            // updateTable returns the values it wrote, or null. The last-five insert below runs
            // either way, but the cockpit and search steps run only when values is non-null.
            ContentValues values = updateTable(context, jsonObject, null, null, true);
            BaseLastFiveEntity lastFiveEntity = getLastFiveForDetails();
            if (lastFiveEntity != null) {
                lastFiveEntity.insertCacheWithSpecialRules(context, jsonObject, null, null, true, null);
            }
            if (values != null) {
                /* check special cases and update incoming values */
                try {
                    // Failures in these follow-up steps, such as a missing fields object or GGUID,
                    // are only logged, so the cache query at the end still runs.
                    JSONObject fields = jsonObject.getJSONObject("fields");
                    String id = fields.getString(GGUID.name);
                    // validates the id before it is used in the selections below
                    new Gguid(id);
                    int cockpitType = getCockpitType();
                    if (cockpitType != -1) {
                        String[] keywordAndSubtitleFromFields = getKeywordAndSubtitleFromFields(fields, cockpitType);
                        ContentValues cockpitValues = new ContentValues();
                        cockpitValues.put(Cockpit.TYPE.name, cockpitType);
                        cockpitValues.put(Cockpit.KEYWORD.name, keywordAndSubtitleFromFields[0]);
                        cockpitValues.put(Cockpit.SUBTITLE.name, keywordAndSubtitleFromFields[1]);
                        cockpitValues.put(Cockpit.DELETE_MARK.name, 0);
                        cockpitValues.put(Cockpit.ACCOUNT_ID.name, getAccountId());
                        cockpitValues.put(Cockpit.GGUID.name, id);
                        cockpitValues.put(Cockpit.TEAM_FILTER.name, getSessionGGUIDAsText());
                        // ContentResolver.update changes only existing cockpit rows whose account
                        // id, type and GGUID all match, and no row is inserted when none matches.
                        // The id embedded in this selection text has passed the Gguid check above.
                        context.getContentResolver().update(getEntities().cockpit.getContentUriCache(), cockpitValues, Cockpit.ACCOUNT_ID.name + "='" + getAccountId() + "'" + " AND " + Cockpit.TYPE.name + "='" + cockpitType + "' AND " + Cockpit.GGUID.name + "='" + id + "'", null);
                    }

                    BaseSearchEntity searchEntity = getSearchForDetails();
                    if (searchEntity != null) {
                        // keyValues supplies GGUID, account id and server id, from which
                        // parseCondition builds the selection over the search entity's key fields,
                        // so only an existing search row for this record is updated.
                        ContentValues keyValues = new ContentValues();
                        keyValues.put(GGUID.name, id);
                        keyValues.put(ACCOUNT_ID.name, getAccountId());
                        keyValues.put(SERVER_ID.name,  getServerId());

                        String selection2 = parseCondition(searchEntity.getKey(), keyValues);
                        context.getContentResolver().update(searchEntity.getContentUriCache(), searchEntity.copyValues(values), selection2, null);
                    }
                } catch (Exception e) {
                    XrmLogger.logger().e("", e);
                }
            }
        }
        // The cursor comes from the cache, with the sort order first passed through
        // parseCollateLocalized.
        return queryCache(context, uri, projection, selection, selectionArgs, parseCollateLocalized(sortOrder));
    }

    /**
     * Default single-object fetch through getDataObject; subclasses may swap in another fetch, as
     * CampusExam does with getObject.
     */
    protected JSONObject getObjectFromServer(String path, QueryParameter[] query_parameters) throws Exception {
        return getDataObject(path, query_parameters);
    }

    /**
     * Null by default, so single-object fetches send no query parameters unless a subclass
     * supplies them.
     */
    protected QueryParameter<String>[] getQueryParametersForQueryNet(final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    /**
     * selectionArgs must be non-null: arg 0 is the parent id, and arg 1, when present, is the page
     * number.
     */
    protected QueryParameter<String>[] getQueryParametersForQueryListNet(final String[] selectionArgs, final String sortOrder) {
        boolean hasIdAndPage = selectionArgs.length > 1;
        StringBuilder fieldsBuilder = new StringBuilder();
        boolean needFirstComma = true;
        // The fields parameter lists the short fields by lowercase name, comma-separated, skipping
        // names that start with an underscore. For example, fields named RWEV_TITLEGER, _X and
        // RWEV_TYPE give "rwev_titleger,rwev_type".
        for (DatabaseField field : fields_short) {
            if (!field.name.startsWith("_")) {
                if (needFirstComma) {
                    needFirstComma = false;
                } else {
                    fieldsBuilder.append(',');
                }
                fieldsBuilder.append(field.name.toLowerCase());
            }
        }

        // With a page, the request also asks for the session's rows per page; without one, only
        // fields and order are sent. sortOrder is passed as given, even when null.
        QueryParameter<String> params[] = hasIdAndPage ?
                new QueryParameter[]{
                        new QueryParameter<>("fields", fieldsBuilder.toString()),
                        new QueryParameter<>("page", selectionArgs[1]),
                        new QueryParameter<>("entries-per-page", "" + getSessionRowsPerPage()),
                        new QueryParameter<>("order-by", sortOrder)
                } :
                new QueryParameter[] {
                        new QueryParameter<>("fields", fieldsBuilder.toString()),
                        new QueryParameter<>("order-by", sortOrder)
                };
        return params;

    }

    protected JSONArray getArrayFromServer(String restPath, final QueryParameter[] queryParameters) throws Exception {
        // A last path segment equal to GguidOrAll.ALL fetches the complete list for
        // dataObjectType; any other path is fetched as given.
        final String strings[] = restPath.split("/");
        JSONArray array;
        if (GguidOrAll.ALL.equals(strings[strings.length - 1])) {
            array = getFullObjectList(dataObjectType, queryParameters);
        } else {
            array = getObjectList(restPath, queryParameters);
        }
        return array;
    }

    @Override
    public Cursor queryListNet(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final String restPath = getQueryListNetRestPath(context, uri);

        final String[] strings = restPath.split("/");
        final String parentID = selectionArgs[0];
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,"");
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,"queryListNet selectionArgs: " + Arrays.deepToString(selectionArgs));
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,"parentID:" + parentID);
        JSONArray array;
        // Without a page, page 0 is used. A non-numeric page throws NumberFormatException out of
        // this method before any server call, because the parse sits outside the try block.
        int page = 0;
        if (selectionArgs.length > 1) { // the page came with selArgs
            page = Integer.parseInt(selectionArgs[1]);
        }
        final QueryParameter[] queryParameters = getQueryParametersForQueryListNet(selectionArgs, sortOrder);
        try {
            // Only the fetch is guarded: a failure becomes an error cursor and leaves the cache
            // untouched.
            array = getArrayFromServer(restPath, queryParameters);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }

        // A null array skips the cache rewrite and just returns the cached rows.
        if (array != null) {
            final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

            // Marking this parent's and page's records, writing the array and deleting marked
            // records run in that order inside one transaction. setTransactionSuccessful is
            // reached only when all three return, so an exception ends the transaction
            // unsuccessful and propagates out of the method.
            try {
                db.beginTransaction();
                markToDeleteRecords(context, selection, selectionArgs, page, parentID);
                updateTable(context, array, parentID, null, null, page);
                deleteMarkedRecords(context);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // The cache read is restricted to the same parent id and page that were fetched.
        return queryCache(context, uri, projection, selection, selectionArgs, parseCollateLocalized(sortOrder), parentID, page);
    }
}
