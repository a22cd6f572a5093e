/*
 * Describes the local product table for BaseDetailsEntity: its columns, a field set pairing
 * ACCOUNT_ID with GGUID, and a further field list of GGUID, KEYWORD and INSERTTIMESTAMP.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class HVProduct extends BaseDetailsEntity {

	public static final DatabaseField INSERTTIMESTAMP = new DatabaseField("INSERTTIMESTAMP", "DATEINT");
	public static final DatabaseField PRODUCT_ID = new DatabaseField("PRODUCT_ID", "TEXT");
	public static final DatabaseField PRODUCT_GROUP_SV = new DatabaseField("PRODUCT_GROUP_SV", "TEXT");
	public static final DatabaseField PRICE_NET = new DatabaseField("PRICE_NET", "TEXT");
	public static final DatabaseField STATUS = new DatabaseField("STATUS", "TEXT");
	public static final DatabaseField DESCRIPTION = new DatabaseField("DESCRIPTION", "TEXT");

	public HVProduct() {
		super("product", false, 
				new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, INSERTTIMESTAMP, PRODUCT_ID, PRODUCT_GROUP_SV, PRICE_NET, STATUS, DESCRIPTION, ETAG },
				new Set[] { newSet(ACCOUNT_ID, GGUID) },
				new DatabaseField[] { GGUID, KEYWORD, INSERTTIMESTAMP });
	}


	
	@Override
	protected void markNullDate(JSONObject jsonFields, ContentValues values) {
		if(!jsonFields.has(INSERTTIMESTAMP.name))
			values.put(INSERTTIMESTAMP.name, Integer.valueOf(-1));
	}

}
