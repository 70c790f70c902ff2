/*
 * Pressure sensor measurement: names TYPE_PRESSURE for its sensor base class and routes readings
 * into the shared PressureData instance, with a 1000 ms interval.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.base.Measurement;

public class PressureMeasurement extends SensorMeasurement implements Measurement {

    private static final String TAG = PressureMeasurement.class.getSimpleName();

    @Override
    int getSensorType() {
        return Sensor.TYPE_PRESSURE;
    }

    @Override
    ValueListener getValueListener() {
        // Always the same shared object, so every PressureMeasurement writes into it.
        return PressureData.getInstance();
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.PRESSURE;
    }

    @Override
    public int getInterval() {
        return 1000;
    }

}
