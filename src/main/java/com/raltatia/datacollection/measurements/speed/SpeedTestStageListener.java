package com.raltatia.datacollection.measurements.speed;

/**
 * Told of each stage of a speed test as it begins, with the live result; called on the test's
 * own thread, not the UI thread.
 */
public interface SpeedTestStageListener {

    /**
     * Listeners that touch views must post to the main thread themselves.
     */
    void onStageChanged(SpeedTestResult result, SpeedTest.Stage stage);
}
