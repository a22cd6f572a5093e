/*
 * Builds a horizontal row: the platform TimePicker, a ":" label and a NumberPicker for seconds,
 * centred in this frame. Hour and minute calls go to the TimePicker, and second calls go to the
 * NumberPicker. hideSeconds turns the row into a plain hour and minute picker.
 */
package de.fentaro.gwx5.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * Time picker with seconds: an android.widget.TimePicker for hour and minute, followed by ":" and
 * a NumberPicker for the second (0-59, two digits). hideSeconds leaves hour and minute alone. A
 * getter first clears the focus, so a number typed into a field counts as a spun one.
 */
public class TimePicker extends FrameLayout {

	private android.widget.TimePicker timePicker;
	private TextView secondSeparator;
	private NumberPicker secondPicker;

	public TimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// Vertically centres the ":" and the second picker against the taller platform picker.
		row.setGravity(Gravity.CENTER_VERTICAL);

		timePicker = new android.widget.TimePicker(context);
		row.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		secondSeparator = new TextView(context);
		secondSeparator.setText(":");
		row.addView(secondSeparator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		secondPicker = new NumberPicker(context);
		secondPicker.setMinValue(0);
		secondPicker.setMaxValue(59);
		// Pads to two digits regardless of the default locale, e.g. 5 shows as "05". Locale.US
		// keeps the digits ASCII.
		secondPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format(Locale.US, "%02d", value);
			}
		});
		row.addView(secondPicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The row wraps its content, and this gravity centres it horizontally when the frame is
		// wider.
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * getCurrentHour is deprecated on newer platforms. It returns the hour as 0 to 23 even when
	 * the 12-hour view is shown.
	 */
	@SuppressWarnings("deprecation")
	public Integer getCurrentHour() {
		timePicker.clearFocus();
		return timePicker.getCurrentHour();
	}

	@SuppressWarnings("deprecation")
	public Integer getCurrentMinute() {
		timePicker.clearFocus();
		return timePicker.getCurrentMinute();
	}

	public Integer getCurrentSecond() {
		secondPicker.clearFocus();
		// The NumberPicker's int is boxed into the Integer return type.
		return secondPicker.getValue();
	}

	@SuppressWarnings("deprecation")
	public void setCurrentHour(Integer hour) {
		timePicker.setCurrentHour(hour);
	}

	@SuppressWarnings("deprecation")
	public void setCurrentMinute(Integer minute) {
		timePicker.setCurrentMinute(minute);
	}

	public void setCurrentSecond(Integer second) {
		// Expects a value from 0 to 59, the range set in the constructor.
		secondPicker.setValue(second);
	}

	/**
	 * The Boolean is unboxed for the platform picker.
	 */
	public void setIs24HourView(Boolean is24HourView) {
		timePicker.setIs24HourView(is24HourView);
	}

	/**
	 * Hides the second picker and its separator.
	 */
	public void hideSeconds() {
		// GONE rather than INVISIBLE, so the row shrinks to the hour and minute picker. The second
		// picker keeps its value.
		secondSeparator.setVisibility(View.GONE);
		secondPicker.setVisibility(View.GONE);
	}
}
