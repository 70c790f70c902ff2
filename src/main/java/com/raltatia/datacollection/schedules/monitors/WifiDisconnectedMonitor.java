/*
 * Turns connectivity-change broadcasts into the WIFI_DISCONNECTED schedule event. It runs the same
 * Wi-Fi test as the connected monitor on CONNECTIVITY_ACTION intents and inverts the answer.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches WIFI_DISCONNECTED when the connectivity changes and Wi-Fi is not connected.
 */
public class WifiDisconnectedMonitor extends BroadcastMonitor {

    private static WifiDisconnectedMonitor instance;

    private WifiDisconnectedMonitor() {
        super(ScheduleEvent.WIFI_DISCONNECTED, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public static synchronized WifiDisconnectedMonitor getInstance() {
        if (instance == null) {
            instance = new WifiDisconnectedMonitor();
        }
        return instance;
    }

    @Override
    boolean matches(Intent intent) {
        NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        boolean wifiConnected = network != null && network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnected();
        // Any broadcast that fails the connected test matches: a missing extra, a Wi-Fi network
        // that is not connected, or a broadcast about a mobile network, whatever Wi-Fi's own state
        // is.
        return !wifiConnected;
    }
}
