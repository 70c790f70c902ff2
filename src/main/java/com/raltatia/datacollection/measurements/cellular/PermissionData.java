/*
 * Reports whether three runtime permissions are granted, as ContentValues keyed by the
 * PermissionColumn names, optionally with a provider suffix. It keeps no state: getValue calls
 * ContextCompat.checkSelfPermission against App.context each time a fill method runs. The stored
 * values therefore show the permission state at write time, not when the measurement started. The
 * static helpers pass the same enum to DataUtils for column and upgrade SQL.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.Manifest;
import android.content.ContentValues;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.List;

public class PermissionData implements MeasurementResult, ContentValuesWriter {

    private final static String TAG = PermissionData.class.getSimpleName();

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (ColumnKey c : PermissionColumn.values()){
            DataUtils.putValue(contentValues, c.getName(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, ExtraKeyProvider provider) {
        for (ColumnKey c : PermissionColumn.values()){
            // The suffix goes after the column name, for example "PM_READ_PHONE_STATE" followed by
            // the suffix.
            DataUtils.putValue(contentValues, c.getName()+provider.getSuffix(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public Scheduler.ScheduleEvent getSchedule() {
        return Scheduler.ScheduleEvent.EMPTY;
    }

    public static List<String> createTableSql(int oldVersion, int newVersion, String table, DataUtils.ColumnSpec columnSpec){
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, PermissionColumn.values(), columnSpec);
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(PermissionColumn.values(), columnSpec);
    }

    /**
     * Returns the checkSelfPermission result, PackageManager.PERMISSION_GRANTED (0) or
     * PERMISSION_DENIED (-1), boxed as Integer. c must be a PermissionColumn: any other ColumnKey
     * fails the cast with ClassCastException, and null throws NullPointerException in the switch.
     */
    public Object getValue(ColumnKey c){
        switch ((PermissionColumn)c){
            case PM_ACCESS_COARSE_LOCATION:
                return android.support.v4.content.ContextCompat.checkSelfPermission(App.context,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
            case PM_ACCESS_FINE_LOCATION:
                return android.support.v4.content.ContextCompat.checkSelfPermission(App.context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            case PM_READ_PHONE_STATE:
                return android.support.v4.content.ContextCompat.checkSelfPermission(App.context,
                        Manifest.permission.READ_PHONE_STATE);
        }
        // Only reached for a constant added to the enum without a matching case.
        return null;
    }

    public enum PermissionColumn implements ColumnKey {
        /**
         * All three columns share version 3015000 and are typed Integer to hold the boxed check
         * result.
         */
        PM_ACCESS_COARSE_LOCATION(3015000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3015000, Integer.class),
        PM_READ_PHONE_STATE(3015000, Integer.class);

        int version;
        Class type;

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

        PermissionColumn(int version, Class type) {
            this.version = version;
            this.type = type;
        }
    }
}
