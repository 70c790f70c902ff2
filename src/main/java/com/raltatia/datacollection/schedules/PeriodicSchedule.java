/*
 * Describes a named repeating schedule by its start delay and repeat interval in milliseconds.
 */
package com.raltatia.datacollection.schedules;

public class PeriodicSchedule extends Schedule {

    private final long delayMillis;
    private final long intervalMillis;
    private final String name;

    public PeriodicSchedule(final String name, final long delayMillis, final long intervalMillis) {
        // Tagging the type PERIODIC makes Scheduler hand this object to PeriodicReceiver instead
        // of calling the event's own start or cancel.
        this.type = Scheduler.ScheduleEvent.PERIODIC;
        this.delayMillis = delayMillis;
        this.intervalMillis = intervalMillis;
        this.name = name;
    }

    public long getDelayMillis() { return delayMillis; }
    public long getIntervalMillis() { return intervalMillis; }
    public String getName() { return name; }
}
