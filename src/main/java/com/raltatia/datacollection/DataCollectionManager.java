package com.raltatia.datacollection;

import com.raltatia.datacollection.measurements.info.DeviceInfo;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.PeriodicSchedule;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.Scheduler;

/**
 * How the app drives background collection: each frequency starts collection, or restarts it, at
 * its rate (kept as DeviceInfo's collection speed); stopCollection cancels every schedule and
 * monitor. While collection runs, the routine runs on a periodic schedule and on every monitored
 * phone event.
 */
public class DataCollectionManager {

    static final String PERIODIC_NAME = "periodic";
    static final int LOW = 1;
    static final int NORMAL = 2;
    static final int HIGH = 3;

    public static void setLowFrequency() {
        startCollection(LOW);
    }

    public static void setNormalFrequency() {
        startCollection(NORMAL);
    }

    public static void setHighFrequency() {
        startCollection(HIGH);
    }

    /** The periodic routine's interval: an hour at LOW, 30 minutes at NORMAL, 15 at HIGH. */
    static long intervalMillis(int speed) {
        // Each step halves the hour: HIGH is 3, so 3600000 / (1 << 2) = 900000 ms.
        return 60 * 60 * 1000L / (1 << (speed - 1));
    }

    private static void startCollection(int speed) {
        // Stopping first keeps the schedules of the previous speed from running alongside the new
        // ones.
        stopCollection();
        // Stored before scheduling, because stopCollection rebuilds the periodic interval it
        // cancels from this value.
        DeviceInfo.setCollectionSpeed(speed);
        RoutineManager.startRequirements();
        Scheduler.start(new PeriodicSchedule(PERIODIC_NAME, intervalMillis(speed), intervalMillis(speed)));
        for (Scheduler.ScheduleEvent event : Scheduler.ScheduleEvent.monitorableEvents()) {
            Scheduler.start(new Schedule(event.name()));
        }
    }

    public static void stopCollection() {
        // The interval comes from the stored speed, so it must still be the speed that collection
        // started with.
        Scheduler.cancel(new PeriodicSchedule(PERIODIC_NAME, 0, intervalMillis(DeviceInfo.getCollectionSpeed())));
        for (Scheduler.ScheduleEvent event : Scheduler.ScheduleEvent.monitorableEvents()) {
            Scheduler.cancel(new Schedule(event.name()));
        }
        RoutineManager.stopRequirements();
    }
}
