/*
 * Holds a name, a Condition and an event list for a schedule that is built only through its nested
 * Builder. The Builder's setCondition returns the builder so calls can be chained, and build
 * copies the builder's fields across.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.conditions.Condition;

import java.util.ArrayList;
import java.util.List;

public class ConditionSchedule extends ScheduleBase {

    private List<Scheduler.ScheduleEvent> events = new ArrayList<>();
    private final Condition condition;

    private ConditionSchedule(Builder builder) {
        super();
        this.name = builder.name;
        this.condition = builder.condition;
        // The builder's own list object, not a copy, becomes the inherited event list.
        super.events = builder.events;
    }

    public Condition getCondition() {
        return condition;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        String name;
        Condition condition;
        final List<Scheduler.ScheduleEvent> events = new ArrayList<>();

        public Builder setCondition(Condition condition) {
            this.condition = condition;
            return this;
        }

        public ConditionSchedule build() {
            return new ConditionSchedule(this);
        }
    }

}
