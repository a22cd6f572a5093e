/*
 * Caches the server's schema JSON per data object and account in the local schema table. queryNet
 * fetches the schema from the REST path taken from the URI and stores it with replace, so the
 * unique (ACCOUNT_ID, DATA_OBJECT) pair keeps one row. It then reads the row back with the
 * caller's selection limited to the current account. The list query returns null.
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
import de.fentaro.json.JSONObject;

import java.util.Set;

public class Schema extends ProviderEntity {

	public static final DatabaseField SCHEMA = new DatabaseField("SCHEMA", "TEXT");
	
	public Schema() {
		super("schema", false, new DatabaseField[] { DELETE_MARK, ACCOUNT_ID, DATA_OBJECT, SCHEMA},
							   new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, DATA_OBJECT })});
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		Cursor return_cursor = null;
		
		JSONObject dataObjectSchema = null;

		String restPath = uri.getEncodedPath();
		// Drops the leading slash, the type name and the next slash: with type schema,
		// /schema/ADDRESS keeps ADDRESS.
		restPath = restPath.substring(getDataObjectType().length() + 2, restPath.length());
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, restPath);
		// Limits the cached read below to rows of the current account.
		selection = selection + " AND " + ACCOUNT_ID.name + "=" + getAccountId();
		
		try {
			dataObjectSchema = getDataObjectSchema(restPath);
		} catch (Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return getErrorCursor(e);
		}
		
		if ( dataObjectSchema != null ) {
			
			SQLiteDatabase sqliteDB = getDBHelper(context).getWritableDatabase();
			  
			ContentValues contentValues = new ContentValues();
			contentValues.put(SCHEMA.name, dataObjectSchema.toString());
			// The first selection argument is stored as the data object name, so callers must pass
			// it first; null or empty arguments throw here.
			contentValues.put(DATA_OBJECT.name, selectionArgs[0]);
			contentValues.put(ACCOUNT_ID.name, getAccountId());

			// replace deletes the row holding the same account and data object before inserting,
			// so a fresh fetch overwrites the old schema.
			sqliteDB.replace(getTableName(), null, contentValues);
			
			return_cursor = sqliteDB.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
		}

		// Null when the server returned no schema.
		return return_cursor;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}
}
