package de.fentaro.gwx5.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for display in the device's locale and time zone.
 */
public class XRMDateFormatter {

	private static DateFormat fullDateFormat;
	private static DateFormat timeFormat;
	private static DateFormat shortDayFormat;
	private static DateFormat shortMonthFormat;

	/**
	 * Builds the formatters for the device's current locale and time zone. XRMBrowser calls this
	 * on every start, so a changed time zone is picked up; before the first call the formatters
	 * are built on first use.
	 */
	public static synchronized void init() {
		final Locale locale = Locale.getDefault();
		fullDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
		shortDayFormat = new SimpleDateFormat("d", locale);
		shortMonthFormat = new SimpleDateFormat("MMM", locale);
	}

	private static void initIfNeeded() {
		if (fullDateFormat == null) {
			init();
		}
	}

	/**
	 * Formats date with a SimpleDateFormat pattern, e.g. "HH:mm" or "EEEE', 'd. MMMM yyyy".
	 */
	public static String getDate(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * Date and time joined by a dash, e.g. 16.12.2024 - 10:12.
	 */
	public static synchronized String getDateTimeWithDash(long timestamp) {
		initIfNeeded();
		final Date date = new Date(timestamp);
		return fullDateFormat.format(date) + " - " + timeFormat.format(date);
	}

	/**
	 * The date with day, month and year, without time.
	 */
	public static synchronized String getFullDate(long timestamp) {
		initIfNeeded();
		return fullDateFormat.format(new Date(timestamp));
	}

	/**
	 * The day of the month, e.g. 16.
	 */
	public static synchronized String getShortDay(long timestamp) {
		initIfNeeded();
		return shortDayFormat.format(new Date(timestamp));
	}

	/**
	 * The abbreviated month name, e.g. Dec.
	 */
	public static synchronized String getShortMonth(long timestamp) {
		initIfNeeded();
		return shortMonthFormat.format(new Date(timestamp));
	}

	/**
	 * A time range with its days named relative to now (today, tomorrow, yesterday and the days
	 * two away in the device's words, else the date), the day shown once when both ends share it:
	 * "Today 10:12 - 11:03", "Today 23:00 - Tomorrow 01:00". Times follow the device's 12/24-hour
	 * setting. An empty text when either end is null.
	 */
	public static String formatDateIntervall(Context context, Date start, Date end) {
		if (start == null || end == null) {
			return "";
		}
		final Calendar now = Calendar.getInstance();
		final String datePattern = ((SimpleDateFormat) android.text.format.DateFormat.getMediumDateFormat(context)).toPattern();
		final String timePattern = ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context)).toPattern();
		return new DateIntervallFormatter(dayLabel(now, 0), dayLabel(now, 1), dayLabel(now, -1), dayLabel(now, 2),
				dayLabel(now, -2), datePattern, timePattern).getFormattedDate(start, end, now.getTime());
	}

	/**
	 * The device's name of the day the given number of days from now, quoted as a date pattern.
	 */
	private static String dayLabel(Calendar now, int days) {
		final Calendar day = (Calendar) now.clone();
		day.add(Calendar.DAY_OF_MONTH, days);
		final String label = DateUtils.getRelativeTimeSpanString(day.getTimeInMillis(), now.getTimeInMillis(),
				DateUtils.DAY_IN_MILLIS).toString();
		return "'" + label.replace("'", "''") + "'";
	}
}
