/*
 * Stores server connection entries in the local server table, unique by host and client, and makes
 * the stored entry current. insertNet inserts the row or, on a key conflict, updates its other
 * columns. It then looks up the row's _id and passes it, with host, port, path and client, to
 * setServer. Both network queries log and return null.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;

import java.util.Set;

public class Server extends ProviderEntity {
	
	/**
	 * Port used when the values carry none.
	 */
	public final static int DEFAULT_PORT = -1;

	public static final DatabaseField HOST = new DatabaseField("HOST", "TEXT");
	public static final DatabaseField PORT = new DatabaseField("PORT", "INTEGER");
	public static final DatabaseField CLIENT = new DatabaseField("CLIENT", "TEXT");
	public static final DatabaseField PATH = new DatabaseField("PATH", "TEXT");
	public static final DatabaseField SSL = new DatabaseField("SSL", "TEXT");
	
	public Server() {
		super("server", false, new DatabaseField[] { DELETE_MARK, HOST, PORT, PATH, CLIENT },
							   new Set[] { newSet(new DatabaseField[] { HOST, CLIENT })});
	}

	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		String 	host   = values.getAsString(HOST.name);
		int	   	port   = DEFAULT_PORT;
		// getAsInteger returns null when PORT is missing or not convertible. Unboxing that null
		// throws, the exception is caught, and DEFAULT_PORT is kept.
		try { port = values.getAsInteger(PORT.name);
		} catch (Exception e) {}
		String path = values.getAsString(PATH.name);
		String client = values.getAsString(CLIENT.name);
		int newid = -1;
		
		SQLiteDatabase sqliteDB = getDBHelper(context).getWritableDatabase();

		// Built from the key columns before removeFromValues strips them, so after an update it
		// still finds the row.
		String condition = parseCondition(getKey(), values);

	    try {
	    	XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "INSERT");
	    	// insertOrThrow, unlike insert, raises the constraint exception that selects the
	    	// update branch when host and client already exist.
	    	sqliteDB.insertOrThrow(getTableName(), null, values);
		} catch (SQLiteConstraintException sqlException) {
			XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "UPDATE");
			XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "UPDATE COND: " + condition);
			// The key columns are removed so the update changes only the remaining columns of the
			// matched row.
			removeFromValues(getKey(), values);

			sqliteDB.update(getTableName(), values, condition, null);
			XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "UPDATE 2");

		}
	    Cursor serverCursor = sqliteDB.query(getTableName(), new String[] {"_id"}, condition, null, null, null, null);
		// newid stays -1 when no row matches the condition, and that value still reaches
		// setServer.
		if ( serverCursor != null && serverCursor.moveToFirst() ) {
			newid = CursorUtility.getInt(serverCursor, "_id");
		}
		if (serverCursor != null) {
			serverCursor.close();
		}
		
		try {
			setServer(host, port, path, client, newid);
		} catch (JSONException e) {
			XrmLogger.logger().e("setServer(): "+e);
		}
		// Always returns null, whether or not a row was written.
		return null;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}
}
