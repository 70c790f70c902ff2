/*
 * Labels a time by comparing it with local midnight of today and of yesterday. Any time from
 * today's midnight on, future ones included, is Today. Anything before yesterday's midnight gets
 * the locale's medium date.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import java.text.DateFormat;
import java.util.Date;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.util.SpeedFormatter;

/**
 * The date headers of the history: "Today", "Yesterday", or the date.
 */
public class DateUtils {

    public static String getDateLabel(long time) {
        long today = SpeedFormatter.startOfDay(System.currentTimeMillis());
        if (time >= today) {
            return Application.getContext().getString(R.string.today);
        } else if (time >= SpeedFormatter.startOfDay(today - 1)) {
            return Application.getContext().getString(R.string.yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }
}
