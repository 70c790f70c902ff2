/*
 * Produces a PermissionData result, which reads the permission state only when it is written out;
 * the interval is 0.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.os.Build;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;

public class PermissionMeasurement implements Measurement {
    private final static String TAG = PermissionMeasurement.class.getSimpleName();
    private PermissionData permissionData;

    @Override
    public void start(MeasurementRequest measurementRequest) {
        // Below API level 22 no result is created, so getResult returns null.
        if (Build.VERSION.SDK_INT >= 22) {
            permissionData = new PermissionData();
        }
    }

    @Override
    public MeasurementResult getResult() {
        return permissionData;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.PERMISSION_MEASUREMENT;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
