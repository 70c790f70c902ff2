/*
 * Opens the library's own SharedPreferences file, named datacollection, with mode 0, which is
 * Context.MODE_PRIVATE.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences file.
 */
public class PreferenceHelper {

    public static final String PREFS_NAME = "datacollection";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0);
    }
}
