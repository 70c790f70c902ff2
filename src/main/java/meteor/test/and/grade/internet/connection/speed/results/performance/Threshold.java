/*
 * Describes the limits a result must beat to earn one Rating: a maximum latency and minimum
 * download and upload values. A Threshold is either parsed from a JSON object or assembled with
 * Builder. Metric together with directionOf lets callers read any limit generically and know
 * whether a larger value is better.
 */
package meteor.test.and.grade.internet.connection.speed.results.performance;

import meteor.test.and.grade.internet.connection.speed.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Threshold {

    private static final String logTag = Threshold.class.getSimpleName();

    /**
     * Download and upload are greater-better and latency is smaller-better; the default branch
     * treats any other metric as smaller-better.
     */
    public static Direction directionOf(Metric metric) {
        Direction d;
        switch (metric) {
            case DOWNLOAD:
                d = Direction.GREATER_BETTER;
                break;
            case UPLOAD:
                d = Direction.GREATER_BETTER;
                break;
            case LATENCY:
                d = Direction.SMALLER_BETTER;
                break;
            default:
                d = Direction.SMALLER_BETTER;
                break;
        }
        return d;
    }

    private Rating rating = null;
    private long maxLatency = 0;
    private long minDownload = 0;
    private long minUpload = 0;

    public Threshold(Rating rating,
                     long maxLatency,
                     long minDownload,
                     long minUpload) {
        this.rating = rating;
        this.maxLatency = maxLatency;
        this.minDownload = minDownload;
        this.minUpload = minUpload;
    }

    /**
     * Expects the keys perf, maxLat, minDl and minUl, e.g.
     * {"perf":"OK","maxLat":150,"minDl":5000,"minUl":1000}. A missing key, or a perf name that is
     * not a Rating constant, is logged and ends parsing there. The fields after it keep their
     * defaults of null or 0.
     */
    public Threshold(JSONObject object) {
        try {
            rating = Rating.valueOf(object.getString("perf"));
            maxLatency = object.getLong("maxLat");
            minDownload = object.getLong("minDl");
            minUpload = object.getLong("minUl");
        } catch (JSONException | IllegalArgumentException e) {
            Logger.error(logTag, e);
        }
    }

    public Rating getRating() {
        return rating;
    }

    public long getMaxLatency() {
        return maxLatency;
    }

    public long getMinDownload() {
        return minDownload;
    }

    public long getMinUpload() {
        return minUpload;
    }

    /**
     * Maps each metric to the field holding its limit: latency maps to the maximum, download and
     * upload to the minimums.
     */
    public long valueFor(Metric metric) {
        long longValue = 0;
        switch (metric) {
            case DOWNLOAD:
                longValue = getMinDownload();
                break;
            case UPLOAD:
                longValue = getMinUpload();
                break;
            case LATENCY:
                longValue = getMaxLatency();
                break;
        }
        return longValue;
    }

    public static class Builder {
        private Rating rating;
        private long maxLatency;
        private long minDownload;
        private long minUpload;

        public Builder setRating(Rating rating) {
            this.rating = rating;
            return this;
        }

        public Builder setMaxLatency(long maxLatency) {
            this.maxLatency = maxLatency;
            return this;
        }

        public Builder setMinDownload(long minDownload) {
            this.minDownload = minDownload;
            return this;
        }

        public Builder setMinUpload(long minUpload) {
            this.minUpload = minUpload;
            return this;
        }

        /**
         * Applies the same mapping as valueFor in reverse, so merge code can set a limit without
         * knowing which field holds it.
         */
        public Builder setMetric(Metric metric, long value) {
            Builder b;
            switch (metric) {
                case DOWNLOAD:
                    b = this.setMinDownload(value);
                    break;
                case UPLOAD:
                    b = this.setMinUpload(value);
                    break;
                case LATENCY:
                    b = this.setMaxLatency(value);
                    break;
                default:
                    b = this;
            }

            return b;
        }

        /**
         * Fields never set are passed on as a null rating or 0.
         */
        public Threshold build() {
            return new Threshold(rating, maxLatency, minDownload, minUpload);
        }
    }

    public enum Direction {
        GREATER_BETTER, SMALLER_BETTER
    }

    public enum Metric {

        DOWNLOAD, UPLOAD, LATENCY
    }
}
