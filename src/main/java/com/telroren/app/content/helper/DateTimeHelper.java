package com.telroren.app.content.helper;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.telroren.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers for lists: reads the server's date strings and turns a message time into short
 * text relative to now (time of day, "yesterday", weekday or date).
 */
public class DateTimeHelper {

    // "yyyy-MM-dd HH:mm:ss.SSS"; the time, the seconds and the fraction are optional, the
    // fraction may have any number of digits and "T" may stand for the space.
    private static final Pattern kDatePattern = Pattern.compile(
            "^\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d+))?)?)?\\s*$");

    /**
     * Milliseconds of a server date like "2020-03-05 14:02:11.123" in the device time zone, or 0
     * when the text is not such a date.
     */
    public static long getLongFromDateStringY_M_D___H_M_S_S(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return 0;
        }
        Matcher m = kDatePattern.matcher(dateString);
        if (!m.matches()) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setLenient(false);
        try {
            calendar.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
            calendar.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
            calendar.set(Calendar.HOUR_OF_DAY, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
            calendar.set(Calendar.SECOND, m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            int millis = 0;
            if (m.group(7) != null) {
                // Only the first three fraction digits are milliseconds: ".5" is 500, ".1234567" is 123.
                String fraction = (m.group(7) + "00").substring(0, 3);
                millis = Integer.parseInt(fraction);
            }
            calendar.set(Calendar.MILLISECOND, millis);
            return calendar.getTimeInMillis();
        } catch (RuntimeException e) {
            // Out-of-range fields, e.g. month 13.
            return 0;
        }
    }

    /**
     * Short text for when something happened, relative to now:
     * - today: timeText (the server's formatted time) or, without it, the time of day; when
     *   showTimeForToday is false, "today" instead;
     * - yesterday: "yesterday";
     * - the last 7 days: the weekday name;
     * - this year: day and month; before: the full date.
     * A timestamp of 0 or less (unknown) gives timeText, or "".
     */
    public static String readableTimeDifference(Context context, String timeText, long timestamp,
                                                boolean showTimeForToday) {
        String serverText = timeText == null ? "" : timeText;
        if (timestamp <= 0 || context == null) {
            return serverText;
        }

        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);

        int dayDifference = daysBetween(then, now);
        if (dayDifference <= 0) {
            // Today, or a little ahead when the server clock runs faster than the device.
            if (!showTimeForToday) {
                return context.getResources().getString(R.string.general_today);
            }
            if (!TextUtils.isEmpty(serverText)) {
                return serverText;
            }
            return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME);
        }
        if (dayDifference == 1) {
            return context.getResources().getString(R.string.general_yesterday);
        }
        if (dayDifference < 7) {
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(timestamp));
        }
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
        }
        return DateUtils.formatDateTime(context, timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
    }

    // Calendar days from "from" to "to" (midnight to midnight), negative when "from" is later.
    private static int daysBetween(Calendar from, Calendar to) {
        Calendar a = startOfDay(from);
        Calendar b = startOfDay(to);
        int days = 0;
        if (a.before(b)) {
            while (a.before(b)) {
                a.add(Calendar.DAY_OF_MONTH, 1);
                days++;
                // Anything older than a week reads the same, so stop counting there.
                if (days > 7) {
                    break;
                }
            }
        } else {
            while (b.before(a)) {
                b.add(Calendar.DAY_OF_MONTH, 1);
                days--;
                if (days < -7) {
                    break;
                }
            }
        }
        return days;
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
