/*
 * Base for one-shot trigger sensor measurements. A subclass names the sensor type and the
 * TriggerTarget result object. start requests a single trigger on that sensor, and a firing marks
 * the target as triggered. The request is cancelled two seconds after start by a posted Runnable,
 * and also whenever getResult is read. The SensorManager is static and shared by every subclass
 * instance.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.annotation.TargetApi;
import android.app.Service;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Handler;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

@TargetApi(18)
public abstract class TriggerSensorMeasurement implements Measurement
{
    private static SensorManager sensorManager;

    private TriggerEventListener triggerListener = new TriggerEventListener()
    {
        @Override
        public void onTrigger(TriggerEvent event)
        {
            getTarget().setTriggered(true);
            // The recorded time is the constant 2000 on every firing, not the event's timestamp.
            getTarget().setTime(2000);
        }
    };

    private Sensor sensor;

    @Override
    public void start(MeasurementRequest measurementRequest)
    {
        // Trigger sensors need API 18. Below that no request is made, and getResult skips the
        // cancel.
        if (Build.VERSION.SDK_INT >= 18)
        {
            if (sensorManager == null)
            {
                sensorManager = (SensorManager) App.context.getSystemService(Service.SENSOR_SERVICE);
            }

            sensor = sensorManager.getDefaultSensor(getSensorType());

            // If the device has no such sensor, nothing is requested and the target stays
            // untriggered.
            if (sensor != null)
                sensorManager.requestTriggerSensor(triggerListener, sensor);

            // Stop listening for the trigger after two seconds
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's Looper, so start must run on a thread
            // that has one.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (triggerListener != null)
                    {
                        sensorManager.cancelTriggerSensor(triggerListener, sensor);
                    }
                }
            }, 2000);
        }
    }

    abstract int getSensorType();

    abstract TriggerTarget getTarget();

    @Override
    public MeasurementResult getResult()
    {
        // From API 18, where start requested the trigger, the request is cancelled once read.
        if (Build.VERSION.SDK_INT >= 18)
        {
            sensorManager.cancelTriggerSensor(triggerListener, sensor);
        }

        // The target must also implement MeasurementResult, or this cast throws
        // ClassCastException.
        return (MeasurementResult) getTarget();
    }

    @Override
    public MeasurementType getMeasurementType()
    {
        // This base returns null; a subclass that needs a type has to override it.
        return null;
    }
}
