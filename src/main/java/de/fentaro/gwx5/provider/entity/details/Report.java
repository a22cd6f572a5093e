/*
 * Describes report view records. They carry no GGUID and use the constructor form without a short
 * field list, passing "reportclient" instead.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;

import java.util.Set;

public class Report extends BaseDetailsEntity {

	public static final DatabaseField VIEWID = new DatabaseField("_VIEWID", "TEXT");
	public static final DatabaseField VIEWNAME = new DatabaseField("_VIEWNAME", "TEXT");
	public static final DatabaseField VIEWURI = new DatabaseField("_VIEWURI", "DATEINT");

	public Report() {
		// Rows are grouped by ACCOUNT_ID, KEYWORD and VIEWID together. No other class shown here
		// builds its group from anything other than ACCOUNT_ID and GGUID.
		super("report", false,
				new DatabaseField[] { DELETE_MARK, ACCOUNT_ID, KEYWORD, VIEWID, VIEWNAME, VIEWURI, ETAG },
				new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, KEYWORD, VIEWID }) }, "reportclient");
	}

	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().reportCategory;
	}
}
