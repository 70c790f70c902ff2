/*
 * Decides when to request a WiFi scan, keeps track of the connected access point and builds a
 * WifiMeasurement for each request. A scan is requested when the connected BSSID is valid and
 * differs from the one stored in preferences, and again when the stored last scan time is an hour
 * or more old. Both values live in shared preferences, so they persist across instances and runs;
 * within this code only saveLastScanTime writes the scan time.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.PreferenceHelper;

public class WifiScanner implements Measurement {
    private static final String LOG_TAG = WifiScanner.class.getSimpleName();

    private WifiMeasurement wifiMeasurement;

    /**
     * 17 characters, the length of a colon-separated six-byte address.
     */
    private static final int BSSID_LENGTH = "00:00:00:00:00:00".length();

    @Override
    public void start(MeasurementRequest params) {
        Logger.log(LOG_TAG, "perform()");
        WifiManager wifiManager = (WifiManager) App.context
                                                   .getSystemService(
                                                           Context.WIFI_SERVICE);

        String bssid = null;

        // Start a scan when connected to a new access point
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();

                // Comparing to the stored value means reconnecting to the same access point does
                // not start another scan.
                if (isValidBssid(bssid) && !bssid.equals(getLastBssid())) {
                    WifiScanMeasurement.startThrottledScan(wifiManager);
                    saveLastBssid(bssid);
                }
            }
        }

        // Force rescan if WiFi scan results are older than an hour
        if (System.currentTimeMillis() - getLastScanTime() >= 3600000L) {
            // 3600000 ms is one hour; with no stored time the default 0 makes this true on the
            // first run, and it can follow the scan above within the same call.
            WifiScanMeasurement.startThrottledScan(wifiManager);
        }

        // Set the last BSSID to empty so that it will trigger another WiFi Scan if it
        // reconnects
        if (bssid == null && !getLastBssid().equals("")) {
            saveLastBssid("");
        }

        // A new result object for each start; getResult returns null before the first start.
        wifiMeasurement = new WifiMeasurement(wifiManager, params);
    }

    /**
     * Filter all empty and unhelpful BSSIDs
     */
    private static boolean isValidBssid(String bssid) {
        // Example: "AA:BB:CC:DD:EE:FF" passes, while the all-zero and all-FF addresses and any
        // string not exactly 17 characters long are rejected.
        return bssid != null
                && bssid.length() == BSSID_LENGTH
                && !bssid.equals("00:00:00:00:00:00")
                && !bssid.equals("FF:FF:FF:FF:FF:FF");
    }

    @Override
    public MeasurementResult getResult() {
        return wifiMeasurement;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.CURRENT_WIFI;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    public static void saveLastBssid(String bssid) {
        // Skips the write when the value is null or unchanged; commit writes synchronously and its
        // boolean result is ignored.
        if (bssid != null && !bssid.equals(getLastBssid())) {
            PreferenceHelper.getPreferences(App.context)
                           .edit()
                           .putString("pref_last_wifi_connection",
                                      bssid)
                           .commit();
        }
    }

    public static String getLastBssid() {
        // Returns an empty string when no BSSID has been stored yet.
        return PreferenceHelper.getPreferences(App.context)
                              .getString("pref_last_wifi_connection",
                                         "");
    }

    public static void saveLastScanTime(long scanTime) {
        // Written synchronously; this timestamp is what the hourly check in start measures
        // against.
        PreferenceHelper.getPreferences(App.context)
                       .edit()
                       .putLong("pref_last_wifi_scan_results_time",
                                scanTime)
                       .commit();
    }

    public static long getLastScanTime() {
        // Defaults to 0 when never saved, which makes the hourly check in start pass.
        return PreferenceHelper.getPreferences(App.context)
                              .getLong("pref_last_wifi_scan_results_time",
                                       0L);
    }
}
