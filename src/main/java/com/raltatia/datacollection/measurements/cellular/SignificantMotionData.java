/*
 * Collects the outcome of a significant-motion trigger through the TriggerTarget callbacks and
 * writes it into ContentValues, one column per MotionField constant named after it, optionally
 * with an ExtraKeyProvider suffix. A single lazily created instance is shared, so the trigger side
 * and the writer see the same fields. The static helpers pass the constants to DataUtils for
 * column and upgrade SQL.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DataUtils.ColumnSpec;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

import java.util.List;

/**
 * Shared results of significant motion: whether the trigger fired, and for how long it was
 * awaited.
 */
public class SignificantMotionData  implements TriggerTarget, MeasurementResult, ContentValuesWriter {

    /**
     * Primitive fields, so before any callback the columns hold false and 0 rather than null.
     */
    private boolean detected;
    private long detectDuration;

    private static SignificantMotionData instance;

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (ColumnKey field : MotionField.values()) {
            DataUtils.putValue(values, field.getName(), getValue(field));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider extraKeyProvider) {
        for (ColumnKey field : MotionField.values()) {
            DataUtils.putValue(values, field.getName() + extraKeyProvider.getSuffix(), getValue(field));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec) {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, MotionField.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec) {
        return DataUtils.buildColumns(MotionField.values(), columnSpec);
    }

    @Override
    public void setTriggered(boolean triggered) {
        // Overwrites the previous outcome; this class never clears it, so a value stays until the
        // next callback.
        detected = triggered;
    }

    @Override
    public void setTime(long time) {
        // SignificantMotionMeasurement sets this to 2000 each time it hands out the instance as
        // its target.
        detectDuration = time;
    }

    /**
     * Because of the cast, only MotionField keys are accepted; other ColumnKey types throw
     * ClassCastException.
     */
    private Object getValue(ColumnKey field) {
        Object value;
        switch ((MotionField) field) {
            case SIG_MOTION_OCC:
                value = detected;
                break;
            case SIG_MOTION_DETECT_DUR:
                value = detectDuration;
                break;
            default:
                value = null;
        }
        return value;
    }

    /**
     * Both columns share one version number, which getVersion returns for the DataUtils SQL
     * builders.
     */
    public enum MotionField implements ColumnKey {

        SIG_MOTION_OCC(3000000, Boolean.class),
        SIG_MOTION_DETECT_DUR(3000000, Long.class);

        int code;
        Class valueType;

        MotionField(int code, Class valueType) {
            this.valueType = valueType;
            this.code = code;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return code;
        }
    }

    /**
     * Created on the first call and returned on every later call.
     */
    public static SignificantMotionData getInstance() {
        if (instance == null) {
            instance = new SignificantMotionData();
        }
        return instance;
    }
}
