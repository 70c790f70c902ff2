/*
 * Callback that receives the accuracy reported with a sensor reading.
 */
package com.raltatia.datacollection.measurements.cellular;

public interface AccuracyListener {
    public void setAccuracy(float accuracy);
}
