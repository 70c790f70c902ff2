package com.raltatia.datacollection.routines;

/**
 * The extras that a routine's intent carries.
 */
public class RoutineExtras {

    /** The name of the schedule that dispatched the routine. */
    public static final String NAME = "routine_name";
}
