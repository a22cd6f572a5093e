/*
 * Describes how job records are stored for the details layer. The constructor gives
 * BaseDetailsEntity a name, a flag, the column list, one field group of ACCOUNT_ID and GGUID, and
 * a shorter field list. The overrides return a fixed cockpit type, fill in a missing start date
 * with -1 when JSON is turned into ContentValues, and route detail lookups to the job entities
 * held by getEntities().
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class Job extends BaseDetailsEntity {
	
	public static final DatabaseField NOTES = new DatabaseField("NOTES", "TEXT");
	public static final DatabaseField INTNOTES = new DatabaseField("INTNOTES", "TEXT");
	
	public Job() {
		super("task", false, new DatabaseField[] {
				WRITABLE,
				DELETE_MARK,
				ACCOUNT_ID,
				GGUID,
				KEYWORD,
				START_DT,
				END_DT,
				NOTES,
				INTNOTES,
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
				START_DT,
				END_DT
		});
	}
	
	@Override
	public int getCockpitType() {
		return 4;
	}
	
	@Override
	protected void markNullDate(JSONObject jo, ContentValues cv) {
		// Only an absent key sets the marker: a JSON object with no START_DT entry puts START_DT =
		// -1 into cv, and one that has the key is left alone here.
		if(!jo.has(START_DT.name)) {
			cv.put(START_DT.name, -1);
		}
	}
	
	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().jobLastFive;
	}
	
	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().jobSearch;
	}
	
	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().jobCategory;
	}

}
