package com.raltatia.datacollection.measurements.listeners;

/**
 * Implemented here by listener registrations: start() registers the telephony listeners and stop()
 * unregisters them.
 */
public interface CallParameter {
    void start();
    void stop();
}
