package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementRequest;

import java.util.List;
import java.util.Map;

/**
 * A measurement taken once per SIM, each through its own TelephonyManager.
 */
public interface MultiSimMeasurement {

    void setTelephonyManagers(MeasurementRequest request, List<TelephonyManager> managers);

    /**
     * The results keyed by the TelephonyManager of the SIM that each one was taken on.
     */
    Map<TelephonyManager, MeasurementResult> getManagerMeasurements();
}
