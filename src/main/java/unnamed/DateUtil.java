/*
 * Formats durations and message times for display. formatTimestamp picks a form by age: a date
 * from an earlier year shows the date only, under a day shows the short time, under two days shows
 * the text given to init, and anything older shows the locale date-time cut down to its first two
 * fields. init must run first to set that text and the separator.
 */
package unnamed;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class DateUtil {

    private static final DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * Default short date-time style; init inspects its output to find the separator.
     */
    private static final DateFormat dateTimeFormat = DateFormat.getInstance();
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    private static String yesterdayText;
    private static char dateSeparator;

    /**
     * value is in seconds. For example, 42 gives 00:42, 125 gives 02:05, and 3725 gives h=1,
     * m=(3725-3600)/60=2, s=5, which prints 01:02:05.
     */
    public static String formatDuration(long value) {
        String text;
        if (value < 60) {
            text = String.format("00:%02d", value);
        } else if (value < 3600) {
            text = String.format("%02d:%02d", value / 60, value % 60);
        } else {
            long h = value / 3600;
            long m = (value - 3600 * h) / 60;
            long s = value % 60;
            text = String.format("%02d:%02d:%02d", h, m, s);
        }
        return text;
    }

    public static String formatTimestamp(long value, long now) {
        String text = "";
        try {
            long delta = now - value;
            Date cur = new Date(now);
            Date date = new Date(value);
            // The calendar year is checked first, so a message from late last year shows its date
            // even when it is less than a day old.
            if (date.getYear() < cur.getYear()) {
                text = dateFormat.format(date);
            } else if (delta < DateUtils.DAY_IN_MILLIS) {
                text = timeFormat.format(date);
            } else if (delta < 2 * DateUtils.DAY_IN_MILLIS) {
                text = yesterdayText;
            } else {
                String full = dateTimeFormat.format(date);
                // The search starts at index 3 to skip the separator after the first field. For
                // example, 15.01.24 finds the dot at 5 and keeps 15.01. If no separator is found,
                // substring throws and the catch returns an empty string.
                int index = full.indexOf(dateSeparator, 3);
                text = full.substring(0, index);
            }
        } catch (Throwable ignored) {
        }
        return text;
    }

    public static void init(String yesterdayText) {
        DateUtil.yesterdayText = yesterdayText;
        // detect the separator that follows the first date field
        String current = dateTimeFormat.format(new Date());
        // A one-digit first field, as in 1/15/24, puts the separator at index 1; a two-digit field
        // puts it at index 2.
        if (Character.isDigit(current.charAt(1))) {
            dateSeparator = current.charAt(2);
        } else {
            dateSeparator = current.charAt(1);
        }
    }

}
