package com.raltatia.datacollection.schedules;

/**
 * Named as REFRESH_BASE_ROUTINES' receiver class; start and cancel do nothing.
 */
public class NoOpSchedulable implements Schedulable {

    private static final String TAG = NoOpSchedulable.class.getSimpleName();

    @Override
    public void start() {
        // Nothing to be done here.
    }

    @Override
    public void cancel() {
        // Nothing to be done here
    }
}
