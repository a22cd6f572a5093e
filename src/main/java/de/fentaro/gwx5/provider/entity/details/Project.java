/*
 * Describes project records and turns their status code into a traffic-light icon. STATUS_VALUES
 * and STATUS_ICONS are parallel arrays: getStatusIndex finds a code's position, and
 * getStatusIconResId reads the icon at that same position. The constructor sets up storage through
 * BaseDetailsEntity, markNullDate marks a missing STARTDATE with -1, and detail lookups go to the
 * project entities from getEntities().
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.json.JSONObject;

import java.util.Set;

/**
 * This is the entity setup for the project data. It is a detail entity
 * 
 */
public class Project extends BaseDetailsEntity {
	
	/**
	 * Order matters: positions 0 to 2 of STATUS_VALUES must line up with green, yellow and red in
	 * STATUS_ICONS.
	 */
	public static final String[] STATUS_VALUES = { "A", "B", "C" };
	public static final int[] STATUS_ICONS = { R.drawable.project_status_green, R.drawable.project_status_yellow,
			R.drawable.project_status_red };

	/**
	 * Several Java names differ from their column names. For example, NUMBER is PRJNUMBER and
	 * STATUS is GWSTOTALSTATE; the string given here is the column name.
	 */
	public static final DatabaseField NUMBER = new DatabaseField("PRJNUMBER", "TEXT");
	public static final DatabaseField PROJECTOWNER = new DatabaseField("PROJECTOWNER", "TEXT");
	public static final DatabaseField DEPUTY = new DatabaseField("PROJECTDEPUTY", "TEXT");
	public static final DatabaseField STARTDATE = new DatabaseField("STARTDATE", "DATEINT");
	public static final DatabaseField ENDDATE = new DatabaseField("ENDDATE", "DATEINT");
	public static final DatabaseField STATUS_PIA = new DatabaseField("PRJSTATUS", "TEXT");
	public static final DatabaseField STATUS = new DatabaseField("GWSTOTALSTATE", "TEXT");
	public static final DatabaseField OWNERNAME = new DatabaseField("OWNERNAME", "TEXT");

	public Project() {
		super("project", false, new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, KEYWORD, NUMBER,
				PROJECTOWNER, DEPUTY, STARTDATE, ENDDATE, STATUS_PIA, STATUS, OWNERNAME, NOTES2, GWNOTESFORMAT,
				FOREIGNEDITPERMISSION, ETAG }, new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, GGUID }) }, new DatabaseField[] {
				GGUID, KEYWORD, STARTDATE, ENDDATE, STATUS });
	}

	@Override
	protected void markNullDate(JSONObject jo, ContentValues cv) {
		// Checks STARTDATE, a column declared in this class, not START_DT, which Job and Task use.
		if (!jo.has(STARTDATE.name)) {
			cv.put(STARTDATE.name, -1);
		}
	}

	/**
	 * This is a helper method to get the status index of a certain value
	 * 
	 * @param value
	 *            The value
	 * @return The correct index or -1
	 */
	public static int getStatusIndex(final String value) {
		for (int i = 0; i < STATUS_VALUES.length; i++) {
			// equals with a null argument returns false, so a null value also ends at -1.
			if (STATUS_VALUES[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	public static int getStatusIconResId(final String value) {
		// Callers must pass "A", "B" or "C". For example, "B" gives index 1 and
		// project_status_yellow, while any other value gives -1 and an
		// ArrayIndexOutOfBoundsException.
		return STATUS_ICONS[getStatusIndex(value)];
	}

	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().projectLastFive;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().projectSearch;
	}

	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().projectCategory;
	}
}
