/*
 * Stores the network type from one connectivity check and writes it as a single
 * NETWORK_CONNECTION_TYPE column. setConnectionType records the raw type and derives connected
 * from it. getSchedule turns that into WIFI_CONNECTED or WIFI_DISCONNECTED. Before any set,
 * getSchedule gives EMPTY while the column still holds -1. upgradeSql and columnsSql build the
 * schema from the same key enum that the fill methods walk.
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

public class NetworkConnectionType implements MeasurementResult, ContentValuesWriter
{
    private static final String TAG = NetworkConnectionType.class.getSimpleName();
    private Boolean connected;
    /**
     * -1 stands for no network or no reading, and it is written as-is when setConnectionType was
     * never called.
     */
    private Integer connectionType = -1;

    @Override
    public ContentValues fillValues(ContentValues cv)
    {
        for (ColumnKey key : NetworkConnectionTypeKey.values())
        {
            DataUtils.putValue(cv, key.getName(), getValue(key));
        }

        return cv;
    }

    @Override
    public ScheduleEvent getSchedule()
    {
        return connected == null ? ScheduleEvent.EMPTY
                : connected ? ScheduleEvent.WIFI_CONNECTED : ScheduleEvent.WIFI_DISCONNECTED;
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec)
    {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, NetworkConnectionType.NetworkConnectionTypeKey.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec)
    {
        return DataUtils.buildColumns(NetworkConnectionType.NetworkConnectionTypeKey.values(), columnSpec);
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ExtraKeyProvider provider)
    {
        for (ColumnKey key : NetworkConnectionTypeKey.values())
        {
            DataUtils.putValue(cv, key.getName() + provider.getSuffix(),
                    getValue(key));
        }

        return cv;
    }

    public void setConnectionType(int connectionType)
    {
        this.connectionType = connectionType;
        // Only type 1 counts as connected; any other value, including -1 for no network, gives
        // WIFI_DISCONNECTED.
        connected = this.connectionType == 1;
    }

    public Object getValue(ColumnKey key)
    {
        Object out = null;
        // Any key other than NETWORK_CONNECTION_TYPE yields null.
        if (key == NetworkConnectionType.NetworkConnectionTypeKey.NETWORK_CONNECTION_TYPE)
        {
            out = connectionType;
        }

        return out;
    }

    public enum NetworkConnectionTypeKey implements ColumnKey
    {
        /**
         * Version 3000000 reaches DataUtils through getVersion.
         */
        NETWORK_CONNECTION_TYPE(3000000, Integer.class);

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

        NetworkConnectionTypeKey(int code, Class valueType)
        {
            this.valueType = valueType;
            this.code = code;
        }
    }
}
