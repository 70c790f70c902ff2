package com.raltatia.datacollection.utils;

import android.database.sqlite.SQLiteDatabase;

/**
 * Anything that owns an open SQLite database.
 */
public interface DatabaseProvider {

    /**
     * Implementations hand out their database; this interface neither opens nor closes it.
     */
    SQLiteDatabase getDatabase();
}
