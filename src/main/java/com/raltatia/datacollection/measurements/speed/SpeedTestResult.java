/*
 * Collects a speed test's measurements from the test thread and serves them to readers on other
 * threads. SpeedTest feeds latencies per round, bytes into the download and upload Transfers,
 * errors and the buffered upload speed; readers call the compute methods and then the getters, or
 * fillValues to write the row. Latency and transfer speeds are recomputed on demand, not on each
 * add. Volatile fields let readers see the latest values without locking, while each list is
 * guarded by the monitor of the object that owns it.
 */
package com.raltatia.datacollection.measurements.speed;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The live result of a speed test, read while the test runs: latency in ms, download and upload
 * speeds in kbit/s. A transfer's speed is its average so far until the transfer ends, then the
 * trimmed mean of its per-interval speeds (the slowest and fastest tenth of the intervals left
 * out, so the ramp-up and bursts don't count).
 */
public class SpeedTestResult implements MeasurementResult, ContentValuesWriter {

    /**
     * Number of ping rounds. It must match the SP_HTTP_LAT_n_MEDIAN columns, which cover rounds 0
     * to 4, and stay below 10 because getValue reads the round from one digit of the column name.
     */
    static final int ROUNDS = 5;

    private final List<List<Long>> latencyRounds = new ArrayList<>();
    private volatile boolean latencyFinal;
    /**
     * -1 means no answer yet; only computeLatency sets it.
     */
    private volatile int latency = -1;

    private final Transfer download = new Transfer();
    private final Transfer upload = new Transfer();
    /**
     * Stays -1 until setUploadBuffered runs, and uploadMonitorType stays 0 until then.
     */
    private volatile long uploadBufferedSpeed = -1;
    private volatile int uploadMonitorType;
    private final List<String> errors = new ArrayList<>();

    /** The bytes of one direction over time, sampled per interval. */
    static class Transfer {
        private long startNanos;
        private long lastSampleNanos;
        private long bytes;
        private long lastSampleBytes;
        private long durationMs;
        private final List<Long> samples = new ArrayList<>();
        private volatile boolean finished;
        private volatile boolean ready;
        private volatile long speed = -1;

        synchronized void start() {
            startNanos = System.nanoTime();
            lastSampleNanos = startNanos;
        }

        /** Adds transferred bytes; a sample is taken each SAMPLE_MS. */
        synchronized void add(long count) {
            bytes += count;
            // A sample covers the bytes since the previous sample over the time actually elapsed,
            // which can exceed SAMPLE_MS: 50,000 bytes in 125 ms give 50000 * 8 / 125 = 3200
            // kbit/s. Bytes that arrive less than SAMPLE_MS after the last sample join the next
            // one.
            long now = System.nanoTime();
            long sinceSample = (now - lastSampleNanos) / 1000000L;
            if (sinceSample >= SpeedTest.SAMPLE_MS) {
                samples.add(kbps(bytes - lastSampleBytes, sinceSample));
                lastSampleBytes = bytes;
                lastSampleNanos = now;
            }
        }

        synchronized void finish() {
            // Clamped to at least 1 ms, so a transfer that ends within a millisecond still divides
            // safely.
            durationMs = Math.max(1, (System.nanoTime() - startNanos) / 1000000L);
            finished = true;
        }

        synchronized int sampleCount() {
            return samples.size();
        }

        synchronized long byteCount() {
            return bytes;
        }

        synchronized long elapsedMs() {
            return finished ? durationMs : Math.max(1, (System.nanoTime() - startNanos) / 1000000L);
        }

        /**
         * A finished transfer gets the trimmed mean, and ready marks that value as final. A
         * transfer that has started but not finished gets its plain average so far. One that has
         * not started (startNanos still 0) keeps speed at -1.
         */
        synchronized void compute() {
            if (finished) {
                speed = trimmedMean();
                ready = true;
            } else if (startNanos != 0) {
                speed = kbps(bytes, elapsedMs());
            }
        }

        private long trimmedMean() {
            if (samples.isEmpty()) {
                // No interval completed, so this falls back to the whole transfer's average.
                return kbps(bytes, durationMs);
            }
            List<Long> sorted = new ArrayList<>(samples);
            Collections.sort(sorted);
            // A tenth is cut from each end, rounded down. With 25 samples, cut is 2 and the middle
            // 21 are averaged; with fewer than 10 samples nothing is cut.
            int cut = sorted.size() / 10;
            long sum = 0;
            for (long sample : sorted.subList(cut, sorted.size() - cut)) {
                sum += sample;
            }
            return sum / (sorted.size() - 2 * cut);
        }
    }

    /** bytes * 8 bits / ms is kbit/s. */
    static long kbps(long bytes, long ms) {
        // Clamping ms to 1 avoids division by zero. For example, 375,000 bytes over 3000 ms is
        // 375000 * 8 / 3000 = 1000 kbit/s.
        return bytes * 8 / Math.max(1, ms);
    }

    Transfer getDownload() {
        return download;
    }

    Transfer getUpload() {
        return upload;
    }

    synchronized void addLatency(int round, long ms) {
        // A round index may skip ahead; the missing lists are created empty, and roundMedian
        // reports them as null.
        while (latencyRounds.size() <= round) {
            latencyRounds.add(new ArrayList<Long>());
        }
        latencyRounds.get(round).add(ms);
    }

    void finishLatency() {
        // Marks the latency as no longer sampled and fixes it from every round collected.
        latencyFinal = true;
        computeLatency();
    }

    void setUploadBuffered(long speed, int monitorType) {
        uploadBufferedSpeed = speed;
        uploadMonitorType = monitorType;
    }

    synchronized void addError(SpeedTest.Stage stage) {
        errors.add(stage.name());
    }

    private static long median(List<Long> values) {
        List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // Takes the element at size / 2 of a sorted copy: for [40, 12, 15] that is 15. For an even
        // count it is the upper middle, e.g. 20 of [10, 20].
        return sorted.get(sorted.size() / 2);
    }

    /** The median of a ping round, or null for a round without answers. */
    synchronized Long roundMedian(int round) {
        return round < latencyRounds.size() && !latencyRounds.get(round).isEmpty() ? median(latencyRounds.get(round)) : null;
    }

    /** The latency: the smallest of the rounds' medians so far, -1 before any answer. */
    public synchronized void computeLatency() {
        // Takes the smallest median across rounds: medians 18, 15 and 22 give 15. Rounds without
        // answers are skipped, so latency stays -1 if none answered.
        long best = -1;
        for (int round = 0; round < latencyRounds.size(); round++) {
            Long median = roundMedian(round);
            if (median != null && (best < 0 || median < best)) {
                best = median;
            }
        }
        latency = (int) best;
    }

    public int getLatency() {
        return latency;
    }

    /** Whether the latency is still being measured, so that only a sampled value can be shown. */
    public boolean isLatencySampled() {
        return !latencyFinal;
    }

    public boolean isDownloadReady() {
        return download.ready;
    }

    public void computeDownload() {
        download.compute();
    }

    public long getDownloadSpeed() {
        return download.speed;
    }

    public boolean isUploadReady() {
        return upload.ready;
    }

    public void computeUpload() {
        upload.compute();
    }

    public long getUploadSpeed() {
        return upload.speed;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (SpeedTestColumn column : SpeedTestColumn.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider) {
        for (SpeedTestColumn column : SpeedTestColumn.values()) {
            DataUtils.putValue(values, column.getName() + provider.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(SpeedTestColumn.values(), columnSpec);
    }

    /**
     * Reading a speed column runs compute first. A transfer still running is therefore stored at
     * its average so far, and a finished one at its trimmed mean. Bytes and durationMs are read
     * directly, and durationMs is 0 until finish.
     */
    private synchronized Object getValue(SpeedTestColumn column) {
        switch (column) {
            case SP_DL_SPEED_TRIMMED:
                computeDownload();
                return download.speed;
            case SP_DL_BYTES:
                return download.bytes;
            case SP_DL_DURATION:
                return download.durationMs;
            case SP_UL_SPEED_TRIMMED:
                computeUpload();
                return upload.speed;
            case SP_UL_SPEED_TRIMMED_BUFF:
                return uploadBufferedSpeed;
            case SP_UL_MONITOR_TYPE:
                return uploadMonitorType;
            case SP_UL_BYTES:
                return upload.bytes;
            case SP_UL_DURATION:
                return upload.durationMs;
            case SP_ERRORS:
                // The list's toString form, e.g. [PING_RUNNING, DL_PREPARING]. It is null when no
                // stage failed.
                return errors.isEmpty() ? null : errors.toString();
            // The digit after the prefix is the round: SP_HTTP_LAT_3_MEDIAN gives '3' - '0' = 3.
            // Any constant without its own case lands here, so new columns need a case above.
            default:
                // SP_HTTP_LAT_<round>_MEDIAN
                return roundMedian(column.name().charAt("SP_HTTP_LAT_".length()) - '0');
        }
    }

    /**
     * The speed test's columns. The upload is monitored on the client's writes (type 1), or, when
     * the writes gave too few samples, over the whole request until the server's answer, which
     * includes the time the socket buffer took to drain (type 2, SP_UL_SPEED_TRIMMED_BUFF).
     */
    public enum SpeedTestColumn implements ColumnKey {
        /**
         * Declaration order is the column order used by both fillValues and columnsSql.
         */
        SP_DL_SPEED_TRIMMED(Long.class),
        SP_DL_BYTES(Long.class),
        SP_DL_DURATION(Long.class),
        SP_UL_SPEED_TRIMMED(Long.class),
        SP_UL_SPEED_TRIMMED_BUFF(Long.class),
        SP_UL_MONITOR_TYPE(Integer.class),
        SP_UL_BYTES(Long.class),
        SP_UL_DURATION(Long.class),
        SP_HTTP_LAT_0_MEDIAN(Long.class),
        SP_HTTP_LAT_1_MEDIAN(Long.class),
        SP_HTTP_LAT_2_MEDIAN(Long.class),
        SP_HTTP_LAT_3_MEDIAN(Long.class),
        SP_HTTP_LAT_4_MEDIAN(Long.class),
        SP_ERRORS(String.class);

        final Class type;

        SpeedTestColumn(Class type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return 3021000;
        }
    }
}
