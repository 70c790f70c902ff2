package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.Monitorable;
import com.raltatia.datacollection.schedules.Schedulable;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.ReceiverRegistry;

/**
 * Monitors one phone event that Android broadcasts: between start and cancel it is registered
 * for the event's actions, and each broadcast that shows the event dispatches it to
 * RoutineManager.
 */
public abstract class BroadcastMonitor extends BroadcastReceiver implements Schedulable, Monitorable {

    private static final String TAG = BroadcastMonitor.class.getSimpleName();

    private final ScheduleEvent event;
    private final String[] actions;

    BroadcastMonitor(ScheduleEvent event, String... actions) {
        this.event = event;
        // start registers for every action given here.
        this.actions = actions;
    }

    /** Whether the broadcast shows this monitor's event; by default every one of its actions does. */
    boolean matches(Intent intent) {
        // Subclasses narrow this when one action carries several states, as the phone-state
        // broadcast does for calls.
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast is logged, whether it matches or not.
        Logger.log(TAG, "onReceive ", intent.getAction(), " for ", event);
        if (matches(intent)) {
            RoutineManager.dispatch(event, intent);
        }
    }

    @Override
    public void start() {
        // ReceiverRegistry is given this same object on both calls, so start and cancel must be
        // called on the same instance.
        ReceiverRegistry.registerReceiver(this, actions);
    }

    @Override
    public void cancel() {
        ReceiverRegistry.unregisterReceiver(this);
    }
}
