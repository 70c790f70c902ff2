/*
 * Loads the app performance config from a raw resource once into static lists and derives one
 * combined set of thresholds from all apps. That shared state then serves the app item and
 * selection lists and the overall ratings. Every public entry point reaches ensureLoaded before
 * using the lists, and the AppItem wrappers are built once from the loaded apps. All state is
 * static, so it lasts for the process and every caller shares it.
 */
package meteor.test.and.grade.internet.connection.speed.results.performance;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.results.AppItem;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceConfig {
    private static final String logTag = PerformanceConfig.class.getSimpleName();

    private static List<AppPerformance> performanceApps;
    private static List<AppItem> appItems;
    private static RatingThresholds thresholds;
    private static List<AppPerformance> selectedApps = new ArrayList<>();

    public static List<AppPerformance> getSelectedApps(Context context) {
        ensureLoaded(context);
        // The same list object is cleared and refilled on each call, so a list returned earlier
        // changes when this runs again.
        selectedApps.clear();
        for (AppItem item : getAppItems(context)) {
            if (item.isSelected()) {
                selectedApps.add(item.getApp());
            }
        }
        return selectedApps;
    }

    private static List<AppPerformance> loadApps(Context context) {
        ensureLoaded(context);
        return performanceApps;
    }

    public static List<AppItem> getAppItems(Context context) {
        // Built once; each item reads its selection from AppChoiceCache only at the moment it is
        // constructed here.
        if (appItems == null) {
            appItems = new ArrayList<>();
            for (AppPerformance app : loadApps(context)) {
                appItems.add(new AppItem(app));
            }
        }
        return appItems;
    }

    private static void ensureLoaded(Context context) {
        if (performanceApps == null) {
            try {
                // The list is set before reading, so a failed read leaves it empty rather than
                // null and later calls do not retry; thresholds then stays null.
                performanceApps = new ArrayList<>();
                readConfig(context);
            } catch (IOException e) {
                Logger.error(logTag, "initialiseIfNecessary", e);
            } catch (JSONException e) {
                Logger.error(logTag, "initialiseIfNecessary", e);
            }
        }
    }

    private static void readConfig(Context context) throws IOException, JSONException {
        InputStream is = context.getResources().openRawResource(R.raw.app_performance_config);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, "readConfig", e);
        } catch (IOException e) {
            Logger.error(logTag, "readConfig", e);
        } finally {
            // Only the input stream is closed; closing a StringWriter has no effect.
            is.close();
        }

        String jsonString = writer.toString();
        // The resource must be a JSON object with an "apps" array; each element becomes one
        // AppPerformance.
        JSONArray apps = (new JSONObject(jsonString)).getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            performanceApps.add(new AppPerformance(apps.getJSONObject(i)));
        }
        List<RatingThresholds> appThresholds = new ArrayList<>();
        // loadApps re-enters ensureLoaded, which now sees a non-null list and returns at once, so
        // this is performanceApps itself.
        List<AppPerformance> loadedApps = loadApps(context);
        if(loadedApps.size() == 0) {
            loadedApps = loadApps(context);
        }
        for (AppPerformance app : loadedApps) {
            appThresholds.add(app.getThresholds());
        }
        // Merges the per-app overall thresholds into the one set that rate and getThresholds
        // share.
        thresholds = new RatingThresholds(appThresholds);
    }

    public static RatingThresholds getThresholds(Context context) {
        ensureLoaded(context);
        return thresholds;
    }

    public static Rating rate(Context context, TestResult app) {
        ensureLoaded(context);
        return AppPerformance.rate(thresholds, app);
    }
}
