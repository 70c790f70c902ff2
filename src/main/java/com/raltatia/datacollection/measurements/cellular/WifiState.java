/*
 * Holds a Wi-Fi on/off reading and writes it as a single WIFI_ON column. setWifiOn stores the flag
 * in this object and also in a lazily created static instance, so getInstance shows the flag from
 * the latest setWifiOn on any WifiState. getSchedule turns the flag into WIFI_ON or WIFI_OFF, or
 * EMPTY while it is unset. name is stored but never written to a column.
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

public class WifiState implements MeasurementResult, ContentValuesWriter
{
    private static WifiState instance;
    private String name;
    /**
     * The flag is boxed so that null can mean no reading yet.
     */
    private Boolean wifiOn;

    @Override
    public ContentValues fillValues(ContentValues cv)
    {
        for (ColumnKey key : WifiStateKey.values())
        {
            DataUtils.putValue(cv, key.getName(), getValue(key));
        }

        return cv;
    }

    @Override
    public ScheduleEvent getSchedule()
    {
        return wifiOn == null ? ScheduleEvent.EMPTY
                : wifiOn ?
                        ScheduleEvent.WIFI_ON : ScheduleEvent.WIFI_OFF;
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec)
    {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, WifiState.WifiStateKey.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec)
    {
        return DataUtils.buildColumns(WifiState.WifiStateKey.values(), columnSpec);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ExtraKeyProvider provider)
    {
        for (ColumnKey key : WifiStateKey.values())
        {
            DataUtils.putValue(cv, key.getName() + provider.getSuffix(), getValue(key));
        }

        return cv;
    }

    public void setWifiOn(boolean wifiOn)
    {
        this.wifiOn = wifiOn;
        // The flag is mirrored into the shared instance; called on the shared instance itself,
        // both writes reach the same field.
        getInstance().wifiOn = wifiOn;
    }

    private Object getValue(ColumnKey key)
    {
        Object out = null;
        // Only WIFI_ON has a value; any other key gives null.
        if (key == WifiState.WifiStateKey.WIFI_ON)
        {
            out = this.wifiOn;
        }

        return out;
    }

    public static WifiState getInstance()
    {
        // The instance is created on the first call and then kept in the static field.
        if (instance == null)
        {
            instance = new WifiState();
        }

        return instance;
    }

    public enum WifiStateKey implements ColumnKey
    {
        /**
         * Version 3009000 is higher than the 3000000 used by the other keys in this package;
         * DataUtils receives it through getVersion.
         */
        WIFI_ON(3009000, Boolean.class);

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

        WifiStateKey(int code, Class valueType)
        {
            this.valueType = valueType;
            this.code = code;
        }
    }
}
