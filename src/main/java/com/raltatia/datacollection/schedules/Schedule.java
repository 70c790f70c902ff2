package com.raltatia.datacollection.schedules;

public class Schedule {

    //Receivers and EMPTY implement Schedulable
    Schedulable type;

    Schedule(){}

    /**
     * valueOf throws IllegalArgumentException for names matching no ScheduleEvent constant.
     */
    public Schedule(final String event) {
        this.type = Scheduler.ScheduleEvent.valueOf(event);
    }
}
