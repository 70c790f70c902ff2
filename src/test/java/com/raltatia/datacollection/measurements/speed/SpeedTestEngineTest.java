/*
 * Runs complete speed tests through SpeedTestRunner against a local SpeedTestServer that each test
 * starts and whose URL it hands to LibraryTestSupport.useServer. startTest wires a stage listener
 * that records every stage, collects the stages that report an error, keeps the latest live result
 * and opens the downloading latch at DL_RUNNING. It also wires a finished listener that opens the
 * finished latch. awaitFinished pumps the main looper while it waits, because the finished
 * callback arrives there. The tests check the full stage sequence and storage in SpeedDatabase, a
 * refused upload, a stop during download and the speed table's upgrade statements, and tearDown
 * stops the server.
 */
package com.raltatia.datacollection.measurements.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.LibraryTestSupport;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.utils.DataUtils;

import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import speedtest.SpeedTestServer;

/**
 * Whole speed tests against the stand-in speed test server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestEngineTest {

    /**
     * Set by startTest and stopped in tearDown; it stays null in a test that never starts one.
     */
    private SpeedTestServer server;
    /**
     * Appended from the stage listener inside a block synchronized on this list; errors holds the
     * subset whose hasError is true.
     */
    private final List<SpeedTest.Stage> stages = new ArrayList<>();
    private final List<SpeedTest.Stage> errors = new ArrayList<>();
    /**
     * Single-use latches: finished opens on the finished callback, and downloading opens on the
     * first DL_RUNNING stage.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private final CountDownLatch downloading = new CountDownLatch(1);
    /**
     * volatile, so the test thread sees the last result the listener stored, whichever thread the
     * listener ran on.
     */
    private volatile SpeedTestResult live;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Waits for the finished listener, which is told on the main thread. */
    private boolean awaitFinished(long ms) throws InterruptedException {
        // Each pass runs pending main-looper work, then waits up to 50 ms on the latch; with 30000
        // ms that is about 600 passes before it returns false.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (finished.await(50, TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
        return false;
    }

    private SpeedTestRunner startTest(boolean refuseUpload) throws Exception {
        // refuseUpload is passed to the server; true makes the upload stage fail in
        // aRefusedUploadMarksTheUploadStage.
        server = new SpeedTestServer(0, refuseUpload).start();
        LibraryTestSupport.useServer(server.getUrl());
        MeasurementRequest request = new MeasurementRequest("manual", MeasurementType.SPEED, null, true);
        request.setStageListener(new SpeedTestStageListener() {
            @Override
            public void onStageChanged(SpeedTestResult result, SpeedTest.Stage stage) {
                live = result;
                synchronized (stages) {
                    stages.add(stage);
                    if (stage.hasError()) {
                        errors.add(stage);
                    }
                }
                if (stage == SpeedTest.Stage.DL_RUNNING) {
                    downloading.countDown();
                }
            }
        });
        SpeedTestRunner runner = new SpeedTestRunner();
        runner.setFinishedListener(new SpeedTestFinishedListener() {
            @Override
            public void onFinished() {
                finished.countDown();
            }
        });
        // start returns before the test ends; progress and the end arrive only through the two
        // listeners.
        runner.start(request);
        return runner;
    }

    @Test
    public void aWholeTestIsStoredAndReadBack() throws Exception {
        SpeedTestRunner runner = startTest(false);
        assertTrue(awaitFinished(30000));
        // The whole stage sequence, in order, for a run in which nothing fails.
        assertEquals(Arrays.asList(SpeedTest.Stage.NOT_STARTED, SpeedTest.Stage.PRE_TEST_RUNNING, SpeedTest.Stage.PING_RUNNING,
                SpeedTest.Stage.DL_PREPARING, SpeedTest.Stage.DL_STARTED, SpeedTest.Stage.DL_RUNNING,
                SpeedTest.Stage.UL_PREPARING, SpeedTest.Stage.UL_STARTED, SpeedTest.Stage.UL_RUNNING,
                SpeedTest.Stage.JUST_COMPLETED), stages);
        assertTrue(errors.isEmpty());

        // The runner's result is stored, and the latest row matches the last result the stage
        // listener saw in latency and download speed.
        SpeedDatabase.getInstance().insert(runner.getResult());
        TestResult stored = SpeedDatabase.getInstance().getLatest();
        assertTrue(stored.getLatency() > 0);
        assertTrue(stored.getDownloadSpeed() > 0);
        assertTrue(stored.getUploadSpeed() > 0);
        assertEquals(live.getLatency(), stored.getLatency());
        assertEquals(live.getDownloadSpeed(), stored.getDownloadSpeed());

        // A runner whose test is done only says so.
        stages.clear();
        MeasurementRequest again = new MeasurementRequest("manual", MeasurementType.SPEED, null, true);
        again.setStageListener(new SpeedTestStageListener() {
            @Override
            public void onStageChanged(SpeedTestResult result, SpeedTest.Stage stage) {
                stages.add(stage);
            }
        });
        // Starting the same runner again does no new test and reports only ALREADY_COMPLETED.
        runner.start(again);
        assertEquals(Arrays.asList(SpeedTest.Stage.ALREADY_COMPLETED), stages);
    }

    @Test
    public void theSpeedTableUpgradeAddsItsOwnColumns() {
        // For this pair of versions the upgrade yields exactly one statement, which adds
        // KEY_USER_CHOSEN_NAME as TEXT to the speed table.
        assertEquals(Arrays.asList("ALTER TABLE speed ADD COLUMN KEY_USER_CHOSEN_NAME TEXT"),
                SpeedDatabase.SpeedColumn.upgradeStatements(3021000, 3020000, "speed", DataUtils.ColumnSpec.NO_SESSION_SUFFIXES));
    }

    @Test
    public void aRefusedUploadMarksTheUploadStage() throws Exception {
        startTest(true);
        assertTrue(awaitFinished(30000));
        // The error is reported at UL_PREPARING, the download has none, UL_RUNNING never comes,
        // and the run still ends on JUST_COMPLETED.
        assertTrue(errors.contains(SpeedTest.Stage.UL_PREPARING));
        assertFalse(errors.contains(SpeedTest.Stage.DL_RUNNING));
        assertFalse(stages.contains(SpeedTest.Stage.UL_RUNNING));
        assertEquals(SpeedTest.Stage.JUST_COMPLETED, stages.get(stages.size() - 1));
    }

    @Test
    public void stopEndsARunningTest() throws Exception {
        SpeedTestRunner runner = startTest(false);
        // Waits for the download to be running, so stop lands mid-transfer.
        assertTrue(downloading.await(30, TimeUnit.SECONDS));
        SpeedTest.stop();
        // After stop, no finished callback comes within twice TRANSFER_MS, no upload stage starts
        // and the runner has no result.
        assertFalse(awaitFinished(2 * SpeedTest.TRANSFER_MS));
        assertFalse(stages.contains(SpeedTest.Stage.UL_PREPARING));
        assertEquals(null, runner.getResult());
    }
}
