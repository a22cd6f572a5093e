/*
 * Mirrors server items that are linked to another item into a local table and serves queries from
 * that table. Each table holds the three link columns ahead of a details entity's columns, or a
 * fixed column set for the base table that has no parent. queryNet fetches the list over REST
 * using the link values in whereArgs, replaces the matching local rows inside one transaction,
 * rewrites the sort order for SQLite and then reads the result through queryCache. Network and
 * cache URIs are registered under separate match ids.
 */
package de.fentaro.gwx5.provider.entity.linkedto;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;

import java.util.ArrayList;
import java.util.Set;

public class BaseLinkedToEntity extends ProviderEntity {
	public static final DatabaseField LINKEDTO = new DatabaseField("_linkedto",
			"TEXT");
	public static final DatabaseField LINKEDTOTYPE = new DatabaseField(
			"_linkedtotype", "TEXT");
	public static final DatabaseField LINKEDTOATTRIBUTE = new DatabaseField(
			"_linkedtoattribute", "TEXT");

	/**
	 * getFields copies these ahead of the parent's columns, so a row holds the link columns first
	 * and the details columns after them.
	 */
	private static final DatabaseField[] LINKED_FIELDS = {
			BaseLinkedToEntity.LINKEDTO, BaseLinkedToEntity.LINKEDTOTYPE,
			BaseLinkedToEntity.LINKEDTOATTRIBUTE };

	private BaseDetailsEntity parent;

	private DatabaseField[] queryFields;

	/**
	 * Generic table with no parent; queryFields stays null, so queryNet sends no fields parameter
	 * and takes the REST path from whereArgs[3].
	 */
	public BaseLinkedToEntity() {
		super("base_linkedto", false, new DatabaseField[] { DELETE_MARK,
				ACCOUNT_ID, GGUID, LINKEDTO, LINKEDTOTYPE, LINKEDTOATTRIBUTE },
				new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, GGUID }) },
				new DatabaseField[] { GGUID });

		parent = null;
	}

	public BaseLinkedToEntity(BaseDetailsEntity detailsEntity) {
		super(detailsEntity.getTableName() + "_linkedto", false,
				getFields(detailsEntity), detailsEntity.getUniques(),
				detailsEntity.getFieldsShort());
		parent = detailsEntity;
		// Keeps only the short fields whose names do not start with an underscore; these are named
		// in the server's fields parameter when no projection is given.
		ArrayList<DatabaseField> tmp = new ArrayList<DatabaseField>();
		for (DatabaseField f : fields_short) {
			if (!f.name.startsWith("_")) {
				tmp.add(f);
			}
		}
		queryFields = new DatabaseField[tmp.size()];
		queryFields = tmp.toArray(queryFields);
	}

	private static DatabaseField[] getFields(BaseDetailsEntity detailsEntity) {
		DatabaseField[] databaseFields = new DatabaseField[detailsEntity
				.getDatabaseFields().length + LINKED_FIELDS.length];
		System.arraycopy(LINKED_FIELDS, 0, databaseFields, 0,
				LINKED_FIELDS.length);
		System.arraycopy(detailsEntity.getDatabaseFields(), 0, databaseFields,
				LINKED_FIELDS.length, detailsEntity.getDatabaseFields().length);
		return databaseFields;
	}

	/**
	 * Add the uris to the matcher.
	 *
	 * @param uriMatcher
	 */
	@Override
	public void addUrisToUriMatcher(final UriMatcher uriMatcher) {

		// Each match id covers the bare type plus one or two extra path segments, for both the
		// network path and the _cache path.
		uriMatcher
				.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "/", getMatchId());
		uriMatcher
				.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "/*", getMatchId());
		uriMatcher
				.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "/*/*", getMatchId());
		uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "_cache/",
				getCachedMatchId());
		uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "_cache/*",
				getCachedMatchId());
		uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "_cache/*/*",
				getCachedMatchId());
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Only the first argument is kept when more than one is given, e.g. {a, b, c} becomes {a};
		// an array of length one or zero is returned as is.
		return selectionArgs.length > 1 ? new String[] { selectionArgs[0] }
				: selectionArgs;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String whereClause, String[] whereArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "uri " + uri.toString());
		// whereArgs needs at least two entries, and at least four when there is no parent, since
		// index 3 then names the REST path.
		String restPath = (parent != null ? parent.getRestPathName()
				: whereArgs[3]) + "/";
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "restPath " + restPath);
		JSONArray jsonArray;

		StringBuilder selectColoumns = new StringBuilder();
		// Joins the projection columns with commas, e.g. {a, b} gives "a,b".
		if (projection != null) {
			boolean first = true;
			for (String s : projection) {
				if (!first) {
					selectColoumns.append(',');
				} else {
					first = false;
				}
				selectColoumns.append(s);
			}
		}

		ArrayList<QueryParameter<String>> qp = new ArrayList<QueryParameter<String>>();
		if (queryFields != null) {
			qp.add(new QueryParameter<String>("fields",
					projection != null ? selectColoumns.toString() : getFieldString(queryFields)));
		}
		// Index 0 is the linked item and index 1 its type; index 2, when present, adds the
		// attributes filter.
		qp.add(new QueryParameter<String>("linked-to", whereArgs[0]));
		qp.add(new QueryParameter<String>("linked-to-type", whereArgs[1]));
		if (whereArgs.length > 2) {
			qp.add(new QueryParameter<String>("linked-to-attributes", whereArgs[2]));
		}
		QueryParameter<String>[] qpa = new QueryParameter[qp.size()];
		QueryParameter<String>[] qpa1 = qp.toArray(qpa);
		try {
			jsonArray = getObjectList(restPath, qpa1);
		} catch (Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			// A failed request returns the error cursor and leaves the local table unchanged.
			return getErrorCursor(e);
		}
		if (jsonArray != null) {
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			// Marking, upserting and deleting run in one transaction, so a failure part way
			// through leaves no half-replaced rows.
			try {
				db.beginTransaction();
				// All records which should be explicitely delete should be
				// marked.
				markToDeleteRecords(context, whereClause, whereArgs, 0, "_gs");
				// Update or Insert into the entity table
				ContentValues cv = new ContentValues();
				// These link values are stored with every row written, so the cached set can be
				// found again by the same link.
				cv.put(LINKEDTO.name, whereArgs[0]);
				cv.put(LINKEDTOTYPE.name, whereArgs[1]);
				if (whereArgs.length > 2) {
					cv.put(LINKEDTOATTRIBUTE.name, whereArgs[2]);
				}
				updateTable(context, jsonArray, "_gs", null, cv, 0);
				// Delete all records marked as "Delete_Mark"
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Convert the sortOrder from server to sqlite if any
		if (sortOrder != null) {
			// Each comma-separated term gets a localized collation after its column, e.g. "name
			// desc, id" becomes "name COLLATE LOCALIZED desc,id COLLATE LOCALIZED"; terms that
			// Utility.isNotEmpty rejects are skipped.
			boolean first = true;
			// Handle every sort term separately
			String sort = "";
			for (String w : sortOrder.split(",")) {
				if (Utility.isNotEmpty(w)) {
					if (first) {
						first = false;
					} else {
						sort += ",";
					}
					String[] ww = w.trim().split(" ");
					sort += ww[0] + " COLLATE LOCALIZED";
					if (ww.length > 1) {
						for (int i = 1; i < ww.length; i++) {
							sort += " " + ww[i];
						}
					}
				}
			}
			sortOrder = sort;
		}
		return queryCache(context, uri, projection, whereClause, whereArgs,
				sortOrder, "_gs", 0);
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String whereClause, String[] whereArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}

	@Override
	public Cursor queryCache(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// selectionArgs[1], when present, goes in the position where queryNet passes "_gs";
		// selectionArgs must not be null.
		return queryCache(context, uri, projection, selection, selectionArgs,
				sortOrder, selectionArgs.length > 1 ? selectionArgs[1] : null, 0);
	}
}
