/*
 * Caches the external owners of an appointment in table externalOwner, one row per owner guid
 * under a parent gguid and account. queryListNet pulls the owner list from the server's
 * syncrecordpermissions resource for the parent, replaces the cached rows for that selection
 * inside one transaction, then answers from the cache. insertNet sends one owner to the server and
 * returns either its content URI or an error log URI; deleteNet removes only local rows.
 * getJsonForGuids turns the cached owners of one parent back into a JSON array.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class ExternalOwner extends ProviderEntity {

    public static final DatabaseField PARENTGGUID = new DatabaseField("_PARENTGGUID", "TEXT");
    public static final DatabaseField GUID = new DatabaseField("guid", "TEXT");
    public static final DatabaseField ADDRESS_GGUID = new DatabaseField("_ADDRESS_GGUID", "TEXT");
    public static final DatabaseField TYPE = new DatabaseField("type", "TEXT");
    public static final DatabaseField DISPLAYNAME = new DatabaseField("displayName", "TEXT");
    public static final DatabaseField EMAILADDRESS = new DatabaseField("emailAddress", "TEXT");
    public static final DatabaseField INVITATIONSTATUS = new DatabaseField("invitationStatus", "TEXT");

    public static String PARTICIPANT_TYPE_USER = "USER";
    public static String PARTICIPANT_TYPE_RESOURCE = "RESOURCE";
    public static String PARTICIPANT_TYPE_USERGROUP = "GROUP";

    public static String INVITATIONSTATUS_TYPE_ORGANIZER = "ORGANIZER";
    public static String INVITATIONSTATUS_TYPE_DECLINE = "DECLINE";

    public ExternalOwner() {
        super(
                "externalOwner"
                , false
                , new DatabaseField[]{
                DELETE_MARK
                , ACCOUNT_ID
                , PARENTGGUID
                , GUID
                , ADDRESS_GGUID
                , TYPE
                , DISPLAYNAME
                , EMAILADDRESS
                , INVITATIONSTATUS
        }, new Set[]{
                newSet(
                        ACCOUNT_ID,
                        PARENTGGUID,
                        GUID
                )
        }
        );
        // parentIdField ties each row to its parent appointment through PARENTGGUID.
        parentIdField = PARENTGGUID;
    }

    @Override
    public void addUrisToUriMatcher(UriMatcher uriMatcher) {
        // Owner URIs are registered only beneath the appointment data object type, so they are
        // reached through an appointment parent.
        addUrisWithParentToUriMatcher(uriMatcher, getEntities().appointment.getDataObjectType());
    }

    public void updateGguidOfAddressRecord(Context context, String gguid, String address_gguid) {
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Participant.ADDRESS_GGUID.name, address_gguid);
        // Matches on GUID alone without ACCOUNT_ID, so every account's row for that owner guid
        // gets the address gguid; the column key comes from Participant.ADDRESS_GGUID.
        db.update(getTableName(), values, GUID.name + " = ?", new String[]{gguid});
    }

    public JSONArray getJsonForGuids(Context context, Gguid parentGguid) throws JSONException {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
        // Only rows of the current account under the given parent are read.
        Cursor cursor = db.query(getTableName(), null, PARENTGGUID + " = ? AND " + ACCOUNT_ID + " = ?", new String[]{parentGguid.idAsText, "" + getAccountId()}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String gguid = cursor.getString(cursor.getColumnIndex(GUID.name));
                // A missing guid is written as an empty string, but other null columns are
                // concatenated as the text null, e.g. a row without emailAddress yields
                // "emailAddress": "null". isRequired is always true.
                if (gguid == null) {
                    gguid = "";
                }
                result.put(new JSONObject(
                        "{\"guid\": \"" + gguid + "\"" +
                                ",\"type\": \"" + cursor.getString(cursor.getColumnIndex(TYPE.name)) + "\"" +
                                ",\"displayName\": \"" + cursor.getString(cursor.getColumnIndex(DISPLAYNAME.name)) + "\"" +
                                ",\"emailAddress\": \"" + cursor.getString(cursor.getColumnIndex(EMAILADDRESS.name)) + "\"" +
                                ",\"invitationStatus\": \"" + cursor.getString(cursor.getColumnIndex(INVITATIONSTATUS.name)) + "\"" +
                                ",\"isRequired\": true" +
                                "}"
                        )
                );
            } while (cursor.moveToNext());
        }
        // With no matching rows the loop is skipped and an empty array is returned.
        cursor.close();
        return result;
    }

    @Override
    public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs) {
        try {
            // Only local rows are removed; success reports 1 however many rows matched, and a
            // failure becomes the base class's delete error code.
            deleteCache(context, uri, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return getDeleteError(e);
        }
        return 1;
    }

    @Override
    public Uri insertNet(Context context, Uri uri, ContentValues values) {
        Uri resultUri = null;

        try {
            String parentGguid = values.getAsString(PARENTGGUID.name);
            String guid = values.getAsString(GUID.name);

            // The owner is sent under the appointment type with the parent gguid and guid taken
            // from values; a false result leaves resultUri null.
            boolean result = insertExternalOwnerObject(getEntities().appointment.getDataObjectType(), parentGguid, getDataObjectType(), guid);

            if (result == true) {
                resultUri = Uri.withAppendedPath(getContentUri(), guid);
            }

        } catch (Exception e) {

            XrmLogger.logger().e("", e);
            // The exception is stored in the error log, and the returned URI points at that error
            // row instead of an owner.
            long error_id = getEntities().errorLog.insertException(context, e);

            resultUri = Uri.withAppendedPath(getEntities().errorLog.getContentUri(), ((Long)error_id).toString());

        }

        return resultUri;
    }

    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection,
                              String selection, String[] selectionArgs, String sortOrder) {
        // Single-owner network reads return null; owner lists are loaded through queryListNet.
        XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
        return null;
    }

    @Override
    public Cursor queryListNet(Context context, Uri uri,
                                  String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {

        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");

        String restPath = uri.getEncodedPath();
        // The parent is read from the end of the path: for a path ending
        // /appointment/1234/externalOwner the split gives [..., "appointment", "1234",
        // "externalOwner"], so index length-2 is 1234 and length-3 is appointment.
        String[] splittedRest = restPath.split("/");
        String parentGGUID = splittedRest[splittedRest.length - 2];
        String parentDataObjectType = splittedRest[splittedRest.length - 3];

        JSONArray externalOwnerList = null;

        try {
            // Any exception from the request or from reading externalOwners returns an error
            // cursor before the cache is touched.
            externalOwnerList = getObject("/type/" + parentDataObjectType + "/" + parentGGUID + "/syncrecordpermissions", null).getJSONArray("externalOwners");
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }

        XrmLogger.logger().d(
                Configuration.LOGGING_CONTENT_PROVIDER,
                "restPath:" + uri.getEncodedPath());
        XrmLogger.logger().d(
                Configuration.LOGGING_CONTENT_PROVIDER,
                "parentGGUID:" + parentGGUID);

        if (externalOwnerList != null) {

            SQLiteDatabase db = getDBHelper(context)
                    .getWritableDatabase();

            try {
                // Rows matching the selection are marked, the server list is written, and rows
                // still marked are deleted, so owners gone from the server disappear; if a step
                // throws, endTransaction without setTransactionSuccessful rolls all three back.
                db.beginTransaction();

                markToDeleteRecords(context, selection, selectionArgs);
                updateTable(context, externalOwnerList, parentGGUID, null);
                deleteMarkedRecords(context);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return queryCache(
                context,
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }
}
