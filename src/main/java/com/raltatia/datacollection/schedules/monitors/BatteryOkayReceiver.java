package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches BATTERY_OKAY when the battery is okay again.
 */
public class BatteryOkayReceiver extends BroadcastMonitor {

    private static BatteryOkayReceiver instance;

    /**
     * Private, so that getInstance() hands out one receiver and cancel unregisters the one that
     * start registered.
     */
    private BatteryOkayReceiver() {
        super(ScheduleEvent.BATTERY_OKAY, Intent.ACTION_BATTERY_OKAY);
    }

    public static synchronized BatteryOkayReceiver getInstance() {
        if (instance == null) {
            instance = new BatteryOkayReceiver();
        }
        return instance;
    }
}
