/*
 * Holds one battery reading and writes it as database columns. updateFromIntent copies the battery
 * broadcast extras into the fields. fillValues and fillValuesWithSuffix walk every BatteryStateKey
 * and ask getValue for the matching field, so the enum's constants decide which columns are
 * written. upgradeSql and columnsSql hand the same key list to DataUtils to build the table
 * schema, which keeps the stored columns and the written values in step.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DataUtils.ColumnSpec;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

import java.util.List;

public class BatteryState implements MeasurementResult, ContentValuesWriter
{

    /**
     * After updateFromIntent with a non-null intent, a missing int extra reads as -1 and a missing
     * present flag reads as true.
     */
    protected int level;
    protected int scale;
    protected int health;
    protected int plugged;
    protected int status;
    protected String technology;
    protected int temperature;
    protected int voltage;
    protected boolean present;

    public void updateFromIntent(Intent batteryStatus)
    {
        // On a null intent every field keeps its previous value, which on a new object is 0, null
        // or false.
        if (batteryStatus != null)
        {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // technology has no default, so it stays null when the extra is absent.
            technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        }
    }

    @Override
    public ContentValues fillValues(ContentValues cv)
    {
        // Each key's enum name is used as the column name, so BT_LEVEL carries level and BT_TECH
        // carries technology.
        for (ColumnKey key : BatteryStateKey.values())
        {
            DataUtils.putValue(cv, key.getName(), getValue(key));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ExtraKeyProvider provider)
    {
        for (ColumnKey key : BatteryStateKey.values())
        {
            // The provider's suffix is appended to each name; for example, a suffix "_2" turns
            // BT_LEVEL into BT_LEVEL_2.
            DataUtils.putValue(cv, key.getName() + provider.getSuffix(),
                    getValue(key));
        }
        return cv;
    }

    @Override
    public ScheduleEvent getSchedule()
    {
        // Battery readings raise no schedule event; this returns null rather than
        // ScheduleEvent.EMPTY.
        return null;
    }

    public enum BatteryStateKey implements ColumnKey
    {
        /**
         * Every key has version 3000000, which DataUtils reads through getVersion when building
         * upgrades.
         */
        BT_LEVEL(3000000, Integer.class), BT_SCALE(3000000, Integer.class),
        BT_HEALTH(3000000, Integer.class), BT_PLUGGED(3000000, Integer.class),
        BT_STATUS(3000000, Integer.class), BT_TECH(3000000, String.class),
        BT_TEMP(3000000, Integer.class), BT_VOLT(3000000, Integer.class), BT_PRESENT(
                3000000,
                Boolean.class);

        final Class valueType;
        final int code;

        BatteryStateKey(int code, Class valueType)
        {
            this.valueType = valueType;
            this.code = code;
        }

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

    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec)
    {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, BatteryStateKey.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec)
    {
        return DataUtils.buildColumns(BatteryStateKey.values(), columnSpec);
    }

    private Object getValue(ColumnKey key)
    {
        // The cast throws ClassCastException for a key of another enum; the fill methods only pass
        // BatteryStateKey values.
        switch ((BatteryStateKey)key)
        {
            case BT_LEVEL:
                return level;
            case BT_SCALE:
                return scale;
            case BT_HEALTH:
                return health;
            case BT_PLUGGED:
                return plugged;
            case BT_STATUS:
                return status;
            case BT_TECH:
                return technology;
            case BT_TEMP:
                return temperature;
            case BT_VOLT:
                return voltage;
            case BT_PRESENT:
                return present;
            default:
                return null;
        }
    }
}
