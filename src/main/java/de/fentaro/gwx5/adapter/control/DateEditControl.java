/*
 * Row control for a date, or a date with time, kept as a millisecond timestamp and shown as text
 * from XRMDateFormatter; its string value is always derived from that timestamp. Tapping the text
 * asks the listener to open a date picker for this control. setTimeStamp updates the timestamp and
 * the derived value, and refresh pushes the text into a bound view. Change since load compares
 * timestamps against the timestamp0 snapshot rather than strings.
 */
package de.fentaro.gwx5.adapter.control;

import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.io.Serializable;

public class DateEditControl extends TitleValueEditControl implements Serializable
{
	/**
	 * Timestamp given to the constructor; invalidate sets it to INVALID_TIMESTAMP, so any other
	 * timestamp then counts as changed.
	 */
	protected long timestamp0;
	protected long timestamp;
	private TextView dateText;
	private boolean isWholeDay;
	/**
	 * Like 0, this marks no date: getDisplayValue returns null and isValidTimeStamp returns false.
	 */
	public static final int INVALID_TIMESTAMP = -1;

	/**
	 * Opens the picker only when the controller, injected in setBeforeConvert, reports the browser
	 * running and a listener was supplied there.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (controller.isBrowserRunning() && listener != null)
			{
				listener.openDatePickerDialogFor(DateEditControl.this);
			}
		}
	};

	/**
	 * field must be non-null because its type sets isWholeDay, and initValue comes last since
	 * getDisplayValue reads both timestamp and isWholeDay.
	 */
	public DateEditControl(final int itemType, final String title, final Field field, final long timestamp)
	{
		super(16, itemType, title, "", field);
		timestamp0 = timestamp;
		this.timestamp = timestamp;
		isWholeDay = getField().getType() == Field.TYPE_DATE_WHOLEDAY;
		initValue(getDisplayValue());
	}

	public long getTimeStamp()
	{
		return timestamp;
	}

	/**
	 * Updates the string value to match but not the view; refresh redraws it.
	 */
	public void setTimeStamp(final long timeInMillis)
	{
		this.timestamp = timeInMillis;
		setValue(getDisplayValue());
	}

	/**
	 * Affects formatting only from the next getDisplayValue; the stored value string is not
	 * recomputed here.
	 */
	public void setWholeDay(final boolean isWholeDay)
	{
		this.isWholeDay = isWholeDay;
	}

	public boolean isWholeDay()
	{
		return isWholeDay;
	}

	/**
	 * Does nothing until convertView has bound dateText; afterwards it sets the text and notifies
	 * the adapter.
	 */
	public void refresh()
	{
		if (dateText != null)
		{
			dateText.setText(getDisplayValue());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public String getDisplayValue(final String value)
	{
		return timestamp == 0 || timestamp == INVALID_TIMESTAMP ?
				null :
				(isWholeDay ? XRMDateFormatter.getFullDate(timestamp) : XRMDateFormatter.getDateTimeWithDash(timestamp));
	}

	@Override
	@SuppressWarnings("deprecation")
	public void convertView(final View convertView)
	{
		final TextView title = (TextView) convertView.findViewById(R.id.title);
		dateText = (TextView) convertView.findViewById(R.id.value);

		// remove filters made by parent class
		dateText.setFilters(new InputFilter[] {});

		// The cast requires the title's parent to be a LinearLayout.
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
		lp.weight = (float) 1.0;
		title.setLayoutParams(lp);

		if (is_phone)
		{
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}

		if (Utility.isEmpty(getTitle()))
		{
			title.setVisibility(View.GONE);
		}
		else
		{
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());
		}
		dateText.setText(getDisplayValue());
		dateText.setOnClickListener(clickListener);
	}

	@Override
	public void detachView(final View view)
	{
		final TextView dateText = (TextView) view.findViewById(R.id.value);
		dateText.setOnClickListener(null);
	}

	@Override
	public void invalidate()
	{
		timestamp0 = INVALID_TIMESTAMP;
	}

	/**
	 * Compares timestamps, so a change of whole-day flag alone does not count as a change.
	 */
	@Override
	public boolean isChangedSinceLoadedFromServer()
	{
		return timestamp0 != timestamp;
	}

	/**
	 * Returning true makes the read-only flags take effect in setUpReadOnlyStatus.
	 */
	@Override
	protected boolean isInEditMode()
	{
		return true;
	}

	public boolean isValidTimeStamp()
	{
		return timestamp != 0 && timestamp != INVALID_TIMESTAMP;
	}
}
