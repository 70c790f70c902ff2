package com.raltatia.datacollection.utils;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.storage.UploadSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SQL of the measurement tables from their column enums, and writes values into
 * ContentValues by their type.
 */
public class DataUtils {

    /**
     * How a table's columns are named; the project's tables name them plainly, without the
     * suffix that a result's ExtraKeyProvider can add.
     */
    public enum ColumnSpec {
        NO_SESSION_SUFFIXES
    }

    /**
     * The column definitions, e.g. "LEVEL INTEGER,TECH TEXT", for a CREATE TABLE statement.
     */
    public static String buildColumns(ColumnKey[] keys, ColumnSpec spec) {
        StringBuilder sql = new StringBuilder();
        for (ColumnKey key : keys) {
            // The comma goes only between entries, so an empty key array gives an empty string.
            if (sql.length() > 0) {
                sql.append(',');
            }
            sql.append(key.getName()).append(' ').append(sqlType(key.getType()));
        }
        return sql.toString();
    }

    /**
     * The ALTER TABLE statements that add the columns that came after oldVersion, up to and
     * including newVersion.
     */
    public static List<String> buildUpgrade(int newVersion, int oldVersion, String table, ColumnKey[] keys, ColumnSpec spec) {
        List<String> statements = new ArrayList<>();
        for (ColumnKey key : keys) {
            // Example: oldVersion 2 and newVersion 4 add the columns of versions 3 and 4. Columns
            // of version 2 or less already exist, and those above 4 wait for a later upgrade.
            // Equal versions give no statements.
            if (key.getVersion() > oldVersion && key.getVersion() <= newVersion) {
                statements.add("ALTER TABLE " + table + " ADD COLUMN " + key.getName() + " " + sqlType(key.getType()));
            }
        }
        return statements;
    }

    /**
     * Whole numbers and flags are INTEGER, Float and Double are REAL, anything else is TEXT.
     */
    public static String sqlType(Class type) {
        // The checks compare exact classes, so a primitive class such as int.class, or any
        // subclass, falls through to TEXT.
        if (type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                || type == Boolean.class || type == java.sql.Time.class) {
            return "INTEGER";
        } else if (type == Float.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /** Marks the table as the one that the upload session holds. */
    public static void lockTable(UploadSession session, String table) {
        session.setLockedTable(table);
    }

    /**
     * Puts the value under key by its own type; null is stored as NULL and any other object as
     * its string.
     */
    public static void putValue(ContentValues values, String key, Object value) {
        // The null check must come first, since the final branch calls toString.
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof Byte) {
            values.put(key, (Byte) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            // Any other object, such as a String or an enum, is stored as its toString text.
            values.put(key, value.toString());
        }
    }
}
