/*
 * Reports call parameters through CallEventMeasurement.getInstance(). start only fetches that
 * object and getResult returns it, so the data it carries is gathered outside this class.
 */
package com.raltatia.datacollection.measurements.cellular;

import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.listeners.Requirement;
import com.raltatia.datacollection.measurements.listeners.CallStateRequirement;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.base.MultiSimSource;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

import java.util.HashSet;
import java.util.Set;

/**
 * Exposes the shared call-event data as its result, with a new call-state requirement per request.
 */
public class CallParametersMeasurement implements MultiSimSource, Measurement
{
    private static final String TAG = CallParametersMeasurement.class.getSimpleName();
    private CallEventMeasurement parameters;

    @Override
    public void start(MeasurementRequest measurementRequest)
    {
        Logger.log(TAG, "perform()");

        // Nothing is measured here. Until start runs, getResult returns null.
        parameters = CallEventMeasurement.getInstance();
    }

    @Override
    public MeasurementResult getResult()
    {
        return parameters;
    }

    @Override
    public MeasurementType getMeasurementType()
    {
        return MeasurementType.CALL_PARAMETERS;
    }

    @Override
    public int getInterval()
    {
        return 0;
    }

    @Override
    public Set<Requirement> getRequirements()
    {
        // A new set with a new call-state requirement is built on every call.
        Set<Requirement> requirements = new HashSet<>();
        requirements.add(new CallStateRequirement());
        return requirements;
    }
}
