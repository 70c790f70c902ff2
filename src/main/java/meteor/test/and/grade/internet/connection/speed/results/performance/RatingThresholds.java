/*
 * Holds at most one Threshold per Rating, either parsed from a JSON array or merged from several
 * other sets. The merge keeps the strictest value across the sources for each rating and metric,
 * then scales all three AWESOME limits by a fixed factor. ratingFor and listThresholds read the
 * map from AWESOME down to POOR.
 */
package meteor.test.and.grade.internet.connection.speed.results.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingThresholds {

    private Map<Rating, Threshold> thresholds = new HashMap<>();
    private static float scale = 1.3f;

    public RatingThresholds(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                Threshold threshold = new Threshold(obj);
                // The map is keyed by rating, so a later entry with the same perf value replaces
                // an earlier one.
                thresholds.put(threshold.getRating(), threshold);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public RatingThresholds(List<RatingThresholds> list) {
        // Take best of each threshold.
        for (RatingThresholds threshold : list) {

            for (Rating r : Rating.values()) {
                Threshold.Builder builder = new Threshold.Builder();

                for (Threshold.Metric m : Threshold.Metric.values()) {
                    mergeMetric(threshold, r, builder, m);
                }
                thresholds.put(r, builder.build());
            }
        }
        scaleAwesome();
    }

    private void mergeMetric(RatingThresholds threshold, Rating r, Threshold.Builder builder,
            Threshold.Metric m) {

        long value = threshold.thresholds.get(r).valueFor(m);
        builder.setRating(r);
        if (!thresholds.containsKey(r)) {
            // The first source seen for a rating is stored as is, and its value goes to the
            // builder, whose result put afterwards replaces it.
            thresholds.put(r, threshold.thresholds.get(r));
            builder.setMetric(m, value);
        } else {
            long mine = thresholds.get(r).valueFor(m);
            // Greater-better metrics keep the larger minimum and smaller-better ones keep the
            // smaller maximum, so the merged limit is the harder one to pass.
            if (Threshold.directionOf(m) == Threshold.Direction.GREATER_BETTER) {
                if (value > mine) {
                    builder.setMetric(m, value);
                } else {
                    builder.setMetric(m, mine);
                }
            } else {  // SMALLER_BETTER
                if (value < mine) {
                    builder.setMetric(m, value);
                } else {
                    builder.setMetric(m, mine);
                }
            }
        }
    }

    /**
     * Multiplies all three AWESOME limits by 1.3 and rounds, e.g. download 20000 becomes 26000 and
     * latency 50 becomes 65.
     */
    private void scaleAwesome() {
        Threshold orig = thresholds.get(Rating.AWESOME);
        Threshold.Builder b = new Threshold.Builder();
        b.setRating(Rating.AWESOME)
                .setMinDownload(Math.round(orig.getMinDownload() * scale))
                .setMinUpload(Math.round(orig.getMinUpload() * scale))
                .setMaxLatency(Math.round(orig.getMaxLatency() * scale));
        thresholds.put(Rating.AWESOME, b.build());
    }

    public Threshold getThreshold(Rating rating) {
        return thresholds.get(rating);
    }

    /**
     * This fixed best-to-worst order is what lets the first-match loops in ratingFor and
     * AppPerformance.rate pick the best rating met; a rating with no entry appears as null.
     */
    public List<Threshold> listThresholds() {
        List<Threshold> list = new ArrayList<>();
        list.add(getThreshold(Rating.AWESOME));
        list.add(getThreshold(Rating.VERY_GOOD));
        list.add(getThreshold(Rating.OK));
        list.add(getThreshold(Rating.POOR));
        return list;
    }

    /**
     * Returns the first rating, best first, whose limit the value strictly beats, else POOR. For
     * latency with AWESOME at 65 and VERY_GOOD at 80, a value of 70 gives VERY_GOOD. A negative
     * latency returns POOR at once.
     */
    public Rating ratingFor(long value, Threshold.Metric metric) {
        for (Threshold threshold : listThresholds()) {
            long thresholdValue = threshold.valueFor(metric);
            boolean higherBetter =
                    Threshold.directionOf(metric) == Threshold.Direction.GREATER_BETTER;
            if (higherBetter && value > thresholdValue) {
                return threshold.getRating();
            } else if (!higherBetter) {
                if(value < 0) {
                    return Rating.POOR;
                }
                if (value < thresholdValue) {
                    return threshold.getRating();
                }
            }
        }
        return Rating.POOR;
    }

    @Override
    public String toString() {
        String result = "mRequirementMap NULL";
        if (thresholds != null) {
            result = thresholds.toString();
        }
        return result;
    }
}
