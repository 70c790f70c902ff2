/*
 * Shared name and event list that schedule subclasses fill in.
 */
package com.raltatia.datacollection.schedules;

import java.util.ArrayList;
import java.util.List;

public class ScheduleBase {
    String name;
    List<Scheduler.ScheduleEvent> events = new ArrayList<>();
}
