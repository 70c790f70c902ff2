/*
 * Feeds SignalStrengthMeasurement with signal-strength changes for each telephony manager between
 * start and stop. start chooses the managers, from TelephonyUtils on API 24 and above or the
 * default manager before it, and registers one listener per manager, remembering each in a map.
 * stop walks the same manager list and unregisters each remembered listener. Unlike in the
 * service-state class, the manager list and map are instance fields of the single object from
 * getInstance.
 */
package com.raltatia.datacollection.measurements.listeners;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.cellular.SignalStrengthMeasurement;
import com.raltatia.datacollection.utils.TelephonyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignalStrengthRequirement implements Requirement {

    private static final String TAG = SignalStrengthRequirement.class.getSimpleName();
    private static SignalStrengthRequirement instance;
    /**
     * Set only on the pre-API-24 path; the newer path leaves it untouched.
     */
    private static TelephonyManager telephonyManager;
    private List<TelephonyManager> phoneManagers;
    private Map<TelephonyManager, PhoneStateListener> listeners = new HashMap<>();

    private SignalStrengthRequirement() {}

    public static SignalStrengthRequirement getInstance() {
        if (instance == null) {
            instance = new SignalStrengthRequirement();
        }
        return instance;
    }

    @Override
    public void start() {
        if (Build.VERSION.SDK_INT >= 24) {
            phoneManagers = TelephonyUtils.getPhoneManagers();
        } else {
            // Before API 24 only the default telephony manager is used
            phoneManagers = new ArrayList<>();
            telephonyManager = (TelephonyManager)
                    App.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneManagers.add(telephonyManager);
        }

        registerListeners(phoneManagers);
    }

    private void registerListeners(List<TelephonyManager> phoneManagers) {
        for (final TelephonyManager manager : phoneManagers) {
            PhoneStateListener listener = createListener(manager);
            // LISTEN_SIGNAL_STRENGTHS limits this listener's callbacks to signal-strength changes.
            manager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            this.listeners.put(manager, listener);
        }
    }

    /**
     * Each listener captures its manager so that the measurement knows which manager reported.
     */
    private PhoneStateListener createListener(final TelephonyManager manager) {
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                SignalStrengthMeasurement.update(signalStrength, manager);
            }
        };
    }

    /**
     * A stop before any start finds phoneManagers null and returns without doing anything.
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
