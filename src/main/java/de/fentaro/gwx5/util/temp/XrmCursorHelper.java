/*
 * Builds an in-memory cursor over the opportunity position entity and fills it with a fixed list
 * of products and groups. initiateCursor declares eleven columns and their types. populateRow
 * writes one row's values under the same column names and appends the row to the cursor.
 * createFakePositionlistCursor runs these in that order: it creates the cursor first, then adds
 * the rows one by one.
 */
package de.fentaro.gwx5.util.temp;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.core.adapter.XrmCursorRow;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;

/**
 * Klasse um Cursor Objekte zu erstellen.
 */ 
public class XrmCursorHelper {
	/**
	 * The rows form a tree through GROUPGUID, with POSITIONINGROUP giving the order inside each
	 * parent. At the top level, where GROUPGUID is null, the order is prod1, prod2, grup1, prod8
	 * (1 to 4). Under grup1 (...003) come prod3, grup2, prod6 and grup3. grup2 (...005) holds
	 * prod4 and prod5, and grup3 (...009) holds prod7.
	 */
	public static XrmCursor createFakePositionlistCursor() {		
		XrmCursor cs = initiateCursor();
		
		populateRow(cs, "prod1", "12345678901234567890123456789001", false, null, 1, "100", "1", "st", "0", "0", "EUR");
		populateRow(cs, "prod2", "12345678901234567890123456789002", false, null, 2, "200", "1", "st", "0", "0", "EUR");
		populateRow(cs, "grup1", "12345678901234567890123456789003", true, null, 3, "100", "1", "st", "0", "0", "EUR");
		populateRow(cs, "prod3", "12345678901234567890123456789004", false, "12345678901234567890123456789003", 1, "100", "1", "st", "0", "0", "EUR");
		populateRow(cs, "grup2", "12345678901234567890123456789005", true, "12345678901234567890123456789003", 2, "100", "1", "st", "0", "0", "EUR");
		populateRow(cs, "prod4", "12345678901234567890123456789006", false, "12345678901234567890123456789005", 1, "100", "1", "st", "0", "0", "EUR");
		// prod5 is the only row with a discount: 10 percent of the price 400 gives the absolute
		// discount 40 stored next to it.
		populateRow(cs, "prod5", "12345678901234567890123456789007", false, "12345678901234567890123456789005", 2, "400", "1", "st", "10", "40", "EUR");
		populateRow(cs, "prod6", "12345678901234567890123456789008", false, "12345678901234567890123456789003", 3, "100", "1", "st", "0", "0", "EUR");
		populateRow(cs, "grup3", "12345678901234567890123456789009", true, "12345678901234567890123456789003", 4, "100", "1", "st", "0", "0", "EUR");
		populateRow(cs, "prod7", "12345678901234567890123456789010", false, "12345678901234567890123456789009", 1, "100", "1", "st", "0", "0", "EUR");
		populateRow(cs, "prod8", "12345678901234567890123456789011", false, null, 4, "100", "1", "st", "0", "0", "EUR");
		
		return cs;
	}

	/**
	 * Each column is registered with a type string ("TEXT", "BOOLEAN" or "INTEGER"), and
	 * populateRow relies on these names. Price, quantity and discount values are therefore kept as
	 * text.
	 */
	public static XrmCursor initiateCursor() {
		XrmCursor cursor = new XrmCursor(XRMApplication.getAppEntities().opportunityPosition);
		cursor.addField(OpportunityPosition.PRODUCTNAME.name, "TEXT");
		cursor.addField(OpportunityPosition.GGUID.name, "TEXT");
		cursor.addField(OpportunityPosition.ISGROUP.name, "BOOLEAN");
		cursor.addField(OpportunityPosition.GROUPGUID.name, "TEXT");
		cursor.addField(OpportunityPosition.POSITIONINGROUP.name, "INTEGER");
		cursor.addField(OpportunityPosition.TOTALPRICE.name, "TEXT");
		cursor.addField(OpportunityPosition.QUANTITY.name, "TEXT");
		cursor.addField(OpportunityPosition.QUANTITYUNIT.name, "TEXT");
		cursor.addField(OpportunityPosition.DISCOUNT.name, "TEXT");
		cursor.addField(OpportunityPosition.DISCOUNTABSOLUT.name, "TEXT");
		cursor.addField(OpportunityPosition.CURRENCYNAT.name, "TEXT");
		return cursor;
	}

	/**
	 * The cursor is expected to already carry the columns from initiateCursor, because each value
	 * is put under the matching OpportunityPosition field name. groupGuid may be null for
	 * top-level positions.
	 */
	public static void populateRow(XrmCursor cursor, String productname, String ggid, boolean isgroup, String groupGuid, int posInGroup, String price, String quantity, String qunit, String discount, String discountabs, String currency) {
		XrmCursorRow row = new XrmCursorRow(cursor);
		row.put(OpportunityPosition.PRODUCTNAME.name, productname);
		row.put(OpportunityPosition.GGUID.name, ggid);
		row.put(OpportunityPosition.ISGROUP.name, isgroup);
		row.put(OpportunityPosition.GROUPGUID.name, groupGuid);
		row.put(OpportunityPosition.POSITIONINGROUP.name, posInGroup);
		row.put(OpportunityPosition.TOTALPRICE.name, price);
		row.put(OpportunityPosition.QUANTITY.name, quantity);
		row.put(OpportunityPosition.QUANTITYUNIT.name, qunit);
		row.put(OpportunityPosition.DISCOUNT.name, discount);
		row.put(OpportunityPosition.DISCOUNTABSOLUT.name, discountabs);
		row.put(OpportunityPosition.CURRENCYNAT.name, currency);
		cursor.addRow(row);
	}
}
