/*
 * Stores holidays as appointment-like detail rows, reusing Appointment's team filter and date
 * columns; the same holiday gguid can have rows under several team filters. Each holiday written
 * through updateTableWithDate is also inserted into the cockpit table as a type 1 entry, and its
 * values are copied onto the rows of that holiday under other team filters. queryNet loads one
 * holiday and queryListNet a list, taking the team filter from selectionArgs[1] and
 * selectionArgs[2] respectively, and both then answer from the cache. Server inserts, updates and
 * deletes are not implemented.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class Holiday extends BaseDetailsEntity {

    public static final DatabaseField TEAM_FILTER = Appointment.TEAM_FILTER;
    public static final DatabaseField START_DT = Appointment.START_DT;
    public static final DatabaseField END_DT = Appointment.END_DT;
    public static final DatabaseField CASTWPERMISSIONSTATUS = new DatabaseField("CASTWPERMISSIONSTATUS", "INTEGER");

    public Holiday() {
        // The third array differs from the column list: it adds FOREIGNEDITPERMISSION and ETAG and
        // leaves out DELETE_MARK and ACCOUNT_ID.
        super("holiday"
                , false
                , new DatabaseField[]{
                DELETE_MARK
                , ACCOUNT_ID
                , GGUID
                , TEAM_FILTER
                , KEYWORD
                , START_DT
                , END_DT
                , CASTWPERMISSIONSTATUS
        }, new Set[]{
                newSet(
                        ACCOUNT_ID
                        , GGUID
                        , TEAM_FILTER
                )
        }
                , new DatabaseField[]{
                GGUID
                , TEAM_FILTER
                , KEYWORD
                , START_DT
                , END_DT
                , FOREIGNEDITPERMISSION
                , ETAG
                , CASTWPERMISSIONSTATUS
        }
        );
    }

    @Override
    protected boolean hasItemListTable() {
        return false;
    }

    @Override
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        // Selection arguments pass through unchanged, so queryNet and queryListNet index into the
        // caller's array directly.
        return selectionArgs;
    }

    @Override
    protected ContentValues updateTableWithDate(Context context,
                                                JSONObject jsonObject, ContentValues additionalValues, boolean rewrite) {
        // When the base call returns null, neither the cockpit insert nor the cross-team update
        // runs.
        ContentValues values = super.updateTableWithDate(context, jsonObject,
                additionalValues, rewrite, true);

        // write the holiday into the cockpit table as well
        if (values != null) {
            ContentValues cockpit_values = new ContentValues();
            cockpit_values.put(Cockpit.TYPE.name, 1);
            cockpit_values.put(Cockpit.CONTACT_START.name, 0);
            // Each cockpit column is filled from the written values first and from
            // additionalValues only as a fallback; e.g. if both carry TEAM_FILTER, the written
            // value wins.
            for (DatabaseField f : getEntities().cockpit.getDatabaseFields()) {
                if (values.containsKey(f.name)) {
                    cockpit_values.put(f.name, values.getAsString(f.name));
                } else if (additionalValues != null && additionalValues.containsKey(f.name)) {
                    cockpit_values.put(f.name, additionalValues.getAsString(f.name));
                }
            }
            if (!cockpit_values.containsKey(Cockpit.TEAM_FILTER.name)) {
                // Without a team filter from either source, the cockpit row falls back to the
                // session gguid.
                cockpit_values.put(Cockpit.TEAM_FILTER.name, getSessionGGUIDAsText());
            }

            if (rewrite) {
                cockpit_values.put(REWRITE.name, 1);
            }

            // The cockpit insert must run before the steps below, which strip TEAM_FILTER and
            // underscore keys from values.
            context.getContentResolver().insert(
                    getEntities().cockpit.getContentUriCache(), cockpit_values );
        }
        // just update and do not insert: rows with the same GGUID and account
        // but another TEAM_FILTER get the new values, their TEAM_FILTER stays
        if (values != null && values.containsKey(GGUID.name) && values.containsKey(ACCOUNT_ID.name)) {
            String gguid = values.getAsString(GGUID.name);
            String account_id = values.getAsString(ACCOUNT_ID.name);
            String team_filter = values.getAsString(TEAM_FILTER.name);

            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            // Removing TEAM_FILTER and the underscore keys changes the map that is returned, so
            // callers receive it without them.
            values.remove(TEAM_FILTER.name);

            // Keys are collected first and removed after the loop, because removing entries while
            // iterating valueSet would fail.
            ArrayList<String> to_remove = new ArrayList<String>();
            for (Map.Entry<String, Object> e : values.valueSet()) {
                if (e.getKey().startsWith("_") && !e.getKey().equals(ETAG.name)) { //dont delete eTag
                    to_remove.add(e.getKey());
                }
            }
            for (String key : to_remove) {
                values.remove(key);
            }
            db.update(getTableName(), values, GGUID.name + "=? AND " + Appointment.ACCOUNT_ID.name + "=? AND " + TEAM_FILTER.name + "!=?", new String[]{gguid, account_id, team_filter});
        }

        return values;
    }

    @Override
    public Uri insertNet(Context context, Uri uri, ContentValues values) {
        XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
        return null;
    }

    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection,
                              String selection, String[] selectionArgs, String sortOrder) {

        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");

        JSONObject jsonObject = null;
        try {
            // A failed fetch returns an error cursor without touching the cache.
            jsonObject = getDataObject(
                    getQueryNetRestPath(context, uri), null);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }

        if (jsonObject != null) {
            // selectionArgs must hold at least two entries, else this throws
            // ArrayIndexOutOfBoundsException; the second becomes TEAM_FILTER of the written row.
            String match_filter = selectionArgs[1];

            ContentValues values = new ContentValues(); // team filter taken from selectionArgs
            values.put(Appointment.TEAM_FILTER.name, match_filter);

            // rewrite is true, so the cockpit copy gets REWRITE set to 1.
            values = updateTableWithDate(context, jsonObject, values, true);
        }

        return queryCache(context, uri, projection, selection, selectionArgs,
                sortOrder);
    }

    @Override
    public int updateNet(Context context, Uri uri, ContentValues values,
                            String selection, String[] selectionArgs) {
        // Holiday changes are not sent to the server; updates and deletes both report 0 rows.
        XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
        return 0;
    }

    @Override
    public int deleteNet(Context context, Uri uri, String selection,
                            String[] selectionArgs) {
        XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
        return 0;
    }

    @Override
    public Cursor queryListNet(final Context context, Uri uri,
                                  String[] projection, final String selection,
                                  final String[] selectionArgs, String sortOrder) {

        final boolean default_refresh = true;

        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");


        JSONArray appointmentList = null;

        try {
            appointmentList = getEntityObjectList(selectionArgs);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }

        if (appointmentList != null) {
            ContentValues values = new ContentValues();
            // Here the team filter is the third selection argument, so selectionArgs needs at
            // least three entries.
            values.put(TEAM_FILTER.name, selectionArgs[2]);

            final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

            try {
                // Marking, writing the server list and deleting still-marked rows share one
                // transaction, so holidays the server no longer returns are removed, and a failure
                // part way rolls everything back.
                db.beginTransaction();

                markToDeleteRecords(context, selection, selectionArgs);

                updateTableWithDate(context, appointmentList, values,
                        default_refresh);

                deleteMarkedRecords(context);

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
        return queryCache(context, uri, projection, selection, selectionArgs,
                sortOrder);

    }
}
