/*
 * Gates the significant-motion measurement by API level. On API 18 (JELLY_BEAN_MR2) and later, it
 * starts a shared SignificantMotionMeasurement and reports that measurement's interval. Below API
 * 18, start does nothing and the interval is 0. It returns no result of its own.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.os.Build;

import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

public class SignificantMotionController implements Measurement {

    /**
     * Created on first use and shared by all controllers.
     */
    private static SignificantMotionMeasurement measurement;
    private static final String tag = SignificantMotionController.class.getSimpleName();

    private SignificantMotionMeasurement getMeasurement() {
        if (measurement == null) {
            measurement = new SignificantMotionMeasurement();
        }
        return measurement;
    }

    @Override
    public void start(MeasurementRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getMeasurement().start(request);
        }
    }

    @Override
    public MeasurementResult getResult() {
        return null;
    }

    @Override
    public int getInterval() {
        // Gives 2000 on API 18 and later, taken from SignificantMotionMeasurement, and 0 on older
        // devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getMeasurement().getInterval() : 0;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.SIGNIFICANT_MOTION;
    }
}
