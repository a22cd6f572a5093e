package de.fentaro.gwx5.util;

import de.fentaro.gwx5.provider.entity.details.Appointment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateConverter {

    // Datumsformat für die Kommunikation mit Geno
    private final static String GENESIS_WORLD_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Description: Liefert ein Datumsobjekt als genoformatierten
     * String (yyyy-MM-dd'T'HH:mm:ss.000Z) Parameter: Calendar - Das zu
     * transformierende Datum
     *
     * @param c - Calendar
     * @return String - Datum
     */
    public static String getStringFromCalendar(Calendar c) {
        // The pattern writes a literal ".000Z", so milliseconds always come out as 000. The
        // formatter uses UTC, not the zone stored in c.
        DateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.000Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(c.getTime());
    }

    /**
     * Description: Liefert eine der Dauer entsprechende
     * String in der Form: (DD:)HH:MM:SS. Parameter: String - Dauer in Tagen
     *
     * @param durationInDays z.B. ("23.456" Tage)
     * @return String - (DD:)HH:MM:SS
     */
    public static String getStringFromDuration(String durationInDays) {
        int days, hours, minutes, seconds;
        String s = "";
        // A null input returns "". A value Double.parseDouble rejects also returns "", because the
        // exception is caught and s keeps its initial value.
        try {

            if (durationInDays != null) {

                // The value is given in days, 1 day = 24 hours

                double d = Double.parseDouble(durationInDays);

                // Each step keeps the fraction and scales it to the next unit. Example: "1.25"
                // gives 1 day, 0.25 * 24 = 6 hours, 0 minutes and 0 seconds, which prints as
                // "1:06:00:00".
                days = (int) d;

                d = d % 1.0;    // fraction of a day
                d *= 24.0;      // hours of a day
                hours = (int) d;

                d = d % 1.0;    // fraction of an hour
                d *= 60.0;      // minutes of an hour
                minutes = (int) d;

                d = d % 1.0;    // fraction of a minute
                d *= 60.0;      // seconds of a minute
                // Only the seconds are rounded; the larger units are truncated. Rounding can yield
                // 60, which the carry below moves into minutes and then hours.
                seconds = (int) Math.round(d);

                if (minutes == 60) {
                    minutes = 0;
                    hours++;
                }

                // Hours are not carried into days. A value just under a whole day can therefore
                // print with 24 hours.
                if (seconds == 60) {
                    seconds = 0;
                    minutes++;
                        if (minutes == 60) {
                            minutes = 0;
                            hours++;
                        }
                }
                // The day part and the zero padding of hours appear only when days is nonzero. So
                // "0.25" prints as "6:00:00", but "1.25" prints as "1:06:00:00". Negative parts
                // are not padded.
                s = ((days != 0) ? days + ":" : "")
                        + ((days != 0 && hours >= 0 && hours < 10) ? "0" + hours : hours) + ":"
                        + ((minutes) < 10 && minutes >= 0 ? "0" + (minutes) : minutes) + ":"
                        + ((seconds) < 10 && seconds >= 0 ? "0" + (seconds) : seconds);
            } else {
                s = "";
            }
        } catch (NumberFormatException e) {
        }
        return s;

    }

    /**
     * Description: Liefert einen Zeitstempel als genoformatierten
     * String
     *
     * @param changeToUTC bestimmt, ob das Datum in UTC oder in der lokalen Zeitzone formatiert wird
     * @param timestamp   - Zeitstempel in Millisekunden
     * @return String - Datum
     */
    public static String getTimestampInGenWorldFormat(boolean changeToUTC, long timestamp) {
        // SimpleDateFormat is not thread-safe, so a new instance per call lets this static method
        // be used from several threads.
        DateFormat df = new SimpleDateFormat(GENESIS_WORLD_DATE_PATTERN);

        if (changeToUTC) {
            // 'Z' in the pattern is literal text, so it is written whichever zone is chosen here.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            df.setTimeZone(TimeZone.getDefault());
        }

        return df.format(timestamp);
    }

    /**
     * @param dateInGenWorldFormat String
     * @return Das transformierte Datum.
     */
    public static Calendar getCalendarFromString(String dateInGenWorldFormat) {
        // Without a flag, the stored time is assumed to be UTC.
        return getCalendarFromString(dateInGenWorldFormat, true);
    }

    /**
     * Die Uhrzeit sollte in UTC vorliegen - es kann aber defekte Geno Datenbanken
     * geben, bei denen die Zeiten NICHT in UTC vorliegen - daher ist eine Kontrolle
     * notwendig.
     */
    public static Calendar getCalendarFromString(String dateInGenWorldFormat, boolean is_utc) {

        Calendar c = new GregorianCalendar(is_utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        // The six-argument set() leaves MILLISECOND untouched, so zeroing the time first keeps the
        // current time's milliseconds out of the result.
        c.setTimeInMillis(0);

        // The input must contain 'T', and the seconds must contain '.'. Otherwise indexing or
        // substring throws. The fraction after '.' is dropped, not rounded.
        String t[] = dateInGenWorldFormat.split("T");
        String d[] = t[0].split("-");
        String a[] = t[1].split(":");

        a[2] = a[2].substring(0, a[2].lastIndexOf('.'));

        // Calendar months are zero-based, hence the minus one.
        c.set(Integer.parseInt(d[0]), //year
                Integer.parseInt(d[1]) - 1, // month
                Integer.parseInt(d[2]), // day
                Integer.parseInt(a[0]), // Hour
                Integer.parseInt(a[1]), // Min
                Integer.parseInt(a[2])); // Sek

        return c;
    }

    public static long getTimeMillisFromString(String dt) {
        return getCalendarFromString(dt).getTimeInMillis();
    }

    public static long getTimeMillisFromString(String field, String dt) {
        long retValue = getCalendarFromString(dt).getTimeInMillis();

        return retValue;
    }

    /**
     * Only the START_DT and END_DT fields are widened to the day boundary; any other field returns
     * the parsed instant unchanged. The boundaries are computed in the device time zone.
     */
    public static long getWholeDayTimeMillisFromString(String field, String dt) {
        long retValue = getTimeMillisFromString(field, dt);
        if (field.equals(Appointment.START_DT.name)) {
            retValue = startOfDay(retValue);
        } else if (field.equals(Appointment.END_DT.name)) {
            retValue = endOfDay(retValue);
        }
        return retValue;
    }


    public static Date startOfDay(Date day) {
        Calendar dCal = Calendar.getInstance();
        dCal.setTime(day);
        dCal.set(Calendar.HOUR_OF_DAY, 0);
        dCal.set(Calendar.MINUTE, 0);
        dCal.set(Calendar.SECOND, 0);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTime();
    }

    public static long startOfDay(long timeInMillis) {
        Calendar dCal = Calendar.getInstance();
        dCal.setTimeInMillis(timeInMillis);
        dCal.set(Calendar.HOUR_OF_DAY, 0);
        dCal.set(Calendar.MINUTE, 0);
        dCal.set(Calendar.SECOND, 0);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTimeInMillis();
    }

    public static long startOfToday() {
        return startOfDay(new Date().getTime());
    }

    /**
     * The result is 23:59:59.000, so the last 999 ms of the day lie after it.
     */
    public static Date endOfDay(Date day) {
        Calendar dCal = Calendar.getInstance();
        dCal.setTime(day);
        dCal.set(Calendar.HOUR_OF_DAY, 23);
        dCal.set(Calendar.MINUTE, 59);
        dCal.set(Calendar.SECOND, 59);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTime();
    }


    public static long endOfDay(long timeInMillis) {
        Calendar dCal = Calendar.getInstance();
        dCal.setTimeInMillis(timeInMillis);
        dCal.set(Calendar.HOUR_OF_DAY, 23);
        dCal.set(Calendar.MINUTE, 59);
        dCal.set(Calendar.SECOND, 59);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTimeInMillis();
    }

    public static long convertToWeekStartMillis(long timeMillis) {
        final GregorianCalendar cal = new GregorianCalendar();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTimeInMillis(timeMillis);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, with MONDAY = 2. (dow + 5) % 7 gives
        // the days back to Monday: Monday → 0, Saturday → 5, Sunday → 6.
        cal.add(Calendar.DAY_OF_YEAR, -((cal.get(Calendar.DAY_OF_WEEK) + 7 - Calendar.MONDAY) % 7));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long startOfTheWeekTimestamp(long timestamp) {
        final Calendar interval = new GregorianCalendar();
        // The first day of the week is set before the time, so that setting DAY_OF_WEEK below
        // resolves within a Monday-start week and a Sunday maps back to the preceding Monday.
        interval.setFirstDayOfWeek(Calendar.MONDAY);

        interval.setTimeInMillis(timestamp);
        interval.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        interval.set(Calendar.HOUR_OF_DAY, 0);
        interval.set(Calendar.MINUTE, 0);
        interval.set(Calendar.SECOND, 0);
        interval.set(Calendar.MILLISECOND, 0);

        return interval.getTimeInMillis();
    }
}
