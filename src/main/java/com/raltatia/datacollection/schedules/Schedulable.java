package com.raltatia.datacollection.schedules;

/**
 * Contract for anything a schedule can start and later stop through cancel.
 */
public interface Schedulable {

    void start();

    void cancel();

}
