package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches DEVICE_SHUTDOWN when the phone shuts down.
 */
public class DeviceShutdownMonitor extends BroadcastMonitor {

    private static DeviceShutdownMonitor instance;

    /**
     * Private, so that getInstance() hands out one receiver and cancel unregisters the one that
     * start registered.
     */
    private DeviceShutdownMonitor() {
        super(ScheduleEvent.DEVICE_SHUTDOWN, Intent.ACTION_SHUTDOWN);
    }

    public static synchronized DeviceShutdownMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceShutdownMonitor();
        }
        return instance;
    }
}
