package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches POWER_DISCONNECTED when the phone is unplugged.
 */
public class PowerDisconnectedReceiver extends BroadcastMonitor {

    private static PowerDisconnectedReceiver instance;

    private PowerDisconnectedReceiver() {
        super(ScheduleEvent.POWER_DISCONNECTED, Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * The constructor is private, so getInstance is the only way in; being synchronized, it builds
     * a single shared instance even under concurrent calls.
     */
    public static synchronized PowerDisconnectedReceiver getInstance() {
        if (instance == null) {
            instance = new PowerDisconnectedReceiver();
        }
        return instance;
    }
}
