package com.raltatia.datacollection.utils;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.raltatia.datacollection.App;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers the library's broadcast receivers with the app's context, each at most once, so that
 * unregistering one that was never registered is harmless.
 */
public class ReceiverRegistry {

    private static final Set<BroadcastReceiver> registered = new HashSet<>();

    public static synchronized void registerReceiver(BroadcastReceiver receiver, String... actions) {
        // add returns false for a receiver that is already registered, so a second call with other
        // actions is ignored; unregister first to change them.
        if (registered.add(receiver)) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            App.context.registerReceiver(receiver, filter);
        }
    }

    public static synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        if (registered.remove(receiver)) {
            App.context.unregisterReceiver(receiver);
        }
    }
}
