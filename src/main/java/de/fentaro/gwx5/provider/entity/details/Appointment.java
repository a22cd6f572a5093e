/*
 * Caches appointments per account, GGUID and team filter, and refreshes them from the server.
 * queryNet and queryListNet fetch JSON, write it into the table with a team filter taken from
 * selectionArgs, then answer from the cache. Writing a single appointment also inserts a matching
 * cockpit row and copies the shared values onto the same appointment's rows under other team
 * filters. deleteCache removes the rows and then the related cockpit, permission and participant
 * entries.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.Participant;
import de.fentaro.gwx5.provider.entity.Permission;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The Class Appointment.
 */
public class Appointment extends BaseDetailsEntity {
	/**
	 * Part of the row key with ACCOUNT_ID and GGUID, so the same appointment can be cached once
	 * per team filter; the leading underscore marks it as an internal field.
	 */
	public static final DatabaseField TEAM_FILTER = new DatabaseField("_TEAM_FILTER", "TEXT", true);
	public static final DatabaseField CATEGORY  = new DatabaseField("CATEGORY", "TEXT");
	public static final DatabaseField CASAWAY    = new DatabaseField("CASAWAY", "TEXT");
	public static final DatabaseField WHOLEDAY   = new DatabaseField("WHOLEDAY", "TEXT");
	public static final DatabaseField GISDESCRIPTION  = new DatabaseField("GISDESCRIPTION", "TEXT");
	public static final DatabaseField NOTES = new DatabaseField("NOTES", "TEXT");
	public static final DatabaseField ISSYNCRECORD  = new DatabaseField("ISSYNCRECORD"	, "TEXT");
	public static final DatabaseField RWTH_ROOM  = new DatabaseField("RWTH_ROOM"	, "TEXT");
	
	/**
	 * Rows live in table appointment; the third list leaves out WRITABLE, DELETE_MARK, ACCOUNT_ID,
	 * CATEGORY, the notes fields, ISSYNCRECORD and RWTH_ROOM.
	 */
	public Appointment() {
		super(
			"appointment",
			false,
			new DatabaseField[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, TEAM_FILTER, KEYWORD, START_DT, END_DT, FOREIGNEDITPERMISSION, ETAG, GISDESCRIPTION, WHOLEDAY, CASAWAY, CATEGORY, NOTES, NOTES2, GWNOTESFORMAT, ISSYNCRECORD, RWTH_ROOM },
			new Set[]{newSet(new DatabaseField[]{ACCOUNT_ID, GGUID, TEAM_FILTER})},
			new DatabaseField[]{ GGUID, TEAM_FILTER, KEYWORD, START_DT, END_DT, GISDESCRIPTION, FOREIGNEDITPERMISSION, ETAG, WHOLEDAY, CASAWAY}
		);
	}

	/**
	 * Arguments pass through unchanged because queryNet reads the team filter from index 1 and
	 * queryListNet from index 2.
	 */
	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		return selectionArgs;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		return null;
	}

	@Override
	protected boolean hasItemListTable() {
		return false;
	}

	/**
	 * Update table with date.
	 *
	 * @param context the context
	 * @param jsonObject the json object
	 * @param additionalValues the additional values
	 * @param rewrite the rewrite
	 * @return the content values
	 */
	@Override
	protected ContentValues updateTableWithDate(Context context, JSONObject jsonObject, ContentValues additionalValues, boolean rewrite) {
		// Writes the row through the parent overload with false as the last argument; on a null
		// result the cockpit insert and the team-filter propagation are both skipped.
		ContentValues contentValues = super.updateTableWithDate(context, jsonObject, additionalValues, rewrite, false);
		if(contentValues != null){
			// The cockpit row starts with TYPE and CONTACT_START set to 0.
			ContentValues ccv_cp = new ContentValues();
			ccv_cp.put(Cockpit.TYPE.name, 0);
			ccv_cp.put(Cockpit.CONTACT_START.name, 0);
			// Each cockpit column takes its value from the written row first and from
			// additionalValues second, copied as a string; a column found in neither stays unset.
			for (DatabaseField field : getEntities().cockpit.getDatabaseFields()) {
				if (contentValues.containsKey(field.name)) ccv_cp.put(field.name, contentValues.getAsString(field.name));
				else if ((additionalValues != null) && additionalValues.containsKey(field.name)) ccv_cp.put(field.name, additionalValues.getAsString(field.name));
			}
			// When neither source had a team filter, the session GGUID as text is used.
			if (!ccv_cp.containsKey(Cockpit.TEAM_FILTER.name)) ccv_cp.put(Cockpit.TEAM_FILTER.name, getSessionGGUIDAsText());
			// The REWRITE flag is set only for rewrites, such as the single-object refresh in
			// queryNet.
			if (rewrite) ccv_cp.put(REWRITE.name, 1);
			context.getContentResolver().insert(getEntities().cockpit.getContentUriCache(), ccv_cp);

			// Propagation needs both GGUID and ACCOUNT_ID in the written row to find the other
			// copies of the appointment.
			if (contentValues.containsKey(GGUID.name) && contentValues.containsKey(ACCOUNT_ID.name)  ) {
				String gguid = contentValues.getAsString(GGUID.name);
				String account_id = contentValues.getAsString(ACCOUNT_ID.name);
				String team_filter = contentValues.getAsString(TEAM_FILTER.name);

				final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
				
				contentValues.remove(TEAM_FILTER.name); // don't change team filter here

				// internal fields (prefixed with "_") other than the etag are not copied to the other team filters
				ArrayList<String> tbr = new ArrayList<String>();
				// Keys are collected first and removed after the loop, because removing entries
				// while iterating valueSet would disturb the iteration.
				for (Map.Entry<String, Object> entry : contentValues.valueSet())
					if (entry.getKey().startsWith("_") && !entry.getKey().equals(ETAG.name)) tbr.add(entry.getKey());

				for (String arg : tbr) contentValues.remove(arg);
				
				// Updates every copy of this GGUID and account except the one under the current
				// team filter. Example: with copies under filters A and B, writing under A gives B
				// the new KEYWORD, START_DT and ETAG while B keeps its own _TEAM_FILTER.
				db.update(
					getTableName(),
					contentValues,
					GGUID.name+"=? AND "+ACCOUNT_ID.name+"=? AND "+TEAM_FILTER.name+"!=?",
					new String[]{ gguid, account_id, team_filter }
				);
			}
		}
		// When propagation ran, the returned values no longer hold TEAM_FILTER or any other
		// underscore-prefixed key except ETAG, because they were removed above.
		return contentValues;
	}	
	
	@Override
	public int deleteCache(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "");
		int ret = super.deleteCache(context, uri, selection, selectionArgs);
		// Related entries are cleaned up only when at least one appointment row was deleted.
		if (ret > 0) {
			final ContentResolver resolver = context.getContentResolver();
			// The same selection is reused on the cockpit cache by renaming each occurrence of the
			// team filter column to the cockpit's, so selection must not be null here.
			resolver.delete(
				getEntities().cockpit.getContentUriCache(),
				selection.replace(TEAM_FILTER.name, Cockpit.TEAM_FILTER.name),
				selectionArgs
			);
			// selectionArgs[0] is used as the object GGUID, so it must hold the appointment GGUID.
			getEntities().permission.deleteCache(
				context,
				getEntities().permission.getContentUriCache(),
				Permission.SERVER_ID.name+"="+this.getServerId()+" AND "+Permission.OBJECT_GGUID.name+"=?",
				new String[]{ selectionArgs[0] }
			);
			// Participants are matched by account ID and by selectionArgs[0] as parent GGUID.
			getEntities().participant.deleteCache(
				context,
				getEntities().participant.getContentUriCache(),
				Participant.ACCOUNT_ID.name+"="+this.getAccountId()+" AND "+Participant.PARENTGGUID.name+"=?",
				new String[]{ selectionArgs[0] }
			);
		}
		return ret;
	}
	
	/**
	 * Queries an object net.
	 * 
	 * @param context the context
	 * @param uri the uri
	 * @param projection the projection
	 * @param selection the selection
	 * @param selectionArgs the selection args
	 * @param sortOrder the sort order
	 * @return the cursor
	 */
	@Override
	public Cursor queryNet(
			final Context context,
			final Uri uri,
			final String[] projection,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder
	) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		JSONObject jsonObject = null;
		// Any exception while fetching or reading the object returns an error cursor, and the
		// cache is left untouched.
		try {
			jsonObject = getDataObject(getQueryNetRestPath(context, uri), null);
			JSONObject jsonFields = jsonObject.getJSONObject("fields");
			// copy the foreign edit permission restriction into the fields
			String pn = "foreignEditPermissionRestriction";
			// The restriction is copied only when present and not null; otherwise
			// FOREIGNEDITPERMISSION is absent from the fields.
			if (!jsonObject.isNull(pn)) {
				String permission = jsonObject.getString(pn);
				jsonFields.put(FOREIGNEDITPERMISSION.name, permission);
			}
		} catch(Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return getErrorCursor(e);
		}
		if(jsonObject != null){
			// The team filter comes from selectionArgs[1] and the row is written with rewrite
			// true, which also sets REWRITE on the cockpit row.
			String team_filter = selectionArgs[1]; 
			ContentValues contentValues = new ContentValues();
			contentValues.put(TEAM_FILTER.name, team_filter);
			updateTableWithDate(context, jsonObject, contentValues, true);
		}
		// The cursor is always read back from the cache, so it shows the row as merged by the
		// write above.
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Queries a list item net.
	 * 
	 * @param context the context
	 * @param uri the uri
	 * @param projection the projection
	 * @param selection the selection
	 * @param selectionArgs the selection args
	 * @param sortOrder the sort order
	 * @return the cursor
	 */
	@Override
	public Cursor queryListNet(
		final Context context,
		final Uri uri,
		final String[] projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		JSONArray jsonArray = null;
		try {
			// A failed fetch returns an error cursor before any row is marked or changed.
			jsonArray = getEntityObjectList(selectionArgs);
		} catch(Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return getErrorCursor(e);
		}
		if(jsonArray != null){
			final ContentValues addValues = new ContentValues();
			// selectionArgs[2] becomes the team filter of every row written from this list.
			addValues.put(TEAM_FILTER.name, selectionArgs[2]);
			final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			try {
				// Marking, writing and deleting run in one transaction: rows matching selection
				// are marked, the list is written, and rows still marked afterwards are deleted;
				// an exception before setTransactionSuccessful rolls all three back.
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs);
				updateTableWithDate(context, jsonArray, addValues);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// The result is read from the cache after the transaction, so on a null list it shows the
		// previous cached rows.
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}	
}
