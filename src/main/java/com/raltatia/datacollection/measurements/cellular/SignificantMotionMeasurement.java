/*
 * Configures the trigger-sensor base for the significant-motion sensor. Each getTarget call
 * returns the shared SignificantMotionData with its duration set to 2000, the same value as the
 * interval reported here.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

public class SignificantMotionMeasurement extends TriggerSensorMeasurement implements Measurement {

    private static final String tag = SignificantMotionMeasurement.class.getSimpleName();

    @Override
    int getSensorType() {
        return Sensor.TYPE_SIGNIFICANT_MOTION;
    }

    @Override
    TriggerTarget getTarget() {
        SignificantMotionData target = SignificantMotionData.getInstance();
        // Set on every call, so any other time stored there is replaced.
        target.setTime(2000);
        return target;
    }

    @Override
    public int getInterval() {
        return 2000;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.SIGNIFICANT_MOTION;
    }
}
