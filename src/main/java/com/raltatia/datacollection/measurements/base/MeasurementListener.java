package com.raltatia.datacollection.measurements.base;

import java.util.List;

/**
 * Told of every cell scan's list.
 */
public interface MeasurementListener {

    /**
     * Each entry is one cell, serving or neighbouring.
     */
    void onCellsUpdated(List<MeasurementResult> cells);
}
