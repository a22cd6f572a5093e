/*
 * Describes phone call records and maps their state text to icons. Besides the storage setup
 * passed to BaseDetailsEntity, it holds a static lookup from lower-case state names to drawables.
 * getPhonecallStateIcon normalises its input and then reads from that lookup. The class also
 * builds the status choices as ListItem entries, and detail lookups go to the phone call
 * last-five, search and category entities from getEntities().
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Phonecall extends BaseDetailsEntity {

	public static final String CONTACT_BLOCK = "ContactBlock";
	public static final String CONTACT_LINKED_TO_ATTRIBUTE = "phonecall";

	public static final DatabaseField DIALLEDTOPIC = new DatabaseField("DIALLEDTOPIC", "TEXT");
	public static final DatabaseField STATE = new DatabaseField("STATE", "TEXT");
	public static final DatabaseField CUSTOMERSHORTINFO = new DatabaseField("CUSTOMERSHORTINFO", "TEXT");
	public static final DatabaseField DIALLEDNUMBER = new DatabaseField("DIALLEDNUMBER", "TEXT");
	public static final DatabaseField DURATION = new DatabaseField("DURATION", "TEXT");
	public static final DatabaseField URGENCY = new DatabaseField("URGENCY", "INTEGER");
	public static final DatabaseField DIRECTION = new DatabaseField("DIRECTION", "TEXT");

	/**
	 * Keys hold German and English wording for the same five states, all lower case with no
	 * surrounding spaces, so both languages resolve to the same icon. The map is wrapped as
	 * unmodifiable once filled, so callers cannot change it.
	 */
	public static final Map<String, Integer> STATE_STRING_ICON_MAP;

	static {
			HashMap<String, Integer> tmp = new HashMap<String, Integer>();
			tmp.put("entgangener anruf", R.drawable.objtype_phonecall_missed_call);
			tmp.put("gewählte nummer", R.drawable.objtype_phonecall_called_phone_number);
			tmp.put("angenommener anruf", R.drawable.objtype_phonecall_answered_call);
			tmp.put("gespräch geführt", R.drawable.objtype_phonecall_completed_phone_call);
			tmp.put("offener anruf", R.drawable.objtype_phonecall_pending_call);
			tmp.put("missed call", R.drawable.objtype_phonecall_missed_call);
			tmp.put("called phone number", R.drawable.objtype_phonecall_called_phone_number);
			tmp.put("answered call", R.drawable.objtype_phonecall_answered_call);
			tmp.put("completed phone call", R.drawable.objtype_phonecall_completed_phone_call);
			tmp.put("pending call", R.drawable.objtype_phonecall_pending_call);
			
			STATE_STRING_ICON_MAP = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Builds a new list on each call with three entries in fixed order. Each entry pairs a stable
	 * key such as "not_proceeded" with its label resolved from the given context's resources.
	 */
	public static ArrayList<ListItem> getStatusLabelMap(Context context) {
		ArrayList<ListItem> values = new ArrayList<ListItem>();
		values.add(new ListItem("open", context.getString(R.string.phone_status_open)));
		values.add(new ListItem("proceeded", context.getString(R.string.phone_status_proceeded)));
		values.add(new ListItem("not_proceeded", context.getString(R.string.phone_status_not_proceeded)));
		return values;
	}

	public Phonecall() {
		// URGENCY is the only INTEGER column declared here, and the field group is ACCOUNT_ID with
		// GGUID. The short list adds DURATION, DIALLEDNUMBER and STATE to the key and date fields.
		super("gwphonecall", false, new DatabaseField[] { DELETE_MARK, ACCOUNT_ID, WRITABLE, GGUID, KEYWORD,
				DIALLEDTOPIC, STATE, CUSTOMERSHORTINFO, DIALLEDNUMBER, START_DT, END_DT, DURATION, GWNOTESFORMAT,
				NOTES2, FOREIGNEDITPERMISSION, ETAG, URGENCY }, new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, GGUID }) },
				new DatabaseField[] { GGUID, KEYWORD, START_DT, END_DT, DURATION, DIALLEDNUMBER, STATE });
	}

	@Override
	public int getCockpitType() {
		return 6;
	}
	
	public static int getPhonecallStateIcon(String stateNat) {
		Integer icon = null;
		// A null state skips the lookup and falls through to the default icon.
		if(stateNat != null) {
			// Input is lower-cased and trimmed to match the keys. For example, " Missed Call "
			// becomes "missed call" and yields objtype_phonecall_missed_call.
			icon = STATE_STRING_ICON_MAP.get(stateNat.toLowerCase().trim());
		}
		// Any state not in the map, such as an empty string, gets the generic phone call icon, so
		// a drawable id is always returned.
		if(icon == null) {
			icon = R.drawable.objtype_phonecall;
		}
		return icon;
	}

	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().phonecallLastFive;
	}
	
	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().phonecallSearch;
	}
	
	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().phonecallCategory;
	}

}
