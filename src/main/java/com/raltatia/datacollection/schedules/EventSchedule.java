/*
 * Builds a named schedule from events gathered one at a time by the nested Builder's chainable
 * addEvent and exposed through getEvents.
 */
package com.raltatia.datacollection.schedules;

import java.util.ArrayList;
import java.util.List;

public class EventSchedule extends ScheduleBase {

    private List<Scheduler.ScheduleEvent> events = new ArrayList<>();

    private EventSchedule(Builder builder) {
        super();
        this.name = builder.name;
        // Events passed to addEvent live in complements, which becomes this class's own list read
        // by getEvents. The inherited list gets the builder's separate events list instead.
        this.events = builder.complements;
        super.events = builder.events;
    }

    public List<Scheduler.ScheduleEvent> getEvents() {
        return events;
     }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        String name;
        final List<Scheduler.ScheduleEvent> events = new ArrayList<>();
        final List<Scheduler.ScheduleEvent> complements = new ArrayList<>();

        public Builder addEvent(Scheduler.ScheduleEvent event) {
            complements.add(event);
            return this;
        }

        public EventSchedule build() {
            return new EventSchedule(this);
        }
    }
}
