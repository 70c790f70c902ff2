package com.raltatia.datacollection.schedules;

/**
 * Marker for schedulables whose events can be monitored.
 */
public interface Monitorable {

}
