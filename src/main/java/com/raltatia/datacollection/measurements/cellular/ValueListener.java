/*
 * Receives a sensor reading's value, with accuracy coming through AccuracyListener.
 */
package com.raltatia.datacollection.measurements.cellular;

public interface ValueListener extends AccuracyListener {
    public void setValue(float value);
}
