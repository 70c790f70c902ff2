package com.raltatia.datacollection.measurements.speed;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.cellular.CellDataCollector;
import com.raltatia.datacollection.measurements.cellular.LocationData;
import com.raltatia.datacollection.measurements.cellular.NetworkConnectionType;
import com.raltatia.datacollection.measurements.cellular.PublicIpData;
import com.raltatia.datacollection.measurements.cellular.TimeRecord;
import com.raltatia.datacollection.measurements.cellular.WifiMeasurement;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored row of a speed test: its speeds and latencies with what the phone reported at the
 * time of the test (time, location, connection, cell, public IP, Wi-Fi). Its columns are those
 * of the results it holds, in the order of columnsSql.
 */
public class SpeedTestRow implements MeasurementResult {

    /**
     * Parts are filled in this order, the same order as in columnsSql. Null parts are skipped.
     */
    private final MeasurementResult[] results;

    SpeedTestRow(TimeRecord time, LocationData location, NetworkConnectionType connection, CellDataCollector cell,
                 PublicIpData publicIp, WifiMeasurement wifi, SpeedTestResult speed) {
        results = new MeasurementResult[]{time, location, connection, cell, publicIp, wifi, speed};
    }

    /** The column definitions of the row, for the CREATE TABLE of a table that stores it. */
    public static String columnsSql(DataUtils.ColumnSpec spec) {
        // Joins each part's column definitions with commas, in the same order as the results
        // array.
        return TimeRecord.columnsSql(spec) + "," + LocationData.columnsSql(spec) + ","
                + NetworkConnectionType.columnsSql(spec) + "," + CellDataCollector.columnsSql(spec) + ","
                + PublicIpData.columnsSql(spec) + "," + WifiMeasurement.columnsSql(spec) + ","
                + SpeedTestResult.columnsSql(spec);
    }

    /** The ALTER TABLE statements for the row's columns added after oldVersion. */
    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, DataUtils.ColumnSpec spec) {
        // Gathers each part's statements. They are run in the order they are listed.
        List<String> statements = new ArrayList<>();
        statements.addAll(TimeRecord.upgradeSql(newVersion, oldVersion, table, spec));
        statements.addAll(NetworkConnectionType.upgradeSql(newVersion, oldVersion, table, spec));
        statements.addAll(CellDataCollector.upgradeSql(newVersion, oldVersion, table, spec));
        statements.addAll(PublicIpData.createTableSql(oldVersion, newVersion, table, spec));
        statements.addAll(DataUtils.buildUpgrade(newVersion, oldVersion, table, LocationData.LocationColumn.values(), spec));
        statements.addAll(DataUtils.buildUpgrade(newVersion, oldVersion, table, WifiMeasurement.WifiColumn.values(), spec));
        statements.addAll(DataUtils.buildUpgrade(newVersion, oldVersion, table, SpeedTestResult.SpeedTestColumn.values(), spec));
        return statements;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (MeasurementResult result : results) {
            // A null part writes nothing, so its columns are left out of the values.
            if (result != null) {
                // All parts write into one ContentValues in array order, so a name written twice
                // keeps the later part's value.
                result.fillValues(values);
            }
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }
}
