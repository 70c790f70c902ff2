package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

public class CallState implements MeasurementResult
{
    /**
     * This is null until setCallState sees one of the three known states; any other value leaves
     * it unchanged.
     */
    Boolean inCall;

    @Override
    public ContentValues fillValues(ContentValues cv)
    {
        // cv is returned untouched.
        return cv;
    }

    public void setCallState(int callState)
    {

        if (callState == TelephonyManager.CALL_STATE_IDLE)
        {
            inCall = false;
        }
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK ||
                callState == TelephonyManager.CALL_STATE_RINGING)
        {
            inCall = true;
        }
    }

    @Override
    public ScheduleEvent getSchedule()
    {
        return inCall == null ? ScheduleEvent.EMPTY
                : inCall ? ScheduleEvent.CALL_STARTED : ScheduleEvent.CALL_ENDED;
    }
}
