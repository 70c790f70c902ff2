/*
 * Records one triggering event with start and end times in milliseconds, plus an optional name and
 * a list of further events added through the chainable addEvent.
 */
package com.raltatia.datacollection.schedules;

import java.util.ArrayList;
import java.util.List;

public class TriggeredSchedule extends ScheduleBase {

    private List<Scheduler.ScheduleEvent> events = new ArrayList<>();

    private long startMillis;
    private long endMillis;
    private Scheduler.ScheduleEvent event;
    /**
     * Shadows the inherited name, so setName leaves ScheduleBase's name untouched. Likewise,
     * addEvent fills this class's own events list, not the inherited one.
     */
    private String name;

    public TriggeredSchedule(final Scheduler.ScheduleEvent event, final long startMillis, final long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.event = event;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public TriggeredSchedule addEvent(Scheduler.ScheduleEvent event) {
        events.add(event);
        return this;
    }


    public long getStartMillis() { return startMillis; }
    public long getEndMillis() { return endMillis; }
    public List<Scheduler.ScheduleEvent> getEvents() { return events; }
    public Scheduler.ScheduleEvent getEvent() { return event; }
}
