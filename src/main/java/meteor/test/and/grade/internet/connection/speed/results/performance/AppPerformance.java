/*
 * Parses one app's entry from the performance config JSON into overall rating thresholds and a
 * list of per-activity thresholds, then rates a TestResult against them. Both instance rate
 * methods delegate to the static rate, which walks the thresholds from best to worst. The app name
 * also yields the drawable name used to look up its icon.
 */
package meteor.test.and.grade.internet.connection.speed.results.performance;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceLookup;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPerformance {

    private static final String logTag = AppPerformance.class.getSimpleName();
    private String packageName;
    private String name;
    private String iconId;
    private RatingThresholds thresholds;
    private List<ActivityRequirement> activities;

    /**
     * Keys are read in order and the first missing or malformed key ends parsing, so the fields
     * after it stay null. For example, a missing "activities" array leaves both activities and
     * iconId null.
     */
    public AppPerformance(JSONObject obj) {
        try {
            packageName = obj.getString("package");
            name = obj.getString("name");
            parseOverall(obj.getJSONArray("overall_requirements"));
            parseActivities(obj.getJSONArray("activities"));
            iconId = obj.getString("icon_id");
        } catch (JSONException e) {
            Logger.error(logTag, "JSONException " + e);
            e.printStackTrace();
        }
    }

    private void parseOverall(JSONArray overall) {
        thresholds = new RatingThresholds(overall);
    }

    private void parseActivities(JSONArray jsonActivities) {
        activities = new ArrayList<>();
        for (int i = 0; i < jsonActivities.length(); i++) {
            try {
                JSONObject element = jsonActivities.getJSONObject(i);
                activities.add(new ActivityRequirement(element));
            } catch (JSONException e) {
                Logger.error(logTag, "JSONException", e);
                e.printStackTrace();
            }
        }
    }

    public String getIconName() {
        // Lowercases with a fixed locale and replaces spaces, e.g. "Video Calls" becomes
        // "icon_video_calls".
        return "icon_" + name.toLowerCase(Locale.US).replace(" ", "_");
    }

    public int getIconResId(Context context) {
        return ResourceLookup.getResourceId(getIconName(), Drawable.class, context);
    }

    public Rating rate(TestResult app) {
        return rate(thresholds, app);
    }

    /**
     * Returns null for a null result. Otherwise each activity maps to its own rating, which is
     * null where that activity's thresholds are null.
     */
    public Map<ActivityRequirement, Rating> rateActivities(TestResult app) {
        Map<ActivityRequirement, Rating> ratings = null;
        if (app != null) {
             ratings = new HashMap<>();
            for (ActivityRequirement activity : activities) {
                ratings.put(activity, rate(activity.getRequirements(), app));
            }
        }
        return ratings;
    }

    /**
     * Checks thresholds in the order AWESOME, VERY_GOOD, OK, POOR and returns the first whose
     * three strict limits all pass, or POOR if none does. Say AWESOME is latency 50, download
     * 20000, upload 5000 and VERY_GOOD is 100, 10000, 2000. A result of 60, 25000, 6000 misses
     * AWESOME on latency and gets VERY_GOOD. A null thresholds or null result gives null.
     */
    public static Rating rate(RatingThresholds thresholds, TestResult app) {

        Rating rating = null;

        if (thresholds != null) {

            if (app != null) {
                rating = Rating.POOR;

                for (Threshold req : thresholds.listThresholds()) {
                    if (app.getMedianLatency() < req.getMaxLatency()
                            && app.getDownloadSpeed() > req.getMinDownload()
                            && app.getUploadSpeed() > req.getMinUpload()) {

                        rating = req.getRating();
                        break;
                    }
                }
            }
        }
        return rating;
    }

    public String getName() {
        return name;
    }

    public RatingThresholds getThresholds() {
        return thresholds;
    }

    /**
     * This is an inner, non-static class, so each instance keeps a reference to its enclosing
     * AppPerformance. A parse failure leaves key or requirements null.
     */
    public class ActivityRequirement {

        private final String logTag = ActivityRequirement.class.getSimpleName();
        private String key;
        private RatingThresholds requirements;

        public ActivityRequirement(JSONObject obj) {
            try {
                key = obj.getString("key");
                requirements = new RatingThresholds(obj.getJSONArray("requirements"));
            } catch (JSONException e) {
                Logger.error(logTag, "JSONException", e);
                e.printStackTrace();
            }
        }

        public RatingThresholds getRequirements() {
            return requirements;
        }

        public String getKey() {
            return key;
        }

    }
}
