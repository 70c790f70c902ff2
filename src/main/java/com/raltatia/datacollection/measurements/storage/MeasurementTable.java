package com.raltatia.datacollection.measurements.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The stored rows of one measurement type, in a table named by the type. A row is written from a
 * result's fillValues; a column that a row brings for the first time is added to the table,
 * typed by its value. A column first brought with a null gets no type, so that each later value
 * keeps its own (a number stays a number). Rows wait in the table until an upload marks them
 * uploaded.
 */
public class MeasurementTable {

    static final String UPLOADED = "UPLOADED";
    /** The most rows that one upload batch takes. */
    static final int BATCH_ROWS = 1000;

    private final String name;
    /**
     * The table's column names as this instance knows them. insert() adds to it, so each instance
     * adds a column only once.
     */
    private final Set<String> columns = new HashSet<>();

    public MeasurementTable(MeasurementType type) {
        this.name = type.name();
        SQLiteDatabase database = getDatabase();
        database.execSQL("CREATE TABLE IF NOT EXISTS " + name
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + UPLOADED + " INTEGER DEFAULT 0)");
        // Reads the columns that already exist, so a row does not try to add a column that an
        // earlier run created.
        Cursor info = database.rawQuery("PRAGMA table_info(" + name + ")", null);
        try {
            while (info.moveToNext()) {
                columns.add(info.getString(info.getColumnIndexOrThrow("name")));
            }
        } finally {
            info.close();
        }
    }

    private static SQLiteDatabase getDatabase() {
        return MeasurementDatabase.getInstance().getDatabase();
    }

    public String getName() {
        return name;
    }

    /** Stores the row and returns its id. */
    public synchronized long insert(ContentValues row) {
        // Synchronized so that two rows on this instance that bring the same new column do not
        // both add it. The first value that brings a column fixes its type.
        for (String column : row.keySet()) {
            if (!columns.contains(column)) {
                Object value = row.get(column);
                // An empty type gives the column no affinity, so each later value keeps its own
                // storage class.
                String type = value == null ? "" : DataUtils.sqlType(value.getClass());
                getDatabase().execSQL("ALTER TABLE " + name + " ADD COLUMN " + column + " " + type);
                columns.add(column);
            }
        }
        return getDatabase().insert(name, null, row);
    }

    /** The oldest rows not uploaded yet, at most one batch of them. */
    public Cursor getCursor() {
        // Ordered by _id and limited to BATCH_ROWS, so a batch holds up to 1000 pending rows, from
        // the oldest id upward.
        return getDatabase().query(name, null, UPLOADED + " = 0", null, null, null, "_id", String.valueOf(BATCH_ROWS));
    }

    public void markRowsUploaded(int firstId, int lastId) {
        ContentValues uploaded = new ContentValues();
        uploaded.put(UPLOADED, 1);
        // BETWEEN includes both ends. Rows in the range that are already uploaded stay at 1.
        getDatabase().update(name, uploaded, "_id BETWEEN ? AND ?",
                new String[]{String.valueOf(firstId), String.valueOf(lastId)});
    }
}
