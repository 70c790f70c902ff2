package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches CALL_ENDED when the phone is idle again after a call.
 */
public class CallEndedMonitor extends BroadcastMonitor {

    private static CallEndedMonitor instance;

    private CallEndedMonitor() {
        super(ScheduleEvent.CALL_ENDED, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    public static synchronized CallEndedMonitor getInstance() {
        if (instance == null) {
            instance = new CallEndedMonitor();
        }
        return instance;
    }

    @Override
    boolean matches(Intent intent) {
        // Ringing and off-hook broadcasts are ignored. A missing state extra gives null, which
        // never matches. An unanswered call that goes back to idle also dispatches.
        return TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
