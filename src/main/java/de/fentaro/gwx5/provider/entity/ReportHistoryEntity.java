/*
 * Keeps a local history of report entries, one row per GGUID per session host and session GGUID,
 * each stamped with the time it was written. Nothing is fetched from the server: both network
 * queries return null. insertCacheWithSpecialRules writes rows by trying an insert and falling
 * back to an update on the three key columns. removeOldEntries drops rows older than seven days,
 * and removeFromCache drops rows by GGUID; the insert and removeFromCache notify observers of the
 * content URI.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.HashMap;
import java.util.Set;

public class ReportHistoryEntity extends ProviderEntity {

	public static final DatabaseField SESSION_HOST = new DatabaseField("_SESSION_HOST", "TEXT");
	public static final DatabaseField SESSION_GGUID = new DatabaseField("_SESSION_GGUID", "TEXT");
	public static final DatabaseField SESSION_ITEMTYPE = new DatabaseField("_SESSION_ITEMTYPE", "TEXT");
	public static final DatabaseField SESSION_TIMESTAMP = new DatabaseField("_SESSION_TIMESTAMP", "BIGINT");
	public static final DatabaseField FILE_PATH = new DatabaseField("_REPORT_FILEPATH", "TEXT");
	private final String restPath;
	private final BaseDetailsEntity parent;
	private final String typePrefix;

	public ReportHistoryEntity(BaseDetailsEntity parent, String dataObjectType, String restpathPrefix) {
		// The table is named after the data object type with a _history suffix, and its unique set
		// is the same three columns the update's WHERE clause matches.
		super(dataObjectType + "_history", true,
				new DatabaseField[] { GGUID, SESSION_HOST, SESSION_GGUID, SESSION_ITEMTYPE, SESSION_TIMESTAMP, FILE_PATH },
				new Set[] { newSet(new DatabaseField[] { SESSION_HOST, SESSION_GGUID, GGUID }) });
		this.typePrefix = dataObjectType;
		this.restPath = restpathPrefix;
		this.parent = parent;
	}

	@Override
	public String getRestPathName() {
		return restPath;
	}

	public BaseDetailsEntity getParent() {
		return this.parent;
	}

	@Override
	public Cursor queryNet(Context aContext, Uri aUri, String[] aProjection, String aSelection,
			String[] aSelectionArgs, String aSortOrder) {
		return null;
	}

	@Override
	public Cursor queryListNet(Context aContext, Uri aUri, String[] aProjection, String aSelection,
			String[] aSelectionArgs, String aSortOrder) {
		
		return null;
	}
	
	/**
	 * Always returns null. Database errors are printed and swallowed, and observers are notified
	 * even when nothing was written.
	 */
	public Uri insertCacheWithSpecialRules(Context context, String gguid, String paramsGGUID, String searchExp, boolean rewrite, String pathIncluded) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "");
		SQLiteDatabase sqliteDB = getDBHelper(context).getWritableDatabase();

		try {
			ContentValues cv = new ContentValues();
			// add gguid parent to a search of an entity
			if (this.parentIdField != null && paramsGGUID != null) {
				cv.put(parentIdField.name, paramsGGUID);
			}
			// add search expr to the content values
			if (searchExp != null) {
				cv.put(searchExpField.name, searchExp);
			}

			cv.put(SESSION_HOST.name, getSessionHostWithoutProtocol());
			cv.put(SESSION_GGUID.name, getSessionGGUIDAsText());
			cv.put(SESSION_TIMESTAMP.name, System.currentTimeMillis());
			cv.put(GGUID.name, gguid);
			// dataObjectType is the inherited type name passed to the constructor, so every row
			// records which history it belongs to.
			cv.put(SESSION_ITEMTYPE.name, dataObjectType);
			
			// FILE_PATH is set only for a non-empty path. An update writes only the columns it is
			// given, so a later call without a path keeps the stored one.
			if (pathIncluded != null && !pathIncluded.equals("")) {
				cv.put(FILE_PATH.name, pathIncluded);
			}

			// Account and server ids are written only when they are part of this entity's key.
			if (getKey().contains(ACCOUNT_ID)) { //Do we have to set the current account id?
				cv.put(ACCOUNT_ID.name, getAccountId());
			}
			if (getKey().contains(SERVER_ID)) {
				cv.put(SERVER_ID.name, getServerId());
			}

			getKey();
			new HashMap<>();

			try {
				ContentValues contentValues = new ContentValues(cv);
				String whereClause = SESSION_HOST.name + "=? AND " + SESSION_GGUID.name + "=? AND " + GGUID.name + "=?";
				String [] whereArgs = new String[] { cv.getAsString(SESSION_HOST.name), cv.getAsString(SESSION_GGUID.name), gguid };
				// SQLiteDatabase.insert returns -1 instead of throwing on a conflict. The row is
				// then updated, matched by session host, session GGUID and GGUID.
				if (sqliteDB.insert("report_history", null, contentValues) < 0L) {
					sqliteDB.update("report_history", contentValues, whereClause, whereArgs);
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		context.getContentResolver().notifyChange(getContentUri(), null);
		return null;
	}
	
	public void removeOldEntries(Context context) {
		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
		// The cutoff is seven days before now: 1000*60*60*24*7 = 604,800,000 ms, which still fits
		// in an int. It is bound as text, but SQLite applies the BIGINT column's integer affinity,
		// so the comparison is numeric.
		String[] values = new String[] { "" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7)) };
		db.delete(this.getTableName(), SESSION_TIMESTAMP.name + "<?", values);
	}
	
	public Uri removeFromCache(Context context, String rowId) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "");
		SQLiteDatabase sqliteDB = getDBHelper(context).getWritableDatabase();
		String[] selectionArgs = new String[] { rowId };
		// Deletes every row with this GGUID, whatever its session host or session GGUID.
		sqliteDB.delete(getTableName(), GGUID.name + "=?", selectionArgs);
		context.getContentResolver().notifyChange(getContentUri(), null);

		return null;
	}
}
