/*
 * Turns connectivity-change broadcasts into the WIFI_CONNECTED schedule event. A single lazily
 * created instance gives BroadcastMonitor that event and CONNECTIVITY_ACTION, and matches accepts
 * only an intent whose network-info extra describes a connected Wi-Fi network.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches WIFI_CONNECTED when the phone connects to a Wi-Fi network.
 */
public class WifiConnectedMonitor extends BroadcastMonitor {

    private static WifiConnectedMonitor instance;

    private WifiConnectedMonitor() {
        super(ScheduleEvent.WIFI_CONNECTED, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Synchronized, so two threads making the first call at once still share one instance.
     */
    public static synchronized WifiConnectedMonitor getInstance() {
        if (instance == null) {
            instance = new WifiConnectedMonitor();
        }
        return instance;
    }

    @Override
    boolean matches(Intent intent) {
        NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // A missing extra fails the null check, and a connected mobile network fails the type
        // check, so neither yields the event.
        boolean wifiConnected = network != null && network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnected();
        return wifiConnected;
    }
}
