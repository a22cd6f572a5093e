/*
 * Defines the local shorthand-text table for BaseDetailsEntity: its columns, a field set pairing
 * ACCOUNT_ID with GGUID, and a further list of GGUID, FIELD_TEXT, STATUS and DATE. It adds nothing
 * beyond the constructor, so no -1 marker is set for a missing date here.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;

import java.util.Set;

public class HVShorthandText extends BaseDetailsEntity {
	
	/**
	 * The Java name FIELD_TEXT differs from its column name, TEXT; STATUS below is an INTEGER
	 * column.
	 */
	public static final DatabaseField FIELD_TEXT = new DatabaseField("TEXT", "TEXT");
	public static final DatabaseField STATUS = new DatabaseField("STATUS", "INTEGER");
	public static final DatabaseField DATE = new DatabaseField("DATE", "DATEINT");

	public static final DatabaseField PRIMARYOBJECT = new DatabaseField("PRIMARYOBJECT", "TEXT");
	public static final DatabaseField PRIMARYOBJECTADDRESS = new DatabaseField("PRIMARYOBJECTADDRESS", "TEXT");
	public static final DatabaseField PRIMARYOBJECTTYPE = new DatabaseField("PRIMARYOBJECTTYPE", "TEXT");
	
	public static final DatabaseField IRRELEVANT = new DatabaseField("IRRELEVANT" , "TEXT");

	public HVShorthandText() {
		super("shorthandtext", false, 
				new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, FIELD_TEXT, STATUS, DATE, PRIMARYOBJECT, PRIMARYOBJECTADDRESS, PRIMARYOBJECTTYPE, IRRELEVANT },
				new Set[] { newSet(ACCOUNT_ID, GGUID) },
				new DatabaseField[] { GGUID, FIELD_TEXT, STATUS, DATE });
	}
}
