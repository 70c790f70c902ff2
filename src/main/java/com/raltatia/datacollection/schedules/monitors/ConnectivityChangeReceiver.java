package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.raltatia.datacollection.schedules.Monitorable;
import com.raltatia.datacollection.schedules.Schedulable;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.ReceiverRegistry;

/**
 * Its own start and cancel register and unregister it with ReceiverRegistry.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver implements Schedulable, Monitorable {

    private static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

    /**
     * Only logs; a broadcast triggers no other work here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "onReceive");
    }

    @Override
    public void start() {
        // cancel unregisters this same object, so it must be called on the instance that was
        // started.
        ReceiverRegistry.registerReceiver(this);
    }

    @Override
    public void cancel() {
        ReceiverRegistry.unregisterReceiver(this);
    }
}
