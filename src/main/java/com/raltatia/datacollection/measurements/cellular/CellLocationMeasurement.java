/*
 * Reads cell information from TelephonyManager into CellDataCollector results, for the default
 * manager and for each SIM's manager. start builds a single collector for the lazily obtained
 * default manager. setTelephonyManagers rebuilds a static map that holds one collector per given
 * manager. Both paths fill a collector from getAllCellInfo only on API levels above JELLY_BEAN and
 * only when DeviceUtils.isCellInfoAllowed permits it. getResult returns the collector built by
 * start, or else the map entry for the default manager.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.utils.DeviceUtils;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.base.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellLocationMeasurement implements Measurement, MultiSimMeasurement {
    private static final String TAG = CellLocationMeasurement.class.getSimpleName();
    /**
     * Set by start, or by getResult from the map when start has not run. After that, a later
     * setTelephonyManagers call does not replace it.
     */
    private CellDataCollector measurement;

    /**
     * Static and lazily created, so all instances share the first manager obtained from
     * App.context.
     */
    private static TelephonyManager telephonyManager;

    /**
     * Static and shared across instances. It is cleared and refilled on every setTelephonyManagers
     * call.
     */
    private static Map<TelephonyManager, MeasurementResult> measurementsByManager = new HashMap<>();

    @Override
    public void start(MeasurementRequest request) {
        Logger.log(TAG, "perform()");
        measurement = new CellDataCollector(getTelephonyManager());
        // JELLY_BEAN is API 16, so this needs 17 or higher, matching @TargetApi(17) on
        // fetchAllCellInfo. Below that, the collector gets no cell info.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // The static field was just filled by getTelephonyManager, so it is not null here.
            fetchAllCellInfo(telephonyManager, measurement);
        }
    }

    /**
     * Passes all cell info reported by the manager to the collector, if the device check allows it.
     */
    @TargetApi(17)
    private boolean fetchAllCellInfo(TelephonyManager telephonyManager, CellDataCollector cellDataCollector) {
        boolean hasCellCollection = false;
        if (DeviceUtils.isCellInfoAllowed()) {
            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            // A null or empty list leaves the collector untouched and yields false. Both callers
            // ignore the return value.
            hasCellCollection = (cellInfoList != null && cellInfoList.size() > 0);

            if (hasCellCollection) {
                cellDataCollector.readCellInfo(cellInfoList);
            }
        }
        return hasCellCollection;
    }

    private boolean hasMeasurements() {
        return measurementsByManager != null && !measurementsByManager.isEmpty();
    }

    private TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        return telephonyManager;
    }

    @Override
    public MeasurementResult getResult() {
        // Falls back to the multi-SIM result for the default manager only when start() has not
        // set a collector. That lookup depends on TelephonyManager equality.
        if (measurement == null && hasMeasurements()) {
            // The cast holds because setTelephonyManagers only stores CellDataCollector values. If
            // no key equals the default manager, get returns null and the result stays null.
            measurement = (CellDataCollector) measurementsByManager.get(getTelephonyManager());
        }

        return measurement;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.CURRENT_CELL_LOC;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    @Override
    public void setTelephonyManagers(MeasurementRequest request, List<TelephonyManager> tmList) {
        CellDataCollector cellDataCollector;
        // Clearing drops the collectors from the previous call. Because getManagerMeasurements
        // hands out this same map, holders of it see the refill.
        measurementsByManager.clear();
        for (TelephonyManager telephonyManager : tmList) {
            cellDataCollector = new CellDataCollector(telephonyManager);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                fetchAllCellInfo(telephonyManager, cellDataCollector);
            }
            measurementsByManager.put(telephonyManager, cellDataCollector);
        }
    }

    @Override
    public Map<TelephonyManager, MeasurementResult> getManagerMeasurements() {
        return measurementsByManager;
    }
}
