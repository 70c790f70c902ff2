/*
 * Reads call state in one of two ways: from the default TelephonyManager in start, or per SIM from
 * the list given to setTelephonyManagers, which rebuilds measurementsByManager with one CallState
 * per manager. getResult prefers the CallState built by start. It falls back to the map entry for
 * the default manager only when start has not run. getManagerMeasurements returns the live map, so
 * callers see each later rebuild.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.base.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call state from the default TelephonyManager, with a per-SIM map of call states filled by
 * setTelephonyManagers.
 */
public class PhoneCallMeasurement implements MultiSimMeasurement, Measurement
{
    private static final String TAG = PhoneCallMeasurement.class.getSimpleName();
    private CallState callState;
    private TelephonyManager telephonyManager;
    private Map<TelephonyManager, MeasurementResult> measurementsByManager = new HashMap<>();

    @Override
    public void start(MeasurementRequest measurementRequest)
    {
        // A new CallState is made per start; if no telephony service is returned, it stays unset
        // and reports EMPTY.
        callState = new CallState();
        Logger.log(TAG, "perform()");

        if (getTelephonyManager() != null)
            callState.setCallState(getTelephonyManager().getCallState());
    }

    private boolean hasManagers()
    {
        return measurementsByManager != null && !measurementsByManager.isEmpty();
    }

    private TelephonyManager getTelephonyManager()
    {
        // The manager is fetched on first use and cached for later calls.
        if (telephonyManager == null)
        {
            telephonyManager = (TelephonyManager) App.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        return telephonyManager;
    }

    @Override
    public MeasurementResult getResult()
    {
        if (callState == null)
        {
            if (hasManagers())
            {
                // If the default manager is not a key in the map, this yields null and getResult
                // returns null.
                callState = (CallState) measurementsByManager.get(getTelephonyManager());
            }
        }

        return callState;
    }

    @Override
    public MeasurementType getMeasurementType()
    {
        return MeasurementType.CALL_IN_OUT;
    }

    @Override
    public int getInterval()
    {
        return 0;
    }

    @Override
    public void setTelephonyManagers(
            MeasurementRequest request, List<TelephonyManager> telephonyManagers)
    {
        // The map is cleared first so managers from an earlier call do not remain.
        measurementsByManager.clear();
        for (TelephonyManager telephonyManager : telephonyManagers)
        {
            CallState managerCallState = new CallState();
            // Each state is read once here; later changes are not seen until setTelephonyManagers
            // is called again.
            managerCallState.setCallState(telephonyManager.getCallState());
            measurementsByManager.put(telephonyManager, managerCallState);
        }
    }

    @Override
    public Map<TelephonyManager, MeasurementResult> getManagerMeasurements()
    {
        return measurementsByManager;
    }
}
