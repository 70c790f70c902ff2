package meteor.test.and.grade.internet.connection.speed.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.Random;

/**
 * Sizes on screen, the app's version, and the sampled latency that the speed test shows while
 * the real one is measured.
 */
public class DimensionUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel, e.g. 12 dp at density 2.625 is 31.5, so 32 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** How far left of its place a gauge circle starts before it moves in. */
    public static float getOffsetX() {
        // Uses the system's density, not a context's.
        return 40 * Resources.getSystem().getDisplayMetrics().density;
    }

    /** How far above or below its place a gauge circle starts before it moves in. */
    public static float getOffsetY() {
        return 40 * Resources.getSystem().getDisplayMetrics().density;
    }

    /** The version name from the manifest, or "" when it can't be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Latency samples to show while the real latency is measured: an average that moves towards
     * each recorded value by the smoothing fraction, shown with a random jitter of up to the
     * jitter fraction either way.
     */
    public static class Sampler {
        private final float smoothing;
        private final float jitter;
        private final Random random = new Random();
        /**
         * -1 means nothing recorded yet, so recorded values are expected to be 0 or more.
         */
        private float average = -1;

        public Sampler(float smoothing, float jitter) {
            this.smoothing = smoothing;
            this.jitter = jitter;
        }

        public void record(int value) {
            // The first value is taken as it is. After that, e.g. smoothing 0.25 moves an average
            // of 100 towards 200 to 125.
            average = average < 0 ? value : average + smoothing * (value - average);
        }

        /** A sample near the average; 0 before anything is recorded. */
        public long next() {
            if (average < 0) {
                return 0;
            }
            // The jitter scales the average up or down, e.g. jitter 0.1 on an average of 50 gives
            // 45 up to just under 55.
            return Math.round(average * (1 + jitter * (2 * random.nextFloat() - 1)));
        }
    }
}
