/*
 * Caches the participants of appointments in the local "participant" table, with each row linked
 * to its appointment through _PARENTGGUID. insertNet and deleteNet pass the appointment type and
 * GGUID plus the participant GGUID to server helpers, then return a URI or a count. queryListNet
 * fetches the full list, rebuilds the cached rows inside one transaction and answers from the
 * cache. Two address helpers read and rename rows by address GGUID within the current account, and
 * a third rewrites the address link by participant GGUID. queryNet only logs a warning and returns
 * null.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;

import java.util.Set;

public class Participant extends ProviderEntity {

	/**
	 * Holds the appointment GGUID; insertNet reads the appointment GGUID from this column's value.
	 */
	public static final DatabaseField PARENTGGUID = new DatabaseField("_PARENTGGUID", "TEXT");

	public static final DatabaseField PARTICIPANT_GGUID = new DatabaseField("PARTICIPANTGGUID", "TEXT");

	public static final DatabaseField ADDRESS_GGUID = new DatabaseField("_ADDRESS_GGUID", "TEXT");

	public static final DatabaseField TYPE = new DatabaseField("TYPE", "TEXT");

	public static final DatabaseField DISPLAYNAME = new DatabaseField("DISPLAYNAME", "TEXT");

	public static final DatabaseField DESCRIPTION = new DatabaseField("DESCRIPTION", "TEXT");

	public static String PARTICIPANT_TYPE_USER = "USER";
	public static String PARTICIPANT_TYPE_RESOURCE = "RESOURCE";
	public static String PARTICIPANT_TYPE_USERGROUP = "GROUP";
	public static String PARTICIPANT_TYPE_ADDRESS = "ADDRESS";

	public Participant() {
		// The key (ACCOUNT_ID, PARENTGGUID, PARTICIPANT_GGUID) allows one row per participant per
		// appointment per account.
		super("participant", false, new DatabaseField[] { DELETE_MARK, ACCOUNT_ID, PARENTGGUID, PARTICIPANT_GGUID, ADDRESS_GGUID, TYPE, DISPLAYNAME, DESCRIPTION },
				new Set[] { newSet(ACCOUNT_ID, PARENTGGUID, PARTICIPANT_GGUID) });

		// Points the inherited parent column at PARENTGGUID, the appointment reference.
		parentIdField = PARENTGGUID;
	}

	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		// URIs are registered only beneath the appointment data type, so participants are
		// addressed as children of an appointment.
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().appointment.getDataObjectType());
	}

	/**
	 * Sets ADDRESS_GGUID on every row whose PARTICIPANT_GGUID equals contactGguid, in every
	 * appointment. Unlike the two address helpers below, it does not filter by account.
	 */
	public void updateGguidOfAddressRecord(Context context, String contactGguid, String addressGguid) {
		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ADDRESS_GGUID.name, addressGguid);
		db.update(getTableName(), values, PARTICIPANT_GGUID.name + " = ?", new String[] { contactGguid });
	}

	@Override
	public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs) {
		// selectionArgs[0] must be the appointment GGUID and selectionArgs[1] the participant
		// GGUID. The result is 1 after a server-side delete, 0 when the server reports nothing
		// deleted, or the value of getDeleteError when an exception is thrown.
		int deletedEntries = 0;
		try {
			boolean deleted = deleteParticipantObject(getEntities().appointment.getDataObjectType(), selectionArgs[0], getDataObjectType(), selectionArgs[1]);
			if (deleted) {
				deletedEntries = 1;
				deleteCache(context, uri, selection, selectionArgs);
				if (getSessionGGUIDAsText().equals(selectionArgs[1])) {
					//Removing the current user as participant also deletes the cached appointment entry of that user
					context.getContentResolver().delete(Uri.withAppendedPath(getEntities().appointment.getContentUriCache(), selectionArgs[0]), Appointment.GGUID + "=? AND " + Appointment.TEAM_FILTER.name + "='" + selectionArgs[1] + "'", new String[] { selectionArgs[0] });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			deletedEntries = getDeleteError(e);
		}
		return deletedEntries;
	}

	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {
		// The result is the content URI with the participant GGUID appended after a server-side
		// insert, or null when nothing was inserted. After an exception it is instead the
		// error-log URI of the stored exception, so callers can tell the two cases apart by the
		// URI's base.
		Uri createdUri = null;
		try {
			final String appointmentGguid = values.getAsString(PARENTGGUID.name);
			final String participantGguid = values.getAsString(PARTICIPANT_GGUID.name);
			boolean inserted = insertParticipantObject(getEntities().appointment.getDataObjectType(), appointmentGguid, getDataObjectType(), participantGguid);

			if (inserted) {
				// Build the URI from the GGUID
				createdUri = Uri.withAppendedPath(getContentUri(), participantGguid);
			}
		} catch (Exception e) {
			XrmLogger.logger().e("", e);
			long exceptionId = getEntities().errorLog.insertException(context, e);
			createdUri = Uri.withAppendedPath(getEntities().errorLog.getContentUri(), Long.valueOf(exceptionId).toString());
		}

		return createdUri;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}

	/**
	 * The given address gguid and return all participant connection cursor.
	 *
	 * @param context
	 *            The provider context to work in.
	 * @param addressGguid
	 *            The guid of parent address
	 * @param projection
	 *            The projection to be applied to the query.
	 * @return A cursor over the matching participant records.
	 */
	public Cursor getAddressParticipants(Context context, String addressGguid, String[] projection) {
		SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
		// Matches rows by address GGUID and the current account id, which is bound as a string.
		// The caller owns the returned cursor and must close it.
		Cursor cursor = db.query(getTableName(), projection, ADDRESS_GGUID.name + " = ? AND " + ACCOUNT_ID + " = ?", new String[] { addressGguid, "" + getAccountId() }, null, null, null);
		return cursor;
	}

	/**
	 * Updates name property in participant record of parent address in each appointment.
	 *
	 * @param context
	 *            The provider context to work in.
	 * @param addressGguid
	 *            The guid of parent address
	 * @param name
	 *            The parent updated name.
	 */
	public void updateAddressParticipantsName(Context context, String addressGguid, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(Participant.DISPLAYNAME.name, name);
		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
		// Every appointment row of this address in the current account gets the new display name.
		// The count of updated rows is discarded.
		db.update(getTableName(), contentValues, Participant.ADDRESS_GGUID.name + " = ? AND " + ACCOUNT_ID + " = ?", new String[] { addressGguid, "" + getAccountId() });
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");

		// Fetch the full and updated list
		JSONArray entries;
		try {
			// The fetch runs before the cache is touched, so a failure returns an error cursor and
			// leaves the local rows as they were.
			entries = getFullObjectList(uri.getEncodedPath(), null);
		} catch (Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return getErrorCursor(e);
		}
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "restPath:" + uri.getEncodedPath());
		String restPath = uri.getEncodedPath();
		String[] restPathArray = restPath.split("/");
		// The parent GGUID is taken as the second-to-last path segment: "/x/ABC/participant"
		// splits into ["", "x", "ABC", "participant"], which gives "ABC". A path with no "/"
		// yields a one-element array, and index -1 throws.
		String parentGGUID = restPathArray[restPathArray.length - 2];
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "parentGGUID:" + parentGGUID);

		// delete an update the local db
		if (entries != null) {
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			try {
				// Mark, update and delete run between beginTransaction and endTransaction on this
				// database. Rows missing from the server list end up removed, and if an exception
				// skips setTransactionSuccessful, the transaction is rolled back.
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs);
				updateTable(context, entries, parentGGUID, null);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

}
