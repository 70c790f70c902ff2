/*
 * start registers a fresh call-state listener on every manager that TelephonyUtils returns and
 * keeps each pair in the map; stop unregisters them all with LISTEN_NONE and empties the map. Each
 * listener writes a direction into the single CallEventMeasurement instance. A manager whose
 * registration throws SecurityException is not kept, and the exception's name and message are set
 * as that instance's error instead.
 */
package com.raltatia.datacollection.measurements.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.cellular.CallEventMeasurement;
import com.raltatia.datacollection.utils.TelephonyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to the call state of each telephony manager and fills the shared CallEventMeasurement:
 * a call that rang first is incoming, one that went off-hook without ringing is outgoing. A
 * listener that may not be registered is recorded as the event's error.
 */
public class CallStateRequirement implements Requirement {

    /**
     * Holds only managers whose registration succeeded, so stop never calls listen on one that
     * failed.
     */
    private final Map<TelephonyManager, PhoneStateListener> listeners = new HashMap<>();

    @Override
    public void start() {
        List<TelephonyManager> phoneManagers = TelephonyUtils.getPhoneManagers();
        for (TelephonyManager manager : phoneManagers) {
            // One listener per manager, so each keeps its own ringing flag.
            PhoneStateListener listener = createListener();
            try {
                manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                listeners.put(manager, listener);
            } catch (SecurityException e) {
                CallEventMeasurement.getInstance().setError(e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    private PhoneStateListener createListener() {
        return new PhoneStateListener() {
            private boolean ringing;

            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                CallEventMeasurement event = CallEventMeasurement.getInstance();
                // RINGING marks the call as incoming, and the OFFHOOK that follows (the answer)
                // keeps IN because ringing is set. Any other state clears the flag, so a later
                // off-hook without ringing counts as OUT.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    ringing = true;
                    event.setDirection(CallEventMeasurement.CallDirection.IN);
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (!ringing) {
                        event.setDirection(CallEventMeasurement.CallDirection.OUT);
                    }
                } else {
                    ringing = false;
                }
            }
        };
    }

    @Override
    public void stop() {
        // LISTEN_NONE detaches each listener from the manager it was registered on; clearing
        // afterwards lets a later start register anew.
        for (Map.Entry<TelephonyManager, PhoneStateListener> entry : listeners.entrySet()) {
            entry.getKey().listen(entry.getValue(), PhoneStateListener.LISTEN_NONE);
        }
        listeners.clear();
    }
}
