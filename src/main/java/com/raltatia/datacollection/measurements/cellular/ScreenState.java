/*
 * Holds the screen-on and screen-locked flags of one snapshot and writes them into ContentValues,
 * one column per ScreenField constant, keyed by the constant's name with an optional suffix from
 * an ExtraKeyProvider. Each setter updates both this object and a lazily created shared instance,
 * so getInstance holds the latest flags set through any ScreenState. The static helpers pass the
 * same constants to DataUtils to build column and upgrade SQL, and getSchedule turns the on flag
 * into a scheduler event.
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

public class ScreenState implements MeasurementResult, ContentValuesWriter {

    private static ScreenState instance;
    /**
     * Boxed so that an unset flag stays null; getValue then passes null to DataUtils.putValue, and
     * getSchedule reports EMPTY.
     */
    private Boolean screenOn;
    private Boolean screenLocked;
    private String name;

    public void setScreenOn(boolean screenOn) {
        this.screenOn = screenOn;
        getInstance().screenOn = screenOn;
    }

    public void setScreenLocked(boolean screenLocked) {
        this.screenLocked = screenLocked;
        getInstance().screenLocked = screenLocked;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (ColumnKey field : ScreenField.values()) {
            DataUtils.putValue(values, field.getName(), getValue(field));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider extraKeyProvider) {
        for (ColumnKey field : ScreenField.values()) {
            // With a suffix of "_1", for example, the keys become SCREEN_ON_1 and SCREEN_LOCKED_1.
            DataUtils.putValue(values, field.getName() + extraKeyProvider.getSuffix(), getValue(field));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        // null gives EMPTY, true gives SCREEN_ON and false gives SCREEN_OFF.
        return screenOn == null ? ScheduleEvent.EMPTY : (screenOn ? ScheduleEvent.SCREEN_ON : ScheduleEvent.SCREEN_OFF);
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec) {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, ScreenField.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec) {
        return DataUtils.buildColumns(ScreenField.values(), columnSpec);
    }

    /**
     * Maps a column key to its flag; any key other than the two ScreenField constants yields null.
     */
    private Object getValue(ColumnKey field) {
        //noinspection SimplifiableIfStatement
        if (field == ScreenField.SCREEN_ON) {
            return screenOn;
        } else if (field == ScreenField.SCREEN_LOCKED) {
            return screenLocked;
        } else {
            return null;
        }
    }

    public static ScreenState getInstance() {
        if (instance == null)
            instance = new ScreenState();
        return instance;
    }

    /**
     * Column definitions: getName is the constant's name, getType is the boxed value class, and
     * getVersion is the number handed to DataUtils when it builds upgrade SQL.
     */
    public enum ScreenField implements ColumnKey {

        SCREEN_ON(3000000, Boolean.class),
        SCREEN_LOCKED(3007000, Boolean.class);

        int code;
        Class valueType;

        ScreenField(int code, Class valueType) {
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

}
