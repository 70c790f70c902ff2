/*
 * Keeps ServiceStateMeasurement fed with service-state changes for each telephony manager while
 * started. start picks the managers, from TelephonyUtils on API 24 and above or the single default
 * manager below it. It registers one listener per manager and records each in a map, and stop uses
 * that map to unregister them. The manager list and map are static and shared through the single
 * instance from getInstance.
 */
package com.raltatia.datacollection.measurements.listeners;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.cellular.ServiceStateMeasurement;
import com.raltatia.datacollection.utils.TelephonyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStateRequirement implements Requirement {

    private static final String TAG = ServiceStateRequirement.class.getSimpleName();
    private static List<TelephonyManager> phoneManagers;
    private static ServiceStateRequirement instance;
    /**
     * One listener per manager, kept so that stop can pass the same object with LISTEN_NONE.
     */
    private static Map<TelephonyManager, PhoneStateListener> listeners = new HashMap<>();

    private ServiceStateRequirement() {
    }


    public static ServiceStateRequirement getInstance() {
        if (instance == null) {
            instance = new ServiceStateRequirement();
        }
        return instance;
    }

    @Override
    public void start() {
        if (Build.VERSION.SDK_INT >= 24) {
            phoneManagers = TelephonyUtils.getPhoneManagers();
        } else {
            phoneManagers = new ArrayList<>();
            TelephonyManager telephonyManager = (TelephonyManager)
                    App.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneManagers.add(telephonyManager);
        }

        registerListeners(phoneManagers);

    }

    private void registerListeners(List<TelephonyManager> phoneManagers) {
        for (final TelephonyManager manager : phoneManagers) {
            PhoneStateListener listener = createListener(manager);
            manager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
            this.listeners.put(manager, listener);
        }
    }

    /**
     * Each listener captures its own manager, so each update arrives together with the manager
     * that reported it.
     */
    private PhoneStateListener createListener(final TelephonyManager manager) {
        return new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                ServiceStateMeasurement.update(serviceState, manager);
            }
        };
    }

    /**
     * Does nothing before start has run, since phoneManagers is still null; the map entries are
     * left in place.
     */
    @Override
    public void stop() {
        if (phoneManagers != null) {
            for (TelephonyManager manager : phoneManagers) {
                PhoneStateListener listener = listeners.get(manager);
                if (listener != null) {
                    manager.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
    }
}
