/*
 * Logs a user in and keeps that user's account row for the selected server in the local SQLite
 * table "account". insertNet logs in, fills the row from the session, inserts it or updates the
 * row found by server id and username, and stores the row's _id through setAccountId. Any failure
 * is written to the error log, and the URI of that log row is returned. queryListNet reads the row
 * back by server id and session GGUID.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Set;

public class Account extends ProviderEntity {

	public static final DatabaseField USERNAME = new DatabaseField("USERNAME","TEXT");
	/**
	 * Not among the columns passed to the constructor; insertNet removes it from the values before
	 * writing the row.
	 */
	public static final DatabaseField PASSWORD = new DatabaseField("PASSWORD","TEXT");
	public static final DatabaseField DOMAINNAME = new DatabaseField("DOMAINNAME","TEXT");
	public static final DatabaseField DISPLAYNAME = new DatabaseField("DISPLAYNAME","TEXT");
	public static final DatabaseField EMAILADDRESS = new DatabaseField("EMAILADDRESS","TEXT");
	public static final DatabaseField DESCRIPTION = new DatabaseField("DESCRIPTION","TEXT");
	
	public static final DatabaseField AUTOLOGIN = new DatabaseField("AUTOLOGIN", "TEXT");
	public static final DatabaseField UNTRUSTED_CONNECT = new DatabaseField("UNTRUSTED_CONNECT", "TEXT");
	public static final DatabaseField GGUIDOFADDRESSRECORD = new DatabaseField("GGUIDOFADDRESSRECORD", "TEXT");

	
	/**
	 * Declares the table with its columns and one key set, server id plus username, from which
	 * insertNet builds its update condition.
	 */
	public Account() {
		super(
				"account",
				false,
				new DatabaseField[] {
						DELETE_MARK,
						SERVER_ID,
						USERNAME,
						GGUID,
						DISPLAYNAME,
						DOMAINNAME,
						EMAILADDRESS,
						DESCRIPTION,
						UNTRUSTED_CONNECT, 
						GGUIDOFADDRESSRECORD
					}, new Set[] { 
						newSet(new DatabaseField[] { SERVER_ID, USERNAME })
					}
				);
	}
	
	/**
	 * Returns null on success, or on any exception the URI of the error-log row recording it; the
	 * uri argument is not used. The values must hold USERNAME, PASSWORD and UNTRUSTED_CONNECT, and
	 * they are changed in place.
	 */
	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		
		Uri errorCodeUri = null;
		
		String username = values.getAsString(Account.USERNAME.name);
		String password = values.getAsString(Account.PASSWORD.name);
		boolean untrustedConnect = values.getAsBoolean(Account.UNTRUSTED_CONNECT.name);
		
		try {
			XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "login()");
			login(username, password, untrustedConnect);
			XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "login() DONE");
			
			// insert or update into db:
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
	
			int serverId = getServerId();
			
			// -1 means no server is selected; the exception goes to the error-log branch below,
			// after the login has already run.
			if (serverId == -1)
				throw new Exception("Select server first!");
			
			int accountId = -1;
	
			// Keeps the password out of the table; the remaining fields come from the session
			// values read right after the login.
			values.remove(PASSWORD.name);
			values.put(GGUID.name, getSessionGGUIDAsText());
			values.put(Account.DISPLAYNAME.name, getSessionDisplayName());
			values.put(Account.DOMAINNAME.name, getSessionDomainName());
			values.put(Account.EMAILADDRESS.name, getSessionEmailAddress());
			values.put(Account.DESCRIPTION.name, getSessionDescription());
			values.put(Account.SERVER_ID.name, serverId);
			
			values.put(Account.GGUIDOFADDRESSRECORD.name, getSessionGguidOfAddressRecord());
			
			// Built before the insert because removeFromValues below deletes the key columns,
			// server id and username, from values, and the update still needs them to find the
			// row.
			String condition = parseCondition(getKey(), values);
			
			XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "try()");
			try {
				XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.insertOrThrow()");
				db.insertOrThrow(getTableName(), null, values);
				XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.insertOrThrow() DONE");
			} catch (SQLiteConstraintException cve) {
				XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.update()");
				removeFromValues(getKey(), values);
				db.update(getTableName(), values, condition, null);
				XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.update() DONE");
			}
			XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "try() DONE");
			
			// The same condition finds the row after either an insert or an update; accountId
			// stays -1 if nothing matches.
			Cursor cursor = db.query(getTableName(), new String[] { "_id" }, condition, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				accountId = CursorUtility.getInt(cursor, "_id");
			}
			if (cursor != null) {
				cursor.close();
			}
			
			setAccountId(accountId);
		} catch (Exception e) {
			XrmLogger.logger().e("", e);
			// Records the exception and gets the new row's id, for example 42, which makes the
			// returned URI the error log's content URI followed by "/42".
			long errorId = getEntities().errorLog.insertException(context, e);
			XrmLogger.logger().e("ERROR ID: " + errorId);

			errorCodeUri = Uri.withAppendedPath(getEntities().errorLog.getContentUri(), Long.valueOf(errorId).toString());
			
			// If insertNet failed, log the error code. A failed SSL login is not retried over plain
			// http, which would send the credentials unencrypted.
			
			final Cursor cursor = context.getContentResolver().query(errorCodeUri, new String[] { ErrorLog.CODE.name }, null, null, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String latestResult = CursorUtility.getString(cursor, ErrorLog.CODE.name);
				XrmLogger.logger().d("LOGIN ERROR CODE: " + latestResult);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return errorCodeUri;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		final SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
		
		Gguid gguid = getSessionGGUID();
		
		int serverId = getServerId();
		
		// Filters on the current server id and session GGUID; the caller's selection and
		// selectionArgs are ignored.
		String condition = 
				Account.SERVER_ID + " = " + serverId + " AND " + Account.GGUID.name + " = '" + gguid.idAsText + "'"; 
		
		return db.query(getTableName(), projection, condition, null, null, null, sortOrder);
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}
}
