package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.Monitorable;
import com.raltatia.datacollection.schedules.Schedulable;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches DEVICE_BOOT when the phone has booted. Android hands the boot broadcast only to a
 * receiver declared in the manifest, so start and cancel enable and disable that declared
 * component.
 */
public class BootReceiver extends BroadcastReceiver implements Schedulable, Monitorable {

    /**
     * The instance that start and cancel use. The boot broadcast goes to the declared component,
     * not through this object.
     */
    private static BootReceiver instance;

    public static synchronized BootReceiver getInstance() {
        if (instance == null) {
            instance = new BootReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action sent to the component is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Set before dispatch because, after a boot, this receiver may be the first code to
            // run in the process, and the routine's database and services read App.context.
            App.context = context.getApplicationContext();
            RoutineManager.dispatch(ScheduleEvent.DEVICE_BOOT, intent);
        }
    }

    @Override
    public void start() {
        setEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    @Override
    public void cancel() {
        setEnabled(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setEnabled(int state) {
        App.context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(App.context, BootReceiver.class), state, PackageManager.DONT_KILL_APP);
    }
}
