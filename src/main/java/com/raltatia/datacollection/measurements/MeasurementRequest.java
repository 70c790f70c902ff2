package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.speed.SpeedTestStageListener;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * What a measurement is started with: a name, the type asked for, the schedule event behind the
 * run (null for a manual run; a condition check sets it to the event it observed), whether the
 * run is periodic, its time stamp, and for a speed test the listener of its stages.
 */
public class MeasurementRequest {

    private final String name;
    private final MeasurementType measurementType;
    /**
     * Not final, because MeasurementClass.setRequest replaces it with the event that the check
     * observed.
     */
    private ScheduleEvent type;
    private final boolean periodic;
    /**
     * Stamped at construction; DeviceOnOff and Location results take their time from this value,
     * not from the clock.
     */
    private long timestamp = System.currentTimeMillis();
    private SpeedTestStageListener stageListener;

    public MeasurementRequest(String name, MeasurementType measurementType, ScheduleEvent type, boolean periodic) {
        this.name = name;
        this.measurementType = measurementType;
        this.type = type;
        this.periodic = periodic;
    }

    /** A one-off request, stamped now. */
    public static MeasurementRequest create() {
        // Only the time stamp is set; the measurement type and the event stay null.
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

    public SpeedTestStageListener getStageListener() {
        return stageListener;
    }

    public void setStageListener(SpeedTestStageListener stageListener) {
        this.stageListener = stageListener;
    }
}
