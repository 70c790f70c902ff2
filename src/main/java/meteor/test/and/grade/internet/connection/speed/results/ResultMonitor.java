/*
 * Holds one TestResult with its overall and per-metric ratings and colours, all worked out once in
 * the constructor, and keeps a relative-time summary current. The constructor posts pollTask on a
 * Handler. Each run re-formats the result's time, tells the listener only when the text changed,
 * and re-posts itself every 30 seconds until stop removes it. The running and refreshing flags are
 * only stored here and returned to callers.
 */
package meteor.test.and.grade.internet.connection.speed.results;

import android.os.Handler;
import android.support.v4.content.ContextCompat;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.listeners.ResultListener;
import meteor.test.and.grade.internet.connection.speed.util.SpeedFormatter;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.results.performance.RatingThresholds;
import meteor.test.and.grade.internet.connection.speed.results.performance.Threshold;

public class ResultMonitor {

    private TestResult result = null;
    private String currentSummary = "";
    private String latestSummary = "";
    /**
     * A Handler made with the default constructor binds to the Looper of the constructing thread,
     * so the monitor must be built on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();
    private boolean running = false;
    private boolean refreshing = false;

    private Rating overallRating = null;
    private Rating downloadRating = null;
    private Rating uploadRating = null;
    private Rating latencyRating = null;

    private int downloadColor = 0;
    private int uploadColor = 0;
    private int latencyColor = 0;

    private RatingThresholds thresholds = null;

    private ResultListener listener = null;

    public ResultMonitor(TestResult result) {
        this.result = result;
        thresholds = PerformanceConfig.getThresholds(Application.getInstance());
        // If the thresholds failed to load or the result is null, nothing is posted or rated: the
        // summary stays empty, the ratings stay null and the colours stay 0.
        if (thresholds != null && this.result != null) {
            currentSummary = SpeedFormatter.formatTime(this.result.getTime());
            // pollTask is already set here because field initialisers run before the constructor
            // body, even though the field is declared further down.
            handler.post(pollTask);
            overallRating = PerformanceConfig.rate(Application.getInstance(), this.result);

            // Rating and colour for each metric.
            downloadRating = thresholds.ratingFor(this.result.getDownloadRate(), Threshold.Metric.DOWNLOAD);
            downloadColor = ContextCompat.getColor(Application.getInstance(), downloadRating.getColorResId());

            uploadRating = thresholds.ratingFor(this.result.getUploadRate(), Threshold.Metric.UPLOAD);
            uploadColor = ContextCompat.getColor(Application.getInstance(), uploadRating.getColorResId());

            latencyRating = thresholds.ratingFor(this.result.getLatency(), Threshold.Metric.LATENCY);
            latencyColor = ContextCompat.getColor(Application.getInstance(), latencyRating.getColorResId());
        }
    }

    /**
     * Polling cannot be restarted afterwards, since the constructor is the only place outside
     * pollTask that posts it.
     */
    public void stop() {
        if (handler != null && pollTask != null) {
            handler.removeCallbacks(pollTask);
        }

    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public TestResult getResult() {
        return result;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public String getSummary() {
        return currentSummary;
    }

    public Rating getOverallRating() {
        return overallRating;
    }

    public boolean isRunning() {
        return running;
    }

    public Rating getDownloadRating() {
        return downloadRating;
    }

    public int getDownloadColor() {
        return downloadColor;
    }

    public Rating getUploadRating() {
        return uploadRating;
    }

    public int getUploadColor() {
        return uploadColor;
    }

    public Rating getLatencyRating() {
        return latencyRating;
    }

    public int getLatencyColor() {
        return latencyColor;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            latestSummary = SpeedFormatter.formatTime(result.getTime());

            // Because formatted text is compared rather than times, the listener hears only when
            // the wording changes, not on every 30-second tick.
            if (!latestSummary.equals(currentSummary)) {
                currentSummary = latestSummary;

                if (listener != null) {
                    listener.updateTimeAgo(currentSummary);
                }
            }

            handler.postDelayed(pollTask, 30 * 1000);
        }
    };
}
