/*
 * Checks the relative wording of formatDateIntervall under the US locale. A same-day interval
 * names its day once, and an interval over two days names both. Days far off show a date with its
 * year, and a missing start gives an empty string. Expected times use the pattern of the app's
 * time format, so the assertions follow the configured 12- or 24-hour style.
 */
package de.fentaro.gwx5.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XRMDateFormatterTest {

	private Locale saved;
	private Context context;

	@Before
	public void setUp() {
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Locale.setDefault(saved);
	}

	/** days from today, at the given hour */
	private static Date at(int days, int hour) {
		// Calendar.getInstance starts from now, so the dates move with the day the test runs;
		// seconds and milliseconds stay as they were.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c.getTime();
	}

	private String interval(Date start, Date end) {
		return XRMDateFormatter.formatDateIntervall(context, start, end);
	}

	private static String time(Date date) {
		return new java.text.SimpleDateFormat(((java.text.SimpleDateFormat) android.text.format.DateFormat
				.getTimeFormat(RuntimeEnvironment.getApplication())).toPattern(), Locale.US).format(date);
	}

	@Test
	public void sameDayNamesTheDayOnce() {
		assertEquals("Today " + time(at(0, 10)) + " - " + time(at(0, 11)), interval(at(0, 10), at(0, 11)));
		assertEquals("Yesterday " + time(at(-1, 10)) + " - " + time(at(-1, 11)), interval(at(-1, 10), at(-1, 11)));
	}

	@Test
	public void differentDaysNameBothDays() {
		assertEquals("Today " + time(at(0, 23)) + " - Tomorrow " + time(at(1, 1)), interval(at(0, 23), at(1, 1)));
		String twoDays = interval(at(2, 10), at(2, 11));
		assertTrue(twoDays, twoDays.startsWith("In 2 days "));
		String far = interval(at(9, 10), at(10, 11));
		String year = new java.text.SimpleDateFormat("yyyy", Locale.US).format(at(10, 11));
		assertFalse(far, far.contains("Today") || far.contains("days"));
		// Splitting on the year with limit -1 counts its occurrences: far-off dates show the year
		// once for the start and once for the end.
		assertEquals(far, 2, far.split(year, -1).length - 1);
		assertEquals("", interval(null, at(0, 11)));
	}
}
