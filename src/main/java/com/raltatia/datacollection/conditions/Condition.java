package com.raltatia.datacollection.conditions;

/**
 * The condition under which a ConditionSchedule applies; ConditionSchedule only holds it.
 */
public interface Condition {
}
