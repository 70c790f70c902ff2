/*
 * Starts a Wi-Fi scan and turns the scan results into one WifiResultMeasurement per access point.
 * start records the request and starts a scan. For a periodic request, it also posts a task that
 * runs once after getInterval, collects getResults and passes them to MeasurementScheduler.
 * startThrottledScan is a separate entry point that shares the static lastScanTime and also
 * records the time through WifiScanner.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.utils.DeviceUtils;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.MeasurementScheduler;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.base.ScanMeasurement;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

import java.util.ArrayList;
import java.util.List;

public class WifiScanMeasurement implements ScanMeasurement
{
    private static final String TAG = WifiScanMeasurement.class.getSimpleName();
    private MeasurementRequest request;
    private static WifiManager wifiManager;
    /**
     * Only startThrottledScan reads and updates this; start does not touch it.
     */
    private static long lastScanTime = 0;

    // Starts a scan unless one was started less than 300 ms ago
    public static void startThrottledScan(WifiManager wifiManager)
    {
        if (wifiManager != null)
        {
            long now = System.currentTimeMillis();
            // For example, a call 250 ms after the last scan is skipped, while one 301 ms after it
            // scans.
            if (now - lastScanTime > 300)
            {
                WifiScanner.saveLastScanTime(System.currentTimeMillis());
                wifiManager.startScan();
                lastScanTime = now;
            }
        }
    }

    @Override
    public void start(MeasurementRequest measurementRequest)
    {
        this.request = measurementRequest;
        // This stores the static manager that getResults reads, so getResults relies on start
        // having run first.
        wifiManager = (WifiManager) App.context.getSystemService(Context.WIFI_SERVICE);
        WifiScanner.saveLastScanTime(System.currentTimeMillis());
        wifiManager.startScan();

        if (measurementRequest.isPeriodic())
        {
            Handler handler = new Handler();

            // It runs once per start, 1000 ms later, on the calling thread's Looper.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    MeasurementScheduler.getInstance().receiveResults(getResults());
                }
            }, getInterval());
        }
    }

    public List<MeasurementResult> getResults()
    {
        List<MeasurementResult> out = new ArrayList<>();

        List<ScanResult> results = null;

        // Without scan permission the list stays null and an empty list is returned.
        if (DeviceUtils.hasScanPermission())
        {
            results = wifiManager.getScanResults();
        }

        if (results != null)
        {
            for(ScanResult result : results)
            {
                // Each result carries the request from the latest start.
                out.add(new WifiResultMeasurement(request, result));
            }
        }

        return out;
    }

    @Override
    public MeasurementType getMeasurementType()
    {
        return MeasurementType.WIFI_SCAN;
    }

    @Override
    public int getInterval()
    {
        return 1000;
    }
}
