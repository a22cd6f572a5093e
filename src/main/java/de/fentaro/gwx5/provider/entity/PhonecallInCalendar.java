/*
 * Caches phone calls for calendar display in the local "gwphonecallincalendar" table, while server
 * requests use the "gwphonecall" REST path. queryListNet loads the list with
 * getEntityObjectList(selectionArgs) and tags each stored row with the team filter from
 * selectionArgs[2]. It rebuilds the cache inside one transaction and answers from the cache.
 * queryNet only logs and returns null.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;

import java.util.Set;

/**
 * Database entity definition.
 */
public class PhonecallInCalendar extends ProviderEntity {

	public static final DatabaseField START_DT = new DatabaseField("START_DT", "DATEINT");
	public static final DatabaseField END_DT = new DatabaseField("END_DT", "DATEINT");

	/**
	 * TEAM_FILTER is in the column list but not in the second field list passed to the
	 * constructor; queryListNet fills it locally.
	 */
	public static final DatabaseField TEAM_FILTER = new DatabaseField("TEAM_FILTER", "TEXT", true);

	public PhonecallInCalendar() {
		//TODO ETAG
		super("gwphonecallincalendar", false, new DatabaseField[] { DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, START_DT, END_DT, DURATION, TEAM_FILTER },
				new Set[] { newSet(ACCOUNT_ID, GGUID) }, new DatabaseField[] { GGUID, KEYWORD, START_DT, END_DT, DURATION });
	}

	@Override
	public String getRestPathName() {
		// Overridden so that network requests use the phone call resource rather than the table
		// name.
		return "gwphonecall";
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().v("");
		return null;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().v("");
		JSONArray entities;
		try {
			// On a fetch error an error cursor is returned, and the cache is not touched.
			entities = getEntityObjectList(selectionArgs);
		} catch (Exception e) {
			return getErrorCursor(e);
		}
		XrmLogger.logger().i(" queryListNet jsonArray.length()" + (entities == null ? "null" : String.valueOf(entities.length())));
		if (entities != null) {
			final ContentValues teamFilterValues = new ContentValues();
			// selectionArgs needs at least three entries; the third one is stored as the team
			// filter on every row written by this refresh.
			teamFilterValues.put(PhonecallInCalendar.TEAM_FILTER.name, selectionArgs[2]);
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			try {
				// Rows absent from the fetched list are marked and deleted in the same
				// transaction. An exception before setTransactionSuccessful rolls the cache back.
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs);
				updateTableWithDate(context, entities, teamFilterValues);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Also reached when the server returns no list, in which case the existing cache is
		// returned unchanged.
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}
}
