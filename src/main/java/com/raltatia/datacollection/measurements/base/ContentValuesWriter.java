package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;

/**
 * A result that can write its columns under names extended by the provider's key, e.g. once
 * per SIM.
 */
public interface ContentValuesWriter {

    /**
     * Returns the values it was given, with each column name followed by provider.getSuffix().
     */
    ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider);
}
