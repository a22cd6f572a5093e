package de.fentaro.gwx5.provider.entity.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;

import java.util.Set;

public abstract class BaseCategoryEntity extends ProviderEntity {
	
	public static final DatabaseField PUBLICVIEW  		  = new DatabaseField("PUBLICVIEW" 		 , "TEXT");
	public static final DatabaseField VIEWNAME   		  = new DatabaseField("VIEWNAME"   		 , "TEXT");
	public static final DatabaseField VIEWID     		  = new DatabaseField("VIEWID"     		 , "TEXT");
	public static final DatabaseField VIEWURI    		  = new DatabaseField("VIEWURI"    		 , "TEXT");
	public static final DatabaseField VIEWTYPE  		  = new DatabaseField("VIEWTYPE"   		 , "TEXT");
	public static final DatabaseField DELETABLE  		  = new DatabaseField("DELETABLE"  		 , "TEXT");
	public static final DatabaseField SYSTEMDEFAULT  	  = new DatabaseField("SYSTEMDEFAULT"  	 , "TEXT");
	
	private final BaseDetailsEntity parent;
	private final String typePrefix;
	private final String restPath;
	
	public BaseCategoryEntity(final BaseDetailsEntity parent, final String typePrefix, final String restPath) {
		super(
			typePrefix+"_category",
			false,
			new DatabaseField[]{ DELETE_MARK, SERVER_ID, VIEWID, VIEWURI, VIEWNAME, VIEWTYPE, PUBLICVIEW, DELETABLE, SYSTEMDEFAULT, SERVER_SORT_ORDER},
			new Set[]{ newSet(new DatabaseField[]{ SERVER_ID, VIEWID }) }
		);
		this.typePrefix = typePrefix;
		this.restPath = restPath;
		this.parent = parent;
	}
	
	/**
	 * Rest path name.
	 *
	 * @return the rest path name
	 */
	@Override
	public String getRestPathName() {
		return this.restPath;
	}
	
	/**
	 * Gibt die Details-Entität zurück, zu der diese Kategorien gehören.
	 *
	 * @return Details-Entität dieser Kategorien.
	 */
	public BaseDetailsEntity getParent() {
		return this.parent;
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
		final Uri  uri,
		final String[] projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		JSONArray jsonArray = null;
		String restPath = this.getQueryListNetRestPath(context, uri);
		XrmLogger.logger().d("restPath:"+restPath);
		try {
			jsonArray = this.getObjectList(restPath, null);
		} catch(Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return this.getErrorCursor(e);
		}
		if(jsonArray != null){
			final SQLiteDatabase db = this.getDBHelper(context).getWritableDatabase();
			try {
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs);
				this.updateTable(context, jsonArray, null, null);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return queryListCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Queries the list of the parent entity from the net.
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
		Uri uriParent = Uri.withAppendedPath(ServerProvider.CONTENT_URI, this.getQueryNetRestPath(context, uri));
		return this.parent.queryListNet(context, uriParent, projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Fragt den Cache der Details-Entität ab, eingeschränkt auf {@code selectionArgs[0]}.
	 *
	 * @param context the context
	 * @param uri the uri
	 * @param projection the projection
	 * @param selection the selection
	 * @param selectionArgs the selection args, {@code selectionArgs[0]} muss gesetzt sein
	 * @param sortOrder the sort order
	 * @return the cursor
	 */
	@Override
	public Cursor queryCache(
		final Context context,
		final Uri uri,
		final String[] projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		return this.parent.queryCache(context, uri, projection, selection, null, parseCollateLocalized(sortOrder), selectionArgs[0], 0);
	}
	
	/**
	 * Query list cache.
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
	public Cursor queryListCache(
		final Context context,
		final Uri uri,
		final String[] projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		return queryCache(context, uri, projection, selection, null, parseCollateLocalized(sortOrder), (selectionArgs != null ? selectionArgs[0] : null), 0);
	}
}
