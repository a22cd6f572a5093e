/*
 * Formats a start and end date as one line relative to a reference time, picking for each end one
 * of seven format strings given to the constructor. getFormattedDate turns all three dates into
 * calendars in the default time zone. dayPrefix then picks the day format by comparing calendar
 * days with the reference, and timeString formats the clock time. Both hand the chosen pattern to
 * XRMDateFormatter.getDate.
 */
package de.fentaro.gwx5.util;

import java.util.Calendar;
import java.util.Date;

public class DateIntervallFormatter {

	private final String todayDateFormat;
	private final String tomorrowDateFormat;
	private final String yesterdayDateFormat;
	private final String dayaftertomorrowDateFormat;
	private final String daybeforeyesterdayDateFormat;
	private final String dateFormat;
	private final String timeFormat;

	public DateIntervallFormatter(String todayDateFormat, String tomorrowDateFormat, String yesterdayDateFormat, String dayaftertomorrowDateFormat, String daybeforeyesterdayDateFormat, String dateFormat, String timeFormat) {
		this.todayDateFormat = todayDateFormat;
		this.tomorrowDateFormat = tomorrowDateFormat;
		this.yesterdayDateFormat = yesterdayDateFormat;
		this.dayaftertomorrowDateFormat = dayaftertomorrowDateFormat;
		this.daybeforeyesterdayDateFormat = daybeforeyesterdayDateFormat;
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
	}

	/**Erzeugt eine Darstellung der Form: Heute 10:12 - 11:03*/
	public String getFormattedDate(Date d1, Date d2, Date dNow) {
		// The reference date is passed in rather than read from the clock, so the caller decides
		// what counts as today.
		final Calendar now = setCalendar(dNow);

		final Calendar c1 = setCalendar(d1);
		final Calendar c2 = setCalendar(d2);


		// When both ends fall on one calendar day the day label is written once, e.g. today from
		// 10:12 to 11:03 gives the today label followed by 10:12 - 11:03; otherwise each end gets
		// its own label.
		if(isSameDay(c1, c2)) {
			return dayPrefix(c1, now) + " " + timeString(c1) + " - " + timeString(c2);
		} else {
			return dayPrefix(c1, now) + " " + timeString(c1) + " - " + dayPrefix(c2, now) + " " + timeString(c2);
		}
	}

	@SuppressWarnings("Nx.Android.IllegalFunctionTypesAccess")
	private Calendar setCalendar(Date dNow) {
		final Calendar now = Calendar.getInstance();
		now.setTime(dNow);
		return now;
	}

	private String timeString(Calendar c1) {
		return XRMDateFormatter.getDate(timeFormat, c1.getTime());
	}

	private String dayPrefix(Calendar c1, Calendar now) {
		// Falls back to the general date format unless the day lies within two days of the
		// reference. The five checks can never match together, so their order does not change the
		// result.
		String format = dateFormat;

		if (isSameDay(c1, now)) {
			format = todayDateFormat;
		}

		if (isBeforeDay(c1, now, 1)) {
			format = yesterdayDateFormat;
		}

		if (isAfterDay(c1, now, 1)) {
			format = tomorrowDateFormat;
		}
		if (isBeforeDay(c1, now, 2)) {
			format = daybeforeyesterdayDateFormat;
		}
		if (isAfterDay(c1, now, 2)) {
			format = dayaftertomorrowDateFormat;
		}
		return XRMDateFormatter.getDate(format, c1.getTime());
	}

	/**
	 * True when c1 lies exactly the given number of calendar days after c2. A copy of c1 is moved
	 * back by that many days and compared by day, so with c2 on day 10 of a month and days 1, a c1
	 * on day 11 matches.
	 */
	private boolean isAfterDay(Calendar c1, Calendar c2, int days){
		final Calendar c = Calendar.getInstance();
		//Zeit um mehrere Tage zurückdatiert
		c.setTime(c1.getTime());
		c.add(Calendar.DAY_OF_MONTH, -days);
		return isSameDay(c, c2);
	}

	/**
	 * Mirror of isAfterDay: the copy of c1 is moved forward, so a c1 on day 8 matches a c2 on day
	 * 10 when days is 2.
	 */
	private boolean isBeforeDay(Calendar c1, Calendar c2, int days){
		final Calendar c = Calendar.getInstance();
		c.setTime(c1.getTime());
		c.add(Calendar.DAY_OF_MONTH, days);
		return isSameDay(c, c2);
	}

	/**
	 * Compares only year, month and day of month, so the time of day is ignored; all calendars
	 * compared here come from Calendar.getInstance and so use the default zone.
	 */
	private boolean isSameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
		&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
		&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
	}

}
