/*
 * Static wrappers over android.util.Log. log writes at verbose level, debug at debug level, and
 * every error and logException overload at error level. When a throwable is passed, its stack
 * trace is attached.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {

    /**
     * Used only by error(Throwable), the one overload that takes no tag.
     */
    private static final String TAG = "Meteor";

    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void log(String tag, Throwable t) {
        Log.v(tag, t.toString(), t);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, t.toString(), t);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void error(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, t.toString(), t);
    }

    public static void logException(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
