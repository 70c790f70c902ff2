/*
 * Keeps, in a SQLite table named alarms, one saved time per receiver name. A lazily created
 * singleton opens the database through a nested SQLiteOpenHelper, whose onCreate builds the table
 * and whose onUpgrade and onDowngrade run statements built from the same column enum.
 * saveAlarmTime replaces a name's row by a delete followed by an insert, and getAlarmTime reads
 * that row back, giving 0 when there is none. The database handle is static, so every caller of
 * getInstance shares it.
 */
package com.raltatia.datacollection.schedules.periodic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DatabaseProvider;

import java.util.List;

public class AlarmStore implements DatabaseProvider {
    private static final String LOG_TAG= AlarmStore.class.getSimpleName();
    private static AlarmStore instance = null;
    /**
     * Static and opened once in getInstance, so every AlarmStore call goes through this one
     * handle.
     */
    private static SQLiteDatabase database;
    private static AlarmDbHelper dbHelper;

    /**
     * App.context must already be set before the first getInstance call, because the helper is
     * built from it here.
     */
    private AlarmStore() {
        dbHelper = new AlarmDbHelper(App.context);
    }

    public static AlarmStore getInstance() {
        // If either value is missing, the locked block creates whichever is still null. The
        // instance is created first so that dbHelper exists before getWritableDatabase is called
        // on it.
        if (instance == null || database == null) {
            synchronized (AlarmStore.class) {
                if (instance == null) {
                    instance = new AlarmStore();
                }

                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    private static String createTableSql() {
        // The table gets an autoincrement _id and then the columns generated from AlarmColumn,
        // giving "create table alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT,<columns> )".
        String requiredColumns = "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                AlarmColumn.buildColumnsSql();

        return "create table " +
                "alarms" +
                " ("
                + requiredColumns
                + " )";
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Deleting before inserting keeps at most one row per name, so a later call overwrites the
     * earlier time. Returns this so calls can be chained.
     */
    public AlarmStore saveAlarmTime(String receiverName, long lastTime) {
        database.execSQL(
                "delete from alarms where " + AlarmColumn.NAME + " = ?",
                new Object[]{receiverName}
        );

        ContentValues values = new ContentValues();
        values.put(AlarmColumn.NAME.name(), receiverName);
        values.put(AlarmColumn.LAST_CREATE_TIME.name(), lastTime);
        database.insert("alarms", null, values);
        return this;
    }

    /**
     * Returns 0 when the name has no row; callers treat 0 as "no saved time".
     */
    public long getAlarmTime(String receiverName) {
        long last = 0;
        SQLiteStatement statement = database.compileStatement(
                "select " + AlarmColumn.LAST_CREATE_TIME +
                        " from alarms where " + AlarmColumn.NAME + "=?"
        );
        try {
            // String.valueOf turns a null name into the text "null", so a null name is matched
            // against that text instead of failing to bind.
            statement.bindString(1, String.valueOf(receiverName));
            last = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            // simpleQueryForLong throws if there are no matching rows
        } finally {
            // Closed in finally so the compiled statement is released whether or not a row was
            // found.
            statement.close();
        }
        return last;
    }

    private static class AlarmDbHelper extends SQLiteOpenHelper {
        AlarmDbHelper(Context context) {
            // SQLiteOpenHelper compares 5060 with the version stored in the file and calls
            // onUpgrade or onDowngrade when they differ.
            super(context, "alarms", null, 5060);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Downgrades reuse the upgrade logic.
            this.onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The arguments are passed new version first, matching the parameter order of
            // buildUpgradeSql.
            for (String sql: AlarmColumn.buildUpgradeSql(newVersion, oldVersion, "alarms")) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Each column's name, type and version. The order of values() sets the column order in the
     * table.
     */
    private enum AlarmColumn implements ColumnKey {
        /**
         * Both columns carry version 4000, which DataUtils uses when building the create and
         * upgrade SQL.
         */
        NAME(String.class, 4000),
        LAST_CREATE_TIME(Long.class, 4000);

        final Class type;
        final int version;

        AlarmColumn(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }

        private static String buildColumnsSql() {
            return DataUtils.buildColumns(values(), DataUtils.ColumnSpec.NO_SESSION_SUFFIXES);
        }

        public static List<String> buildUpgradeSql(int newVersion, int oldVersion, String table) {
            return DataUtils.buildUpgrade(newVersion, oldVersion, table, values(), DataUtils.ColumnSpec.NO_SESSION_SUFFIXES);
        }
    }
}
