/*
 * Mirrors server data objects into local SQLite cache tables and sends creates, updates and
 * deletes for them back to the server, with one subclass per object type behind a content
 * provider. The provider first calls initMatchIds and then addUrisToUriMatcher, so each entity
 * owns four match ids for item, list and their "_cache" variants. Reads of server JSON flow
 * through the updateTable variants into ContentValues, which are inserted or, on a key conflict,
 * updated or rewritten. Stale rows are handled by marking them with markToDeleteRecords,
 * reloading, then sweeping with deleteMarkedRecords. Every session lookup and server call is keyed
 * by the pid captured at construction.
 */
package de.fentaro.gwx5.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.ErrorLog;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;
import de.fentaro.gwx5.provider.entity.Participant;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.provider.exceptions.NoChangeOwnerPermissionException;
import de.fentaro.gwx5.provider.exceptions.NoWritingPermissionException;
import de.fentaro.gwx5.provider.exceptions.ParallelEditingException;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Subclasses supply the network queries and can override hooks such as hasItemListTable,
 * prepareSelectionArgs, getContentUriPostfix, markNullDate, getRestPathName and
 * foreignEditPermissionFieldName; everything else here works on the fields, uniques and table name
 * passed to the constructor.
 */
public abstract class ProviderEntity {

    static public final String SEARCH_ESCAPE_PER = "#SE_PER#";

    /**
     * Values of the _WRITABLE column; copyFakeFields writes WRITABLE_TRUE or WRITABLE_FALSE from
     * the top-level boolean "writable" of a server object.
     */
    public static final int WRITABLE_UNKNOWN = 0;
    public static final int WRITABLE_TRUE = 1;
    public static final int WRITABLE_FALSE = 2;
    /**
     * Returned by updateNet for socket, socket-timeout and connect-timeout exceptions, so it
     * shares one result space with the UPDATE_ codes below and must not collide with them.
     */
    public static final int SAVE_ERROR_NO_SERVER_RESPONSE = 200;

    /**
     * Every URI pattern registered by the addUris methods uses this authority, so it has to match
     * the one the provider is declared with.
     */
    final static public String AUTHORITY = "de.fentaro.gwx5.provider.serverprovider";
    public static final String CACHE_POSTFIX = "_cache";

    /**
     * Column type strings for DatabaseField; BOOLEAN maps to the same "TEXT" string as TEXT, so
     * boolean columns are created and compared as text.
     */
    public static final String TEXT = "TEXT";
    public static final String BOOLEAN = "TEXT";
    /**
     * DATEINT columns get special handling in putFieldFromJSONObjectToContentValues: a non-empty
     * server date string is converted to epoch milliseconds before it is stored.
     */
    public static final String DATEINT = "DATEINT";
    public static final String INTEGER = "INTEGER";
    public static final String BIGINT = "BIGINT";

    /**
     * Default JSON key returned by foreignEditPermissionFieldName; it is read from incoming
     * objects by copyFakeFields and written as a top-level attribute by createJSONObject.
     */
    public static final String GW_FOREIGNEDITPERMISSION = "foreignEditPermissionRestriction";
    public static final String PIA_FOREIGNEDITPERMISSION = "foreignEditPermission";

    /**
     * Thresholds compared against entityPermission: edit needs at least 2048, create at least 128
     * (RIGHTS_READ * 2) and delete at least 8192 (RIGHTS_EDIT * 4); RIGHTS_FULL is the access
     * right given to participants and owners in createJSONObject.
     */
    public static final int RIGHTS_READ = 64;
    public static final int RIGHTS_EDIT = 2048;
    public static final int RIGHTS_FULL = 32768;

    public static final DatabaseField KEYWORD = new DatabaseField("KEYWORD", TEXT);
    public static final DatabaseField TODOOWNER = new DatabaseField("TODOOWNER", TEXT);
    public static final DatabaseField DURATION = new DatabaseField("DURATION", INTEGER);
    /**
     * Pseudo column: updateTableWithDate sets it to 1, and insertCache removes it before inserting
     * and uses it to choose delete plus insert instead of update on a key conflict.
     */
    public static final DatabaseField REWRITE = new DatabaseField("_REWRITE", INTEGER);
    /**
     * Filled by copyFakeFields from the top-level JSON key named by foreignEditPermissionFieldName
     * and sent back under that same key, outside "fields", by createJSONObject.
     */
    public static final DatabaseField FOREIGNEDITPERMISSION = new DatabaseField("FOREIGNEDITPERMISSION", INTEGER);

    // common columns
    public static final DatabaseField GGUID = new DatabaseField("GGUID", TEXT);
    /**
     * Default eTagDatabaseField; updateNet reads the ETag to send with the update from values
     * under this name.
     */
    public static final DatabaseField ETAG = new DatabaseField("_ETAG", TEXT);
    /**
     * When SERVER_ID or ACCOUNT_ID is part of the key (uniques[0]), writes stamp the current
     * session's id and cache queries filter by it, so rows of several servers or accounts can
     * share one table.
     */
    public static final DatabaseField SERVER_ID = new DatabaseField("_SERVER_ID", INTEGER);
    public static final DatabaseField ACCOUNT_ID = new DatabaseField("_ACCOUNT_ID", INTEGER);
    /**
     * Mark-and-sweep flag: every write sets it to 0, markToDeleteRecords sets it to 1 on the rows
     * about to be reloaded, and deleteMarkedRecords removes rows that were not reloaded and so
     * still carry 1.
     */
    public static final DatabaseField DELETE_MARK = new DatabaseField("_DELETE_MARK", INTEGER);
    public static final DatabaseField NOTES2 = new DatabaseField("NOTES2", TEXT);
    public static final DatabaseField INSERTTIMESTAMP = new DatabaseField("INSERTTIMESTAMP", DATEINT);
    public static final DatabaseField UPDATETIMESTAMP = new DatabaseField("UPDATETIMESTAMP", DATEINT);
    public static final DatabaseField DATA_OBJECT = new DatabaseField("DATA_OBJECT", TEXT);

    /**
     * Written by the single-object updateTable when putSessionData is true; host plus GGUID
     * identify the session's rows and the timestamp lets cleanUpLastFiveTableAfterInsert find the
     * oldest one.
     */
    public static final DatabaseField SESSION_HOST = new DatabaseField("_SESSION_HOST", TEXT);
    public static final DatabaseField SESSION_GGUID = new DatabaseField("_SESSION_GGUID", TEXT);
    public static final DatabaseField SESSION_ITEMTYPE = new DatabaseField("_SESSION_ITEMTYPE", TEXT);
    public static final DatabaseField SESSION_TIMESTAMP = new DatabaseField("_SESSION_TIMESTAMP", BIGINT);

    /**
     * Columns of the "<type>_item_list" table that maps a parent view to the GGUIDs it shows, with
     * a 1-based page number; entities without that table keep PAGE in their own table instead.
     */
    public static final DatabaseField ITEM_ID = new DatabaseField("ITEM_ID", TEXT);
    public static final DatabaseField PARENTVIEWID = new DatabaseField("PARENTVIEWID", TEXT);
    public static final DatabaseField PAGE = new DatabaseField("_PAGE", INTEGER);
    /**
     * Holds the position the server returned a row in: (page - 1) * rowsPerPage + index, so page 3
     * with 25 rows per page and index 4 gives 54.
     */
    public static final DatabaseField SERVER_SORT_ORDER = new DatabaseField("_SERVER_SORT", INTEGER);

    public static final DatabaseField WRITABLE = new DatabaseField("_WRITABLE", INTEGER);

    /**
     * The item list key is ITEM_ID plus PARENTVIEWID, so an item appears once per view and
     * addToItemList's replace overwrites its page instead of adding a duplicate.
     */
    private static final DatabaseField[] ITEM_LIST_FIELDS = { ITEM_ID, PARENTVIEWID, PAGE };
    private static final Set<DatabaseField>[] ITEM_LIST_UNIQUES = new Set[] { newSet(new DatabaseField[] {ITEM_ID, PARENTVIEWID}) };

    /**
     * Pseudo keys in ContentValues passed to insertNet and updateNet; they start with "_" so they
     * never go into "fields", and createJSONObject turns each into entries of the "permissions"
     * array.
     */
    public static final String PERSON_IN_CHARGE = "_person_in_charge";
    public static final String PHC_USER = "_phonecall_user";
    public static final String PARTICIPANTS = "_participants";
    public static final String PARTICIPANTS_WITH_ACCESSRIGHT = "_participants_with_accessright";
    public static final String PROJECTOWNER = "_projectowner";

    /**
     * Result codes of updateNet; UPDATE_SUCCESSFUL is also the starting value, and the last
     * attempt's code is the one returned.
     */
    public static final int UPDATE_ERROR_UNKNOWN = 0;
    public static final int UPDATE_SUCCESSFUL = 1;
    public static final int UPDATE_ERROR_PERMISSION_DENIED_CANT_CHANGE_OWNER = 100;
    public static final int UPDATE_ERROR_PARALLEL_EDITING = 101;

    /**
     * Result codes of deleteNet; getDeleteError maps NoWritingPermissionException to code 100 and
     * every other exception to DELETE_ERROR_UNKNOWN.
     */
    public static final int DELETE_ERROR_UNKNOWN = 0;
    public static final int DELETE_SUCCESSFUL = 1;
    public static final int DELETE_ERROR_PERMISSION_DENIED_NO_WRITING_PERMISSION_AFTER_SAVING_OBJECT = 100;

    private static final int HOLIDAY_STATUS_APPROVED = 2;

    public static final String RETURN_ERROR_CURSOR = "return error cursor";
    /**
     * Sole column of the cursor built by getErrorCursor, holding the code ErrorLog derives from
     * the exception.
     */
    public static final String ERROR_CODE_COLUMN = "ERROR_CODE_COLUMN";


    /**
     * Assigned by initMatchIds; they stay 0 until then, so registering URIs before initMatchIds
     * would map every pattern to the same id.
     */
    private int cachedListMatchId;
    private int cachedMatchId;
    private int listMatchId;
    private int matchId;

    /**
     * Captured once in the constructor; Binder.getCallingPid returns the process's own pid outside
     * a binder call, and all session getters and ServerCalls wrappers look the session up by this
     * value.
     */
    protected int pid;
    final protected boolean permanentTable;
    /**
     * Null unless a subclass sets it; when set, updateTable writes parentID into this column,
     * insertNet builds its create path from this column's value and refreshPages sorts by it.
     */
    protected DatabaseField parentIdField;
    /**
     * Column that receives the search expression passed to updateTable, letting cached search
     * results be told apart from other rows of the same table.
     */
    protected DatabaseField searchExpField;
    protected DatabaseField eTagDatabaseField;
    /**
     * Decides which JSON fields are copied into the table and which keys copyValues keeps;
     * addFieldToEntity can replace it with a longer array at runtime.
     */
    protected DatabaseField[] databaseFields;
    /**
     * Subset used for list requests and projections; when the constructor gets null it is the very
     * same array as databaseFields, an identity addFieldToEntity relies on to keep both in step.
     */
    protected DatabaseField[] fields_short;

    private String appLicenseName = null;

    /**
     * Serves at once as table name, URI path segment and default REST path name.
     */
    final protected String dataObjectType;
    /**
     * uniques[0] is the key returned by getKey and used for conflict handling; the other sets are
     * only handed out by getUniques.
     */
    final protected Set<DatabaseField>[] uniques;

    /**
     * -1 until setEntityPermission is called, so every hasXxxPermission check is false for an
     * entity whose permission was never loaded.
     */
    protected int entityPermission = -1;

    protected ServerCalls mServerCalls;

    /**
     * Holds the GGUID returned by the last server update in updateNet; it keeps its previous value
     * when an update fails.
     */
    private Gguid objectsNewGgguid = Gguid.nullGguid;

    static final public String GLOBAL_SEARCH_PARENT_ID = "_gs";
    public static final String CAMPUS_PARENT_ID = "_campus";

    /**
     * Uses databaseFields as the short field list and no license name.
     */
    public ProviderEntity(String database_table_name, boolean permanent_table, DatabaseField[] databaseFields, Set<DatabaseField>[] uniques) {
        this(database_table_name, permanent_table, databaseFields, uniques, databaseFields, null);
    }

    public ProviderEntity(String dataObjectType, boolean permanentTable, DatabaseField[] databaseFields, Set<DatabaseField>[] uniques, DatabaseField[] fields_short) {
        this(dataObjectType, permanentTable, databaseFields, uniques, fields_short, null);
    }

    public ProviderEntity(String dataObjectType, boolean permanentTable, DatabaseField[] databaseFields, Set<DatabaseField>[] uniques, String appLicenseName) {
        this(dataObjectType, permanentTable, databaseFields, uniques, databaseFields, appLicenseName);
    }
    
    /**
     * uniques must contain at least one set, because getKey reads uniques[0] on every insert,
     * query and mark operation.
     */
    public ProviderEntity(String dataObjectType, boolean permanentTable, DatabaseField[] databaseFields, Set<DatabaseField>[] uniques, DatabaseField[] fields_short, String appLicenseName) {
        this.dataObjectType = dataObjectType;
        this.permanentTable = permanentTable;

        mServerCalls = ServerCalls.getInstance();
        pid = Binder.getCallingPid();
        this.eTagDatabaseField = ETAG;

        this.databaseFields = databaseFields;
        this.uniques = uniques;
        // A null short list falls back to the full array by reference, not by copy.
        this.fields_short = (fields_short == null ? databaseFields : fields_short);
        this.appLicenseName = appLicenseName;
    }

    /**
     * Takes four ids from the provider in a fixed order; must run once before addUrisToUriMatcher
     * or addUrisWithParentToUriMatcher.
     */
    public void initMatchIds(ServerProvider sp) {
        matchId = sp.getFreeMatchId();
        listMatchId = sp.getFreeMatchId();
        cachedMatchId = sp.getFreeMatchId();
        cachedListMatchId = sp.getFreeMatchId();
    }

    public DatabaseHelper getDBHelper(Context c) {
        return DatabaseHelper.getInstance(c);
    }

    public Entities getEntities() {
        return Entities.getInstance();
    }

    public int getMatchId() {
        return matchId;
    }

    public int getListMatchId() {
        return listMatchId;
    }

    public int getCachedMatchId() {
        return cachedMatchId;
    }

    public int getCachedListMatchId() {
        return cachedListMatchId;
    }

    public DatabaseField getParentIdField() {
        return parentIdField;
    }

    public void addUrisToUriMatcher(UriMatcher uriMatcher) {
        uriMatcher.addURI(AUTHORITY, getDataObjectType() + "/*", getMatchId());
        uriMatcher.addURI(AUTHORITY, getDataObjectType(), getListMatchId());
        uriMatcher.addURI(AUTHORITY, getDataObjectType() + CACHE_POSTFIX + "/*", getCachedMatchId());
        uriMatcher.addURI(AUTHORITY, getDataObjectType() + CACHE_POSTFIX, getCachedListMatchId());
        addDossierUrisToUriMatcher(uriMatcher);
    }
    
    public void addDossierUrisToUriMatcher(UriMatcher uriMatcher) {
        Entities e = getEntities();

        String dossierObjectType = e.dossier.getDataObjectType();

        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierObjectType + "/*", e.dossier.getMatchId());
        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierObjectType, e.dossier.getListMatchId());
        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierObjectType + CACHE_POSTFIX + "/*", e.dossier.getCachedMatchId());
        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierObjectType + CACHE_POSTFIX, e.dossier.getCachedListMatchId());

        String dossierTempObjectType = e.dossierTemp.getDataObjectType();

        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierTempObjectType + "/*", e.dossierTemp.getMatchId());
        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierTempObjectType, e.dossierTemp.getListMatchId());
        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierTempObjectType + CACHE_POSTFIX + "/*", e.dossierTemp.getCachedMatchId());
        uriMatcher.addURI(AUTHORITY, getDossierType() + "/*/" + dossierTempObjectType + CACHE_POSTFIX, e.dossierTemp.getCachedListMatchId());

    }

    /**
     * Registers the same four shapes nested under a parent object, using this entity's own type as
     * the postfix.
     */
    public void addUrisWithParentToUriMatcher(UriMatcher uriMatcher, String parentObjectType) {
        addUrisWithParentToUriMatcher(uriMatcher, parentObjectType, getDataObjectType());
    }

    public void addUrisWithParentToUriMatcher(UriMatcher uriMatcher, String parentObjectType, String postfix) {
        uriMatcher.addURI(AUTHORITY, parentObjectType + "/*/" + postfix + "/*", getMatchId());
        uriMatcher.addURI(AUTHORITY, parentObjectType + "/*/" + postfix, getListMatchId());
        uriMatcher.addURI(AUTHORITY, parentObjectType + "/*/" + postfix + CACHE_POSTFIX + "/*", getCachedMatchId());
        uriMatcher.addURI(AUTHORITY, parentObjectType + "/*/" + postfix + CACHE_POSTFIX, getCachedListMatchId());
    }

    abstract public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    abstract public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    /**
     * One-column, one-row cursor the provider can return in place of data so the caller can read
     * the error code from ERROR_CODE_COLUMN.
     */
    protected MatrixCursor getErrorCursor(Exception e) {
        MatrixCursor mc = new MatrixCursor(new String[] { ERROR_CODE_COLUMN });
        mc.addRow(new String[] { ErrorLog.getExceptionCode(e) });
        return mc;
    }

    /**
     * Joins column names with commas and no spaces, so [GGUID, KEYWORD] gives "GGUID,KEYWORD"; an
     * empty array gives "".
     */
    protected String getFieldString(DatabaseField[] databaseFields) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (DatabaseField f : databaseFields) {
            if (!first) {
                sb.append(',');
            } else
                first = false;

            sb.append(f.name);
        }
        return sb.toString();
    }

    /**
     * Keeps only keys that are declared columns, converting each value to its string form, so
     * pseudo keys such as _participants are dropped.
     */
    public ContentValues copyValues(ContentValues values) {
        ContentValues c = new ContentValues();
        for (DatabaseField databaseField : databaseFields) {
            if (values.containsKey(databaseField.name))
                c.put(databaseField.name, values.getAsString(databaseField.name));
        }
        return c;
    }

    /**
     * For type "task" this is "task_item_list".
     */
    public String getItemListTableName() {
        return dataObjectType + "_item_list";
    }

    public DatabaseField[] getItemListTableFields() {
        return ITEM_LIST_FIELDS;
    }

    public Set<DatabaseField>[] getItemListTableUniques() {
        return ITEM_LIST_UNIQUES;
    }

    /**
     * Hook that switches paging, cache joins and delete marking from the PAGE column of the main
     * table to the separate item list table.
     */
    protected boolean hasItemListTable() {
        return false;
    }

    /**
     * Renumbers pages per parent view: rows are walked in sorted order and every rowsPerPage rows
     * start a new page, so with 25 rows per page rows 0 to 24 of a parent get page 1 and rows 25
     * to 49 page 2. Without an item list table the PAGE column must be declared, otherwise nothing
     * happens.
     */
    public void refreshPages(Context context) {
        if (!hasItemListTable()) {
            boolean has_page = false;
            for (DatabaseField databaseField : getDatabaseFields()) {
                // Compared by reference, so only the shared PAGE constant counts, not a field that
                // merely has the same name.
                if (databaseField == PAGE) {
                    has_page = true;
                    break;
                }
            }
            if (!has_page) {
                return;
            }
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Refresh pages in " + dataObjectType + ".... ");
            // Must be positive, since a zero value would make the modulo below throw an
            // ArithmeticException.
            int rows_per_page = getSessionRowsPerPage();
            int row = 0;
            int page = 0;
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                // All page updates commit together in one transaction; an exception rolls back
                // every renumbering because setTransactionSuccessful is never reached.
                db.beginTransaction();
                // Sorting by parent and then by _id keeps each parent's rows contiguous, which the
                // reset below needs, and pages follow insertion order.
                Cursor c = db.query(dataObjectType, null, null, null, null, null, (parentIdField.name + ", " + "_id"));
                if (c.moveToFirst()) {
                    String prev_parent = "";
                    do {
                        String parent = CursorUtility.getString(c, PARENTVIEWID.name);
                        String itemId = CursorUtility.getString(c, ITEM_ID.name);
                        // Rows without a parent view are skipped without advancing the row
                        // counter; in a do-while, continue still runs moveToNext.
                        if (parent == null || parent.equals(""))
                            continue;
                        // A new parent restarts numbering, so each view has its own pages starting
                        // at 1.
                        if (!parent.equals(prev_parent)) {
                            prev_parent = parent;
                            page = 0;
                            row = 0;
                        }

                        // Row 0 of a parent raises the page from 0 to 1; later pages start at
                        // multiples of rowsPerPage.
                        if (row % rows_per_page == 0) {
                            page = page + 1;
                        }

                        ContentValues values = new ContentValues();
                        values.put(PAGE.name, page);
                        db.update(this.dataObjectType, values, "_id=?", new String[] { itemId });

                        row++;
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } else {
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Refresh pages in " + dataObjectType + ".... ");
            int rows_per_page = getSessionRowsPerPage();
            int row = 0;
            int page = 0;
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            try {
                db.beginTransaction();
                String table = getItemListTableName();
                // Ordering by parent and then current PAGE compacts the pages while keeping each
                // item's relative position.
                Cursor c = db.query(table, null, null, null, null, null, PARENTVIEWID.name + "," + PAGE.name);
                if (c.moveToFirst()) {
                    String prev_parent = "";
                    do {
                        String parent = CursorUtility.getString(c, PARENTVIEWID.name);
                        String itemId = CursorUtility.getString(c, ITEM_ID.name);
                        if (!Utility.isNotEmpty(parent))
                            continue;
                        if (!parent.equals(prev_parent)) {
                            prev_parent = parent;
                            page = 0;
                            row = 0;
                        }

                        if (row % rows_per_page == 0) {
                            page = page + 1;
                        }

                        ContentValues values = new ContentValues();
                        values.put(PAGE.name, page);
                        // Matches on both key columns of the item list, so an item shown in
                        // several views is renumbered only for the current one.
                        db.update(table, values, ITEM_ID.name + "=? AND " + PARENTVIEWID.name + "=?", new String[] { itemId, parent });

                        row++;
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        }
    }

    public String getDatabaseTableName() {
        return this.dataObjectType;
    }

    /**
     * Writes values to the cache table: on a key conflict it either deletes the keyed row and
     * inserts the new one (when the REWRITE flag came in) or updates the row's non-key columns.
     * The given values are changed in place and the cache base URI is returned in every case.
     */
    public Uri insertCache(Context context, Uri uri, ContentValues values) {
        boolean rewrite = false;
        // REWRITE is only a flag and must be removed before the insert because it is not a real
        // column.
        if (values.containsKey(REWRITE.name)) {
            values.remove(REWRITE.name);
            rewrite = true;
        }
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
        try {
            // Session ids are stamped only when they belong to the key, so the same object can be
            // cached once per server and account.
            if (this.getKey().contains(ACCOUNT_ID))
                values.put(ACCOUNT_ID.name, getAccountId());
            if (this.getKey().contains(SERVER_ID))
                values.put(SERVER_ID.name, getServerId());
            db.insertOrThrow(this.dataObjectType, null, values);
        } catch (SQLiteConstraintException e) {

            if (rewrite) {
                db.beginTransaction();

                // The condition uses only key columns present in values; the replacement row then
                // carries every column from values.
                db.delete(this.dataObjectType, parseCondition(this.getKey(), values), null);

                db.insert(this.dataObjectType, null, values);
                db.setTransactionSuccessful();
                db.endTransaction();
            } else {
                String condition = parseCondition(this.getKey(), values);
                // Key columns are removed so the update changes only the other columns of the row
                // matched by the condition.
                removeFromValues(this.getKey(), values);
                db.update(this.dataObjectType, values, condition, null);
            }
        }
        return this.getContentUriCache();
    }

    public Cursor queryListCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);
    }

    public Cursor queryCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);
    }

    /**
     * Adds server and account filters for key columns, optionally joins the item list table for
     * one parent view, and with page > 0 limits rows to PAGE <= page, so page 2 returns pages 1
     * and 2 together.
     */
    public final Cursor queryCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String parentViewID, int page) {
        SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
        selectionArgs = prepareSelectionArgs(selectionArgs);
        Set<DatabaseField> key = getKey();
        if (key.contains(SERVER_ID)) {
            // A null or empty selection becomes "" so the id filter can be appended without a
            // leading AND.
            if (selection == null || selection.equals(""))
                selection = "";
            else
                selection += " AND ";
            // The server id comes from the session as an int, so it is appended directly rather
            // than as a bound argument.
            selection += SERVER_ID.name + " = " + getServerId();
        }
        if (key.contains(ACCOUNT_ID)) {
            if (selection == null || selection.equals(""))
                selection = "";
            else
                selection += " AND ";
            selection += ACCOUNT_ID.name + " = " + getAccountId();
        }

        String from = dataObjectType;
        // The join applies only when the entity has an item list table and a non-empty view id;
        // the view id is escaped with sqlEscapeString because it is spliced into the SQL.
        if (parentViewID != null && !parentViewID.equals("") && this.hasItemListTable()) {
            from += ", " + this.getItemListTableName();
            selection += " AND " + "GGUID" + "=" + ITEM_ID.name + " AND " + PARENTVIEWID.name + "=" + DatabaseUtils.sqlEscapeString(parentViewID);
        }
        // Because PAGE is named without a table prefix, with a join the filter applies to
        // whichever joined table holds PAGE.
        Cursor c = db.query(from, projection, page > 0 ? selection + " AND " + PAGE.name + "<=" + page : selection, selectionArgs, null, null, sortOrder);
        return c;

    }

    /**
     * Unlike queryCache, no server or account filter is added, so the selection alone decides
     * which rows change.
     */
    public int updateCache(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

        int affectedRows = db.update(dataObjectType, values, selection, selectionArgs);
        return affectedRows;
    }

    /**
     * Deletes only rows matching the selection, with no server or account filter; deleteNet calls
     * this after a successful server delete.
     */
    public int deleteCache(Context context, Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

        int affectedRows = db.delete(dataObjectType, selection, selectionArgs);
        return affectedRows;
    }

    public String getTableName() {
        return dataObjectType;
    }

    public String getDataObjectType() {
        return dataObjectType;
    }

    /**
     * returns a prefix for all dossier configurations of the current entity in format "#dossier_"
     */
    public String getDossierPrefix() {
        return "#dossier_";
    }

    /**
     * returns the dataObjectType for dossier records for the current entity
     *
     * @return <prefix> + <object_type>
     */
    public String getDossierType() {
        return getDossierPrefix() + dataObjectType;
    }

    public Uri getContentUri() {
        return getContentUri(null);
    }

    /**
     * URI mapping to the database entries in the entity which have the same given parent GGUID
     *
     * @param parentGguid ggguid of the parent object e.g. an appointment or a phonecall DataObject
     * @return a URI that can be used with content provider
     */
    public Uri getContentUri(Gguid parentGguid) {
        return Uri.withAppendedPath(ServerProvider.CONTENT_URI, getContentUriPostfix(parentGguid));
    }

    /**
     * The base ignores the parent GGUID; insertNet uses the returned postfix as the REST path for
     * creating the object.
     */
    protected String getContentUriPostfix(Gguid parentGguid) {
        return getDataObjectType();
    }

    /**
     * Gives CONTENT_URI plus "#dossier_<type>", matching the dossier list patterns registered in
     * addDossierUrisToUriMatcher.
     */
    public Uri getContentUriForDossier() {
        return Uri.withAppendedPath(ServerProvider.CONTENT_URI, getDossierType());
    }

    /**
     * For type "task" the path ends in "task_cache", which the provider matches to
     * getCachedListMatchId.
     */
    public Uri getContentUriCache() {
        return Uri.withAppendedPath(ServerProvider.CONTENT_URI, getDataObjectType() + CACHE_POSTFIX);
    }

    /**
     * Identity hook applied to selection arguments before queryCache and markToDeleteRecords use
     * them.
     */
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        return selectionArgs;
    }

    public static HashSet<DatabaseField> newSet(DatabaseField... databaseFields) {
        HashSet<DatabaseField> hs = new HashSet<DatabaseField>();

        Collections.addAll(hs, databaseFields);

        return hs;
    }

    /**
     * Adds COLLATE LOCALIZED after each column and keeps the direction, so "NAME DESC, TOWN1"
     * becomes "NAME COLLATE LOCALIZED DESC,TOWN1 COLLATE LOCALIZED"; null is returned unchanged.
     */
    protected String parseCollateLocalized(String sortOrder) {
        if (sortOrder != null) {
            boolean first = true;
            String sort = "";
            for (String w : sortOrder.split(",")) {
                if (first)
                    first = false;
                else
                    sort += ",";
                String[] ww = w.trim().split(" ");
                sort += ww[0] + " COLLATE LOCALIZED";
                if (ww.length > 1) {
                    for (int i = 1; i < ww.length; i++)
                        sort += " " + ww[i];
                }
            }
            sortOrder = sort;
        }
        return sortOrder;
    }

    /**
     * Builds an AND of equality terms with escaped values, for example GGUID = 'ab''c'; term order
     * follows the HashMap's iteration order and an empty map returns null.
     */
    protected String parseCondition(HashMap<DatabaseField, String> key_values) {
        String condition = null;
        for (Map.Entry<DatabaseField, String> e : key_values.entrySet()) {
            String eq = e.getKey().name + " = " + DatabaseUtils.sqlEscapeString(e.getValue());
            if (condition == null) {
                condition = eq;
            } else
                condition = condition + " AND " + eq;
        }
        return condition;
    }

    /**
     * Only key columns present in values take part, so if none are present the result is "".
     */
    protected String parseCondition(Set<DatabaseField> databaseFields, ContentValues values) {
        String qt = "";
        boolean first = true;
        for (DatabaseField f : databaseFields) {
            if (!values.containsKey(f.name))
                continue;
            if (first)
                first = false;
            else
                qt += " AND ";
            qt += f.name + " = " + DatabaseUtils.sqlEscapeString(values.getAsString(f.name));
        }
        return qt;
    }

    protected void removeFromValues(Set<DatabaseField> databaseFields, ContentValues values) {
        for (DatabaseField f : databaseFields) {
            values.remove(f.name);
        }
    }

    /**
     * Logs in on behalf of the calling process so that later calls with the same pid use the
     * resulting session.
     */
    protected void login(String username, String password, boolean connectToUntrustedServer) throws JSONException, IllegalStateException, ClientProtocolException, ServerException,
            IOException {
        mServerCalls.login(pid, username, password, connectToUntrustedServer);
    }

    protected void setAccountId(int account_id) {
        mServerCalls.getSession(pid).setAccountId(account_id);
    }

    public DatabaseField[] getDatabaseFields() {
        return databaseFields;
    }

    public DatabaseField[] getFieldsShort() {
        return this.fields_short;
    }

    /**
     * Prepends "_id" to the short field names, so [GGUID, KEYWORD] gives ["_id", "GGUID",
     * "KEYWORD"].
     */
    public String[] getFieldNamesShortWithId() {
        String[] fn = new String[fields_short.length + 1];
        fn[0] = "_id";
        for (int i = 0; i < fields_short.length; i++)
            fn[i + 1] = fields_short[i].name;
        return fn;
    }

    /**
     * The first uniques set is the key used for constraint conflicts, rewrite conditions and the
     * decision whether server and account ids are stamped or filtered.
     */
    public Set<DatabaseField> getKey() {
        return uniques[0];
    }

    public Set<DatabaseField>[] getUniques() {
        return uniques;
    }

    /**
     * The session getters below assume a session for pid already exists; only getSessionGGUID
     * creates one when it is missing.
     */
    protected int getServerId() {
        return mServerCalls.getSession(pid).getServerId();
    }

    protected int getAccountId() {
        return mServerCalls.getSession(pid).getAccountId();
    }

    protected String getSessionHost() {
        return mServerCalls.getSession(pid).getHost();
    }

    protected void setSessionHost(String host) {
        mServerCalls.getSession(pid).setHost(host);
    }

    protected String getSessionBasePath() {
        return mServerCalls.getSession(pid).getBasePath();
    }

    protected void setSessionBasePath(String basePath) {
        mServerCalls.getSession(pid).setBasePath(basePath);
    }

    public String getSessionHostWithoutProtocol() {
        String old = mServerCalls.getSession(pid).getHost();
        return old.replace("https://", "").replace("http://", "");
    }

    protected int getSessionRowsPerPage() {
        return mServerCalls.getSession(pid).getRowsPerPage();
    }

    protected int getSessionConnectionTimeout() {
        return mServerCalls.getSession(pid).getConnectionTimeout();
    }

    /**
     * Creates the session lazily; if creation throws JSONException it is only logged and
     * getSession is called again anyway.
     */
    protected Gguid getSessionGGUID() {
        if (mServerCalls.getSession(pid) == null)
            try {
                mServerCalls.createSession(pid);
            } catch (JSONException e) {
                XrmLogger.logger().e("" + e);
            }
        return mServerCalls.getSession(pid).getGGUID();

    }

    public String getSessionGGUIDAsText() {
        return mServerCalls.getSession(pid).getGGUID().idAsText;
    }

    public String getSessionGguidOfAddressRecord() {
        return mServerCalls.getSession(pid).getGguidOfAddressRecord();

    }

    protected String getSessionDisplayName() {
        return mServerCalls.getSession(pid).getDisplayName();
    }

    protected String getSessionDomainName() {
        return mServerCalls.getSession(pid).getDomainName();
    }

    protected String getSessionEmailAddress() {
        return mServerCalls.getSession(pid).getEmailAddress();
    }

    protected String getSessionDescription() {
        return mServerCalls.getSession(pid).getDescription();
    }

    protected boolean setServer(String host, int port, String path, String client, int server_id) throws JSONException {
        return mServerCalls.setServer(pid, host, port, path, client, server_id);
    }

    /**
     * Downloads the full image, stores a thumbnail through ThumbnailLoader and recycles the full
     * bitmap, so only the thumbnail is valid afterwards.
     */
    protected Bitmap getContactImageThumbnail(Context context, String gguid, Handler handler) throws IOException, URISyntaxException, ServerException {
        Bitmap bitmap = mServerCalls.getImageBitmap(gguid, handler);
        Bitmap thumbnail = new ThumbnailLoader(context).createAndStoreThumbnail(gguid, bitmap);
        if (bitmap != null)
            bitmap.recycle();
        return thumbnail;
    }

    // returns the contact image for a gguid
    protected Bitmap getContactImageBitmap(Context context, String gguidOfAddressRecord, Handler handler) throws IOException, URISyntaxException, ServerException {
        // Unlike the thumbnail variant, the full bitmap is returned unrecycled, so the caller owns
        // it while a thumbnail is also stored as a side effect.
        Bitmap bitmap = mServerCalls.getImageBitmap(gguidOfAddressRecord, handler);
        new ThumbnailLoader(context).createAndStoreThumbnail(gguidOfAddressRecord, bitmap);
        return bitmap;
    }

    // sets the contact image for a gguid
    protected ServerCalls.ContactImageResponse updateContactImage(File imageFile, Gguid gguid, String etag) throws ClientProtocolException, ServerException, IOException {
        return mServerCalls.updateContactImage(imageFile, gguid, pid, etag);
    }

    // returns the gguidOfAddressRecord for a participants gguid
    protected String getAddressIdFromParticipantId(Context context, String participantId) throws Exception {
        String address_gguid = mServerCalls.getAddressIdFromParticipantId(participantId);
        getEntities().participant.updateGguidOfAddressRecord(context, participantId, address_gguid);
        return address_gguid;
    }

    // save the participants gguid into the cached participants row as gguidOfAddressRecord
    protected void markParticipantIdAsAddresId(Context context, String participantId) throws Exception {
        getEntities().participant.updateGguidOfAddressRecord(context, participantId, participantId);
    }

    /**
     * The server wrappers below pass pid so each call uses this process's session; their
     * exceptions propagate unchanged to callers such as insertNet, updateNet and deleteNet, which
     * turn them into result codes.
     */
    protected UpdateResult updateDataObject(String path, JSONObject jsonObject, String eTag) throws ServerException, IllegalStateException, ClientProtocolException, IOException,
            JSONException {
        return mServerCalls.updateDataObject(pid, path, jsonObject, eTag);
    }

    protected boolean deleteDataObject(String path, String eTag) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException {
        return mServerCalls.deleteDataObject(pid, path, eTag);
    }

    protected boolean deleteParticipantObject(String dataParentObjectType, String dataParentObjectGGUID, String dataObjectType, String dataObjectGGUID) throws ServerException,
            IllegalStateException, ClientProtocolException, IOException, JSONException {
        return mServerCalls.deleteParticipantObject(pid, dataParentObjectType, dataParentObjectGGUID, dataObjectType, dataObjectGGUID);
    }

    protected boolean insertParticipantObject(String dataParentObjectType, String dataParentObjectGGUID, String dataObjectType, String dataObjectGGUID) throws ServerException,
            IllegalStateException, ClientProtocolException, IOException, JSONException {
        return mServerCalls.insertParticipantObject(pid, dataParentObjectType, dataParentObjectGGUID, dataObjectType, dataObjectGGUID);
    }

    protected boolean deleteExternalOwnerObject(String dataParentObjectType, String dataParentObjectGGUID, String dataObjectType, String dataObjectGGUID) throws ServerException,
            IllegalStateException, ClientProtocolException, IOException, JSONException {
        return mServerCalls.deleteExternalOwnerObject(pid, dataParentObjectType, dataParentObjectGGUID, dataObjectType, dataObjectGGUID);
    }

    protected boolean insertExternalOwnerObject(String dataParentObjectType, String dataParentObjectGGUID, String dataObjectType, String dataObjectGGUID) throws ServerException,
            IllegalStateException, ClientProtocolException, IOException, JSONException {
        return mServerCalls.insertExternalOwnerObject(pid, dataParentObjectType, dataParentObjectGGUID, dataObjectType, dataObjectGGUID);
    }

    protected GwObject createDataObject(String dataObjectType, JSONObject jsonObject) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException {
        return mServerCalls.createDataObject(pid, dataObjectType, jsonObject);
    }

    protected JSONObject getDataObjectSchema(String path) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getDataObjectSchema(pid, path);
    }

    protected JSONObject getDataObjectDescription(String path) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getDataObjectDescription(pid, path);
    }

    protected JSONArray getFullObjectList(String path, QueryParameter[] query_parameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getFullObjectList(pid, path, query_parameters);
    }

    protected JSONArray getObjectList(String dataObjectType, QueryParameter... queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getObjectList(pid, dataObjectType, queryParameters);
    }

    protected JSONArray runCustomQuery(JSONObject jsonObject, QueryParameter... query_parameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getQueryResultObjectList(pid, jsonObject, query_parameters);
    }

    protected JSONObject getDataObject(String path, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getDataObject(pid, path, queryParameters);
    }

    protected JSONObject getDataObject(String dataObjectType, String gguid, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException,
            ServerException {
        return mServerCalls.getDataObject(pid, dataObjectType, gguid, queryParameters);
    }

    protected JSONObject getObject(String path, QueryParameter[] queryParameters) throws IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getObject(pid, path, queryParameters);
    }

    protected JSONArray getArray(String path, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getArray(pid, path, queryParameters);
    }

    protected String getString(String path, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
        return mServerCalls.getString(pid, path, queryParameters);
    }

    /**
     * Defaults to the object type; subclasses whose server path differs override it and
     * getRestPath substitutes it.
     */
    public String getRestPathName() {
        return getDataObjectType();
    }

    public String getQueryNetRestPath(Context context, Uri uri) {
        return getRestPath(context, uri);
    }

    public String getQueryListNetRestPath(Context context, Uri uri) {
        return getRestPath(context, uri);
    }

    /**
     * Drops the leading slash and replaces every occurrence of the object type with the REST name,
     * so "/task/abc" with a REST name "tasks" gives "tasks/abc".
     */
    public String getRestPath(Context context, Uri uri) {
        String uriString = uri.getEncodedPath();
        if (uriString.startsWith("/"))
            uriString = uriString.substring(1);
        return uriString.replace(getDataObjectType(), getRestPathName());
    }

    public String getAppLicenseName() {
        return appLicenseName;
    }

    /**
     * Builds display text from a server field map as [keyword, subtitle, extra]. A present
     * GWISCONTACT flag wins over the type argument, choosing the company or contact branch;
     * otherwise types 3 to 6 choose task, job, opportunity or phonecall. extra holds the task
     * priority, the IS_COMPANY marker for companies, and null for every other case.
     */
    protected String[] getKeywordAndSubtitleFromFields(JSONObject fields, int type) throws JSONException {
        String keyword = "";
        String subtitle = "";
        boolean first = true;
        boolean is_contact = false;
        boolean is_company = false;
        boolean is_task = type == 3;
        boolean is_job = type == 4;
        boolean is_opportunity = type == 5;
        boolean is_phonecall = type == 6;
        // GWISCONTACT true means contact and false means company; when it is absent both stay
        // false and only the type code decides.
        if (!fields.isNull(Contact.GWISCONTACT.name)) {
            is_contact = fields.getBoolean(Contact.GWISCONTACT.name);
            is_company = !fields.getBoolean(Contact.GWISCONTACT.name);
        }

        if (is_company) {
            if (!fields.isNull(Contact.COMPNAME.name))
                keyword = fields.getString(Contact.COMPNAME.name);

            if (!fields.isNull(Contact.TOWN1.name))
                subtitle = fields.getString(Contact.TOWN1.name);
        } else if (is_contact) {

            // With NAME "a" and CHRISTIANNAME "b" the keyword is "a, b"; with only CHRISTIANNAME
            // it is just "b", since the separator needs a preceding NAME.
            if (!fields.isNull(Contact.NAME.name)) {
                if (first)
                    first = false;
                else
                    keyword += " ";
                keyword += fields.getString(Contact.NAME.name);
            }

            if (!fields.isNull(Contact.CHRISTIANNAME.name)) {
                if (!first)
                    keyword += ", ";
                keyword += fields.getString(Contact.CHRISTIANNAME.name);
            }

            // With COMPNAME "c" and FUNCTION "f" the subtitle is "c, f"; an empty function adds
            // nothing.
            if (!fields.isNull(Contact.COMPNAME.name)) {
                subtitle = fields.getString(Contact.COMPNAME.name);
                if (!fields.isNull(Contact.FUNCTION.name)) {
                    String function = fields.getString(Contact.FUNCTION.name);
                    if (Utility.isNotEmpty(function))
                        subtitle += ", " + function;
                }
            }
            // The town is used only when no company name produced a subtitle.
            if (subtitle.equals("") && !fields.isNull(Contact.TOWN1.name))
                subtitle = fields.getString(Contact.TOWN1.name);
        } else if (is_task) {
            // first is still true in these branches, so no space is ever put before the keyword.
            if (!fields.isNull(Task.KEYWORD.name)) {
                if (!first)
                    keyword += " ";
                keyword += fields.getString(Task.KEYWORD.name);
            }

            // For WORKINGPERCENT "40" and WORKINGSTATUS "open" the subtitle is "40%, open"; the
            // status is shown only together with a percentage.
            if (!fields.isNull(Task.WORKINGPERCENT.name)) {
                subtitle = fields.getString(Task.WORKINGPERCENT.name) + "%";

                if (!fields.isNull(Task.WORKINGSTATUS.name)) {
                    String status = fields.getString(Task.WORKINGSTATUS.name);
                    if (Utility.isNotEmpty(status))
                        subtitle += ", " + status;
                }
            }
        } else if (is_job) {
            if (!fields.isNull(Job.KEYWORD.name)) {
                if (!first)
                    keyword += " ";
                keyword += fields.getString(Job.KEYWORD.name);
            }

            // The server date string is converted to epoch milliseconds and then formatted for
            // display.
            if (!fields.isNull(Job.START_DT.name)) {
                long timestamp = DateConverter.getTimeMillisFromString(fields.getString(Job.START_DT.name));
                subtitle = XRMDateFormatter.getDateTimeWithDash(timestamp);

            }
        } else if (is_opportunity) {
            if (!fields.isNull(Opportunity.KEYWORD.name)) {
                if (!first)
                    keyword += " ";
                keyword += fields.getString(Opportunity.KEYWORD.name);
            }

            if (!fields.isNull(Opportunity.START_DT.name)) {
                long timestamp = DateConverter.getTimeMillisFromString(fields.getString(Opportunity.START_DT.name));
                subtitle = XRMDateFormatter.getDateTimeWithDash(timestamp);

            }
        } else if (is_phonecall) {
            if (!fields.isNull(Phonecall.KEYWORD.name)) {
                if (!first)
                    keyword += " ";
                keyword += fields.getString(Phonecall.KEYWORD.name);
            }

            // The subtitle is the dialled number, with the start date on a second line; without a
            // number it is just the date.
            if (!fields.isNull(Phonecall.DIALLEDNUMBER.name))
                subtitle = fields.getString(Phonecall.DIALLEDNUMBER.name);
            else
                subtitle = "";

            if (!fields.isNull(Phonecall.START_DT.name)) {
                long timestamp = DateConverter.getTimeMillisFromString(fields.getString(Opportunity.START_DT.name));

                subtitle = Utility.isEmpty(subtitle) ? subtitle + XRMDateFormatter.getDateTimeWithDash(timestamp) : subtitle + "\n" + XRMDateFormatter.getDateTimeWithDash(timestamp);
            }
        }
        String[] ret = new String[3];
        ret[0] = keyword;
        ret[1] = subtitle;

        if (is_task) {
            if (!fields.isNull(Task.PRIORITY.name))
                ret[2] = fields.getString(Task.PRIORITY.name);
            else
                ret[2] = "";
        }

        if (is_company)
            ret[2] = Cockpit.IS_COMPANY.name;
        return ret;
    }

    /**
     * The sweep step: removes every row still marked, with no server or account filter.
     */
    protected void deleteMarkedRecords(Context context) {
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

        db.delete(dataObjectType, DELETE_MARK.name + " = 1", null);
    }

    protected void logMarkedRecords(Context context, String[] fields) {
        SQLiteDatabase db = getDBHelper(context).getReadableDatabase();

        Cursor cursor = db.query(this.dataObjectType, fields, DELETE_MARK.name + " = 1", null, null, null, null);

    }

    protected void markToDeleteRecords(Context context, String selection, String[] selectionArgs) {
        markToDeleteRecords(context, selection, selectionArgs, 0, null);
    }

    protected void markToDeleteRecords(Context context, String selection, String[] selectionArgs, int page) {
        markToDeleteRecords(context, selection, selectionArgs, page, null);
    }

    /**
     * Returns the ITEM_IDs of one view, limited to one page when page > 0; an empty result yields
     * null rather than an empty array.
     */
    private String[] getIdsFromView(SQLiteDatabase db, int page, String parentViewID) {
        Cursor c = db.query(this.getItemListTableName(), new String[] { ITEM_ID.name }, PARENTVIEWID.name + "=" + DatabaseUtils.sqlEscapeString(parentViewID) + " " + (page > 0 ? " AND " + PAGE.name + "=" + page : ""),
                null, null, null, null);
        int i = 0;
        String[] ss = null;
        if (c != null && c.moveToFirst()) {
            ss = new String[c.getCount()];
            do {
                ss[i] = c.getString(0);
                i++;
            } while (c.moveToNext());
        }
        return ss;
    }

    /**
     * Sets DELETE_MARK = 1 on rows about to be reloaded. With an item list table and a view id,
     * only rows listed for that view (and page) are marked and their item list entries are
     * removed; if the view lists nothing, nothing is marked. Otherwise the PAGE column of the main
     * table limits the rows.
     */
    protected void markToDeleteRecords(Context context, String selection, String[] selectionArgs, int page, String parentViewID) {
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
        selectionArgs = prepareSelectionArgs(selectionArgs);
        Set<DatabaseField> key = getKey();
        if (key.contains(SERVER_ID)) {
            if (selection == null || selection.equals(""))
                selection = "";
            else
                selection += " AND ";
            selection += SERVER_ID.name + " = " + getServerId();
        }
        if (key.contains(ACCOUNT_ID)) {
            if (selection == null || selection.equals(""))
                selection = "";
            else
                selection += " AND ";
            selection += ACCOUNT_ID.name + " = " + getAccountId();
        }

        boolean allowed = true;
        // Starting with allowed false ensures an empty view marks nothing instead of falling back
        // to the whole selection.
        if (this.hasItemListTable() && parentViewID != null && !parentViewID.equals("")) {
            allowed = false;
            String[] ids = getIdsFromView(db, page, parentViewID);
            if (ids != null && ids.length > 0) {
                allowed = true;
                String condition = null;
                boolean first = true;
                for (String id : ids) {
                    if (first) {
                        condition = DatabaseUtils.sqlEscapeString(id);
                        first = false;
                    } else {
                        condition += "," + DatabaseUtils.sqlEscapeString(id);
                    }
                }
                // Two ids a and b give "GGUID IN ('a','b')", each escaped with sqlEscapeString.
                selection += " AND " + "GGUID" + " IN (" + condition + ") ";
            }
        } else {
            if (page > 0)
                selection += " AND " + PAGE.name + "=" + page;
        }
        if (allowed) {
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Delete mark table: " + dataObjectType);
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Delete mark condition: " + selection);
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Delete mark args: ");
            if (selectionArgs != null)
                for (int i = 0; i < selectionArgs.length; i++) {
                    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "arg " + i + ": " + selectionArgs[i]);
                }

            ContentValues values = new ContentValues();
            values.put(DELETE_MARK.name, 1);
            // Rows are marked rather than deleted so that rows coming back in the reload are reset
            // to 0 by the writers and only the rest are removed by deleteMarkedRecords.
            db.update(dataObjectType, values, selection, selectionArgs);
            // The view's item list entries are removed so the reload can add the current
            // membership and pages afresh through addToItemList.
            if (this.hasItemListTable() && parentViewID != null && !parentViewID.equals("")) {
                if (page > 0) {
                    db.delete(this.getItemListTableName(), PARENTVIEWID.name + "=? AND " + PAGE.name + "=?", new String[] { parentViewID, page + "" });
                } else {
                    db.delete(this.getItemListTableName(), PARENTVIEWID.name + "=?", new String[] { parentViewID });
                }
            }
        } else {
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Delete mark table: " + "skipped");

        }
    }

    /**
     * No-op hook called after the JSON fields are copied, letting a subclass adjust date columns
     * in values before they are written.
     */
    protected void markNullDate(JSONObject jsonFields, ContentValues values) {

    }

    public ContentValues updateTable(Context context, JSONObject jsonObject, String parentID, String searchExp, boolean rewrite) {
        return updateTable(context, jsonObject, parentID, searchExp, rewrite, false, false);

    }

    /**
     * @param putSessionData
     *            stores the session host, GGUID, timestamp and item type with the record
     * @param limitedToFive
     *            removes the oldest records of the session when more than five are stored
     * @return the values written, or null if jsonObject is null
     */
    public ContentValues updateTable(Context context, JSONObject jsonObject, String parentID, String searchExp, boolean rewrite, boolean putSessionData, boolean limitedToFive) {
        // A null jsonObject returns null; on JSONException the values built so far are returned
        // even though nothing may have been written.
        ContentValues values = null;
        if (jsonObject == null)
            return values;
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
        try {

            values = new ContentValues();
            // The parent id is stored only when the entity has a parent column, otherwise it is
            // ignored.
            if (parentIdField != null && parentID != null)
                values.put(parentIdField.name, parentID);
            if (searchExp != null)
                values.put(searchExpField.name, searchExp);
            // inserting _session_host and session_GGUID
            if (putSessionData) {
                values.put(SESSION_HOST.name, getSessionHostWithoutProtocol());
                values.put(SESSION_GGUID.name, getSessionGGUIDAsText());
                values.put(SESSION_TIMESTAMP.name, System.currentTimeMillis());
                values.put(SESSION_ITEMTYPE.name, dataObjectType);
            }

            if (this.getKey().contains(ACCOUNT_ID))
                values.put(ACCOUNT_ID.name, getAccountId());
            if (this.getKey().contains(SERVER_ID))
                values.put(SERVER_ID.name, getServerId());
            // Resetting the mark marks this row as reloaded so the next deleteMarkedRecords keeps
            // it.
            values.put(DELETE_MARK.name, 0);

            // The object must have a "fields" member; without it a JSONException skips the
            // database write.
            JSONObject jsonFields = jsonObject.getJSONObject("fields");
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "parentID: " + parentID + "searchExp: " + searchExp);
            XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "JSON: " + jsonFields.toString());

            // Copies attributes that sit beside "fields" on the object, such as "writable", into
            // their local columns.
            copyFakeFields(jsonObject, values);

            // copying the values from the JSON fields to the db fields
            Set<DatabaseField> key = getKey();
            HashMap<DatabaseField, String> key_values = new HashMap<DatabaseField, String>();

            // Only declared columns present in the JSON are copied; key_values keep the raw JSON
            // text, not the converted value stored in values.
            for (DatabaseField databaseField : databaseFields) {
                if (!jsonFields.has(databaseField.name))
                    continue;
                putFieldFromJSONObjectToContentValues(databaseField, jsonFields, values);
                if (key.contains(databaseField))
                    key_values.put(databaseField, jsonFields.getString(databaseField.name));
            }

            markNullDate(jsonFields, values);

            // The insert and update work on a copy, so removing key columns in the update branch
            // does not change the values returned to the caller.
            ContentValues cv = new ContentValues(values);
            try {
                db.insertOrThrow(this.dataObjectType, null, cv);

            } catch (SQLiteConstraintException e) {

                // Rewrite replaces the whole row; otherwise only the columns sent by the server
                // are overwritten and the others keep their old values.
                if (rewrite) {
                    doRewriteTransaction(values, db, key_values);
                } else {
                    String condition = parseCondition(this.getKey(), cv);
                    removeFromValues(this.getKey(), cv);
                    db.update(this.dataObjectType, cv, condition, null);
                }
            }
            // Runs after every write, but trims only when both session flags are set.
            cleanUpLastFiveTableAfterInsert(putSessionData, limitedToFive, db);
        } catch (JSONException e) {
            e.printStackTrace();
            XrmLogger.logger().e("Fallback, cache is used");
        }
        return values;
    }

    /**
     * Replaces the keyed row while keeping its local columns: every declared column starting with
     * "_" that is not a key and is absent from values is copied from the old row first. If the old
     * row has _WRITABLE = 1 and values lack it, the new row keeps 1; values change in place.
     */
    private void doRewriteTransaction(ContentValues values, SQLiteDatabase db, HashMap<DatabaseField, String> key_values) {
        db.beginTransaction();

        String condition = parseCondition(key_values);
        HashSet<DatabaseField> additionals = new HashSet<DatabaseField>();
        for (DatabaseField f : databaseFields) {
            if (f.name.startsWith("_") && !key_values.containsKey(f))
                additionals.add(f);
        }
        if (!additionals.isEmpty()) {
            String[] columns = new String[additionals.size()];
            int i = 0;
            for (DatabaseField f : additionals) {
                columns[i] = f.name;
                i++;
            }
            Cursor c = db.query(this.dataObjectType, columns, condition, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                for (DatabaseField f : additionals) {
                    if (!values.containsKey(f.name))
                        values.put(f.name, CursorUtility.getString(c, f.name));
                }
            }
        }
        // Delete and insert share one transaction, so a reader does not see the row missing in
        // between.
        db.delete(this.dataObjectType, condition, null);
        db.insert(this.dataObjectType, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Counts rows stored for the current session host and GGUID; above five it deletes those whose
     * session timestamp equals the oldest, so seven rows become six unless several share that
     * timestamp. One call removes only one timestamp's worth.
     */
    private void cleanUpLastFiveTableAfterInsert(boolean putSessionData, boolean limitedToFive, SQLiteDatabase db) {
        if (putSessionData && limitedToFive) {
            Cursor c = db.rawQuery("SELECT _id FROM " + dataObjectType + " WHERE " + SESSION_HOST.name + " = ? AND " + SESSION_GGUID.name + " = ?",
                    new String[] { getSessionHostWithoutProtocol(), getSessionGGUIDAsText() });
            XrmLogger.logger().d(" Cursor has " + c.getCount() + " rows for the current session: " + getSessionGGUIDAsText() + "@" + getSessionHostWithoutProtocol());
            if (c.getCount() > 5) {
                int affectedRowsNumber = db.delete(dataObjectType, "_SESSION_TIMESTAMP = ( SELECT MIN(" + "_SESSION_TIMESTAMP" + ") FROM " + dataObjectType + " WHERE " + SESSION_HOST.name
                        + " = ? AND " + SESSION_GGUID.name + " = ?)", new String[] { getSessionHostWithoutProtocol(), getSessionGGUIDAsText() });
                XrmLogger.logger().w(affectedRowsNumber + " rows deleted from " + dataObjectType);
            }
        }
    }

    /**
     * Non-empty DATEINT values become epoch milliseconds; an empty date is stored as the string
     * itself. A GGUID such as "0xAB12" loses its "0x" prefix and is stored as "AB12".
     */
    private void putFieldFromJSONObjectToContentValues(DatabaseField databaseField, JSONObject o, ContentValues values) throws JSONException {
        String value = o.getString(databaseField.name);
        if (databaseField.type.equals(DATEINT) && Utility.isNotEmpty(value)) {
            long millis = DateConverter.getTimeMillisFromString(value);
            values.put(databaseField.name, millis);

        } else {
            if (databaseField.name.equals(GGUID.name) && value.startsWith("0x"))
                value = value.substring(2);

            values.put(databaseField.name, value);
        }
    }

    /**
     * Reference comparison, so only entities that declare the shared SERVER_SORT_ORDER constant
     * store a sort position.
     */
    protected boolean hasServerSortOrder() {
        for (DatabaseField databaseField : databaseFields) {
            if (databaseField == SERVER_SORT_ORDER)
                return true;
        }
        return false;
    }

    protected void updateTable(Context context, JSONArray jsonArray, String parentID, String searchExp) {

        updateTable(context, jsonArray, parentID, searchExp, null, 0);

    }

    /**
     * Writes a JSON array with INSERT OR REPLACE through InsertHelper, one row per element.
     * Without an item list table a positive page is put into additional itself, so the caller's
     * ContentValues gains a PAGE entry; with one, each stored GGUID is added to the item list
     * under parentID.
     */
    protected void updateTable(Context context, JSONArray jsonArray, String parentID, String searchExp, ContentValues additional, int page) {
        if (jsonArray != null) {
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            ContentValues values = null;
            DatabaseUtils.InsertHelper dbUtil = new DatabaseUtils.InsertHelper(db, this.getTableName());
            if (!this.hasItemListTable()) {
                if (page > 0) {
                    if (additional == null)
                        additional = new ContentValues();
                    additional.put(PAGE.name, page);
                }
            }
            boolean hasServerSortOrder = hasServerSortOrder();
            int rpp = getSessionRowsPerPage();
            JSONObject jsonObject;
            JSONObject jsonFields;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    if (additional != null)
                        values = new ContentValues(additional);
                    else
                        values = new ContentValues();

                    if (parentIdField != null && parentID != null)
                        values.put(parentIdField.name, parentID);
                    if (searchExp != null && searchExpField != null)
                        values.put(searchExpField.name, searchExp);
                    if (this.getKey().contains(ACCOUNT_ID))
                        values.put(ACCOUNT_ID.name, getAccountId());
                    if (this.getKey().contains(SERVER_ID))
                        values.put(SERVER_ID.name, getServerId());
                    values.put(DELETE_MARK.name, 0);
                    // With 25 rows per page, element 4 of page 2 gets 29; with page 0 the values
                    // are i - 25, still increasing with i.
                    if (hasServerSortOrder)
                        values.put(SERVER_SORT_ORDER.name, (page - 1) * rpp + i);

                    jsonObject = jsonArray.getJSONObject(i);
                    copyFakeFields(jsonObject, values);
                    // Elements without a "fields" member are treated as flat field maps.
                    if (jsonObject.isNull("fields"))
                        jsonFields = jsonObject;
                    else
                        jsonFields = jsonObject.getJSONObject("fields");

                    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "parentID: " + parentID + "searchExp: " + searchExp);
                    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "JSON: " + jsonFields.toString());

                    for (DatabaseField databaseField : databaseFields) {
                        // Keys already set from additional, the parent, the session or the fake
                        // fields win over same-named JSON fields, unlike the single-object
                        // updateTable.
                        if (!jsonFields.has(databaseField.name) || values.containsKey(databaseField.name))
                            continue;

                        putFieldFromJSONObjectToContentValues(databaseField, jsonFields, values);
                    }

                    markNullDate(jsonFields, values);

                    long rowId;
                    String id = null;
                    boolean add_to_item_list = this.hasItemListTable() && parentID != null && !parentID.equals("");
                    // replace returns the row id, or -1 when the write failed, in which case no
                    // item list entry is added.
                    rowId = dbUtil.replace(values);

                    // The GGUID is taken from values when present, otherwise read back from the
                    // stored row by its row id.
                    if (add_to_item_list && rowId > -1) {
                        if (values.containsKey(GGUID.name))
                            id = values.getAsString(GGUID.name);
                        else
                            id = getGGuid(db, rowId);
                    }

                    if (add_to_item_list && id != null) {
                        addToItemList(db, id, parentID, page);
                    }

                } catch (JSONException e) {
                    XrmLogger.logger().e("", e);
                }
            }
        }
    }

    /**
     * Uses replace, so an item already listed in this view only gets its page updated.
     */
    private void addToItemList(SQLiteDatabase db, String item_id, String parentID, int page) {
        ContentValues values = new ContentValues();
        values.put(ITEM_ID.name, item_id);
        values.put(PARENTVIEWID.name, parentID);
        values.put(PAGE.name, page);

        db.replace(getItemListTableName(), null, values);
    }

    private String getGGuid(SQLiteDatabase db, long rowId) {
        String s = null;
        Cursor c = db.query(this.dataObjectType, new String[] { GGUID.name }, "_id=" + rowId, null, null, null, null);
        if (c != null)
            XrmLogger.logger().e("CURSOR COUNT: " + c.getCount());
        if (c != null && c.moveToFirst()) {
            s = c.getString(0);
        }
        return s;
    }

    /**
     * updates table with date as long
     */
    protected ContentValues updateTableWithDate(Context context, JSONObject jsonObject, ContentValues additional, boolean rewrite) {
        return updateTableWithDate(context, jsonObject, additional, rewrite, false);
    }

    /**
     * Builds values like updateTable but converts Appointment START_DT and END_DT with whole-day
     * rules when WHOLEDAY is "true" in any letter case, then writes through the content resolver
     * to the cache URI, so insertCache handles stamping and conflicts.
     */
    protected ContentValues updateTableWithDate(Context context, JSONObject jsonObject, ContentValues additional, boolean rewrite, boolean is_holiday) {
        if (jsonObject != null)
            try {
                ContentValues values = new ContentValues();

                if (additional != null)
                    values.putAll(additional);

                copyFakeFields(jsonObject, values);

                if (this.getKey().contains(ACCOUNT_ID))
                    values.put(ACCOUNT_ID.name, getAccountId());
                if (this.getKey().contains(SERVER_ID))
                    values.put(SERVER_ID.name, getServerId());
                values.put(DELETE_MARK.name, 0);

                JSONObject jsonFields = jsonObject.getJSONObject("fields");

                boolean wholeDay = false;
                if (jsonFields.has(Appointment.WHOLEDAY.name)) {
                    String wholeDayString = jsonFields.getString(Appointment.WHOLEDAY.name);
                    if (wholeDayString != null) {
                        wholeDay = wholeDayString.equalsIgnoreCase("true");
                    }
                }

                for (DatabaseField databaseField : databaseFields) {
                    if (!jsonFields.has(databaseField.name)) {
                        continue;
                    }
                    String value = jsonFields.getString(databaseField.name);
                    // Start and end are always converted to milliseconds here, whatever type their
                    // DatabaseField declares.
                    if (databaseField.equals(Appointment.START_DT) || databaseField.equals(Appointment.END_DT)) {
                        long millis = wholeDay ? DateConverter.getWholeDayTimeMillisFromString(databaseField.name, value) : DateConverter.getTimeMillisFromString(value);
                        values.put(databaseField.name, millis);
                    } else {
                        putFieldFromJSONObjectToContentValues(databaseField, jsonFields, values);
                    }
                }

                // The flag tells insertCache to delete and re-insert on a key conflict; the
                // returned values still contain it.
                if (rewrite)
                    values.put(REWRITE.name, 1);

                // A copy is passed so the caller gets back values without the ids insertCache may
                // put into its argument.
                context.getContentResolver().insert(this.getContentUriCache(), new ContentValues(values));

                return values;
            } catch (JSONException e) {
                XrmLogger.logger().e("", e);
                XrmLogger.logger().e("Fallback, cache is used");
            }
        return null;
    }

    protected void updateTableWithDate(Context context, JSONArray jsonArray) {
        updateTableWithDate(context, jsonArray, null);
    }

    protected void updateTableWithDate(Context context, JSONArray jsonArray, ContentValues additional) {
        updateTableWithDate(context, jsonArray, additional, false);
    }

    /**
     * Formats with the default locale and time zone, so 0 with "yyyy-MM-dd" gives the local date
     * of the epoch start.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Bulk form of the date-aware write: each element is written directly with INSERT OR REPLACE,
     * bypassing insertCache, so a key conflict replaces the whole row.
     */
    protected void updateTableWithDate(Context context, JSONArray jsonArray, ContentValues additional, boolean is_holiday) {
        if (jsonArray != null) {
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            DatabaseUtils.InsertHelper dbUtil = new DatabaseUtils.InsertHelper(db, this.getTableName());

            for (int i = 0; i < jsonArray.length(); i++) {
                ContentValues values = null;
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    JSONObject jsonFields = jsonObject.getJSONObject("fields");
                    ContentValues fieldValues = new ContentValues();
                    if (additional != null)
                        fieldValues.putAll(additional);
                    copyFakeFields(jsonObject, fieldValues);
                    if (this.getKey().contains(ACCOUNT_ID))
                        fieldValues.put(ACCOUNT_ID.name, getAccountId());
                    if (this.getKey().contains(SERVER_ID))
                        fieldValues.put(SERVER_ID.name, getServerId());
                    fieldValues.put(DELETE_MARK.name, 0);

                    Set<DatabaseField> key = getKey();
                    HashMap<DatabaseField, String> key_values = new HashMap<DatabaseField, String>();

                    boolean wholeDay = false;
                    if (jsonFields.has(Appointment.WHOLEDAY.name)) {
                        String wholeDayString = jsonFields.getString(Appointment.WHOLEDAY.name);
                        if (wholeDayString != null) {
                            wholeDay = wholeDayString.equalsIgnoreCase("true");
                        }
                    }

                    for (DatabaseField databaseField : databaseFields) {
                        if (!jsonFields.has(databaseField.name)) {
                            continue;
                        }
                        String value = jsonFields.getString(databaseField.name);

                        if (databaseField.equals(Appointment.START_DT)) {

                            long millis = wholeDay ? DateConverter.getWholeDayTimeMillisFromString(databaseField.name, value) : DateConverter.getTimeMillisFromString(databaseField.name, value);
                            fieldValues.put(databaseField.name, millis);

                        } else if (databaseField.equals(Appointment.END_DT)) {
                            long millis = wholeDay ? DateConverter.getWholeDayTimeMillisFromString(databaseField.name, value) : DateConverter.getTimeMillisFromString(databaseField.name, value);
                            fieldValues.put(databaseField.name, millis);
                        } else {
                            putFieldFromJSONObjectToContentValues(databaseField, jsonFields, fieldValues);
                        }
                        if (key.contains(databaseField)) {
                            key_values.put(databaseField, value);
                        }
                    }

                    dbUtil.replace(fieldValues);

                } catch (JSONException e) {
                    XrmLogger.logger().e("", e);
                }
            }
        }
    }

    /**
     * Fetches objects for a time range. selectionArgs must be [start millis, end millis, team
     * filter] as strings, otherwise IllegalArgumentException. The "fields" parameter lists the
     * short fields in lower case, leaving out inner and "_" fields, so [GGUID, KEYWORD, _PAGE]
     * gives "gguid,keyword".
     */
    public JSONArray getEntityObjectList(String[] selectionArgs) throws Exception {

        if (selectionArgs.length != 3)
            throw new IllegalArgumentException("selectionArgs should contain in order: (Long start_date, Long end_date, String team_filter).");

        // add in ?fields=
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (DatabaseField databaseField : fields_short) {
            if (databaseField.inner_db_field || databaseField.name.startsWith("_"))
                continue;
            if (first)
                first = false;
            else
                sb.append(',');
            sb.append(databaseField.name.toLowerCase());
        }

        // start of the interval
        long start_dt;
        try {
            start_dt = Long.parseLong(selectionArgs[0]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("selectionArgs first argument (Long start_date) is not a number.");
        }
        // end of the interval
        long end_dt;
        try {
            end_dt = Long.parseLong(selectionArgs[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("selectionArgs second argument (Long end_date) is not a number.");
        }
        // adding parameter to the team filter
        String teamFilter = selectionArgs[2];

        JSONArray jsonArray = getObjectList(getRestPathName(), new QueryParameter[] { new QueryParameter("fields", sb.toString()),
                new QueryParameter("interval-start", DateConverter.getTimestampInGenWorldFormat(true, start_dt)), new QueryParameter("interval-end", DateConverter.getTimestampInGenWorldFormat(true, end_dt)),
                new QueryParameter("team-filter", teamFilter + ",00000000000000000000000000000000;'PARTICIPANT'") });

        return jsonArray;
    }

    /**
     * Converts ContentValues into the server's JSON: pseudo keys become "permissions" entries,
     * FOREIGNEDITPERMISSION becomes a top-level attribute, other keys without "_" go into
     * "fields", and the remaining "_" keys are dropped. For Exchange sync the result is wrapped
     * with organizer and external owner data.
     */
    protected JSONObject createJSONObject(Context context, final ContentValues values, boolean shouldPutRole, boolean shouldCreateForExchangeSync) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject fieldsObject = new JSONObject();

        JSONArray permissionsArray = null;

        Gguid self_gguid = this.getSessionGGUID();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (entry.getKey().equals(PARTICIPANTS)) {
                if (permissionsArray == null)
                    permissionsArray = new JSONArray();
                if (entry.getValue() != null) {
                    // A comma-separated list of GGUIDs. Each gets ACCESSRIGHT RIGHTS_FULL.
                    String[] p_gguids = ((String) entry.getValue()).split(",");
                    for (String p_gguid : p_gguids) {
                        if (p_gguid.equals(self_gguid.idAsText)) {
                        }
                        JSONObject o = new JSONObject();
                        o.put("RIGHTOWNERGGUID", p_gguid);
                        o.put("ACCESSRIGHT", RIGHTS_FULL);
                        o.put("ROLE", "PARTICIPANT");
                        permissionsArray.put(o);
                    }

                }
            } else if (entry.getKey().equals(PARTICIPANTS_WITH_ACCESSRIGHT)) {
                if (permissionsArray == null)
                    permissionsArray = new JSONArray();
                if (entry.getValue() != null) {
                    // Expects "gguid,right" pairs separated by ";", so "A,64;B,2048" gives two
                    // PARTICIPANT entries with rights 64 and 2048; a non-numeric right throws
                    // NumberFormatException.
                    String[] participantDatas = ((String) entry.getValue()).split(";");
                    for (String current : participantDatas) {
                        String[] gguidRightPair = current.split(",");

                        if (gguidRightPair[0].equals(self_gguid.idAsText)) {
                        }
                        JSONObject o = new JSONObject();
                        o.put("RIGHTOWNERGGUID", gguidRightPair[0]);
                        o.put("ACCESSRIGHT", Integer.parseInt(gguidRightPair[1]));
                        o.put("ROLE", "PARTICIPANT");
                        permissionsArray.put(o);
                    }
                }
            } else if (entry.getKey().equals(PERSON_IN_CHARGE)) {
                if (permissionsArray == null)
                    permissionsArray = new JSONArray();
                if (entry.getValue() != null) {
                    String p_gguid = (String) entry.getValue();
                    if (p_gguid.equals(self_gguid.idAsText)) {
                    }
                    // The person in charge always gets RIGHTS_FULL with role PERSON_IN_CHARGE,
                    // whatever rights the entity holds.
                    JSONObject o = new JSONObject();
                    o.put("RIGHTOWNERGGUID", entry.getValue());
                    o.put("ACCESSRIGHT", RIGHTS_FULL);
                    o.put("ROLE", "PERSON_IN_CHARGE");
                    permissionsArray.put(o);
                }
            } else if (entry.getKey().equals(PHC_USER)) {
                if (permissionsArray == null)
                    permissionsArray = new JSONArray();
                if (entry.getValue() != null) {
                    String p_gguid = (String) entry.getValue();
                    if (p_gguid.equals(self_gguid.idAsText)) {
                    }
                    JSONObject o = new JSONObject();
                    o.put("RIGHTOWNERGGUID", entry.getValue());
                    o.put("ACCESSRIGHT", RIGHTS_FULL);
                    o.put("ROLE", "PHC_USER");
                    permissionsArray.put(o);
                }

            } else if (entry.getKey().equals(PROJECTOWNER)) {
                if (permissionsArray == null)
                    permissionsArray = new JSONArray();
                if (entry.getValue() != null) {
                    String p_gguid = (String) entry.getValue();
                    if (p_gguid.equals(self_gguid.idAsText)) {
                    }
                    // Project owner entries get RIGHTS_FULL but no ROLE attribute.
                    JSONObject o = new JSONObject();
                    o.put("RIGHTOWNERGGUID", entry.getValue());
                    o.put("ACCESSRIGHT", RIGHTS_FULL);
                    permissionsArray.put(o);
                }

            } else if (entry.getKey().equals(FOREIGNEDITPERMISSION.name)) {
                Object value = entry.getValue();
                // A string is parsed to an int and an Integer is sent as is; any other type or
                // null leaves the attribute out.
                if (value != null && (value instanceof String || value instanceof Integer)) {
                    if (value instanceof String) {
                        value = Integer.parseInt((String) value);
                    }
                    jsonObject.put(foreignEditPermissionFieldName(), value);
                }
            } else if (!entry.getKey().startsWith("_")) {
                Object value = entry.getValue();
                // Null and empty strings are both sent as JSON null so the server clears the
                // field.
                if (value == null)
                    value = JSONObject.NULL;
                else if (value instanceof String && ((String) value).equals(""))
                    value = JSONObject.NULL;

                fieldsObject.put(entry.getKey(), value);
            }
        }
        jsonObject.put("fields", fieldsObject);
        if (permissionsArray != null)
            jsonObject.put("permissions", permissionsArray);

        // A new object (no GGUID in values) names the current user profile as ORGANIZER external
        // owner; an existing one sends the external owners cached for its GGUID.
        if (shouldCreateForExchangeSync) {
            JSONObject o;
            String parentGguid = values.getAsString(GGUID.name);
            JSONArray externalOwnerGguids = new JSONArray();
            if (parentGguid == null) {
                UserProfile userProfile = XRMApplication.getAppController().getUserProfile();
                JSONObject jsonObject1 = new JSONObject("{\"guid\": \"" + userProfile.getGGUID() + "\"," + "\"type\": \"USER\"," + "\"displayName\": \"" + userProfile.getDisplayName() + "\","
                        + "\"emailAddress\": \"" + userProfile.getEmailAddress() + "\"," + "\"invitationStatus\": \"ORGANIZER\"," + "\"isRequired\": true}");
                externalOwnerGguids.put(jsonObject1);
            }
            String permissionsString = "{\"isOrganizer\": true," + "\"isParticipantEditingAllowed\": true," + "\"externalOwners\": "
                    + (parentGguid == null ? externalOwnerGguids.toString() : Entities.getInstance().externalOwner.getJsonForGuids(context, new Gguid(parentGguid)).toString()) + "}";

            jsonObject.put("objectType", "APPOINTMENT");
            o = new JSONObject();
            o.put("DataObject", jsonObject);
            o.put("Permissions", new JSONObject(permissionsString));
            return o;
        }

        return jsonObject;
    }

    /**
     * Creates the object on the server and returns a URI of the form <content uri>/<etag>/<gguid>.
     * On any exception the error is stored in the error log and a URI into the error log's content
     * URI with that row id is returned instead, so callers tell failure apart by the URI.
     */
    public Uri insertNet(Context context, Uri uri, ContentValues values) {
        try {
            String postfix = dataObjectType;

            DatabaseField parentIdField = getParentIdField();
            if (parentIdField != null) {
                // With a parent column the REST path comes from getContentUriPostfix for the
                // parent GGUID in values.
                postfix = getContentUriPostfix(new Gguid(values.getAsString(parentIdField.name)));

            }

            GwObject newObjectData = createDataObject(postfix, createJSONObject(context, values, true, isSyncRecord(values)));
            Gguid newGGUID = newObjectData.gguid;

            Uri ret;

            // opportunity positions are addressed under their opportunity
            if (values.getAsString(OpportunityPosition.OPPORTUNITYGUID.name) != null)
                ret = getContentUri(new Gguid(values.getAsString(OpportunityPosition.OPPORTUNITYGUID.name)));
            else
                ret = getContentUri();

            // Callers read the ETag and the new GGUID from the last two path segments.
            ret = Uri.withAppendedPath(ret, newObjectData.eTag);
            ret = Uri.withAppendedPath(ret, newGGUID.idAsText);
            return ret;
        } catch (Exception e) {
            XrmLogger.logger().e("", e);
            long error_id = getEntities().errorLog.insertException(context, e);
            return Uri.withAppendedPath(getEntities().errorLog.getContentUri(), Long.valueOf(error_id).toString());
        }
    }

    public Gguid getObjectsNewGgguid() {
        return objectsNewGgguid;
    }

    /**
     * Sends an update and returns one of the UPDATE_ codes or SAVE_ERROR_NO_SERVER_RESPONSE. If
     * the first attempt fails and PARTICIPANTS is present, one more attempt is made without it,
     * and the participant list is then applied one by one by diffing against the cached
     * participant rows. values are changed in place: GGUID and possibly PARTICIPANTS are removed.
     */
    public int updateNet(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int error_code = UPDATE_SUCCESSFUL;

        String eTag = values.getAsString(eTagDatabaseField.name);
        String gguid = values.getAsString(GGUID.name);
        boolean isSyncRecord = isSyncRecord(values);
        // GGUID is kept in values only for sync records; it is still held in a local variable for
        // the participant diff.
        if (!isSyncRecord) {
            values.remove(GGUID.name);
        }
        boolean failSafeMode = false;
        HashSet<String> participants = null;
        do {
            try {
                if (failSafeMode) {
                    XrmLogger.logger().e("TRYING TO SAVE THE ENTITY IN FAILSAFE MODE...");
                    // The comma-separated participant GGUIDs are moved out of values so the second
                    // attempt sends the object without them.
                    if (values.containsKey(PARTICIPANTS)) {
                        participants = new HashSet<String>();
                        Collections.addAll(participants, values.getAsString(PARTICIPANTS).split(","));
                        values.remove(PARTICIPANTS);
                    }
                }
                String path = getUpdatePath(uri, values);
                UpdateResult resultObject = updateDataObject(path, createJSONObject(context, values, false, isSyncRecord), eTag);
                objectsNewGgguid = resultObject.gguid;
                boolean success = resultObject.success;
                error_code = UPDATE_SUCCESSFUL;

                if (failSafeMode) {
                    if (participants != null) {
                        try {
                            // The old participants come from the local cache, so its accuracy
                            // decides which participants are added or removed on the server.
                            Cursor c = getEntities().participant.queryCache(context, Uri.withAppendedPath(getEntities().participant.getContentUriCache(), gguid), new String[] { Participant.PARTICIPANT_GGUID
                                    .name }, Participant.PARENTGGUID.name + "=" + DatabaseUtils.sqlEscapeString(gguid), null, null);
                            HashSet<String> old_participants = new HashSet<String>();
                            if (c != null && c.moveToFirst()) {
                                do {
                                    old_participants.add(c.getString(0));
                                } while (c.moveToNext());
                            }
                            // Each insert and delete is tried separately, so one failed
                            // participant change is logged and the others still run.
                            for (String p : participants) {
                                if (!old_participants.contains(p))
                                    try {
                                        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "add participant " + p + " to " + gguid);
                                        insertParticipantObject(dataObjectType, gguid, getEntities().participant.getDataObjectType(), p);
                                    } catch (Exception e) {
                                        XrmLogger.logger().e("", e);
                                    }
                            }
                            for (String p : old_participants) {
                                if (!participants.contains(p))
                                    try {
                                        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "remove participant " + p + " from " + gguid);
                                        deleteParticipantObject(dataObjectType, gguid, getEntities().participant.getDataObjectType(), p);
                                    } catch (Exception e) {
                                        XrmLogger.logger().e("", e);
                                    }
                            }
                        } catch (Exception e) {
                            XrmLogger.logger().e("", e);
                        }
                    }
                    // Leaves the loop after the fail-safe attempt succeeds; a failing fail-safe
                    // attempt also ends the loop below, since failSafeMode is already true, giving
                    // at most two attempts.
                    break;
                }
            } catch (NoChangeOwnerPermissionException e) {
                XrmLogger.logger().e("", e);
                error_code = UPDATE_ERROR_PERMISSION_DENIED_CANT_CHANGE_OWNER;
            } catch (ParallelEditingException e) {
                XrmLogger.logger().e("", e);
                error_code = UPDATE_ERROR_PARALLEL_EDITING;
            } catch (SocketTimeoutException e) {
                XrmLogger.logger().e("", e);
                error_code = SAVE_ERROR_NO_SERVER_RESPONSE;
            } catch (ConnectTimeoutException e) {
                XrmLogger.logger().e("", e);
                error_code = SAVE_ERROR_NO_SERVER_RESPONSE;
            } catch (SocketException e) {
                XrmLogger.logger().e("", e);
                error_code = SAVE_ERROR_NO_SERVER_RESPONSE;
            } catch (Exception e) {
                XrmLogger.logger().e("", e);
                error_code = UPDATE_ERROR_UNKNOWN;
            }
            // on failure, retry once with the participants saved one by one
            if (!failSafeMode && error_code != UPDATE_SUCCESSFUL && values.containsKey(PARTICIPANTS)) {
                failSafeMode = true;
            }
            else
                break;
        } while (true);
        return error_code;
    }

    /**
     * A missing ISSYNCRECORD value counts as false.
     */
    private boolean isSyncRecord(ContentValues values) {
        return values.getAsBoolean(Appointment.ISSYNCRECORD.name) != null ? values.getAsBoolean(Appointment.ISSYNCRECORD.name) : false;
    }

    /**
     * Sync records go to a fixed path such as "task//saveandreturnsyncrecord"; other updates use
     * the encoded path of the URI.
     */
    protected String getUpdatePath(Uri uri, ContentValues values) {
        String path;
        if (isSyncRecord(values)) {
            path = dataObjectType + "//saveandreturnsyncrecord";
        } else {
            path = uri.getEncodedPath();
        }
        return path;
    }

    public int getDeleteError(Exception e) {
        return e instanceof NoWritingPermissionException ? DELETE_ERROR_PERMISSION_DENIED_NO_WRITING_PERMISSION_AFTER_SAVING_OBJECT : DELETE_ERROR_UNKNOWN;
    }

    /**
     * selectionArgs[0] must be the GGUID and selectionArgs[1] the ETag. The cache row is deleted
     * with the GGUID as the only argument, so the selection must hold exactly one placeholder. A
     * false server result leaves the cache untouched yet still returns DELETE_SUCCESSFUL.
     */
    public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs) {
        int ret = DELETE_SUCCESSFUL;

        String eTag = selectionArgs[1];
        String gguid = selectionArgs[0];
        try {
            boolean result = deleteDataObject(getDeletePath(uri, selection, selectionArgs), eTag);

            if (result)
                deleteCache(context, uri, selection, new String[] { gguid });
        } catch (Exception e) {
            e.printStackTrace();
            ret = getDeleteError(e);
        }
        return ret;
    }

    /**
     * Gives "<type>/<gguid>"; the selection and URI are not used here.
     */
    protected String getDeletePath(Uri uri, String selection, String[] selectionArgs) {
        String gguid = selectionArgs[0];
        return dataObjectType + "/" + gguid;
    }

    /**
     * Case-insensitive name match, unlike hasField, which compares references.
     */
    public boolean hasFieldWithName(String fieldName) {
        for (DatabaseField databaseField : databaseFields) {
            if (databaseField.name.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a column for every field of the categories that is not yet declared, both to the table
     * and to databaseFields, so later JSON copies include it.
     */
    public void addFieldCategoriesToEntity(Context context, List<FieldCategory> fieldCategories) {
        for (FieldCategory fieldCategory : fieldCategories) {
            for (Field field : fieldCategory.getFields()) {
                if (!this.hasFieldWithName(field.getFieldName())) {
                    this.addFieldToEntity(context, new DatabaseField(field.getFieldName(), field.getDBType()));
                }

            }
        }
    }

    /**
     * Grows databaseFields by one into a new array; if fields_short was the same array it is
     * switched to the new one, keeping the short list identical to the full one.
     */
    private void addFieldToEntity(Context context, DatabaseField databaseField) {
        this.getDBHelper(context).addFieldToTableIfNotExists(getTableName(), databaseField);
        DatabaseField[] databaseFields = new DatabaseField[this.databaseFields.length + 1];
        for (int i = 0; i < this.databaseFields.length; i++) {
            databaseFields[i] = this.databaseFields[i];
        }
        databaseFields[databaseFields.length - 1] = databaseField;
        if (this.fields_short == this.databaseFields) {
            this.fields_short = databaseFields;
        }
        this.databaseFields = databaseFields;
    }

    /**
     * Reads attributes that sit beside "fields" on a server object; each is stored only when the
     * entity declares the column and the JSON value is not null.
     */
    protected void copyFakeFields(JSONObject jsonObject, ContentValues values) throws JSONException {
        if (hasField(WRITABLE) && !jsonObject.isNull("writable")) {
            boolean writable = jsonObject.getBoolean("writable");
            values.put(WRITABLE.name, writable ? WRITABLE_TRUE : WRITABLE_FALSE);
        }
        if (hasField(FOREIGNEDITPERMISSION) && !jsonObject.isNull(foreignEditPermissionFieldName())) {
            values.put(FOREIGNEDITPERMISSION.name, jsonObject.getInt(foreignEditPermissionFieldName()));
        }
    }

    /**
     * Reference comparison against the shared DatabaseField constants.
     */
    protected boolean hasField(DatabaseField databaseField) {
        boolean hasField = false;
        for (DatabaseField f : databaseFields) {
            if (f == databaseField) {
                hasField = true;
                break;
            }
        }
        return hasField;
    }

    protected String foreignEditPermissionFieldName() {
        return GW_FOREIGNEDITPERMISSION;
    }

    /**
     * The cursor starts with GGUID and KEYWORD; further fields are added by whoever uses it.
     */
    public XrmCursor initiateCursor() {
        XrmCursor cursor = new XrmCursor(this);
        cursor.addField(GGUID);
        cursor.addField(KEYWORD);
        return cursor;
    }

    /**
     * With the default -1 every check is false; with 2048, edit and create (needs 128) pass but
     * delete (needs 8192) does not.
     */
    public boolean hasPermission() {
        return entityPermission > 0;
    }

    public boolean hasCreatePermission() {
        return entityPermission >= RIGHTS_READ * 2;
    }

    public boolean hasEditPermission() {
        XrmLogger.logger().i("entityPermission: " + entityPermission);
        return entityPermission >= RIGHTS_EDIT;
    }

    public boolean hasDeletePermission() {
        return entityPermission >= RIGHTS_EDIT * 4;
    }

    public int getEntityPermission() {
        return entityPermission;
    }

    /**
     * Set from outside this class; no permission check here is valid until it has been called.
     */
    public void setEntityPermission(int entityPermission) {
        this.entityPermission = entityPermission;
    }
}
