/*
 * Edits a duration given as a fraction of a day and shows it as HH:mm:ss by treating it as a
 * timestamp. The constructor turns days into milliseconds and subtracts the zone offset at the
 * epoch, so formatting in local time shows the plain duration; getAsDay adds the offset back.
 * Example: 0.5 gives 43200000 ms, shown as 12:00:00.
 */
package de.fentaro.gwx5.adapter.control;

import de.fentaro.gwx5.field.Field;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DurationEditControl extends DateEditControl {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	private static final long ONE_DAY_IN_MILLIS = 24*60*60*1000;
	
	public DurationEditControl(int itemType, String title, Field field, double value) {
		super(itemType, title, field, 0);
		timestamp = timestamp0 = Math.round(value*ONE_DAY_IN_MILLIS);
		Calendar cal = Calendar.getInstance();
		timestamp0 -= cal.getTimeZone().getOffset(0);
		timestamp -= cal.getTimeZone().getOffset(0); 
	}

	@Override
	public String getDisplayValue(String value) {
		return dateFormat.format(timestamp);
	}
	
	public double getAsDay() {
		Calendar cal = Calendar.getInstance();
		return (timestamp + cal.getTimeZone().getOffset(0)) / (double) ONE_DAY_IN_MILLIS;
	}
	
	@Override
	protected boolean isInEditMode() {
		return true;
	}
}
