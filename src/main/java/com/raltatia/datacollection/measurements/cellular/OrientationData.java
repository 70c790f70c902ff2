/*
 * Holds one device orientation reading and writes it into ContentValues under the
 * OrientationColumn names, optionally with a suffix from an ExtraKeyProvider appended to each
 * name. Both fill methods loop over the enum and fetch each column's value through getValue, so a
 * new column needs an enum constant and a matching branch there. The static helpers hand the same
 * enum to DataUtils to build the column list and the create or upgrade statements.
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

public class OrientationData implements MeasurementResult, ContentValuesWriter {

    /**
     * Boxed, so a reading that was never set is written as null rather than 0.
     */
    private Float azimuth;
    private Float pitch;
    private Float roll;

    /**
     * Expects at least three values in the order SensorManager.getOrientation fills them: azimuth,
     * pitch, roll, in radians.
     */
    public void setOrientation(float[] orientation){
        this.azimuth = orientation[0];
        this.pitch = orientation[1];
        this.roll = orientation[2];
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (ColumnKey c : OrientationColumn.values()){
            DataUtils.putValue(contentValues, c.getName(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public Scheduler.ScheduleEvent getSchedule() {
        return null;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, ExtraKeyProvider provider) {
        for (ColumnKey c : OrientationColumn.values()){
            // The suffix goes after the column name, for example "PITCH" followed by the suffix.
            DataUtils.putValue(contentValues, c.getName()+provider.getSuffix(), getValue(c));
        }
        return contentValues;
    }

    public static List<String> createTableSql(int oldVersion, int newVersion, String table, DataUtils.ColumnSpec columnSpec){
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, OrientationColumn.values(), columnSpec);
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(OrientationColumn.values(), columnSpec);
    }

    /**
     * Any column without a branch here is written as null.
     */
    private Object getValue(ColumnKey c) {
        if(c==OrientationColumn.PITCH){
            return pitch;
        } else if (c==OrientationColumn.ROLL){
            return roll;
        } else if (c==OrientationColumn.AZIMUTH){
            return azimuth;
        }
        return null;
    }

    public enum OrientationColumn implements ColumnKey {
        /**
         * All three columns share version 3000000 and are stored as floats.
         */
        AZIMUTH(3000000, Float.class),
        PITCH(3000000, Float.class),
        ROLL(3000000, Float.class);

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

        OrientationColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }
    }

}
