/*
 * Holds one call event's error code, message and direction, and writes them as ContentValues
 * entries keyed by the CallEventColumn constants, either under the plain column names or with a
 * provider's suffix appended. The same enum feeds DataUtils when it builds the column and upgrade
 * SQL, so a new constant changes both the schema and every fill call. getInstance lazily creates
 * one shared instance. setError and setDirection change that instance before a fill call reads its
 * fields. getSchedule returns the empty event.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

import java.util.List;

public class CallEventMeasurement implements MeasurementResult, ContentValuesWriter {
    private static final String TAG = CallEventMeasurement.class.getSimpleName();
    private String code;
    private String message;
    private CallDirection direction;

    /**
     * Created on the first getInstance call and returned by every later call, so values set
     * earlier stay until overwritten.
     */
    private static CallEventMeasurement instance = null;

    /**
     * Each constant is a column key. Its name becomes the ContentValues key, with a suffix added
     * in the suffixed variant.
     */
    public enum CallEventColumn implements ColumnKey {
        /**
         * getVersion returns this number, and upgradeSql passes it to DataUtils.buildUpgrade.
         * CE_CODE and CE_MSG share one value and CALL_DIRECTION has its own.
         */
        CE_CODE(3000000, String.class),
        CE_MSG(3000000, String.class),
        CALL_DIRECTION(3013000, String.class);

        final Class valueType;
        final int code;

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

        CallEventColumn(int code, Class valueType) {
            this.valueType = valueType;
            this.code = code;
        }
    }

    public enum CallDirection {
        IN,
        OUT
    }

    /**
     * Code and message are replaced together, so passing only one of them is not possible.
     */
    public void setError(String code, String message){
        this.code = code;
        this.message = message;
    }

    public void setDirection(CallDirection direction){
        this.direction = direction;
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        // Columns are written in declaration order, one key per constant, and unset code or
        // message values go to DataUtils.putValue as null.
        for (CallEventColumn column : CallEventColumn.values()) {
            DataUtils.putValue(contentValues, column.getName(), getValue(column));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, ExtraKeyProvider extraKeyProvider) {
        for (CallEventColumn column : CallEventColumn.values()) {
            // The suffix is appended to every name, so with a suffix of "_2", CE_CODE is written
            // as "CE_CODE_2".
            DataUtils.putValue(contentValues, column.getName() + extraKeyProvider.getSuffix(), getValue(column));
        }
        return contentValues;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, CallEventColumn.values(), columnSpec);
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(CallEventColumn.values(), columnSpec);
    }

    private Object getValue(ColumnKey column) {
        Object value = null;

        // The cast throws ClassCastException for any other ColumnKey type, but both fill methods
        // pass only CallEventColumn values.
        switch ((CallEventColumn) column) {
            case CE_CODE:
                value = this.code;
                break;

            case CE_MSG:
                value = this.message;
                break;

            case CALL_DIRECTION:
                // An unset direction is written as an empty string, unlike code and message, which
                // stay null.
                if (direction == null) {
                    value = "";
                } else {
                    value = direction;
                }
                break;
        }

        return value;
    }

    public static CallEventMeasurement getInstance(){
        if (CallEventMeasurement.instance == null) {
            CallEventMeasurement.instance = new CallEventMeasurement();
        }
        return CallEventMeasurement.instance;
    }
}
