package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches SCREEN_OFF when the screen turns off.
 */
public class ScreenOffMonitor extends BroadcastMonitor {

    private static ScreenOffMonitor instance;

    private ScreenOffMonitor() {
        // The event it dispatches and the broadcast action it listens for are fixed here; only
        // getInstance creates one.
        super(ScheduleEvent.SCREEN_OFF, Intent.ACTION_SCREEN_OFF);
    }

    public static synchronized ScreenOffMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenOffMonitor();
        }
        return instance;
    }
}
