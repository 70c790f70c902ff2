/*
 * Collects the cells the phone currently sees, wraps each in a CellMeasurement and stores them in
 * a list shared by all instances. Below API 23 it reads neighbouring-cell info, from API 23 all
 * cell info. The list goes to every registered listener and, for periodic requests, to the
 * MeasurementScheduler. Without location permission the list stays empty but listeners are still
 * notified.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.MeasurementScheduler;
import com.raltatia.datacollection.measurements.base.MeasurementListener;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.base.ScanMeasurement;
import com.raltatia.datacollection.utils.DeviceUtils;
import com.raltatia.datacollection.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CellScanner implements ScanMeasurement {
    private static final String LOG_TAG = CellScanner.class.getSimpleName();

    /**
     * Static and replaced on each start, so getCells returns the result of the most recent run
     * from any instance.
     */
    private static List<MeasurementResult> cells;
    /**
     * Static and replaced on each start.
     */
    private static TelephonyManager telephonyManager;

    /**
     * Static and shared by every instance; the copy-on-write set iterates over a snapshot, so a
     * listener added or removed during notifyListeners does not cause
     * ConcurrentModificationException.
     */
    static Set<MeasurementListener> listeners =
            new CopyOnWriteArraySet<MeasurementListener>();

    @Override
    public void start(MeasurementRequest params) {
        Logger.log(LOG_TAG, "perform()");

        telephonyManager = (TelephonyManager) App.context
                                                 .getSystemService(
                                                         Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();
        String simOperator = telephonyManager.getSimOperator();

        // Fall back to the SIM operator when the network operator is too short
        if (networkOperator.length() < 4) {
            // Example: a three-character network operator is replaced by the SIM operator; four or
            // more characters are kept.
            networkOperator = simOperator;
        }

        // A new list each run, so a caller still holding the previous list keeps the old results.
        cells = new ArrayList<MeasurementResult>();

        if (DeviceUtils.hasLocationPermission()) {
            // A null list from either call leaves the result list empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                List<NeighboringCellInfo> neighbouringCellList =
                        telephonyManager.getNeighboringCellInfo();

                if (null != neighbouringCellList) {
                    for (NeighboringCellInfo info : neighbouringCellList) {
                        cells.add(new CellMeasurement(params, info, networkOperator));
                    }
                }
            } else {
                List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();

                if (null != allCellInfo) {
                    for (CellInfo info : allCellInfo) {
                        cells.add(new CellMeasurement(params, info, networkOperator));
                    }
                }
            }
        }

        notifyListeners();

        // Only periodic requests push results to the scheduler; one-off runs reach consumers
        // through listeners and getCells.
        if (params.isPeriodic()) {
            MeasurementScheduler.getInstance().receiveResults(getCells());
        }
    }

    /**
     * Null before the first start on any instance.
     */
    public List<MeasurementResult> getCells() {
        return cells;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.CELL_SCAN;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    private void notifyListeners() {
        for (MeasurementListener listener : listeners) {
            listener.onCellsUpdated(cells);
        }
    }
}
