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
 * address on it. Every column is null without a connection.
 */
public class WifiMeasurement implements MeasurementResult, ContentValuesWriter {

    private final long time;
    private String ssid;
    private String bssid;
    private String ip;
    private Integer rssi;
    private Integer linkSpeed;

    public WifiMeasurement(WifiManager wifiManager, MeasurementRequest request) {
        time = request.getTimestamp();
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            ssid = info.getSSID();
            bssid = info.getBSSID();
            ip = formatIp(info.getIpAddress());
            rssi = info.getRssi();
            linkSpeed = info.getLinkSpeed();
        }
    }

    /** WifiInfo gives the IPv4 address as an int, lowest byte first: 0x0100A8C0 is 192.168.0.1. */
    static String formatIp(int address) {
        return (address & 0xff) + "." + (address >> 8 & 0xff) + "." + (address >> 16 & 0xff) + "." + (address >> 24 & 0xff);
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (WifiColumn column : WifiColumn.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithPrefix(ContentValues values, ExtraKeyProvider provider) {
        for (WifiColumn column : WifiColumn.values()) {
            DataUtils.putValue(values, column.getName() + provider.getPrefix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }

    private Object getValue(WifiColumn column) {
        switch (column) {
            case TIME:
                return time;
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

    public enum WifiColumn implements ColumnKey {
        TIME(Long.class),
        WF_SSID(String.class),
        WF_BSSID(String.class),
        WF_IP(String.class),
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
