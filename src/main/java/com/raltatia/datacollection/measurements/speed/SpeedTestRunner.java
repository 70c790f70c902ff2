/*
 * start creates a SpeedTest for the request and, unless a row already exists, runs runTest on a
 * new thread. runTest starts the pre-test measurements and runs the test's stages, then assembles
 * a SpeedTestRow from the measurements' results and the test's result. The row is kept for the
 * runner's lifetime, so a runner yields at most one completed test. A test that is stopped, by
 * SpeedTest.stop or by a newer test's run, leaves row null and notifies no one.
 */
package com.raltatia.datacollection.measurements.speed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.cellular.CellDataCollector;
import com.raltatia.datacollection.measurements.cellular.CellLocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.LocationData;
import com.raltatia.datacollection.measurements.cellular.LocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.NetworkConnectionType;
import com.raltatia.datacollection.measurements.cellular.NetworkConnectivityMeasurement;
import com.raltatia.datacollection.measurements.cellular.PublicIpData;
import com.raltatia.datacollection.measurements.cellular.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.cellular.TimeRecord;
import com.raltatia.datacollection.measurements.cellular.WifiMeasurement;

/**
 * Runs a speed test on its own thread: first what the phone reports (the pre-test), then the
 * test's stages, each reported to the request's stage listener; when the test completes, its row
 * is ready in getResult() and the finished listener is told, on the main thread. Starting a runner
 * whose test has completed reports ALREADY_COMPLETED.
 */
public class SpeedTestRunner implements Measurement {

    private SpeedTestFinishedListener finishedListener;
    /**
     * Written on the test thread and read by getResult from other threads. Once it is set, start
     * no longer runs a test.
     */
    private volatile SpeedTestRow row;

    public void setFinishedListener(SpeedTestFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    @Override
    public void start(final MeasurementRequest request) {
        // Created even when no run follows, so that ALREADY_COMPLETED reaches the request's
        // listener through the same report path.
        final SpeedTest test = new SpeedTest(request.getStageListener());
        if (row != null) {
            test.report(SpeedTest.Stage.ALREADY_COMPLETED);
            return;
        }
        // A second start while one test runs starts another thread. The newer test's run stops the
        // older test, whose thread then returns without a row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runTest(test, request);
            }
        }, "speedtest").start();
    }

    private void runTest(SpeedTest test, MeasurementRequest request) {
        test.report(SpeedTest.Stage.NOT_STARTED);
        test.report(SpeedTest.Stage.PRE_TEST_RUNNING);
        TimeRecord time = new TimeRecord();
        // The row's time is the request's timestamp, not the moment this thread begins.
        time.setTime(request.getTimestamp());
        LocationMeasurement location = new LocationMeasurement();
        location.start(request);
        NetworkConnectivityMeasurement connection = new NetworkConnectivityMeasurement();
        connection.start(request);
        CellLocationMeasurement cell = new CellLocationMeasurement();
        cell.start(request);
        PublicIpMeasurement publicIp = new PublicIpMeasurement();
        publicIp.start(request);
        WifiMeasurement wifi = new WifiMeasurement((WifiManager) App.context.getSystemService(Context.WIFI_SERVICE), request);

        test.run();
        // After a stop, report emits nothing, and returning here also skips the row,
        // JUST_COMPLETED and the finished callback.
        if (test.isStopped()) {
            return;
        }
        row = new SpeedTestRow(time, (LocationData) location.getResult(), (NetworkConnectionType) connection.getResult(),
                (CellDataCollector) cell.getResult(), (PublicIpData) publicIp.getResult(), wifi, test.getResult());
        test.report(SpeedTest.Stage.JUST_COMPLETED);
        // finishedListener is read when the posted runnable runs on the main thread, so a listener
        // set or cleared before then is the one used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (finishedListener != null) {
                    finishedListener.onFinished();
                }
            }
        });
    }

    /** The completed test's row; null until the test completes. */
    @Override
    public SpeedTestRow getResult() {
        return row;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.SPEED;
    }

    /** The longest that a test's transfers take. */
    @Override
    public int getInterval() {
        // Two transfers of TRANSFER_MS each: 2 * 3000 = 6000 ms. Latency rounds and the pre-test
        // are not counted.
        return (int) (2 * SpeedTest.TRANSFER_MS);
    }
}
