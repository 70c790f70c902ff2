/*
 * Turns Wi-Fi state broadcasts into the WIFI_ON schedule event. A single instance listens for
 * WIFI_STATE_CHANGED_ACTION and matches only the enabled state.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches WIFI_ON when the Wi-Fi radio is switched on.
 */
public class WifiOnMonitor extends BroadcastMonitor {

    private static WifiOnMonitor instance;

    private WifiOnMonitor() {
        super(ScheduleEvent.WIFI_ON, WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public static synchronized WifiOnMonitor getInstance() {
        if (instance == null) {
            instance = new WifiOnMonitor();
        }
        return instance;
    }

    @Override
    boolean matches(Intent intent) {
        // A missing extra reads as -1, which never matches, and the ENABLING transition does not
        // match either.
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED;
    }
}
