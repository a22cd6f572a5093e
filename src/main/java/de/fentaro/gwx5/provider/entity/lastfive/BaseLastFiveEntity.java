package de.fentaro.gwx5.provider.entity.lastfive;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONObject;

import java.util.Set;

/**
 * Stores information about the last opened items of an entity.
 */
public abstract class BaseLastFiveEntity extends ProviderEntity {
	/**
	 * The four session columns always come first in every last-five table, ahead of the parent's
	 * own columns.
	 */
	private static final DatabaseField[] LAST_FIVE_FIELDS = { SESSION_HOST,
			SESSION_GGUID, SESSION_ITEMTYPE, SESSION_TIMESTAMP };

	/**
	 * A row is unique on session host, session GGUID and item GGUID taken together.
	 */
	private static final Set<DatabaseField>[] LAST_FIVE_UNIQUES = new Set[] { newSet(new DatabaseField[] {
			SESSION_HOST, SESSION_GGUID, GGUID }) };

	private BaseDetailsEntity parent;

	/**
	 * Construct a new entity based on a existing one
	 * 
	 * @param entity
	 */
	public BaseLastFiveEntity(BaseDetailsEntity entity) {
		// The table name is the parent's table name plus "_lastfive". A parent table "x" gives
		// "x_lastfive".
		super(entity.getTableName() + "_lastfive", true, getFields(entity),
				LAST_FIVE_UNIQUES);
		this.parent = entity;
	}

	/**
	 * Builds the column list as the four session fields followed by all parent fields. A parent
	 * with 10 fields gives an array of 14.
	 */
	private static DatabaseField[] getFields(BaseDetailsEntity entity) {
		DatabaseField[] databaseFields = new DatabaseField[entity
				.getDatabaseFields().length + LAST_FIVE_FIELDS.length];
		System.arraycopy(LAST_FIVE_FIELDS, 0, databaseFields, 0,
				LAST_FIVE_FIELDS.length);
		System.arraycopy(entity.getDatabaseFields(), 0, databaseFields,
				LAST_FIVE_FIELDS.length, entity.getDatabaseFields().length);
		return databaseFields;
	}

	public BaseDetailsEntity getParent() {
		return parent;
	}

	/**
	 * Add the uris to the matcher.
	 * 
	 * @param uriMatcher
	 */
	@Override
	public void addUrisToUriMatcher(final UriMatcher uriMatcher) {
		// Only the bare type path and its "_cache" variant are registered. Paths with extra
		// segments do not match.
		uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType(), getMatchId());
		uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "_cache",
				getCachedMatchId());
	}

	@Override
	public boolean hasItemListTable() {
		return true;
	}

	/**
	 * The insertCacheWithSpecialRules functions is used to insert values to the
	 * cache. Serveral entities have special rules for this case.
	 * 
	 * @param context
	 * @param jsonObject
	 * @param parentID
	 * @param searchExp
	 * @param rewrite
	 * @param filePath
	 * @return
	 */
	public Uri insertCacheWithSpecialRules(Context context,
			JSONObject jsonObject, String parentID, String searchExp,
			boolean rewrite, String filePath) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "");
		updateTable(context, jsonObject, parentID, searchExp, rewrite, true, true);
		// Observers of the content URI are notified after the write. This method always returns
		// null.
		context.getContentResolver().notifyChange(getContentUri(), null);
		return null;
	}

	/**
	 * The removeFromCache function is used to delete a subset of provided data
	 * from the cache.
	 * 
	 * @param context
	 * @param gguid
	 * @return
	 */
	public Uri removeFromCache(Context context, String gguid) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "");
		// Deletes every row with this GGUID, whatever its session host or session GGUID.
		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
		String[] tmp = new String[] { gguid };

		db.delete(getTableName(), GGUID.name + "=?", tmp);
		context.getContentResolver().notifyChange(getContentUri(), null);
		return null;
	}

	/**
	 * Queries the local table only; these items are not requested from the
	 * server.
	 */
	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String whereClause, String[] whereArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "tablename: " + getTableName());
		SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
		// Projection, selection and sort order go straight to SQLite. A null projection returns
		// all columns.
		return db.query(getTableName(), projection, whereClause, whereArgs, null,
				null, sortOrder);
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String whereClause, String[] whereArgs, String sortOrder) {
		return null;
	}
}
