package com.raltatia.datacollection.measurements.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.DataCollectionVersion;
import com.raltatia.datacollection.utils.DatabaseProvider;

/**
 * The library's own database, which holds one MeasurementTable per measurement type. The
 * tables are created, and given their columns, as rows arrive.
 */
public class MeasurementDatabase extends SQLiteOpenHelper implements DatabaseProvider {

    /**
     * Created on first use from App.context, so App.context must be set before the first
     * getInstance().
     */
    private static MeasurementDatabase instance;

    private MeasurementDatabase(Context context) {
        // Raising DataCollectionVersion.VERSION calls onUpgrade, which leaves the existing tables
        // and rows as they are.
        super(context, "datacollection", null, DataCollectionVersion.VERSION);
    }

    public static synchronized MeasurementDatabase getInstance() {
        if (instance == null) {
            instance = new MeasurementDatabase(App.context);
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // getWritableDatabase() opens the database on the first call and returns the same open one
        // after that.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are made by MeasurementTable when their first row comes.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Columns are added by MeasurementTable as rows bring them.
    }
}
