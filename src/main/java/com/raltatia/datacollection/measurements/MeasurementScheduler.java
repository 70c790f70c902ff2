package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.cellular.CellMeasurement;
import com.raltatia.datacollection.measurements.cellular.TimeRecord;
import com.raltatia.datacollection.measurements.storage.MeasurementTable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stores measurement results, each as one row of its type's MeasurementTable.
 */
public class MeasurementScheduler {

    private static MeasurementScheduler instance;
    /**
     * One table object per type, created on first use and kept for later calls.
     */
    private final Map<MeasurementType, MeasurementTable> tables = new EnumMap<>(MeasurementType.class);

    public static synchronized MeasurementScheduler getInstance() {
        if (instance == null) {
            instance = new MeasurementScheduler();
        }
        return instance;
    }

    /**
     * Synchronized so two threads that ask for a new type share one table.
     */
    public synchronized MeasurementTable getTable(MeasurementType type) {
        MeasurementTable table = tables.get(type);
        if (table == null) {
            table = new MeasurementTable(type);
            tables.put(type, table);
        }
        return table;
    }

    /**
     * Stores the results of a scan, each stamped with the time it is stored: cells for CELL_SCAN,
     * access points for WIFI_SCAN.
     */
    public void receiveResults(List<MeasurementResult> results) {
        // One time for the whole batch, so every row of a scan carries the same stamp.
        TimeRecord time = new TimeRecord();
        time.setTime(System.currentTimeMillis());
        for (MeasurementResult result : results) {
            // Any result that isn't a CellMeasurement is stored as WIFI_SCAN.
            MeasurementType type = result instanceof CellMeasurement ? MeasurementType.CELL_SCAN : MeasurementType.WIFI_SCAN;
            // The time column is written first, then the result's own columns go into the same
            // row.
            store(type, result.fillValues(time.fillValues(new ContentValues())));
        }
    }

    public long store(MeasurementType type, ContentValues row) {
        return getTable(type).insert(row);
    }
}
