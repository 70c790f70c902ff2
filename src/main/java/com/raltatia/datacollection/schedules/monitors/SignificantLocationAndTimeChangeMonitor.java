package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches SIGNIFICANT_LOCATION_AND_TIME_CHANGE when the phone has moved at least 500 m and at
 * least 15 minutes have passed since the last one.
 */
public class SignificantLocationAndTimeChangeMonitor extends LocationMonitor {

    private static SignificantLocationAndTimeChangeMonitor instance;

    private SignificantLocationAndTimeChangeMonitor() {
        // 15 * 60 * 1000L = 900000 ms, the 15 minutes; the L keeps the product a long. 500f is the
        // 500 m.
        super(ScheduleEvent.SIGNIFICANT_LOCATION_AND_TIME_CHANGE, 15 * 60 * 1000L, 500f);
    }

    public static synchronized SignificantLocationAndTimeChangeMonitor getInstance() {
        if (instance == null) {
            instance = new SignificantLocationAndTimeChangeMonitor();
        }
        return instance;
    }
}
