/*
 * Specialises the appointment type for "HOLIDAY" records. It reuses the appointment detail screen,
 * always in holiday mode, and reads its title, details entity and list icon from the holiday
 * entity. The Parcel constructor and CREATOR restore it along with its superclass state.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.provider.entity.Holiday;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.CursorUtility;

public class HolidayObjectType extends AppointmentObjectType {
	private static final long serialVersionUID = -90908204571564761L;
	
	public static final Parcelable.Creator<HolidayObjectType> CREATOR = new Parcelable.Creator<HolidayObjectType>() {
		
		@Override
		public HolidayObjectType[] newArray(int size) {
			return new HolidayObjectType[size];
		}
		
		@Override
		public HolidayObjectType createFromParcel(Parcel in) {
			return new HolidayObjectType(in);
		}
		
	};
	
	private HolidayObjectType(Parcel in) { super(in); }

	public HolidayObjectType() {
		super("HOLIDAY");
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_holiday;
	}

	/**
	 * Passes true as the holiday flag whatever isHoliday says, drops the overlap count, and
	 * forwards the start and end times to the appointment details fragment.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid pk, boolean isHoliday, int overlapAppointmentCount, Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.appointmentDetails(pk, true, startTimeMillis, endTimeMillis);
	}

	/**
	 * Only the plural name is overridden here; the singular name is inherited.
	 */
	@Override
	public int getNamePluralResourceId() { return R.string.holidays; }

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_holiday;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, Holiday.KEYWORD.name);
	}
	
	/**
	 * Swaps in the holiday details entity from the inherited entities field.
	 */
	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.holiday;
	}
	
	/**
	 * The holiday image varies by a single flag, which is true only when the CASTWPERMISSIONSTATUS
	 * column of the current row equals "2".
	 */
	@Override
	public Drawable getListItemIcon(Cursor c, Context context) {
		boolean castwCanEdit = CursorUtility.getString(c, Holiday.CASTWPERMISSIONSTATUS.name).equals("2");
		return Cockpit.getHolidayImageDrawable(context, castwCanEdit);
	}	
}
