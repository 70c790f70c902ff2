package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches CALL_STARTED when a call goes off-hook.
 */
public class CallStartedMonitor extends BroadcastMonitor {

    private static CallStartedMonitor instance;

    private CallStartedMonitor() {
        super(ScheduleEvent.CALL_STARTED, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    public static synchronized CallStartedMonitor getInstance() {
        if (instance == null) {
            instance = new CallStartedMonitor();
        }
        return instance;
    }

    @Override
    boolean matches(Intent intent) {
        // Off-hook comes for an outgoing call and for an answered one. Ringing and idle are
        // ignored.
        return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
