/*
 * Keeps one SignalStrengthData per TelephonyManager in a static map that the static update method
 * fills as new SignalStrength readings arrive. update reuses or creates the manager's data object,
 * refreshes it with the reading and the manager's network type, and makes it current. As a result,
 * getResult returns the reading of whichever manager reported last. start and setTelephonyManagers
 * do nothing, and getManagerMeasurements hands out the map itself.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.listeners.Requirement;
import com.raltatia.datacollection.measurements.listeners.SignalStrengthRequirement;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.base.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.base.MultiSimSource;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignalStrengthMeasurement implements MultiSimSource, MultiSimMeasurement, Measurement {

    /**
     * An empty SignalStrengthData until the first update, so early results have null in every
     * column.
     */
    private static SignalStrengthData currentData;
    private static Map<TelephonyManager, MeasurementResult> sourcesByManager;
    private static final String tag = SignalStrengthMeasurement.class.getSimpleName();

    static {
        currentData = new SignalStrengthData();
        sourcesByManager = new HashMap<TelephonyManager, MeasurementResult>();
    }

    public void start(MeasurementRequest request) {
    }

    /**
     * Returns the shared current object, so a caller holding it sees later readings from the same
     * manager.
     */
    public MeasurementResult getResult() {
        return currentData;
    }

    public MeasurementType getMeasurementType() {
        return MeasurementType.SIGNAL_STRENGTH;
    }

    public Set<Requirement> getRequirements() {
        HashSet<Requirement> requirements = new HashSet<>();
        // The requirement comes from SignalStrengthRequirement, which ServiceStateMeasurement does
        // not use.
        requirements.add(SignalStrengthRequirement.getInstance());
        return requirements;
    }

    public int getInterval() {
        return 0;
    }

    public void setTelephonyManagers(MeasurementRequest request, List<TelephonyManager> managers) {
    }

    public Map<TelephonyManager, MeasurementResult> getManagerMeasurements() {
        return sourcesByManager;
    }

    /**
     * For example, readings from manager A, then B, then A again leave currentData on A's object,
     * which now holds A's latest reading and network type. B's entry stays in the map with its
     * last values.
     */
    public static void update(SignalStrength signalStrength, TelephonyManager telephonyManager) {
        if (sourcesByManager.containsKey(telephonyManager)) {
            SignalStrengthData signalStrengthData = (SignalStrengthData) sourcesByManager.get(telephonyManager);
            signalStrengthData.update(signalStrength, telephonyManager);
            currentData = signalStrengthData;
        } else {
            SignalStrengthData signalStrengthData = new SignalStrengthData();
            signalStrengthData.update(signalStrength, telephonyManager);
            sourcesByManager.put(telephonyManager, signalStrengthData);
            currentData = signalStrengthData;
        }
    }

}
