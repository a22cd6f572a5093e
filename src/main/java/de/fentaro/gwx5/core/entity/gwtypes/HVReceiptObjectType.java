/*
 * Describes the "RECEIPT" object type: its name resources, the detail fragment opened for a key,
 * and a title taken from the receipt's KEYWORD column.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.HVReceipt;
import de.fentaro.gwx5.util.CursorUtility;

public class HVReceiptObjectType extends ObjectType {
	private static final long serialVersionUID = 3505992317540196655L;

	public HVReceiptObjectType() {
		super("RECEIPT");
	}

	/**
	 * Only pk is passed on; the holiday flag, overlap count and start and end times are ignored.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid pk, boolean isHoliday, int overlapAppointmentCount, Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.hvreceiptDetails(pk);
	}

	/**
	 * The singular and plural names both use R.string.receipts.
	 */
	@Override
	public int getNameResourceId() {
		return R.string.receipts;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.receipts;
	}

	/**
	 * Returns the current row's KEYWORD value as the detail screen title.
	 */
	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, HVReceipt.KEYWORD.name);
	}
}
