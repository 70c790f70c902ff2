package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.schema.DataUsageTable.DataUsageColumn;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

/**
 * The bytes the phone received over a window: sampled every second from TrafficStats, it keeps
 * the smallest and largest count of a second and the total of the window.
 */
public class DataUsageData implements MeasurementResult, ContentValuesWriter {

    static final int SAMPLE_MS = 1000;
    static final String DIRECTION_RX = "RX";

    /**
     * Handler() binds to the Looper of the thread that creates this object, so it must be built on
     * a thread that has one; samples run on that thread.
     */
    private final Handler handler = new Handler();
    private long time;
    private String connectionType;
    private long startBytes;
    private long lastBytes;
    private Long min;
    private Long max;
    private Long total;
    private boolean collecting;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            // Checked here as well as removed in stopCollecting, so a run that is already queued
            // stops rescheduling itself.
            if (collecting) {
                sample();
                handler.postDelayed(this, SAMPLE_MS);
            }
        }
    };

    public void startCollecting() {
        time = System.currentTimeMillis();
        NetworkInfo network = ((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectionType = network == null ? "NONE" : network.getTypeName();
        // The phone's receive counter across all interfaces; only differences from this starting
        // count are kept.
        startBytes = TrafficStats.getTotalRxBytes();
        lastBytes = startBytes;
        collecting = true;
        handler.postDelayed(sampler, SAMPLE_MS);
    }

    public void stopCollecting() {
        // The guard makes a second stop, or a stop without a start, do nothing; total then stays
        // null.
        if (collecting) {
            collecting = false;
            handler.removeCallbacks(sampler);
            // One last sample, so bytes since the final tick still count in min, max and total;
            // this delta can cover less than a second.
            sample();
            // E.g. 1000 bytes at start and 6000 at stop give a total of 5000.
            total = lastBytes - startBytes;
        }
    }

    private void sample() {
        long bytes = TrafficStats.getTotalRxBytes();
        long delta = bytes - lastBytes;
        lastBytes = bytes;
        // The first sample seeds min and max; before any sample both stay null.
        min = min == null ? delta : Math.min(min, delta);
        max = max == null ? delta : Math.max(max, delta);
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (DataUsageColumn column : DataUsageColumn.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider) {
        for (DataUsageColumn column : DataUsageColumn.values()) {
            DataUtils.putValue(values, column.getName() + provider.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        return ScheduleEvent.EMPTY;
    }

    private Object getValue(ColumnKey column) {
        switch ((DataUsageColumn) column) {
            case TIME:
                return time;
            case NETWORK_CONNECTION_TYPE:
                return connectionType;
            case DIRECTION:
                // Only received bytes are counted, so the direction is always RX.
                return DIRECTION_RX;
            case MIN:
                return min;
            case MAX:
                return max;
            case TOTAL:
                return total;
            default:
                return null;
        }
    }
}
