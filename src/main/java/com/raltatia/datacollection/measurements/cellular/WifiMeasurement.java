/*
 * Takes one snapshot of the current Wi-Fi connection in the constructor and writes it as a row's
 * columns. fillValues and fillValuesWithSuffix walk WifiColumn in declaration order and ask
 * getValue for each field, and columnsSql builds the matching column definitions from the same
 * enum. Nothing is re-read after construction, so the values are those of the moment the object
 * was made.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

/**
 * The Wi-Fi connection of the moment: the network's name and access point, and the phone's IP
 * address on it (as WifiInfo gives it: an int, lowest byte first). Every column is null without a
 * connection.
 */
public class WifiMeasurement implements MeasurementResult, ContentValuesWriter {

    private String ssid;
    private String bssid;
    private Integer ip;
    private Integer rssi;
    private Integer linkSpeed;

    /**
     * A null manager, null connection info, or a network id of -1 (WifiInfo's value when no
     * network is associated) leaves all five fields null, so the row still gets every column, only
     * empty.
     */
    public WifiMeasurement(WifiManager wifiManager, MeasurementRequest request) {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            ssid = info.getSSID();
            bssid = info.getBSSID();
            ip = info.getIpAddress();
            rssi = info.getRssi();
            linkSpeed = info.getLinkSpeed();
        }
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(WifiColumn.values(), columnSpec);
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (WifiColumn column : WifiColumn.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider) {
        for (WifiColumn column : WifiColumn.values()) {
            DataUtils.putValue(values, column.getName() + provider.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }

    /**
     * Maps each column to its field. The default branch is not reached by the five current
     * constants, but a constant added without its own case would be written as null.
     */
    private Object getValue(WifiColumn column) {
        switch (column) {
            case WF_SSID:
                return ssid;
            case WF_BSSID:
                return bssid;
            case WF_IP:
                return ip;
            case WF_RSSI:
                return rssi;
            case WF_LINK_SPEED:
                return linkSpeed;
            default:
                return null;
        }
    }

    /**
     * Column names are the constant names and column types the declared classes. Declaration order
     * is the order in which columns are written, and all five report the same version number.
     */
    public enum WifiColumn implements ColumnKey {
        WF_SSID(String.class),
        WF_BSSID(String.class),
        WF_IP(Integer.class),
        WF_RSSI(Integer.class),
        WF_LINK_SPEED(Integer.class);

        final Class type;

        WifiColumn(Class type) {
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
