/*
 * Measures data usage over a fixed window. start begins collecting into a new DataUsageData and
 * posts a delayed stop after the configured duration. getInterval reports slightly more than that
 * window, and getResult returns the same object.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;

public class DataUsageMeasurement implements Measurement {

    private static final String TAG = DataUsageMeasurement.class.getSimpleName();
    private static final int DELAY_MS = Config.getDataUsageDuration();

    private DataUsageData dataUsage;

    @Override
    public void start(MeasurementRequest request) {
        dataUsage = new DataUsageData();
        dataUsage.startCollecting();
        // Handler() binds to the calling thread's Looper, so start must run on a thread that has
        // one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dataUsage.stopCollecting();
            }
        }, DELAY_MS);
    }

    @Override
    public MeasurementResult getResult() {
        return dataUsage;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.DATA_USAGE;
    }

    @Override
    public int getInterval() {
        // The interval ends 100 ms after the delayed stopCollecting fires; for example, a 5000 ms
        // duration gives 5100.
        return DELAY_MS +100;
    }
}
