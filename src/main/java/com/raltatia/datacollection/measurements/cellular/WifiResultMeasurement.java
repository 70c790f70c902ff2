/*
 * Wraps one ScanResult from a Wi-Fi scan and writes its fields as row columns keyed by
 * WifiResultColumn. The result is held by reference and read only when the values are filled.
 * fillValues uses the plain column names, and fillValuesWithSuffix appends the provider's suffix
 * to each name.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.net.wifi.ScanResult;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

/**
 * One access point of a Wi-Fi scan.
 */
public class WifiResultMeasurement implements MeasurementResult, ContentValuesWriter {

    /**
     * Must be non-null, because getValue dereferences it for every column.
     */
    private final ScanResult result;

    public WifiResultMeasurement(MeasurementRequest request, ScanResult result) {
        this.result = result;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (WifiResultColumn column : WifiResultColumn.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider) {
        // Writes the same five values as fillValues under suffixed keys, so both sets can sit in
        // one ContentValues without collisions.
        for (WifiResultColumn column : WifiResultColumn.values()) {
            DataUtils.putValue(values, column.getName() + provider.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }

    /**
     * Each call reads the live ScanResult field. The default branch returns null for a constant
     * that has no case.
     */
    private Object getValue(WifiResultColumn column) {
        switch (column) {
            case WS_BSSID:
                return result.BSSID;
            case WS_SSID:
                return result.SSID;
            case WS_CAPABILITIES:
                return result.capabilities;
            case WS_FREQUENCY:
                // frequency and level are ints, autoboxed here to match the Integer type their
                // columns declare.
                return result.frequency;
            case WS_LEVEL:
                return result.level;
            default:
                return null;
        }
    }

    /**
     * Declaration order is the write order. Each name is the constant name, and every constant
     * reports the same version number.
     */
    public enum WifiResultColumn implements ColumnKey {
        WS_BSSID(String.class),
        WS_SSID(String.class),
        WS_CAPABILITIES(String.class),
        WS_FREQUENCY(Integer.class),
        WS_LEVEL(Integer.class);

        final Class type;

        WifiResultColumn(Class type) {
            this.type = type;
        }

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
            return 3021000;
        }
    }
}
