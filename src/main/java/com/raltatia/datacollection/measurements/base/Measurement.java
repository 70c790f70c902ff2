package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;

/**
 * One measurement: started with a request, its result is read getInterval() ms later.
 */
public interface Measurement {

    /**
     * The result is read getInterval() ms after this; with 0 it is read at once.
     */
    void start(MeasurementRequest request);

    /**
     * May be null before start.
     */
    MeasurementResult getResult();

    MeasurementType getMeasurementType();

    /** How long to wait, in ms, between start and reading the result. */
    int getInterval();
}
