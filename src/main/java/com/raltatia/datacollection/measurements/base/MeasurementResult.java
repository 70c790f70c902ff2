package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.schedules.Scheduler;

/**
 * The result of a measurement: its columns, and the schedule event that it shows, if any.
 */
public interface MeasurementResult {

    ContentValues fillValues(ContentValues values);

    /**
     * Results that mark no event return ScheduleEvent.EMPTY, as cells and data usage do.
     */
    Scheduler.ScheduleEvent getSchedule();
}
