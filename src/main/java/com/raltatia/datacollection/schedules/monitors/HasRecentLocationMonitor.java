package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches HAS_RECENT_LOCATION whenever a new location comes in.
 */
public class HasRecentLocationMonitor extends LocationMonitor {

    private static HasRecentLocationMonitor instance;

    private HasRecentLocationMonitor() {
        // A minTime and minDistance of 0 take every passive location, so each fix dispatches.
        super(ScheduleEvent.HAS_RECENT_LOCATION, 0, 0);
    }

    public static synchronized HasRecentLocationMonitor getInstance() {
        if (instance == null) {
            instance = new HasRecentLocationMonitor();
        }
        return instance;
    }
}
