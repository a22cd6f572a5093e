/*
 * Base for entities whose rows are line items belonging to one record of a parent entity. These
 * rows are addressed under the parent's URI as <parent>/<parentGguid>/dependenttype/<type>. The
 * constructor stores the parent, and the URI builders and the URI matcher registration use it as
 * their prefix. queryListNet fetches the list from the server at the URI's own encoded path,
 * refreshes the local table for the parent GGUID taken from that path inside one transaction, and
 * then answers from the cache. Subclasses name their own columns through the abstract getters, and
 * mapColumnName turns those names into the shared POSITION_* columns that initiateCursor appends.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;

import java.util.Set;

public abstract class PositionEntity extends BaseDetailsEntity {

	/**
	 * Owning entity whose content URI and data object type prefix the URIs built here; a null
	 * parent makes those methods throw.
	 */
	private BaseDetailsEntity parent;
	
	public static final DatabaseField QUANTITYUNIT = new DatabaseField("QUANTITYUNIT", "TEXT");

	// Fields from object type position has more than one of its kind per data object
	public static final DatabaseField POSITION_TITLE = new DatabaseField("POSITION_TITLE", "TEXT");
	public static final DatabaseField POSITION_VALUE = new DatabaseField("POSITION_VALUE", "TEXT");
	public static final DatabaseField POSITION_QUANTITY = new DatabaseField("POSITION_QUANTITY", "TEXT");
	public static final DatabaseField POSITION_QUANTITYUNIT = new DatabaseField("POSITION_QUANTITYUNIT", "TEXT");
	public static final DatabaseField POSITION_DISCOUNT = new DatabaseField("POSITION_DISCOUNT", "TEXT");
	public static final DatabaseField POSITION_DISCOUNTABSOLUTE = new DatabaseField("POSITION_DISCOUNTABSOLUTE", "TEXT");
	public static final DatabaseField POSITION_CURRENCYNAT = new DatabaseField("POSITION_CURRENCYNAT", "TEXT");
	public static final DatabaseField POSITION_POSITION = new DatabaseField("POSITION_POSITION", "TEXT");
	
	
	public PositionEntity(String name, DatabaseField[] databaseFields, Set<DatabaseField>[] uniques, DatabaseField[] fields_short,
						  BaseDetailsEntity parent, DatabaseField parentIdField) {
		super(name, false, databaseFields, uniques, fields_short);
		
		this.parent = parent;
		// Inherited field, set here because the super constructor call above takes no parent id
		// field.
		this.parentIdField = parentIdField;
	}
	
	public Uri getListUriFor(String parentGGUID) {
		return Uri.withAppendedPath(parent.getContentUri(), parentGGUID + "/dependenttype/" + getDataObjectType());
	}
	
	@Override
	protected String getContentUriPostfix(Gguid parentGguid) {
		// Relative postfix for one parent record, <parent type>/<parent GGUID
		// text>/dependenttype/<type>, the same shape that addUrisToUriMatcher registers.
		return parent.getDataObjectType() + "/" + parentGguid.idAsText + "/dependenttype/" + getDataObjectType();
	}
	
	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Selection arguments are returned exactly as given.
		return selectionArgs;
	}
	
	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		addUrisWithParentToUriMatcher(uriMatcher, parent.getDataObjectType(), "dependenttype/" + getDataObjectType());
	}

	@Override
	public String getRestPath(Context context, Uri uri) {
		// The URI's encoded path is used directly as the REST path, so the content URI layout has
		// to match the server's path for positions.
		return uri.getEncodedPath();
	}

	@Override
	protected String getUpdatePath(Uri uri, ContentValues values) {
		// Updates and deletes (below) address the server with the same encoded path as reads.
		return uri.getEncodedPath();
	}

	@Override
	protected String getDeletePath(Uri uri, String selection,
			String[] selectionArgs) {
		return uri.getEncodedPath();
	}
	
	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		JSONArray objectList_JSONArray;
		try {
			// The list is fetched before the cache is touched, so any failure returns an error
			// cursor and leaves the table as it was.
			objectList_JSONArray = getObjectList(uri.getEncodedPath(), null);
		} catch (Exception e) {
			XrmLogger.logger().e("return error cursor", e);
			return getErrorCursor(e);
		}
		
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "restPath:" + uri.getEncodedPath());
		String [] pathFragments = uri.getEncodedPath().split("/");
		// The path must end in <parentGguid>/dependenttype/<type>. Example:
		// /OFFER/abc/dependenttype/POS splits into five fragments ("", OFFER, abc, dependenttype,
		// POS), and index 5-3=2 gives abc.
		String parentGGUID = pathFragments[pathFragments.length - 3];
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "parentGGUID:" + parentGGUID);
		
		// A null list skips the refresh, but the cached rows are still returned below.
		if ( objectList_JSONArray != null ) {
			SQLiteDatabase sqliteDB = getDBHelper(context).getWritableDatabase();

			try {
				// Marking, updating and deleting marked rows share one transaction. An exception
				// from any step skips setTransactionSuccessful, so endTransaction rolls all three
				// back and the exception propagates to the caller.
				sqliteDB.beginTransaction();
				
				markToDeleteRecords(context, selection, selectionArgs);
				
				updateTable(context, objectList_JSONArray, parentGGUID, null);
				
				deleteMarkedRecords(context);
				
				sqliteDB.setTransactionSuccessful();
			}
			finally {
				sqliteDB.endTransaction();
			}
		}
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	@Override
	public XrmCursor initiateCursor() {
		XrmCursor cursor = super.initiateCursor();

		// The eight shared position columns are added after the base columns, so a cursor from any
		// subclass exposes them under the same names.
		cursor.addField(POSITION_TITLE);
		cursor.addField(POSITION_VALUE);
		cursor.addField(POSITION_QUANTITY);
		cursor.addField(POSITION_QUANTITYUNIT);
		cursor.addField(POSITION_DISCOUNT);
		cursor.addField(POSITION_DISCOUNTABSOLUTE);
		cursor.addField(POSITION_CURRENCYNAT);
		cursor.addField(POSITION_POSITION);

		return cursor;
	}
	
	public String mapColumnName(String projection) {
		
		// Branches are tested in this order and the first match wins, so a name returned by two
		// getters maps to the earlier column. An unmatched name is returned unchanged, and a null
		// projection throws.
		if (projection.equals(this.getTitleField().name)) {
			projection = POSITION_TITLE.name;
		}
		else if (projection.equals(this.getValueField().name)) {
			projection = POSITION_VALUE.name;
		}
		else if (projection.equals(this.getPositionField().name)) {
			projection = POSITION_POSITION.name;
		}				
		else if (projection.equals(this.getQuantityField().name)) {
			projection = POSITION_QUANTITY.name;
		}
		else if (projection.equals(this.getQuantityUnitField().name)) {
			projection = POSITION_QUANTITYUNIT.name;
		}
		else if (projection.equals(this.getCurrencyNatField().name)) {
			projection = POSITION_CURRENCYNAT.name;
		}
		else if (projection.equals(this.getDiscountField().name)) {
			projection = POSITION_DISCOUNT.name;
		}
		else if (projection.equals(this.getDiscountAbsoluteField().name)) {
			projection = POSITION_DISCOUNTABSOLUTE.name;
		}
		return projection;
	}
	
	/**
	 * Returns the title field that the defines the title of the position.
	 * 
	 * @return Title field of the position
	 */
	public abstract DatabaseField getTitleField();
	
	/**
	 * Returns the value field that defines the value of the position.
	 * 
	 * @return Value field of the position
	 */
	public abstract DatabaseField getValueField();
	
	/**
	 * Returns the position field that defines the position.
	 * 
	 * @return Position field
	 */
	public abstract DatabaseField getPositionField();
	
	/**
	 * Returns the quantity field that defines the quantity.
	 * 
	 * @return Quantity field
	 */
	public abstract DatabaseField getQuantityField();
	
	/**
	 * Returns the quantity unit that defines the quantity unit.
	 * 
	 * @return Quantity unit field
	 */
	public abstract DatabaseField getQuantityUnitField();
	
	/**
	 * Returns the currency national field.
	 * 
	 * @return Currency national field
	 */
	public abstract DatabaseField getCurrencyNatField();
	
	/**
	 * Returns the discount field.
	 * 
	 * @return Discount field
	 */
	public abstract DatabaseField getDiscountField();
	
	/**
	 * Returns the discount absolute field.
	 * 
	 * @return Discount absolute field
	 */
	public abstract DatabaseField getDiscountAbsoluteField();

}
