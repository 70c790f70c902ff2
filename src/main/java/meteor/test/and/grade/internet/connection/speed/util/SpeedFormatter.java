package meteor.test.and.grade.internet.connection.speed.util;

import java.util.Calendar;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;

/**
 * Times as the history shows them: the periods of its filter, and how long ago a test ran.
 */
public class SpeedFormatter {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    /**
     * A fixed day of 86,400,000 ms, used both for periods and for "days ago".
     */
    private static final long DAY_MS = 24 * HOUR;

    /** The history's periods: today (since midnight), or the last week, month or year. */
    public enum Period {
        DAY(DAY_MS),
        WEEK(7 * DAY_MS),
        /**
         * MONTH and YEAR are fixed spans of 30 and 365 days, not calendar months or years.
         */
        MONTH(30 * DAY_MS),
        YEAR(365 * DAY_MS);

        private final long millis;

        Period(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }
    }

    /** Local midnight at the start of the time's day. */
    public static long startOfDay(long time) {
        // Uses the default time zone, so midnight is the device's local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** How long ago the time was, in whole seconds, minutes, hours or days. */
    public static String formatTime(long time) {
        // A time in the future counts as just now, so the text never shows a negative number.
        long ago = Math.max(0, System.currentTimeMillis() - time);
        if (ago < MINUTE) {
            return Application.getContext().getString(R.string.seconds_ago, ago / SECOND);
        } else if (ago < HOUR) {
            // Units are whole and rounded down, e.g. 119 s ago shows as 1 minute.
            return Application.getContext().getString(R.string.minutes_ago, ago / MINUTE);
        } else if (ago < DAY_MS) {
            return Application.getContext().getString(R.string.hours_ago, ago / HOUR);
        }
        return Application.getContext().getString(R.string.days_ago, ago / DAY_MS);
    }
}
