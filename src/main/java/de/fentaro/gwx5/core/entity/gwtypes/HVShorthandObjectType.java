/*
 * Describes the "SHORTHANDTEXT" object type: its name and unknown-item resources, the shorthand
 * detail fragment opened for a key, and a title read from the KEYWORD column.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.HVShorthandText;
import de.fentaro.gwx5.util.CursorUtility;

public class HVShorthandObjectType extends ObjectType {
	private static final long serialVersionUID = -3804522276879347147L;

	public HVShorthandObjectType() {
		super("SHORTHANDTEXT");
	}
	
	/**
	 * Only pk is passed on to the factory; the holiday flag, overlap count and times are ignored.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid pk, boolean isHoliday, int overlapAppointmentCount, Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.hvshorthandDetails(pk);
	}

	/**
	 * The singular and plural names both use R.string.shorthand_text.
	 */
	@Override
	public int getNameResourceId() {
		return R.string.shorthand_text;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.shorthand_text;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_shorthand_text;
	}

	/**
	 * Returns the current row's KEYWORD value as the detail title.
	 */
	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, HVShorthandText.KEYWORD.name);
	}
}
