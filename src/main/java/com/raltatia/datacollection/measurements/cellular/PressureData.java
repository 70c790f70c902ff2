/*
 * Holds the latest barometric pressure value and its accuracy, fed through the ValueListener
 * callbacks, and writes them into ContentValues under the PressureColumn names, optionally with a
 * provider suffix. getInstance hands out one shared, lazily created object, which
 * PressureMeasurement passes to its sensor base class. Readings therefore persist between
 * measurements, and each write reports the most recent values. The static helpers pass the enum to
 * DataUtils to build column and upgrade SQL.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.List;

public class PressureData implements ValueListener, MeasurementResult, ContentValuesWriter {

    /**
     * Primitive fields, so before any callback both columns are written as 0.0 rather than null.
     */
    private float pressure;
    private float pressureAccuracy;

    /**
     * Created on the first getInstance call and never reset, so its values last until a callback
     * overwrites them.
     */
    private static PressureData instance;

    @Override
    public void setValue(float pressure){
        this.pressure = pressure;
    }
    @Override
    public void setAccuracy(float accuracy){
        this.pressureAccuracy = accuracy;
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (ColumnKey c : PressureColumn.values()){
            DataUtils.putValue(contentValues, c.getName(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, ExtraKeyProvider provider) {
        // The suffix goes after the column name, for example "PRESSURE" followed by the suffix.
        for (ColumnKey c : PressureColumn.values()){
            DataUtils.putValue(contentValues, c.getName()+provider.getSuffix(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public Scheduler.ScheduleEvent getSchedule() {
        return Scheduler.ScheduleEvent.EMPTY;
    }

    public static List<String> createTableSql(int oldVersion, int newVersion, String table, DataUtils.ColumnSpec columnSpec){
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, PressureColumn.values(), columnSpec);
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(PressureColumn.values(), columnSpec);
    }

    private Object getValue(ColumnKey c) {
        // c must be a PressureColumn; another ColumnKey fails the cast, and null throws
        // NullPointerException in the switch.
        switch ((PressureColumn)c){
            case PRESSURE_ACC:
                return pressureAccuracy;
            case PRESSURE:
                return pressure;
            default:
                return null;
        }
    }

    public enum PressureColumn implements ColumnKey {
        PRESSURE(3000000, Float.class),
        PRESSURE_ACC(3000000, Float.class);

        Class type;
        int version;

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

        PressureColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }
    }

    public static PressureData getInstance() {
        if(instance==null){
            instance = new PressureData();
        }
        return instance;
    }
}
