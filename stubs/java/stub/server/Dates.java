// Stand-in for the CRM server: not the real product. Date helpers of the stand-in CRM server.
package stub.server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dates go over the wire as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC, always with milliseconds). */
final class Dates {

	private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US).withZone(ZoneId.systemDefault());
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([T ].*)?");
	/** Seed offsets: "@N" or "@N HH:mm" = N days from the start day; "@wN ..." = N days from this week's Monday. */
	private static final Pattern OFFSET = Pattern.compile("@(w?)([+-]?\\d+)(?: (\\d{1,2}):(\\d{2}))?");

	private Dates() {
	}

	static String format(long millis) {
		return OUT.format(Instant.ofEpochMilli(millis));
	}

	static String now() {
		return format(System.currentTimeMillis());
	}

	/** The local time of day of a wire date, as "9:30:00 AM". */
	static String time(String s) {
		return TIME.format(Instant.ofEpochMilli(parse(s)));
	}

	static boolean looksLikeDate(String s) {
		return s != null && DATE.matcher(s).matches();
	}

	/** Millis of an ISO date or date-time (UTC if no zone is given), or null. */
	static Long parse(String s) {
		if (!looksLikeDate(s))
			return null;
		s = s.replace(' ', 'T');
		try {
			return Instant.parse(s).toEpochMilli();
		} catch (RuntimeException e) {
			// no zone or no seconds
		}
		try {
			return LocalDateTime.parse(s.endsWith("Z") ? s.substring(0, s.length() - 1) : s).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			// date only
		}
		try {
			return LocalDate.parse(s.substring(0, 10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The wire date for a seed offset ("@1 09:30"), in local time of the start day; null if s is no offset. */
	static String fromOffset(String s, LocalDate startDay) {
		Matcher m = OFFSET.matcher(s);
		if (!m.matches())
			return null;
		LocalDate base = m.group(1).isEmpty() ? startDay : startDay.with(DayOfWeek.MONDAY);
		LocalDateTime t = base.plusDays(Integer.parseInt(m.group(2))).atStartOfDay();
		if (m.group(3) != null)
			t = t.withHour(Integer.parseInt(m.group(3))).withMinute(Integer.parseInt(m.group(4)));
		return format(t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}
}
