/*
 * Takes a one-off Wi-Fi reading. start builds a new WifiState from WifiManager.isWifiEnabled and
 * the request's name, which also updates the shared WifiState instance. getResult returns that
 * WifiState under WIFI_ON_OFF.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

public class WifiStateMeasurement implements Measurement
{
    private static final String TAG = WifiStateMeasurement.class.getSimpleName();

    private WifiState wifiState;

    @Override
    public void start(MeasurementRequest measurementRequest)
    {
        WifiManager wifiManager = (WifiManager) App.context.getSystemService(Context.WIFI_SERVICE);
        // A new WifiState is made per start, so getResult returns null until start has run.
        wifiState = new WifiState();
        wifiState.setWifiOn(wifiManager.isWifiEnabled());
        wifiState.setName(measurementRequest.getName());
    }

    @Override
    public MeasurementResult getResult()
    {
        return wifiState;
    }

    @Override
    public MeasurementType getMeasurementType()
    {
        return MeasurementType.WIFI_ON_OFF;
    }

    @Override
    public int getInterval()
    {
        return 0;
    }

}
