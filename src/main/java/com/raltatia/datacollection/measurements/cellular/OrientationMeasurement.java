/*
 * Takes a single device orientation reading from the accelerometer and magnetic-field sensors.
 * start creates a fresh OrientationData and registers this object as listener for both sensors.
 * onSensorChanged keeps the latest vector from each, combines them into a rotation matrix and, on
 * the first success, stores azimuth, pitch and roll and unregisters. getResult also unregisters
 * and returns whatever was stored, so a result read before any successful event has null fields.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;

public class OrientationMeasurement implements SensorEventListener,
        Measurement {

    private static final String TAG = OrientationMeasurement.class.getSimpleName();

    private SensorManager sensorManager;
    private OrientationData orientationData;
    /**
     * Latest accelerometer and magnetic-field vectors; each event replaces only the one that
     * matches its sensor type.
     */
    float[] gravity = new float[3];
    float[] geomagnetic = new float[3];

    @Override
    public void start(MeasurementRequest request) {

        orientationData = new OrientationData();

        // Get an instance of the SensorManager
        sensorManager = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometer =
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mField =
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // register this class as a listener for the accelerometer and
        // magnetic field sensors
        sensorManager.registerListener(this,
                accelerometer,
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this,
                mField,
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public MeasurementResult getResult() {
        // Reading the result stops the listening, also when no reading succeeded.
        sensorManager.unregisterListener(this);
        return orientationData;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.ORIENTATION;
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }

        if (gravity != null && geomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                //PACKAGE UP THE ORIENTATION VALUES
                orientationData.setOrientation(orientation);
                // unregister the listeners (don't need to sample continuously)
                sensorManager.unregisterListener(OrientationMeasurement.this);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
