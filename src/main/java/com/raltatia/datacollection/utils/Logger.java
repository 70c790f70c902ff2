/*
 * Thin front over android.util.Log. The varargs methods concatenate their parts before logging at
 * verbose, debug, info or error level, while error and logException take a finished message. The
 * overloads that take a Throwable pass it on to Log, which prints its stack trace.
 */
package com.raltatia.datacollection.utils;

import android.util.Log;

/**
 * The library's log: each call joins its message parts into one line under the caller's tag.
 */
public class Logger {

    public static void log(String tag, Object... parts) {
        Log.v(tag, join(parts));
    }

    public static void debug(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void debug(String tag, Throwable t, Object... parts) {
        Log.d(tag, join(parts), t);
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logError(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    public static void logError(String tag, Throwable t, Object... parts) {
        Log.e(tag, join(parts), t);
    }

    public static void logException(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // Parts are joined with no separator, and append writes null as the text null, so the
            // parts "id=", 5 and null log as id=5null.
            builder.append(part);
        }
        return builder.toString();
    }
}
