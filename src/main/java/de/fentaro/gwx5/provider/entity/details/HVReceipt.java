/*
 * Defines the local receipt table and adjusts incoming receipt data before storing it. The
 * constructor hands BaseDetailsEntity the columns, a field set pairing ACCOUNT_ID with GGUID and a
 * further list of GGUID, TYPE and RECEIPTDATE. markNullDate stores -1 for a missing RECEIPTDATE,
 * and updateTable strips the amount fields for one receipt type before passing on to the
 * seven-argument updateTable.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class HVReceipt extends BaseDetailsEntity {
	
	public static final DatabaseField TYPE = new DatabaseField("TYPE", "TEXT");
	public static final DatabaseField RECEIPTDATE = new DatabaseField("RECEIPTDATE", "DATEINT");
	public static final DatabaseField RECEIPTNUMBER = new DatabaseField("RECEIPTNUMBER", "TEXT");
	public static final DatabaseField COMPANYNAME = new DatabaseField("COMPANYNAME", "TEXT");
	public static final DatabaseField COMPANYGUID = new DatabaseField("COMPANYGUID", "TEXT");
	public static final DatabaseField CUSTOMER = new DatabaseField("CUSTOMER", "TEXT");
	public static final DatabaseField CUSTOMERNUMBER = new DatabaseField("CUSTOMERNUMBER", "TEXT");
	public static final DatabaseField STATE = new DatabaseField("STATE", "TEXT");
	public static final DatabaseField AMOUNTNET = new DatabaseField("AMOUNTNET", "TEXT");
	public static final DatabaseField DISCOUNTED_NET = new DatabaseField("DISCOUNTED_NET", "TEXT");
	
	public HVReceipt() {
		super("receipt", false, 
				new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, 
				TYPE, RECEIPTDATE, RECEIPTNUMBER, COMPANYNAME, COMPANYGUID, CUSTOMER, CUSTOMERNUMBER, 
				STATE, AMOUNTNET, DISCOUNTED_NET, 
				ETAG },
				new Set[] { newSet(ACCOUNT_ID, GGUID) },
				new DatabaseField[] { GGUID, TYPE, RECEIPTDATE });
	}

	
	@Override
	protected void markNullDate(JSONObject jsonFields, ContentValues values) {
		if(!jsonFields.has(RECEIPTDATE.name))
			values.put(RECEIPTDATE.name, Integer.valueOf(-1));
	}
	
	@Override
	public ContentValues updateTable(Context context, JSONObject jsonFields, String aktGguid, String aktObjectType, boolean isDetail){
		
		// Receipts whose fields.TYPE equals the fixed identifier below lose AMOUNTNET and
		// DISCOUNTED_NET, so those columns are not filled from this data. If fields or TYPE is
		// missing, the JSONException is printed and the data is stored unchanged.
		try {
			if (jsonFields.getJSONObject("fields").getString(TYPE.name).equalsIgnoreCase("01A3A4F490664A588ACB2A8CD7B76630")) {
				jsonFields.getJSONObject("fields").remove(AMOUNTNET.name);
				jsonFields.getJSONObject("fields").remove(DISCOUNTED_NET.name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return updateTable(context, jsonFields, aktGguid, aktObjectType, isDetail, false, false);
	}

}
