package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches BATTERY_LOW when the battery runs low.
 */
public class BatteryLowReceiver extends BroadcastMonitor {

    private static BatteryLowReceiver instance;

    /**
     * Private, so that getInstance() hands out one receiver and cancel unregisters the one that
     * start registered.
     */
    private BatteryLowReceiver() {
        super(ScheduleEvent.BATTERY_LOW, Intent.ACTION_BATTERY_LOW);
    }

    public static synchronized BatteryLowReceiver getInstance() {
        if (instance == null) {
            instance = new BatteryLowReceiver();
        }
        return instance;
    }
}
