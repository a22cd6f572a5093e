/*
 * Caches access rights for many kinds of objects in the local "permission" table, with each row
 * keyed by server, object GGUID, right owner and object type. Child URIs are registered under
 * twelve parent data types. queryListNet fetches the rights, stamps each record with the parent
 * type and GGUID taken from selectionArgs, and rebuilds the table in a transaction. Both list
 * queries then read through queryJoinedCache, which joins each right with the "ugr" row of its
 * owner. queryNet only logs a warning and returns null.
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
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Database entity definition.
 */
public class Permission extends ProviderEntity {

	/**
	 * OBJECT_TYPE and OBJECT_GGUID are not read from the server entries; queryListNet fills them
	 * from selectionArgs through parentRef.
	 */
	public static final DatabaseField OBJECT_GGUID = new DatabaseField("_OBJECT_GGUID", "TEXT");
	public static final DatabaseField OBJECT_TYPE = new DatabaseField("_OBJECT_TYPE", "TEXT");
	public static final DatabaseField RIGHTOWNERGGUID = new DatabaseField("RIGHTOWNERGGUID", "TEXT");
	public static final DatabaseField ACCESSRIGHT = new DatabaseField("ACCESSRIGHT", "INTEGER");
	/**
	 * The Java name differs from the stored column name GGUIDOFADDRESSRECORD.
	 */
	public static final DatabaseField ADDRESS_GGUID = new DatabaseField("GGUIDOFADDRESSRECORD", "TEXT");

	public Permission() {
		// The key uses SERVER_ID rather than ACCOUNT_ID, so rights are stored per server.
		super("permission", false, new DatabaseField[] { DELETE_MARK, SERVER_ID, OBJECT_GGUID, RIGHTOWNERGGUID, OBJECT_TYPE, ACCESSRIGHT, ADDRESS_GGUID },
				new Set[] { newSet(SERVER_ID, OBJECT_GGUID, RIGHTOWNERGGUID, OBJECT_TYPE) });
	}

	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		// Registers the same child URIs under twelve parent data types, from appointment through
		// dossier.
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().appointment.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().job.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().task.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().contact.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().project.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().opportunity.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().phonecall.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().questionaire.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().document.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().report.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().voucher.getDataObjectType());
		this.addUrisWithParentToUriMatcher(uriMatcher, getEntities().dossier.getDataObjectType());
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		// Fetch the full and updated list
		String restPath = uri.getEncodedPath();
		JSONArray entries;
		try {
			entries = getFullObjectList(restPath, null);
		} catch (Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return getErrorCursor(e);
		}

		// delete an update the local db
		if (entries != null) {
			ContentValues parentRef = new ContentValues();
			// selectionArgs[0] is the object type and selectionArgs[1] the object GGUID. This is
			// the same order in which queryJoinedCache binds them to its two placeholders.
			parentRef.put(OBJECT_TYPE.name, selectionArgs[0]);
			parentRef.put(OBJECT_GGUID.name, selectionArgs[1]);

			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			try {
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs);
				updateTable(context, entries, null, null, parentRef, 0);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return queryJoinedCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);
	}

	@Override
	public Cursor queryListCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Cache reads also go through the join, so the list cursor carries the "ugr" columns
		// alongside the permission columns.
		return queryJoinedCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);
	}

	/**
	 * Runs a raw SQL join of permission (alias a) with ugr (alias b) on RIGHTOWNERGGUID = GGUID.
	 * It filters by the first two prepared selection arguments (object type, then object GGUID),
	 * so selectionArgs needs at least two entries.
	 */
	public final Cursor queryJoinedCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String id, int length) {
		SQLiteDatabase db = getDBHelper(context).getReadableDatabase();

	    /* Prepare and modify selection/query parameters */
		// Cleanup and prepare ids
		final String[] prepared                     = prepareSelectionArgs(selectionArgs);
		Set<DatabaseField>            key           = getKey();

		if (key.contains(SERVER_ID)) {
			if (selection != null && !selection.equals(""))
			selection += " AND ";
             else
			selection = "";
		    selection += SERVER_ID.name + " = " + getServerId();
		}

		if (key.contains(ACCOUNT_ID)) {
			if (selection != null && !selection.equals(""))
				selection += " AND ";
			else
				selection = "";
			selection += ACCOUNT_ID.name + " = " + getAccountId();
		}

		// todo: not hardcoding, think about alias
		String JOINED_QUERY = "SELECT * FROM permission a INNER JOIN ugr b ON a.RIGHTOWNERGGUID = b.GGUID WHERE " +
				" a._OBJECT_TYPE = ? AND a._OBJECT_GGUID = ?";
		// Each extra filter is appended as a "?" with its value added to args in the same order.
		// For example, with a server id of 3 the args become [type, gguid, "3"].
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(String.valueOf(prepared[0]), String.valueOf(prepared[1])));
		if (key.contains(SERVER_ID)) {
			JOINED_QUERY += " AND a." + SERVER_ID.name + " = ?";
			args.add(String.valueOf(getServerId()));
		}
		if (key.contains(ACCOUNT_ID)) {
			JOINED_QUERY += " AND a." + ACCOUNT_ID.name + " = ?";
			args.add(String.valueOf(getAccountId()));
		}
		// sortOrder is inserted verbatim, so it must be valid SQL over the joined columns,
		// qualified with a. or b. where a column name occurs in both tables.
		if (sortOrder != null && !sortOrder.equals(""))
			JOINED_QUERY += " ORDER BY " + sortOrder;

	    // The caller owns the returned cursor and must close it.
	    return  db.rawQuery(JOINED_QUERY, args.toArray(new String[args.size()]));

	}
}
