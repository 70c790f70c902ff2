/*
 * Turns Wi-Fi state broadcasts into the WIFI_OFF schedule event. A single instance listens for
 * WIFI_STATE_CHANGED_ACTION and matches only the disabled state.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

/**
 * Dispatches WIFI_OFF when the Wi-Fi radio is switched off.
 */
public class WifiOffMonitor extends BroadcastMonitor {

    private static WifiOffMonitor instance;

    private WifiOffMonitor() {
        super(ScheduleEvent.WIFI_OFF, WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public static synchronized WifiOffMonitor getInstance() {
        if (instance == null) {
            instance = new WifiOffMonitor();
        }
        return instance;
    }

    @Override
    boolean matches(Intent intent) {
        // A missing extra reads as -1, which never matches, and the DISABLING transition does not
        // match either.
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_DISABLED;
    }
}
