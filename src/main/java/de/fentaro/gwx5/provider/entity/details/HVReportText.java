/*
 * Defines the local report-text table for BaseDetailsEntity: its columns, a field set pairing
 * ACCOUNT_ID with GGUID, and a further list of GGUID, RECIPIENT and RPTEXT. markNullDate stores -1
 * when the incoming JSON has no INSERTTIMESTAMP.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class HVReportText extends BaseDetailsEntity {

	/**
	 * Plain string constants for other code; nothing in this class reads them.
	 */
	public static final String REPORTTXT_RECP = "REPORTTXT_RECP";
	public static final String REPORTTXT_SRCOB = "REPORTTXT_SRCOB";


	public static final DatabaseField RECIPIENT = new DatabaseField("RECIPIENT" , "TEXT");

	/**
	 * The Java name RPTEXT differs from its column name, TEXT.
	 */
	public static final DatabaseField RPTEXT = new DatabaseField("TEXT", "TEXT");
	
	public static final DatabaseField CONTACTDATE = new DatabaseField("CONTACTDATE", "DATEINT");
	public static final DatabaseField FINISHED = new DatabaseField("FINISHED", "TEXT");
	public static final DatabaseField REPORTED = new DatabaseField("REPORTED", "TEXT");
	public static final DatabaseField REPORTED_DATE = new DatabaseField("REPORTED_DATE", "DATEINT");

	public static final DatabaseField INSERTTIMESTAMP = new DatabaseField("INSERTTIMESTAMP", "DATEINT");

	public HVReportText() {
		super("reporttext", false, 
				new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, RECIPIENT, RPTEXT, CONTACTDATE, FINISHED, REPORTED, REPORTED_DATE, INSERTTIMESTAMP, ETAG },
				new Set[] { newSet(ACCOUNT_ID, GGUID) },
				new DatabaseField[] { GGUID, RECIPIENT, RPTEXT });
	}

	@Override
	protected void markNullDate(JSONObject jsonFields, ContentValues values) {
		if(!jsonFields.has(INSERTTIMESTAMP.name))
			values.put(INSERTTIMESTAMP.name, Integer.valueOf(-1));
	}

}
