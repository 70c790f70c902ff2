/*
 * Battery reading whose schedule event is POWER_CONNECTED when the inherited plugged value is
 * nonzero, otherwise POWER_DISCONNECTED.
 */
package com.raltatia.datacollection.measurements.cellular;

import com.raltatia.datacollection.schedules.Scheduler;

public class BatteryData extends BatteryState {
    @Override
    public Scheduler.ScheduleEvent getSchedule() {
        return (plugged != 0)? Scheduler.ScheduleEvent.POWER_CONNECTED : Scheduler.ScheduleEvent.POWER_DISCONNECTED;
    }
}
