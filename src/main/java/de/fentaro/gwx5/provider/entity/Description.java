/*
 * Loads the description of one data object type from the server and caches it for each account in
 * the "description" table. queryNet takes the object path from the URI and fetches its
 * description. It writes the user sensitivity and type permission into a row keyed by account and
 * by the object name in selectionArgs[0]. It then returns that table queried with the caller's
 * selection narrowed to the current account. List queries are not supported and return null.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class Description extends ProviderEntity {

    // Specific fields.
    public static final DatabaseField DATA_OBJECT = new DatabaseField("DATA_OBJECT", "TEXT");
    public static final DatabaseField USER_SENSITIVE = new DatabaseField("isUserSensitive", "TEXT");
    public static final DatabaseField OBJECT_TYPE_PERMISSION = new DatabaseField("dataObjectTypePermission", "INTEGER");

    public Description() {
        super("description", false, new DatabaseField[]{DELETE_MARK, ACCOUNT_ID, DATA_OBJECT,
                USER_SENSITIVE, OBJECT_TYPE_PERMISSION},
                new Set[]{ProviderEntity.newSet(new DatabaseField[]{ACCOUNT_ID, DATA_OBJECT})});
    }

    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
        Cursor returnCursor = null;
        String path = uri.getEncodedPath();
        // Drops the leading slash, the type name and the following slash: "/description/contact"
        // gives "contact", which is why the offset is the type length plus 2.
        String uriPath = path.substring(getDataObjectType().length() + 2, path.length());
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, uriPath);
        // Narrows the query to the current account; the id is appended to the SQL text, not bound.
        selection += " AND " + Schema.ACCOUNT_ID.name + "=" + getAccountId();
        JSONObject jsonObject = null;
        try {
            jsonObject = getDataObjectDescription(uriPath);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            returnCursor = getErrorCursor(e);
            return returnCursor;
        }
        if (jsonObject != null) {
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            // selectionArgs[0] must hold the data object name; it becomes the stored row's key
            // value and is also bound to the caller's selection in the query below.
            values.put(Schema.DATA_OBJECT.name, selectionArgs[0]);
            values.put(Schema.ACCOUNT_ID.name, getAccountId());
            try {
                values.put(USER_SENSITIVE.name, jsonObject.getString(USER_SENSITIVE.name));
                values.put(OBJECT_TYPE_PERMISSION.name, jsonObject.getInt(OBJECT_TYPE_PERMISSION.name));
            } catch (JSONException e) {
                XrmLogger.logger().e("return error cursor", e);
                return getErrorCursor(e);
            }

            // replace is INSERT OR REPLACE, so a row that conflicts with a uniqueness constraint
            // on the table is overwritten rather than duplicated.
            db.replace(getTableName(), null, values);
            returnCursor = db.query(getTableName(), projection, selection, selectionArgs, null,
                    null, sortOrder);
        }
        // Stays null when the server returned no description.
        return returnCursor;
    }

    @Override
    public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
        return null;
    }
}
