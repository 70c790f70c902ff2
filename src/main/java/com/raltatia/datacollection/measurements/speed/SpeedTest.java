package com.raltatia.datacollection.measurements.speed;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * One speed test against the speed test server (Config.getSpeedTestUrl()): latency from rounds
 * of small requests to /latency, then download from /download and upload to /upload, each for
 * TRANSFER_MS. Each stage is reported as it begins, and again with an error when it fails. Only
 * one test runs at a time: stop() ends it, and a stopped test reports nothing more.
 */
public class SpeedTest {

    private static final String TAG = SpeedTest.class.getSimpleName();

    /**
     * With SpeedTestResult.ROUNDS at 5, this makes 15 latency requests per test.
     */
    static final int PINGS_PER_ROUND = 3;
    /**
     * Applies to each direction: 3000 ms is 3,000,000,000 ns on the nanoTime deadline.
     */
    static final long TRANSFER_MS = 3000;
    /**
     * A 3000 ms transfer gives up to 30 samples, of which the trimmed mean drops 3 at each end.
     */
    static final long SAMPLE_MS = 100;
    /** Asked of the server for a download; the test stops reading after TRANSFER_MS. */
    static final long DOWNLOAD_BYTES = 1L << 30;
    /**
     * 16384 bytes: both the download read buffer and each upload write.
     */
    private static final int CHUNK = 16 * 1024;
    private static final MediaType OCTETS = MediaType.parse("application/octet-stream");

    /**
     * The stages of a test, in their order. A stage with an error tells which part of the test
     * failed (the errors are those of the current test).
     */
    public enum Stage {
        NOT_STARTED,
        PRE_TEST_RUNNING,
        PING_RUNNING,
        DL_PREPARING,
        DL_STARTED,
        DL_RUNNING,
        UL_PREPARING,
        UL_STARTED,
        UL_RUNNING,
        JUST_COMPLETED,
        ALREADY_COMPLETED;

        /**
         * Static and shared by every test. run() clears it, and it is locked on itself because
         * hasError() can be called from other threads.
         */
        private static final Set<Stage> errors = EnumSet.noneOf(Stage.class);

        public boolean hasError() {
            synchronized (errors) {
                return errors.contains(this);
            }
        }
    }

    /**
     * The test stop() acts on. It is read and written only while holding the SpeedTest.class lock.
     */
    private static SpeedTest current;

    private final SpeedTestResult result = new SpeedTestResult();
    private final SpeedTestStageListener listener;
    private final OkHttpClient client = App.getHttpClient().newBuilder()
            .readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).build();
    private final String url = Config.getSpeedTestUrl();
    /**
     * Volatile because stop() sets it from another thread while the stages read it.
     */
    private volatile boolean stopped;
    /**
     * Replaced by every request, so stop() cancels whichever one is in flight.
     */
    private volatile Call call;

    SpeedTest(SpeedTestStageListener listener) {
        this.listener = listener;
    }

    /** Stops the running test, if any. */
    public static void stop() {
        // run() calls this while already holding the class lock; the lock is reentrant.
        synchronized (SpeedTest.class) {
            if (current != null) {
                current.stopped = true;
                Call running = current.call;
                if (running != null) {
                    running.cancel();
                }
            }
        }
    }

    SpeedTestResult getResult() {
        return result;
    }

    boolean isStopped() {
        return stopped;
    }

    void report(Stage stage) {
        // Once stopped, no stage is reported, including those from fail().
        if (!stopped && listener != null) {
            listener.onStageChanged(result, stage);
        }
    }

    /**
     * Records the stage in both the shared Stage set and this test's result.
     */
    private void fail(Stage stage, Exception e) {
        Logger.logError(TAG, e, "Speed test failed at ", stage);
        synchronized (Stage.errors) {
            Stage.errors.add(stage);
        }
        result.addError(stage);
        report(stage);
    }

    /** Runs the test's stages after the pre-test; returns normally also when stopped. */
    void run() {
        synchronized (SpeedTest.class) {
            // Ends any earlier test before this one becomes current.
            stop();
            current = this;
            synchronized (Stage.errors) {
                // Cleared so that hasError() reflects only this test.
                Stage.errors.clear();
            }
        }
        // Each stage runs even if the one before it failed. After stop(), execute() throws at the
        // next request.
        measureLatency();
        measureDownload();
        measureUpload();
    }

    private Response execute(Request request) throws IOException {
        if (stopped) {
            // Refuses new requests once stopped, which ends the stage's loop.
            throw new IOException("Stopped");
        }
        // Stored before execute() so that stop() can cancel it while it blocks.
        call = client.newCall(request);
        Response response = call.execute();
        if (!response.isSuccessful()) {
            // Closed before throwing so the connection is released.
            response.close();
            throw new IOException("The server answered " + response.code());
        }
        return response;
    }

    private void measureLatency() {
        report(Stage.PING_RUNNING);
        try {
            for (int round = 0; round < SpeedTestResult.ROUNDS; round++) {
                for (int ping = 0; ping < PINGS_PER_ROUND; ping++) {
                    long start = System.nanoTime();
                    execute(new Request.Builder().url(url + "/latency").build()).close();
                    // Rounded up to whole ms, so an answer under a millisecond still counts as 1.
                    result.addLatency(round, (System.nanoTime() - start + 999999L) / 1000000L);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Request.Builder.url when the url is malformed.
            fail(Stage.PING_RUNNING, e);
        }
        // Runs even after a failure, so the latency becomes final from the rounds that did answer.
        result.finishLatency();
    }

    private void measureDownload() {
        Response response;
        try {
            response = execute(new Request.Builder().url(url + "/download?bytes=" + DOWNLOAD_BYTES).build());
        } catch (IOException | IllegalArgumentException e) {
            fail(Stage.DL_PREPARING, e);
            return;
        }
        // Both stages are reported only once the server has answered, so a refused request shows
        // only DL_PREPARING failing.
        report(Stage.DL_PREPARING);
        report(Stage.DL_STARTED);
        SpeedTestResult.Transfer download = result.getDownload();
        download.start();
        report(Stage.DL_RUNNING);
        byte[] buffer = new byte[CHUNK];
        try (InputStream in = response.body().byteStream()) {
            // The deadline starts after the response headers, so connection setup is not counted
            // in the download.
            long end = System.nanoTime() + TRANSFER_MS * 1000000L;
            int read;
            // Time is checked before each read. A single read can block up to the 10 s read
            // timeout.
            while (System.nanoTime() < end && (read = in.read(buffer)) != -1) {
                download.add(read);
            }
        } catch (IOException e) {
            // A cancel by stop() surfaces here as an IOException and is not recorded as a failure.
            if (!stopped) {
                fail(Stage.DL_RUNNING, e);
            }
        } finally {
            // Cancels the call so the rest of the requested bytes are not transferred. finish()
            // fixes the duration even after an error.
            call.cancel();
            download.finish();
        }
    }

    private void measureUpload() {
        try {
            // A small first upload tells whether the server takes uploads at all.
            execute(new Request.Builder().url(url + "/upload").post(RequestBody.create(OCTETS, new byte[CHUNK])).build()).close();
        } catch (IOException | IllegalArgumentException e) {
            // Both upload stages get the error, since neither could begin.
            fail(Stage.UL_PREPARING, e);
            fail(Stage.UL_STARTED, e);
            return;
        }
        report(Stage.UL_PREPARING);
        report(Stage.UL_STARTED);
        final SpeedTestResult.Transfer upload = result.getUpload();
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return OCTETS;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] chunk = new byte[CHUNK];
                // Timed from when OkHttp starts writing the body, after the connection is ready.
                upload.start();
                report(Stage.UL_RUNNING);
                long end = System.nanoTime() + TRANSFER_MS * 1000000L;
                while (System.nanoTime() < end && !stopped) {
                    sink.write(chunk);
                    // Flushed on each chunk so that add() counts bytes passed to the socket, not
                    // bytes held in the sink.
                    sink.flush();
                    upload.add(chunk.length);
                }
                upload.finish();
            }
        };
        try {
            long start = System.nanoTime();
            execute(new Request.Builder().url(url + "/upload").post(body).build()).close();
            // Includes the socket buffer draining and the server's answer.
            long untilAnswer = (System.nanoTime() - start) / 1000000L;
            // Runs after writeTo() has called finish(), so the speed is the trimmed mean.
            upload.compute();
            // Five samples need at least 500 ms of writes at SAMPLE_MS 100.
            int monitorType = upload.sampleCount() >= 5 ? 1 : 2;
            // For example, 3,000,000 bytes answered after 4000 ms gives 3,000,000 × 8 / 4000 =
            // 6000 kbit/s.
            result.setUploadBuffered(SpeedTestResult.kbps(upload.byteCount(), untilAnswer), monitorType);
        } catch (IOException e) {
            if (!stopped) {
                fail(Stage.UL_RUNNING, e);
            }
        }
    }
}
