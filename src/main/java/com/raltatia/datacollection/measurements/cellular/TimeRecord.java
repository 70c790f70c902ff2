/*
 * Holds one timestamp as a long and writes it to a single TIME column, with or without a key
 * suffix. The fill methods walk TimeKey and ask getValue for each key. upgradeSql and columnsSql
 * hand the same keys to DataUtils for the schema. getSchedule returns EMPTY in every case.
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

import java.sql.Time;
import java.util.List;

public class TimeRecord implements MeasurementResult, ContentValuesWriter
{

    /**
     * This is 0 until setTime is called, so an unset record writes 0.
     */
    private long time;

    public void setTime(long time)
    {
        this.time = time;
    }

    @Override
    public ContentValues fillValues(ContentValues cv)
    {
        for (ColumnKey key : TimeKey.values())
        {
            DataUtils.putValue(cv, key.getName(), getValue(key));
        }

        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ExtraKeyProvider provider)
    {
        for (ColumnKey key : TimeKey.values())
        {
            // The suffix is appended to the key name, so the column becomes TIME followed by the
            // provider's suffix.
            DataUtils.putValue(cv, key.getName() + provider.getSuffix(), getValue(key));
        }

        return cv;
    }

    public enum TimeKey implements ColumnKey
    {
        /**
         * The schema type given to DataUtils is java.sql.Time, while the value written is the Long
         * that getValue supplies.
         */
        TIME(3000000, Time.class);

        Class valueType;
        int code;

        @Override
        public String getName()
        {
            return this.name();
        }

        @Override
        public Class getType()
        {
            return this.valueType;
        }

        @Override
        public int getVersion()
        {
            return this.code;
        }

        TimeKey(int code, Class valueType)
        {
            this.valueType = valueType;
            this.code = code;
        }
    }

    private Object getValue(ColumnKey key)
    {
        Object out = null;
        if (key == TimeKey.TIME)
        {
            // The long is boxed so putValue receives an Object; any other key gives null.
            out = Long.valueOf(this.time);
        }

        return out;
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec)
    {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, TimeKey.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec)
    {
        return DataUtils.buildColumns(TimeKey.values(), columnSpec);
    }

    public long getTime()
    {
        return time;
    }

    @Override
    public ScheduleEvent getSchedule()
    {
        return ScheduleEvent.EMPTY;
    }

}
