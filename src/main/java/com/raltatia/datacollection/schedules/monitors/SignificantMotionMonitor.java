package com.raltatia.datacollection.schedules.monitors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.Monitorable;
import com.raltatia.datacollection.schedules.Schedulable;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches SIGNIFICANT_MOTION each time the significant motion sensor fires. The sensor fires
 * once per request, so the request is renewed after each event. A phone without the sensor gives
 * no event.
 */
@TargetApi(18)
public class SignificantMotionMonitor extends TriggerEventListener implements Schedulable, Monitorable {

    private static SignificantMotionMonitor instance;
    /**
     * True only while a trigger request is active. It takes requestTriggerSensor's result, so it
     * stays false when the sensor is missing or the request fails.
     */
    private boolean started;

    public static synchronized SignificantMotionMonitor getInstance() {
        if (instance == null) {
            instance = new SignificantMotionMonitor();
        }
        return instance;
    }

    private static SensorManager getSensorManager() {
        return (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onTrigger(TriggerEvent event) {
        RoutineManager.dispatch(ScheduleEvent.SIGNIFICANT_MOTION, null);
        // A trigger sensor disarms after firing once, so it is re-requested here, but only if
        // cancel has not run.
        if (started) {
            start();
        }
    }

    @Override
    public void start() {
        Sensor sensor = getSensorManager().getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (sensor != null) {
            started = getSensorManager().requestTriggerSensor(this, sensor);
        }
    }

    @Override
    public void cancel() {
        // With no active request there is nothing to cancel, which also covers a phone without the
        // sensor.
        if (started) {
            started = false;
            getSensorManager().cancelTriggerSensor(this, getSensorManager().getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION));
        }
    }
}
