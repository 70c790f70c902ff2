package com.raltatia.datacollection.schedules.monitors;

import android.os.Handler;
import android.os.Looper;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.Monitorable;
import com.raltatia.datacollection.schedules.Schedulable;
import com.raltatia.datacollection.schedules.Scheduler;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * No broadcast tells that a location is missing, so this checks every CHECK_MS, while started,
 * and dispatches LACKS_RECENT_LOCATION when the phone has no recent location.
 */
public class LacksRecentLocationMonitor implements Schedulable, Monitorable {

    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    static final long CHECK_MS = 10 * 60 * 1000L;

    private static LacksRecentLocationMonitor instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Dispatches only while its event is active, but re-posts either way, so the check
            // keeps running until cancel.
            if (Scheduler.isActive(ScheduleEvent.LACKS_RECENT_LOCATION)) {
                RoutineManager.dispatch(ScheduleEvent.LACKS_RECENT_LOCATION, null);
            }
            handler.postDelayed(this, CHECK_MS);
        }
    };

    public static synchronized LacksRecentLocationMonitor getInstance() {
        if (instance == null) {
            instance = new LacksRecentLocationMonitor();
        }
        return instance;
    }

    @Override
    public void start() {
        // Removing first keeps a repeated start from queuing a second loop. The first check comes
        // CHECK_MS after start, not at once.
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_MS);
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(check);
    }
}
