/*
 * Base for measurements that read one Android sensor. A subclass names the sensor type and
 * supplies a ValueListener. When the device has that sensor, start registers an internal listener
 * at the fastest rate, and each sensor event then pushes its accuracy and first value into the
 * ValueListener. getResult stops listening and returns the ValueListener itself as the result, so
 * the ValueListener must also implement MeasurementResult.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

public abstract class SensorMeasurement implements Measurement {

    /**
     * Shared by every subclass and fetched on the first start, so getResult needs start to have
     * run on some instance first.
     */
    private static SensorManager sensorManager;
    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            getValueListener().setAccuracy(event.accuracy);
            getValueListener().setValue(event.values[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void start(MeasurementRequest request) {
        if (sensorManager==null)
        sensorManager = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(getSensorType());
        // Devices without the sensor get no registration, and getResult then returns a listener
        // that received no values.
        if (sensor !=null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public MeasurementResult getResult() {
        sensorManager.unregisterListener(listener);
        return (MeasurementResult) getValueListener();
    }

    @Override
    public MeasurementType getMeasurementType() {
        return null;
    }

    abstract int getSensorType();
    abstract ValueListener getValueListener();
}
