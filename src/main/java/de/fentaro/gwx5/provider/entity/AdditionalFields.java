/*
 * Downloads XML from the server's type REST endpoint and caches it in the local table
 * "additional_fields", one row per account and data object. queryNet builds the REST path, fetches
 * the XML, and stores it with replace. It then answers from the local table, limited to the
 * current account. If the download throws, an error cursor is returned and nothing is written.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Set;

public class AdditionalFields extends ProviderEntity {
	//=== Datenbankfelder ========================================================
	final public static DatabaseField ADDITIONAL_FIELDS = new DatabaseField("ADDITIONAL_FIELDS", "TEXT");
	//===/Datenbankfelder ========================================================
	
	//=== Konstruktoren ==========================================================
	public AdditionalFields() {
		// The key set pairs account id with data object, the same two values queryNet writes on
		// every fetch.
		super("additional_fields", false, 
				new DatabaseField[] {
					ACCOUNT_ID, 
					DATA_OBJECT, 
					ADDITIONAL_FIELDS
				},
				new Set[] {
					newSet(new DatabaseField[] {
						ACCOUNT_ID,
						DATA_OBJECT
					})
				}
				
		);
	}
	//===/Konstruktoren ==========================================================

	//=== Implementierung ========================================================
	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new IllegalStateException("queryListNet is not implemented for AdditionalFields");
	}

	//=== Funktionen =============================================================
	private boolean hasMobileAppsTypeDefinition(Context context)
	{
		// Decides which endpoint name getRestPath appends, based on Utility.checkServerVersion
		// with 14, 1, 0.
		return Utility.checkServerVersion(context, 14, 1, 0);
	}
	
	@Override
	public String getRestPath(Context context, Uri uri) {
		// For example, a uri ending in "contact" on a server that fails the check gives
		// "/type/contact/mobileappsadditionalfields".
		return "/type/" + uri.getLastPathSegment() + "/" + (hasMobileAppsTypeDefinition(context) ? "mobileAppsTypeDefinition" : "mobileappsadditionalfields");
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		Cursor returnCursor = null;
		String xml = null;
		
		final String restPath = getRestPath(context, uri);
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, restPath);
		
		// Appends the current account's id so that rows cached for other accounts are not
		// returned.
		final String accountSelection = selection + " AND " + ACCOUNT_ID.name + "=" + getAccountId();
		
		try {
			xml = getString(restPath, null);
		} catch (Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			returnCursor = getErrorCursor(e);
		}
		
		if(null != xml) {
			final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			final ContentValues values = new ContentValues();
			
			values.put(ADDITIONAL_FIELDS.name, xml);
			// Requires selectionArgs[0] to be the data object, which becomes part of the row's
			// key.
			values.put(DATA_OBJECT.name, selectionArgs[0]);
			values.put(ACCOUNT_ID.name, getAccountId());
			// If an existing row clashes on a unique constraint, replace() deletes it before
			// inserting, so a refetch overwrites the earlier XML instead of failing.
			db.replace(getTableName(), null, values);

			returnCursor = db.query(getTableName(), projection, accountSelection, selectionArgs, null, null, sortOrder);
		}

		return returnCursor;
	}
	//===/Funktionen =============================================================
}
