package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches POWER_CONNECTED when the phone is plugged in.
 */
public class PowerConnectedReceiver extends BroadcastMonitor {

    private static PowerConnectedReceiver instance;

    private PowerConnectedReceiver() {
        super(ScheduleEvent.POWER_CONNECTED, Intent.ACTION_POWER_CONNECTED);
    }

    /**
     * Synchronized so that two first calls at once still create just one instance, which every
     * caller then shares.
     */
    public static synchronized PowerConnectedReceiver getInstance() {
        if (instance == null) {
            instance = new PowerConnectedReceiver();
        }
        return instance;
    }
}
