package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.listeners.Requirement;

import java.util.Set;

/**
 * A measurement fed by phone-state listeners: the call parameters that it needs registered.
 */
public interface MultiSimSource {

    /**
     * Being a Set, it names each requirement only once.
     */
    Set<Requirement> getRequirements();
}
