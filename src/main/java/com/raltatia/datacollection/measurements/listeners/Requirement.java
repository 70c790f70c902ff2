/*
 * Contract for a data source that start switches on and stop switches off.
 */
package com.raltatia.datacollection.measurements.listeners;

public interface Requirement {
    void start();
    void stop();
}
