/*
 * Stores speed test results in a single "speed" table and answers the history queries the app
 * needs. These cover single rows by id, the latest row, rows since the start of a period, counts,
 * ratios, and the best and worst tests. A lazily created singleton owns the helper and the shared
 * writable database, and every query method uses that static handle, so getInstance must run
 * first. Rows are written from a SpeedTestRow plus app info values and read back as TestResult
 * objects, one per cursor row. Scalar queries use compiled statements and turn the no-row
 * exception into 0 or null.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.cellular.TimeRecord;
import com.raltatia.datacollection.measurements.info.AppInfoValues;
import com.raltatia.datacollection.measurements.speed.SpeedTestRow;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DatabaseProvider;
import com.raltatia.datacollection.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.util.SpeedFormatter;

public class SpeedDatabase implements DatabaseProvider {
    private static final String TAG = SpeedDatabase.class.getSimpleName();
    private static SpeedDatabase instance = null;
    private static SpeedDbHelper dbHelper = null;
    private static SQLiteDatabase database = null;

    public enum SpeedColumn implements ColumnKey {
        KEY_USER_CHOSEN_NAME(String.class, 3021000);
        
        final Class type;
        final int version;

        SpeedColumn(Class valueType, int versionAdded) {
            this.type = valueType;
            this.version = versionAdded;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return this.type;
        }

        @Override
        public int getVersion() {
            return this.version;
        }

        private static String columnDefinitions() {
            return DataUtils.buildColumns(values(), DataUtils.ColumnSpec.NO_SESSION_SUFFIXES);
        }

        public static List<String> upgradeStatements(int newVersion, int oldVersion, String targetTableName, DataUtils.ColumnSpec columnSpec) {
            return DataUtils.buildUpgrade(newVersion, oldVersion, targetTableName, values(), columnSpec);
        }
    }

    private static class SpeedDbHelper extends SQLiteOpenHelper {
        SpeedDbHelper(Context context) {
            // Schema version 3021000; opening a database with a lower stored version triggers
            // onUpgrade, and a higher one triggers onDowngrade.
            super(context, "speed_frontend", null, 3021000);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sqlStatement : SpeedDatabase.tableCreationSql()) {
                db.execSQL(sqlStatement);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreate(db);
        }

        private void recreate(SQLiteDatabase db) {
            // Drops every stored result before recreating the empty table; the statement has no
            // if-exists clause, so it needs the table to be present.
            db.execSQL("drop table speed");
            onCreate(db);
        }

        // The column helpers take the new version first, then the old one.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // Statements from the three column sets are collected into one list and run in
                // order; if any of them throws, the table is dropped and rebuilt, which loses all
                // stored results.
                List<String> sqlStatements = SpeedTestRow.upgradeSql(newVersion, oldVersion, "speed", DataUtils.ColumnSpec.NO_SESSION_SUFFIXES);
                sqlStatements.addAll(AppInfoValues.upgradeSql(newVersion, oldVersion, "speed",
                        DataUtils.ColumnSpec.NO_SESSION_SUFFIXES));
                sqlStatements.addAll(SpeedColumn.upgradeStatements(newVersion, oldVersion, "speed", DataUtils.ColumnSpec.NO_SESSION_SUFFIXES));
                for (String sqlStatement : sqlStatements) {
                    db.execSQL(sqlStatement);
                }
            } catch (SQLException e) {
            	Logger.logError(TAG, e, "SQL exception caught.");
                recreate(db);
            }
        }
    }

    private enum SpeedExtreme {
        BEST,
        WORST
    }

    private SpeedDatabase() {
        dbHelper = new SpeedDbHelper(App.context);
    }

    public static SpeedDatabase getInstance() {
        // The same double-checked pattern: only early callers synchronize, and the writable
        // database is opened once and then shared by all methods.
        if (instance == null || database == null) {
            synchronized (SpeedDatabase.class) {
                if (instance == null) {
                    instance = new SpeedDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    private static List<String> tableCreationSql() {
        List<String> statements = new ArrayList<>();
        // A single statement: an autoincrement _id, then the app info columns, the speed test
        // columns and this class's own columns, joined with commas.
        statements.add("create table speed (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AppInfoValues.columnsSql(DataUtils.ColumnSpec.NO_SESSION_SUFFIXES)
                + "," + SpeedTestRow.columnsSql(DataUtils.ColumnSpec.NO_SESSION_SUFFIXES) + "," + SpeedColumn.columnDefinitions() + " )");
        return statements;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public long maxId() {
        return database.compileStatement("select max(_id) from speed").simpleQueryForLong();
    }

    public long insert(SpeedTestRow measurement) {
        if (measurement != null) {
            // The app info values are filled into the ContentValues first, then the measurement
            // adds its own; the return is the new row id, or -1 when the measurement is null.
            return database.insert("speed", null, measurement.fillValues(AppInfoValues.fillContentValues(new ContentValues())));
        }
        Logger.logError(TAG, "Attempt to insert a null measurement in DB");
        return -1;
    }

    /**
     * Returns this so calls can be chained; if no row matches the id, nothing changes.
     */
    public SpeedDatabase updateName(int id, String name) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedColumn.KEY_USER_CHOSEN_NAME.getName(), name);
        database.update("speed", cv, "_id=" + id, null);
        return this;
    }

    public TestResult getById(long id) {
        return readFirst(database.rawQuery("select * from speed where _id=" + id, null));
    }

    public TestResult getLatest() {
        return readFirst(database.rawQuery("select * from speed where _id= (select max(_id) from speed)", null));
    }

    // DAY means since the start of the current day, other periods count back from now.
    public List<TestResult> getSince(SpeedFormatter.Period period) {
        long time = System.currentTimeMillis();
        if (period == SpeedFormatter.Period.DAY) {
            time = SpeedFormatter.startOfDay(time);
        } else {
            time -= period.getMillis();
        }
        // The time comparison is strict, and results come back newest first by _id.
        return readAll(database.rawQuery("select * from speed where " + TimeRecord.TimeKey.TIME.getName() + " >" + time + " order by _id desc", null));
    }

    private TestResult readFirst(Cursor cursor) {
        try {
            // Returns null when the query matched nothing; the finally block closes the cursor on
            // every path, including when TestResult throws.
            if (cursor.moveToFirst()) {
                return new TestResult(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private List<TestResult> readAll(Cursor cursor) {
        List<TestResult> results = new ArrayList<>();
        // Each row becomes one TestResult; an empty cursor yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                results.add(new TestResult(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    public long countRows() {
        try {
            return database.compileStatement("select count(*) from speed").simpleQueryForLong();
        } catch (SQLiteDoneException exception) {
            Logger.logException(TAG, "SQLiteDoneException, likely caused by empty DB", exception);
            return 0;
        }
    }

    public long firstTime() {
        long j = 0;
        try {
            // Returns 0 when the table is empty, because no row comes back.
            j = database.compileStatement("select time from speed limit 1").simpleQueryForLong();
        } catch (SQLiteDoneException exception) {
            Logger.logException(TAG, "SQLiteDoneException, likely caused by empty DB", exception);
        }
        return j;
    }

    // Counts distinct locations on a grid of 1/50 degree.
    public long countDistinctLocations() {
        long j = 0;
        try {
            // Example: latitudes 12.341 and 12.355 both become 617 after multiplying by 50 and
            // casting, so they share a cell, while 12.361 becomes 618.
            j = database.compileStatement("select count(*) from (select cast(LATITUDE*50 as integer), cast(LONGITUDE*50 as integer) from speed group by 1,2) aaa").simpleQueryForLong();
        } catch (SQLiteDoneException exception) {
            Logger.logException(TAG, "SQLiteDoneException, likely caused by empty DB", exception);
        }
        return j;
    }

    public TestResult getBest() {
        return getExtreme(SpeedExtreme.BEST);
    }

    public TestResult getWorst() {
        return getExtreme(SpeedExtreme.WORST);
    }

    private TestResult getExtreme(SpeedExtreme extreme) {
        long id;
        try {
            // The extreme is taken over the sum of trimmed download and upload speeds, read as a
            // long. The second query then fetches the first _id whose sum equals that value, and
            // getById loads the full row.
            long bestSpeed = database.compileStatement("select " + (extreme == SpeedExtreme.BEST ? "max" : "min") + "(sp_dl_speed_trimmed + sp_ul_speed_trimmed) from speed").simpleQueryForLong();
            id = database.compileStatement("select _id from speed where sp_dl_speed_trimmed + sp_ul_speed_trimmed=" + bestSpeed + " limit 1").simpleQueryForLong();
        } catch (SQLiteDoneException exception) {
            Logger.logException(TAG, "SQLiteDoneException, likely caused by empty DB", exception);
            return null;
        }
        return getById(id);
    }

    public float connectedRatio() {
        // Example: if 3 of 12 rows have NETWORK_CONNECTION_TYPE 0, noConnectionRatio is 0.25 and
        // this returns 0.75.
        return 1.0f - noConnectionRatio();
    }

    public float noConnectionRatio() {
        float f = 0.0f;
        try {
            // With no rows this divides 0 by 1, so the ratio is 0 as in the catch.
            f = ((1.0f * ((float) database.compileStatement("select count(*) from speed where NETWORK_CONNECTION_TYPE=0").simpleQueryForLong())) / ((float) Math.max(1, countRows())));
        } catch (SQLiteDoneException exception) {
            Logger.logException(TAG, "SQLiteDoneException, likely caused by empty DB", exception);
        }
        return f;
    }

    public boolean deleteById(int id) {
        // True when at least one row with that _id was removed.
        return database.delete("speed", "_id=" + id, null) > 0;
    }
}
