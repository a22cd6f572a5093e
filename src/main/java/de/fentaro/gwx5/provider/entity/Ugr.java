/*
 * Caches users, groups and resources from the server in one local table, telling them apart by
 * USERTYPE. queryListNet requests each of the three REST paths and adds member counts to group
 * entries. It writes every list into the table inside one transaction, together with marking and
 * deleting marked rows, and then answers from the cache. The other network operations and
 * deleteCache only log and return 0 or null.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class Ugr extends ProviderEntity {
	
	/**
	 * The index in this array is the type code: 0 user, 1 group, 2 resource, matching TYPE_USER,
	 * TYPE_GROUP and TYPE_RESOURCE. Reordering the array changes the stored USERTYPE values.
	 */
	public static final String[] REST_PATH = { "/user/full", "/group/full", "/resource/full" };
	
	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_RESOURCE = 2;
	public static final int TYPE_NOT_DEFINED = -1;
	
	public static final DatabaseField DISPLAYNAME = new DatabaseField("DISPLAYNAME", "TEXT");
	public static final DatabaseField DESCRIPTION = new DatabaseField("DESCRIPTION", "TEXT");
	public static final DatabaseField USERTYPE = new DatabaseField("USERTYPE", "INTEGER");
	/**
	 * Member count of a group, filled in from the server JSON during queryListNet.
	 */
	public static final DatabaseField MEMBERS = new DatabaseField("_MEMBERS", "INTEGER");
	public static final DatabaseField DOMAINGUID = new DatabaseField("DOMAINGUID", "TEXT");
	public static final DatabaseField DOMAINNAME = new DatabaseField("DOMAINNAME", "TEXT");
	public static final DatabaseField GGUIDOFADDRESSRECORD = new DatabaseField("GGUIDOFADDRESSRECORD", "TEXT");
	
	public Ugr() {
	    super("ugr", false,
	    				new DatabaseField[] { DELETE_MARK, SERVER_ID, GGUID, DISPLAYNAME, DESCRIPTION, 
	    						USERTYPE, MEMBERS, DOMAINGUID, DOMAINNAME, GGUIDOFADDRESSRECORD },
	    				new Set[] { newSet(new DatabaseField[] { SERVER_ID, GGUID })});
	}

	@Override
	public int deleteCache(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		// Cached rows are left untouched and 0 is reported.
		return 0;
	}
	
	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}

	@Override
	public int updateNet(Context context, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return 0;
	}


	@Override
	public int deleteNet(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return 0;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");

	    QueryParameter query_parameters[] = new QueryParameter[1];
		// The same object-type parameter is sent with all three requests.
		query_parameters[0] = new QueryParameter<String>("object-type", "APPOINTMENT");

		SQLiteDatabase sqliteDB = getDBHelper(context).getWritableDatabase();

		try {
			sqliteDB.beginTransaction();
			
			markToDeleteRecords(context, selection, selectionArgs);

			for (int i = 0; i<REST_PATH.length; i++) {
				// The requests run while the transaction is open; a null list skips that type.
				JSONArray objectList_JSONArray = getArray(REST_PATH[i], query_parameters);
				if (objectList_JSONArray != null) {

					if (i == TYPE_GROUP) {
						for (int objectListEntry = 0; objectListEntry < objectList_JSONArray.length(); objectListEntry++) {
							JSONObject jsonObjectListEntry = objectList_JSONArray.getJSONObject(objectListEntry);

							// store the member count of groups that have members
							if ( !jsonObjectListEntry.isNull("members")) {
								JSONArray jsonArray = jsonObjectListEntry.optJSONArray("members");
								
								if ( jsonArray != null && jsonArray.length() > 0) {
									JSONObject newJO = jsonObjectListEntry.getJSONObject("fields");
									newJO.put(MEMBERS.name, jsonArray.length());								
								}
							}
						}
					}
					ContentValues addFields = new ContentValues();
					// The loop index becomes USERTYPE, so each row records which of the three
					// lists it came from.
					addFields.put(USERTYPE.name, i);
					
					updateTable(context, objectList_JSONArray, null, null, addFields, 0);
				}
			}
			
			deleteMarkedRecords(context);

			sqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return getErrorCursor(e);
		}
		finally {
			sqliteDB.endTransaction();
		}
		
		// Reached only after a committed refresh, so the cursor reflects all three lists.
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	
}
