/*
 * Keeps one ServiceStateData per TelephonyManager in a static map, filled by the static update
 * method whenever a new ServiceState arrives for a manager. update reuses that manager's object or
 * creates and stores one, then makes it the current source. As a result, getResult returns the
 * data of whichever manager reported last. start and setTelephonyManagers do nothing, and
 * getManagerMeasurements exposes the map itself for per-manager results.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.listeners.Requirement;
import com.raltatia.datacollection.measurements.listeners.ServiceStateRequirement;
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

public class ServiceStateMeasurement implements MultiSimSource, MultiSimMeasurement, Measurement {

    /**
     * Starts as an empty ServiceStateData, so a result requested before any update writes null in
     * every column.
     */
    private static ServiceStateData currentSource;
    private static Map<TelephonyManager, MeasurementResult> sourcesByManager;
    private static final String tag = ServiceStateMeasurement.class.getSimpleName();

    static {

        currentSource = new ServiceStateData();
        sourcesByManager = new HashMap<TelephonyManager, MeasurementResult>();
    }

    @Override
    public void start(MeasurementRequest request) {
    }

    @Override
    public MeasurementResult getResult() {
        return currentSource;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.SERVICE_STATE;
    }

    @Override
    public Set<Requirement> getRequirements() {
        // Built fresh on each call and holds the ServiceStateRequirement singleton.
        HashSet<Requirement> requirements = new HashSet<>();
        requirements.add(ServiceStateRequirement.getInstance());
        return requirements;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    @Override
    public void setTelephonyManagers(MeasurementRequest request, List<TelephonyManager> managers) {
    }

    @Override
    public Map<TelephonyManager, MeasurementResult> getManagerMeasurements() {
        return sourcesByManager;
    }

    /**
     * Objects are reused per manager, so a result obtained earlier for the same manager shows the
     * new state after this call. For example, updates from managers A then B leave currentSource
     * on B's data; a later update from A switches it back to A's updated object.
     */
    public static void update(ServiceState serviceState, TelephonyManager telephonyManager) {
        if (sourcesByManager.containsKey(telephonyManager)) {
            ServiceStateData serviceStateData = (ServiceStateData) sourcesByManager.get(telephonyManager);
            serviceStateData.setServiceState(serviceState);
            currentSource = serviceStateData;
        } else {
            ServiceStateData serviceStateData = new ServiceStateData();
            serviceStateData.setServiceState(serviceState);
            sourcesByManager.put(telephonyManager, serviceStateData);
            currentSource = serviceStateData;
        }
    }
}
