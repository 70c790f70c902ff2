/*
 * Takes a one-off battery reading. start registers a null receiver for the sticky battery-changed
 * broadcast, which returns the last such intent without listening for new ones. It copies that
 * intent's extras into a new BatteryState, which getResult then hands back.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

public class BatteryMeasurement implements Measurement
{
    private static final String TAG = BatteryMeasurement.class.getSimpleName();

    private BatteryState batteryState;

    @Override
    public void start(MeasurementRequest measurementRequest)
    {
        Logger.log(TAG, "perform()");

        // A fresh BatteryState is made on each start, so getResult returns null until start has
        // run once.
        batteryState = new BatteryState();

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The intent is null if no battery broadcast exists yet, and updateFromIntent then leaves
        // every field at its default.
        Intent batteryStatus = App.context.registerReceiver(null, iFilter);
        batteryState.updateFromIntent(batteryStatus);
    }

    @Override
    public MeasurementResult getResult()
    {
        return batteryState;
    }

    @Override
    public MeasurementType getMeasurementType()
    {
        return MeasurementType.BATTERY;
    }

    @Override
    public int getInterval()
    {
        return 0;
    }
}
