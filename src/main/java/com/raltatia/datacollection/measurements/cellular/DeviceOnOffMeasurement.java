package com.raltatia.datacollection.measurements.cellular;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Whether the device is on: while this code runs it is, so the result shows DEVICE_BOOT, with
 * the time of the request.
 */
public class DeviceOnOffMeasurement implements Measurement {

    private TimeRecord result;

    @Override
    public void start(MeasurementRequest request) {
        // getSchedule is overridden so the result shows DEVICE_BOOT, whatever TimeRecord itself
        // returns.
        result = new TimeRecord() {
            @Override
            public ScheduleEvent getSchedule() {
                return ScheduleEvent.DEVICE_BOOT;
            }
        };
        // The request's time, not now, so the row matches the moment the run was asked for.
        result.setTime(request.getTimestamp());
    }

    @Override
    public MeasurementResult getResult() {
        return result;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.DEVICE_ON_OFF;
    }

    @Override
    public int getInterval() {
        // The result is ready as soon as start returns.
        return 0;
    }
}
