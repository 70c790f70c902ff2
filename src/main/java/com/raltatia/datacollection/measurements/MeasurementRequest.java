package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * What a measurement is started with: a name, the type asked for, the schedule event behind the
 * run (null for a manual run; a condition check sets it to the event it observed), whether the
 * run is periodic, and its time stamp.
 */
public class MeasurementRequest {

    private final String name;
    private final MeasurementType measurementType;
    private ScheduleEvent type;
    private final boolean periodic;
    private long timestamp = System.currentTimeMillis();

    public MeasurementRequest(String name, MeasurementType measurementType, ScheduleEvent type, boolean periodic) {
        this.name = name;
        this.measurementType = measurementType;
        this.type = type;
        this.periodic = periodic;
    }

    /** A one-off request, stamped now. */
    public static MeasurementRequest create() {
        return new MeasurementRequest("", null, null, false);
    }

    public String getName() {
        return name;
    }

    public ScheduleEvent getType() {
        return type;
    }

    public void setType(ScheduleEvent type) {
        this.type = type;
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
