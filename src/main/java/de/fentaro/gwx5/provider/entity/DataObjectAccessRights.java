/*
 * Caches, for each server and account, the access rights the webservice reports for data object
 * types, and serves them to content provider queries from a local SQLite table. queryListNet
 * fetches the list from the webservice. When the calling process's user is activated for the app
 * license, it adds one entry for the report data object type. It then replaces the cached rows
 * inside one transaction and hands off to queryListCache, which limits the caller's selection to
 * the current server and account. Single-object network queries return null.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class DataObjectAccessRights extends ProviderEntity {

    public static final DatabaseField DATAOBJECT = new DatabaseField("DataObject", "TEXT");
    public static final DatabaseField PERMISSION = new DatabaseField("Permission", "TEXT");

    public DataObjectAccessRights() {
        // Table "accessrights" is keyed by server id, account id and data object, which gives one
        // permission row per object type for each server and account.
        super("accessrights", false, new DatabaseField[]{DELETE_MARK, SERVER_ID, ACCOUNT_ID, DATAOBJECT, PERMISSION},
                new Set[]{ProviderEntity.newSet(new DatabaseField[]{SERVER_ID, ACCOUNT_ID, DATAOBJECT})});
    }

    /**
     * Single access rights are never fetched over the network, so the caller gets no cursor from
     * this path.
     */
    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder) {
        // do nothing by default
        return null;
    }

    @Override
    public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        JSONArray accessRightsArray = null;
        JSONObject jsonObject = null;
        Cursor returnCursor = null;
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");

        try {
            // The activation check uses the pid of the current binder call, so it reflects the
            // process that issued the provider query. When it passes, an entry for the report data
            // object type with the fixed permission value 32768 is built, to be appended after the
            // server's list.
            if (mServerCalls.checkUserActivated(android.os.Binder.getCallingPid(), Entities.getInstance().report.getAppLicenseName())) {
                jsonObject = new JSONObject();
                try {
                    jsonObject.put(DATAOBJECT.name, Entities.getInstance().report.getDataObjectType());
                    jsonObject.put(PERMISSION.name, 32768);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // The webservice is asked regardless of the activation result. Any exception up to the
            // append below returns an error cursor and leaves the cache untouched.
            accessRightsArray = mServerCalls.getDataObjectAccessRightsFromWebservice(android.os.Binder.getCallingPid());

            if (jsonObject != null) {
                accessRightsArray.put(jsonObject);
            }
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            returnCursor = getErrorCursor(e);
            return returnCursor;
        }

        // Marking, upserting and deleting run in one transaction. If any step throws,
        // endTransaction runs without setTransactionSuccessful and SQLite rolls all three back, so
        // the cache never holds a half-replaced list.
        if (accessRightsArray != null) {
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            try {
                db.beginTransaction();
                markToDeleteRecords(context, selection, selectionArgs);
                updateTable(context, accessRightsArray, null, null);
                deleteMarkedRecords(context);
                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction())
                    db.endTransaction();
            }

        }

        // The result always comes from the local table, both after a successful sync and when the
        // webservice returned no array.
        returnCursor = queryListCache(context, uri, projection, selection, selectionArgs, sortOrder);

        return returnCursor;
    }

    @Override
    public Cursor queryListCache(Context context, Uri uri, String[] projection, String selection,
                                    String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDBHelper(context).getReadableDatabase();

        Set<DatabaseField> key = getKey();
        // The caller's selection is wrapped in parentheses so an OR inside it cannot bind to the
        // AND clauses appended below. Example: "a=1 OR b=2" with server 3 and account 7 becomes
        // "(a=1 OR b=2) AND <server column> = 3 AND <account column> = 7".
        if (!(selection == null || selection.equals("")))
            selection = "(" + selection + ")";
        if (key.contains(SERVER_ID)) {
            // A null or empty selection starts from "" so that no leading AND is produced.
            if (!(selection == null || selection.equals("")))
                selection += " AND ";
            else
                selection = "";
            // Server and account ids go into the SQL text directly rather than as bound arguments,
            // so selectionArgs still line up only with the caller's own placeholders.
            selection += SERVER_ID.name + " = " + getServerId();
        }
        if (key.contains(ACCOUNT_ID)) {
            if (!(selection == null || selection.equals("")))
                selection += " AND ";
            else
                selection = "";
            selection += ACCOUNT_ID.name + " = " + getAccountId();
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getDataObjectType());
        // Strict mode makes SQLiteQueryBuilder validate the selection before running the query.
        queryBuilder.setStrict(true);
        Cursor returnCursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return returnCursor;
    }

}
