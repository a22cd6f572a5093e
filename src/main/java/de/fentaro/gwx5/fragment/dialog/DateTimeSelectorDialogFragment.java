/*
 * Lets the user pick a date, a time, or both inside the dialog frame built by the base class, and
 * reports the result as epoch milliseconds through an OnDateSetListener. newInstance packs the
 * settings into the argument Bundle. onCreate unpacks them and splits the start time into year,
 * month, day, hour, minute and second fields. onCreateView fills the pickers and shows the ones
 * the chosen Show mode needs. On a phone in DATE_AND_TIME mode the choice takes two pages: accept
 * first stores the date and switches to the time picker, and the next accept stores the time and
 * sends the combined value.
 */
package de.fentaro.gwx5.fragment.dialog;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.BoundedLinearLayout;
import de.fentaro.gwx5.widget.picker.DatePicker;
import de.fentaro.gwx5.widget.picker.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import roboguice.inject.InjectExtra;

public class DateTimeSelectorDialogFragment extends DialogFragmentBase {
	/**
	 * Callbacks for the outcome: onDateSet gets the chosen moment in epoch milliseconds,
	 * onClearDate follows the clear button, and onCancelDate follows the cancel button or a
	 * cancelled dialog.
	 */
	public interface OnDateSetListener {
		public abstract void onDateSet(final long time);

		public abstract void onClearDate();

		public abstract void onCancelDate();
	}

	/**
	 * Picks which pickers appear; DATE_WITH_TODAY is date-only plus a button that reports the
	 * current time one hour ahead.
	 */
	public enum Show {
		DATE_ONLY, TIME_ONLY, DATE_AND_TIME, DATE_WITH_TODAY
	}

	private static final String ENTRY_TIME = "time";
	private static final String MIN_TIME = "min_time";
	private static final String MAX_TIME = "max_time";
	private static final String IS_WHOLEDAY = "wholeday";
	private static final String IS_WHOLEDAY_END_DATE = "wholeday_end";
	private static final String CAN_CLEAR_DATE = "can_clear_date";
	private static final String SHOW = "show";
	private static final String SHOW_SECONDS = "show_seconds";

	/**
	 * Every instance carries this tag, so the base showDialog refuses to open a second date dialog
	 * while one is already present under it.
	 */
	private static String FRAGMENT_TAG = DateTimeSelectorDialogFragment.class
			.getSimpleName();

	public static DateTimeSelectorDialogFragment newInstance(
			final long initTimeMillis, final long minTimeMillis,
			final long maxTimeMillis, final boolean isWholeday,
			final boolean isWholedayEnddate, final boolean canClearDate,
			final Show show) {
		return newInstance(initTimeMillis, minTimeMillis, maxTimeMillis,
				isWholeday, isWholedayEnddate, canClearDate, false, show);
	}

	/**
	 * The listener is not part of the Bundle, so setOnDateSetListener must be called on the
	 * returned fragment before the user can press any button.
	 */
	public static DateTimeSelectorDialogFragment newInstance(
			final long initTimeMillis, final long minTimeMillis,
			final long maxTimeMillis, final boolean isWholeday,
			final boolean isWholedayEnddate, final boolean canClearDate,
			final boolean showSeconds, final Show show) {
		DateTimeSelectorDialogFragment f = new DateTimeSelectorDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ENTRY_TIME, initTimeMillis);
		args.putLong(MIN_TIME, minTimeMillis);
		args.putLong(MAX_TIME, maxTimeMillis);
		args.putBoolean(CAN_CLEAR_DATE, canClearDate);
		args.putBoolean(IS_WHOLEDAY, isWholeday);
		args.putBoolean(IS_WHOLEDAY_END_DATE, isWholedayEnddate);
		args.putBoolean(SHOW_SECONDS, showSeconds);
		args.putSerializable(SHOW, show);
		f.setArguments(args);
		f.setFragmentTag(FRAGMENT_TAG);

		return f;
	}

	@InjectExtra("IS_PHONE")
	private boolean isPhone = false;

	private long time_init = 0;
	private long time_min = 0;
	private long time_max = 0;
	private boolean isWholeday;
	private boolean isWholedayEnd;
	private boolean canClearDate;
	private boolean showSeconds;

	/**
	 * Working copy of the selection, with month zero-based as in Calendar; it starts from the
	 * initial time and is overwritten from the pickers on accept.
	 */
	int year;
	int month;
	int day;

	int hour;
	int minute;
	int second;

	protected ViewGroup mContainer;
	/**
	 * True only for DATE_AND_TIME on a phone, where date and time are shown one after the other.
	 */
	boolean twoPage;
	View separator;
	DatePicker mDatePicker;
	Button todayBtn;
	TimePicker mTimePicker;
	private Show show = Show.DATE_AND_TIME;
	private BoundedLinearLayout dialogLayout;
	protected TextView mTitleText;
	protected OnDateSetListener onDateSetListener;

	protected int mLayoutID;

	/**
	 * Stays true until showNextPage runs, so onOkClick knows whether the date picker is still the
	 * visible page.
	 */
	boolean firstPage = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			time_init = getArguments().getLong(ENTRY_TIME,
					new GregorianCalendar().getTimeInMillis());
			time_min = getArguments().getLong(MIN_TIME);
			time_max = getArguments().getLong(MAX_TIME);
			isWholeday = getArguments().getBoolean(IS_WHOLEDAY, false);
			isWholedayEnd = getArguments()
					.getBoolean(IS_WHOLEDAY_END_DATE, false);
			canClearDate = getArguments().getBoolean(CAN_CLEAR_DATE, false);
			showSeconds = getArguments().getBoolean(SHOW_SECONDS, false);
			show = (Show) getArguments().getSerializable(SHOW);

			// A zero start time means none was given, so the current time is rounded up to the
			// next whole epoch hour: a remainder of 1,513,400 ms is subtracted and 3,600,000 ms
			// added.
			if (time_init == 0) {
				time_init = System.currentTimeMillis();
				time_init = time_init - (time_init % AlarmManager.INTERVAL_HOUR)
						+ AlarmManager.INTERVAL_HOUR;
			}
			Calendar initCalendar = Calendar.getInstance();
			initCalendar.setTimeInMillis(time_init);

			year = initCalendar.get(Calendar.YEAR);
			month = initCalendar.get(Calendar.MONTH);
			day = initCalendar.get(Calendar.DAY_OF_MONTH);

			hour = initCalendar.get(Calendar.HOUR_OF_DAY);
			minute = initCalendar.get(Calendar.MINUTE);
			second = initCalendar.get(Calendar.SECOND);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dialogLayout = (BoundedLinearLayout) super.onCreateView(inflater,
				container, savedInstanceState);
		// Two pages are used only when both pickers would otherwise share the phone screen.
		twoPage = (show == Show.DATE_AND_TIME) && isPhone ? true : false;

		mContainer = (ViewGroup) inflater.inflate(
				R.layout.dialog_content_datepicker, container, false);
		mDatePicker = (DatePicker) mContainer.findViewById(R.id.datePicker);
		separator = mContainer.findViewById(R.id.separator);
		mTimePicker = (TimePicker) mContainer.findViewById(R.id.timePicker);
		todayBtn = (Button) mContainer.findViewById(R.id.btnToday);
		// Ignores the pickers: it reports now with the hour raised by one, keeping the current
		// minutes and seconds; lenient Calendar rolls hour 23 into the next day.
		todayBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY,
						calendar.get(Calendar.HOUR_OF_DAY) + 1);
				long timeInMs = calendar.getTimeInMillis();
				onDateSetListener.onDateSet(timeInMs);
				dismiss();
			}
		});

		if (show != Show.TIME_ONLY) {
			setDialogTitle(R.string.jump_to_date);
		} else {
			setDialogTitle(R.string.duration);
		}
		// These steps use the base buttons created by super.onCreateView above and the twoPage
		// flag, so they must run after both.
		initDatePicker();
		initTimePicker();
		setVisibilities();
		initOnClickListeners();

		// The picker content goes into the base frame's content area, and the whole base layout is
		// what this method returns.
		ViewGroup content = (ViewGroup) dialogLayout
				.findViewById(R.id.dialogContent_fl);
		content.addView(mContainer);

		return dialogLayout;
	}

	private void initDatePicker() {
		mDatePicker.setCalendarViewShown(false);
		mDatePicker.updateDate(year, month, day);
		mDatePicker.setMinDate(time_min);
		mDatePicker.setMaxDate(time_max);
		mDatePicker.setFirstDayOfWeek(Calendar.MONDAY);
	}

	private void initTimePicker() {
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(minute);
		// Seconds are set even when that column is hidden, so the initial seconds carry into the
		// result unless shown and changed.
		mTimePicker.setCurrentSecond(second);
	}

	private void setVisibilities() {
		// Whole-day selection, the first phone page and both date-only modes hide the time picker;
		// TIME_ONLY hides the date picker. In two-page mode the time picker comes back in
		// showNextPage.
		if (isWholeday || twoPage || show == Show.DATE_ONLY
				|| show == Show.DATE_WITH_TODAY) {
			hideSeparator();
			hideTime();
		} else if (show == Show.TIME_ONLY) {
			hideDate();
			hideSeparator();
		}
		// The today button is made visible only here and hidden again on the second page.
		if (show == Show.DATE_WITH_TODAY) {
			todayBtn.setVisibility(View.VISIBLE);
		}
		if (!showSeconds) {
			mTimePicker.hideSeconds();
		}
	}

	private void initOnClickListeners() {
		setAcceptOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkClick();
			}
		});

		// The clear button is wired, and so made visible by the base setter, only when clearing is
		// allowed.
		if (canClearDate) {
			setClearOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClearClick();
				}
			});
		}

		setCancelOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClick();
			}
		});

		// The calendar button switches the date picker's style, so it is offered only when a date
		// is shown.
		if (show != Show.TIME_ONLY) {
			setCalendarOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					swapDate();
				}
			});
		}
	}

	/**
	 * The result is built from the fields, and a hidden picker still holds its initial value. So
	 * date-only modes keep the initial time of day and TIME_ONLY keeps the initial date. Example:
	 * start at 14:30:00 in DATE_ONLY, the user picks a day three days later, and that day at
	 * 14:30:00 is reported.
	 */
	public void onOkClick() {
		XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
		// On the second page the date picker is hidden, so the date is read only while firstPage
		// is true.
		if (firstPage)
			setDate();
		if (twoPage && firstPage) {
			showNextPage();
		} else {
			setTime();
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day, hour, minute, second);
			// getInstance starts from now, so the leftover milliseconds are cleared to give a
			// whole-second result.
			calendar.set(Calendar.MILLISECOND, 0);
			long timeInMs = calendar.getTimeInMillis();
			onDateSetListener.onDateSet(timeInMs);
			dismiss();
		}
	}

	public void onCancelClick() {
		XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
		onDateSetListener.onCancelDate();
		dismiss();
	}

	public void onClearClick() {
		XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
		onDateSetListener.onClearDate();
		dismiss();
	}

	/**
	 * Runs when the dialog is cancelled by back or a touch outside, not by the cancel button,
	 * which calls dismiss; the listener may be unset here, so it is checked first.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (onDateSetListener != null) {
			onDateSetListener.onCancelDate();
		}
	}

	public void setOnDateSetListener(OnDateSetListener listener) {
		onDateSetListener = listener;
	}

	/**
	 * Restores the active tab after the dialog closes: adding tabs is enabled again, the tab is
	 * reselected and navigation is enabled at its current layer. The base call then unregisters
	 * the foreground dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (navigationController != null) {
			TabController tc = navigationController.getActiveTabController();
			if (tc != null) {
				navigationController.enableAddTab(true);
				navigationController.tabSelected(tc);
				navigationController.enableNavigation(tc
						.getCurrentLayerPosition());
			}
		}
		super.onDismiss(dialog);
	}

	/**
	 * Switches the date picker between spinners and calendar view; on a tablet in DATE_AND_TIME
	 * mode the frame widens from 400 dp to 450 dp for the calendar and narrows back for the
	 * spinners.
	 */
	private void swapDate() {
		if (mDatePicker.getSpinnersShown()) {
			if (!isPhone && show == Show.DATE_AND_TIME) {
				dialogLayout
						.setBoundedWidth((int) Graphics.convertDpToPixel(450));
			}
			mDatePicker.setSpinnersShown(false);
			mDatePicker.setCalendarViewShown(true);
		} else {
			if (!isPhone && show == Show.DATE_AND_TIME) {
				dialogLayout
						.setBoundedWidth((int) Graphics.convertDpToPixel(400));
			}
			mDatePicker.setSpinnersShown(true);
			mDatePicker.setCalendarViewShown(false);
		}
	}

	private void hideSeparator() {
		separator.setVisibility(View.GONE);
	}

	private void hideTime() {
		mTimePicker.setVisibility(View.GONE);
	}

	private void showTime() {
		mTimePicker.setVisibility(View.VISIBLE);
	}

	private void hideDate() {
		mDatePicker.setVisibility(View.GONE);
	}

	private void hideToday() {
		todayBtn.setVisibility(View.GONE);
	}

	/**
	 * Switches to the time page; passing null to the base setter hides the calendar button, which
	 * only acts on the date picker.
	 */
	private void showNextPage() {
		hideDate();
		hideToday();
		showTime();
		firstPage = false;
		super.setCalendarOnClickListener(null);
	}

	private void setTime() {
		hour = mTimePicker.getCurrentHour();
		minute = mTimePicker.getCurrentMinute();
		second = mTimePicker.getCurrentSecond();
	}

	private void setDate() {
		year = mDatePicker.getYear();
		month = mDatePicker.getMonth();
		day = mDatePicker.getDayOfMonth();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,
				getFragmentTag());

		// The view references are dropped once the view hierarchy is gone; the selection fields
		// keep plain values only.
		mTitleText = null;
		mDatePicker = null;
		mTimePicker = null;
	}
}
