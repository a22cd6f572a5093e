/*
 * Describes the "TRANSACTION_VOLUME" object type: its name and unknown-item resources, the
 * transaction volume detail fragment opened for a key, and a title read from the KEYWORD column.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.HVTransactionVolume;
import de.fentaro.gwx5.util.CursorUtility;

public class HVTransactionVolumeObjectType extends ObjectType {
	private static final long serialVersionUID = 6287559466593014069L;

	public HVTransactionVolumeObjectType() {
		super("TRANSACTION_VOLUME");
	}

	/**
	 * Only pk is passed on to the factory; the holiday flag, overlap count and start and end times
	 * are ignored.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid pk, boolean isHoliday, int overlapAppointmentCount, Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.hvtransactionvolumeDetails(pk);
	}

	/**
	 * The singular and plural names both use R.string.transaction_volumes.
	 */
	@Override
	public int getNameResourceId() {
		return R.string.transaction_volumes;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.transaction_volumes;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_transaction_volume;
	}

	/**
	 * Returns the current row's KEYWORD value as the detail title.
	 */
	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, HVTransactionVolume.KEYWORD.name);
	}
}
