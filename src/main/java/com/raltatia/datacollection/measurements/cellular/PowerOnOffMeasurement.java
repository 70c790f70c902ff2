/*
 * Captures the current battery state once per start: a fresh BatteryData is filled from the last
 * ACTION_BATTERY_CHANGED broadcast, and its schedule event then reports whether power is
 * connected.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;

public class PowerOnOffMeasurement implements Measurement {
    private static final String TAG = PowerOnOffMeasurement.class.getSimpleName();
    private BatteryData batteryData;

    @Override
    public void start(MeasurementRequest request) {
        batteryData = new BatteryData();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Passing a null receiver registers nothing and only returns the sticky battery intent,
        // which is null if none has been broadcast.
        Intent batteryStatus = App.context.registerReceiver(null, ifilter);

        batteryData.updateFromIntent(batteryStatus);
    }

    @Override
    public MeasurementResult getResult() {
        return batteryData;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.POWER_ON_OFF;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
