/*
 * Describes to-do records: working status, percent, comment, priority, dates and notes. The
 * constructor passes BaseDetailsEntity the column list, the ACCOUNT_ID and GGUID field group and a
 * short list. markNullDate puts -1 for an absent START_DT, getCockpitType returns 3, and detail
 * lookups go to the task entities from getEntities().
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class Task extends BaseDetailsEntity {
	
	
	public static final DatabaseField WORKINGSTATUS = new DatabaseField("WORKINGSTATUS", "TEXT");
	/**
	 * WORKINGPERCENT and PRIORITY are TEXT columns, so their values are stored as strings, not
	 * numbers.
	 */
	public static final DatabaseField WORKINGPERCENT = new DatabaseField("WORKINGPERCENT", "TEXT");
	public static final DatabaseField WORKINGCOMMENT = new DatabaseField("WORKINGCOMMENT", "TEXT");
	public static final DatabaseField PRIORITY = new DatabaseField("PRIORITY", "TEXT");
	public static final DatabaseField NOTES = new DatabaseField("NOTES", "TEXT");
	public static final DatabaseField NOTES2 = new DatabaseField("NOTES2", "TEXT");
	public static final DatabaseField PERSONINCHARGE = new DatabaseField("PERSONINCHARGE", "TEXT");
	public static final DatabaseField OWNERNAME = new DatabaseField("OWNERNAME", "TEXT");
	public static final DatabaseField ATTORNEYINFACT = new DatabaseField("ATTORNEYINFACT", "TEXT");
	
	public Task() {
		super("todo", false, new DatabaseField[] {
				WRITABLE,
				DELETE_MARK,
				ACCOUNT_ID,
				GGUID,
				KEYWORD,
				TODOOWNER,
				WORKINGSTATUS,
				WORKINGPERCENT,
				WORKINGCOMMENT,
				PRIORITY,
				START_DT,
				END_DT,
				NOTES,
				NOTES2,
				GWNOTESFORMAT,
				FOREIGNEDITPERMISSION,
				ETAG	
		},new Set[]{newSet(new DatabaseField[]{
				ACCOUNT_ID,
				GGUID
		})},new DatabaseField[]{
				GGUID,
				KEYWORD,
				WORKINGSTATUS,
				WORKINGPERCENT,
				PRIORITY,
				START_DT,
				END_DT
		});
	}
	
	@Override
	public int getCockpitType() {
		return 3;
	}
	
	@Override
	protected void markNullDate(JSONObject jo, ContentValues cv) {
		// Same rule as Job: a task JSON without a START_DT key is stored with START_DT = -1.
		if(!jo.has(START_DT.name)) {
			cv.put(START_DT.name, -1);
		}
	}
	
	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().taskLastFive;
	}
	
	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().taskSearch;
	}
	
	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().taskCategory;
	}

}
