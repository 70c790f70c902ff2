package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches SCREEN_ON when the screen turns on.
 */
public class ScreenOnMonitor extends BroadcastMonitor {

    private static ScreenOnMonitor instance;

    private ScreenOnMonitor() {
        super(ScheduleEvent.SCREEN_ON, Intent.ACTION_SCREEN_ON);
    }

    /**
     * Created on the first call; synchronization keeps concurrent first callers from each building
     * their own instance.
     */
    public static synchronized ScreenOnMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenOnMonitor();
        }
        return instance;
    }
}
