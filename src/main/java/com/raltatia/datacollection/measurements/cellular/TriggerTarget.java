/*
 * Receives a trigger sensor firing as a triggered flag and a time value.
 */
package com.raltatia.datacollection.measurements.cellular;

public interface TriggerTarget
{
    void setTriggered(boolean triggered);

    void setTime(long time);
}
