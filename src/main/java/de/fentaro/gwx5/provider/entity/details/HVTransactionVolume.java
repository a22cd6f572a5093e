/*
 * Defines the local transaction-volume table for BaseDetailsEntity: its columns, a field set
 * pairing ACCOUNT_ID with GGUID, and a further list of GGUID and ARTICLE.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class HVTransactionVolume extends BaseDetailsEntity {

	/**
	 * Plain string constants for other code; nothing in this class reads them.
	 */
	public static final String TRSVOLPARTNER = "TRSVOLPARTNER";
	public static final String TRSVOLCUSTOMER = "TRSVOLCUSTOMER";

	public static final DatabaseField ARTICLE = new DatabaseField("ARTICLE", "TEXT");
	public static final DatabaseField CUSTOMER = new DatabaseField("CUSTOMER", "TEXT");
	public static final DatabaseField PARTNER = new DatabaseField("PARTNER", "TEXT");
	public static final DatabaseField SIGNIFICANT = new DatabaseField("SIGNIFICANT", "TEXT");
	public static final DatabaseField UNIT_PRICE_NET = new DatabaseField("UNIT_PRICE_NET", "TEXT");
	/**
	 * QUANTITY is the only INTEGER column here; the price fields are stored as TEXT.
	 */
	public static final DatabaseField QUANTITY = new DatabaseField("QUANTITY", "INTEGER");
	public static final DatabaseField TOTAL_PRICE_NET = new DatabaseField("TOTAL_PRICE_NET", "TEXT");

	public static final DatabaseField INSERTTIMESTAMP = new DatabaseField("INSERTTIMESTAMP", "DATEINT");

	public HVTransactionVolume() {
		super("transaction_volume", false, 
				new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, ARTICLE, CUSTOMER, PARTNER, SIGNIFICANT, UNIT_PRICE_NET, QUANTITY, TOTAL_PRICE_NET, ETAG },
				new Set[] { newSet(ACCOUNT_ID, GGUID) }, new DatabaseField[] { GGUID, ARTICLE });
	}

	@Override
	protected void markNullDate(JSONObject jsonFields, ContentValues values) {
		if(!jsonFields.has(INSERTTIMESTAMP.name))
			values.put(INSERTTIMESTAMP.name, Integer.valueOf(-1));
	}
}
