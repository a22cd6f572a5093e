/*
 * Describes the "REPORTTEXT" object type: its name and unknown-item resources, the report detail
 * fragment opened for a key, and a title read from the KEYWORD column.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.HVReportText;
import de.fentaro.gwx5.util.CursorUtility;

public class HVReportObjectType extends ObjectType {
	private static final long serialVersionUID = 4402938654387406394L;

	public HVReportObjectType() {
		super("REPORTTEXT");
	}

	/**
	 * Only pk is passed on to the factory; the holiday flag, overlap count and times are ignored.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid pk, boolean isHoliday, int overlapAppointmentCount, Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.hvreportDetails(pk);
	}

	/**
	 * The singular and plural names both use R.string.report_text.
	 */
	@Override
	public int getNameResourceId() {
		return R.string.report_text;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.report_text;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_report_text;
	}

	/**
	 * Returns the current row's KEYWORD value as the title.
	 */
	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, HVReportText.KEYWORD.name);
	}
}
