package com.raltatia.datacollection.measurements.speed;

/**
 * Told when a speed test has completed and its row can be read from the runner. A stopped test
 * never completes.
 */
public interface SpeedTestFinishedListener {

    /**
     * Called for a completed test only, never after stop().
     */
    void onFinished();
}
