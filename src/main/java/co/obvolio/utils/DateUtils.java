/*
 * Builds locale-formatted date strings and moves dates by whole days or to a day's first or last
 * instant, all through the default Calendar and time zone.
 */
package co.obvolio.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's date formats and day arithmetic, in the device's time zone.
 */
public class DateUtils {

    public static String formatDate(DateFormat format, Date date) {
        return format.format(date);
    }

    public static DateFormat getMonthDayYearFormat() {
        // Each call builds a new SimpleDateFormat, so no instance is shared between callers.
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    }

    public static DateFormat getMonthDayFormat() {
        return new SimpleDateFormat("MMM d", Locale.getDefault());
    }

    public static DateFormat getHourMinuteFormat() {
        return new SimpleDateFormat("h:mm a", Locale.getDefault());
    }

    public static DateFormat getDetailedDateFormat() {
        return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
    }

    /** Now, moved back by the given number of days. */
    public static Date getDayInPast(int days) {
        // Keeps the current time of day: getDayInPast(7) is seven days before now at the same
        // clock time.
        return addDays(new Date(), -days);
    }

    public static Date getDayInFuture(int days) {
        return addDays(new Date(), days);
    }

    public static Date getStartOfTheDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Midnight at the start of the date's day in the default time zone.
        return c.getTime();
    }

    public static Date getEndOfTheDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        // The last millisecond of the day, so a range running up to it inclusively covers the
        // whole day.
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Adding to DAY_OF_YEAR rolls over month and year boundaries and keeps the wall-clock time
        // across a daylight-saving change.
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }
}
