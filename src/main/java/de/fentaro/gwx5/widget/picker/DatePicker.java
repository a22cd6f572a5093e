package de.fentaro.gwx5.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Date picker holding an android.widget.DatePicker and passing the calls on to it. Month is
 * zero-based, as in Calendar. A getter first clears the focus, so a number typed into a field
 * counts as a spun one.
 */
public class DatePicker extends FrameLayout {

	private android.widget.DatePicker datePicker;

	public DatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		datePicker = new android.widget.DatePicker(context);
		addView(datePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public int getYear() {
		datePicker.clearFocus();
		return datePicker.getYear();
	}

	public int getMonth() {
		datePicker.clearFocus();
		return datePicker.getMonth();
	}

	public int getDayOfMonth() {
		datePicker.clearFocus();
		return datePicker.getDayOfMonth();
	}

	@SuppressWarnings("deprecation")
	public boolean getSpinnersShown() {
		return datePicker.getSpinnersShown();
	}

	@SuppressWarnings("deprecation")
	public void setSpinnersShown(boolean shown) {
		datePicker.setSpinnersShown(shown);
	}

	@SuppressWarnings("deprecation")
	public void setCalendarViewShown(boolean shown) {
		datePicker.setCalendarViewShown(shown);
	}

	/**
	 * @param firstDayOfWeek a Calendar day constant, e.g. Calendar.MONDAY
	 */
	public void setFirstDayOfWeek(int firstDayOfWeek) {
		datePicker.setFirstDayOfWeek(firstDayOfWeek);
	}

	public void setMinDate(long minDate) {
		datePicker.setMinDate(minDate);
	}

	public void setMaxDate(long maxDate) {
		datePicker.setMaxDate(maxDate);
	}

	public void updateDate(int year, int month, int dayOfMonth) {
		datePicker.updateDate(year, month, dayOfMonth);
	}
}
