package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;

/**
 * A scan that yields a list of results (cells, access points) and hands them on itself.
 */
public interface ScanMeasurement {

    /**
     * Unlike Measurement, there is no getResult(); the list is passed on by the scan itself.
     */
    void start(MeasurementRequest request);

    MeasurementType getMeasurementType();

    int getInterval();
}
