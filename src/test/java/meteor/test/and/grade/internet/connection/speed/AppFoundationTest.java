/*
 * Checks, under Robolectric with native graphics, the pieces the app's screens rest on: the
 * start-up alarm, the Circle gauge and the rating badge, rating thresholds read from JSON, the
 * stored app choices, the "ago" texts and the latency Sampler. Each test works from the
 * Robolectric application, whose start-up has already run by the time a test begins.
 * AppChoiceCache is persisted state shared with the rest of the suite. Clearing its singleton
 * field through LibraryTestSupport.clear makes the next call build a fresh instance, so the test
 * reads what was stored rather than what was held in memory.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.results.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.results.performance.RatingThresholds;
import meteor.test.and.grade.internet.connection.speed.results.performance.Threshold;
import meteor.test.and.grade.internet.connection.speed.util.SpeedFormatter;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;

import com.raltatia.datacollection.LibraryTestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * What every screen stands on: the app's start, its gauge views, the rating thresholds, the
 * chosen apps and the time texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppFoundationTest {

    /**
     * Four threshold entries, strictest first, each giving a maximum latency and minimum download
     * and upload. The POOR entry has minimums of 0 and a latency bound of 100000, and the
     * assertions below show that values failing every other entry end on POOR.
     */
    private static final String THRESHOLDS = "["
            + "{\"perf\":\"AWESOME\",\"maxLat\":20,\"minDl\":20000,\"minUl\":10000},"
            + "{\"perf\":\"VERY_GOOD\",\"maxLat\":50,\"minDl\":10000,\"minUl\":5000},"
            + "{\"perf\":\"OK\",\"maxLat\":100,\"minDl\":3000,\"minUl\":1000},"
            + "{\"perf\":\"POOR\",\"maxLat\":100000,\"minDl\":0,\"minUl\":0}]";

    /**
     * This is the same object the app's start-up stored as the library context, which the first
     * test checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartsCollectionAtTheStoredFrequency() {
        // The 30-minute interval, 30 * 60 * 1000 = 1 800 000 ms, is read from the next alarm
        // scheduled when the application started.
        assertEquals(context, com.raltatia.datacollection.App.context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(30 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void aCircleFromItsAttributesDrawsItsValue() {
        Circle circle = new Circle(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circleColor, "#FF0000")
                .addAttribute(R.attr.circleMaxValue, "100")
                .addAttribute(R.attr.circleValue, "25")
                .addAttribute(R.attr.circleUnit, "Mbps")
                .addAttribute(R.attr.circleNumberFormat, "0")
                .build());
        // getValue reports the value as an angle on a 0..360 scale: 25 of a maximum of 100 gives
        // 90. setValue takes the raw value, so 50 gives 180.
        assertEquals(90, circle.getValue());
        circle.setValue(50);
        assertEquals(180, circle.getValue());

        // An exact 400×400 measure and layout give getRadius and the pixel probes a known size
        // before anything is drawn.
        circle.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        circle.layout(0, 0, 400, 400);
        // A new ARGB_8888 bitmap starts fully transparent, so an alpha of 0 at a probe means
        // nothing was drawn there.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(bitmap));
        // The half arc runs clockwise from 12 o'clock: at 3 o'clock it is drawn, at 9 o'clock not
        // (the thin outline ring lies further out).
        int inset = (int) circle.getRadius() - 9;
        assertEquals(Color.RED, bitmap.getPixel(200 + inset, 200));
        assertEquals(0, Color.alpha(bitmap.getPixel(200 - inset, 200)));

        // With no unit, and a range above the default maximum of 360, it is built and drawn too.
        Circle high = new Circle(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circleMinValue, "400")
                .addAttribute(R.attr.circleMaxValue, "800")
                .build());
        high.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        high.layout(0, 0, 400, 400);
        // The same bitmap is reused, and there is no assertion: the second circle only has to be
        // built and drawn without throwing.
        high.draw(new Canvas(bitmap));
    }

    @Test
    public void aRatingBadgeShowsItsLetterAndColour() {
        CircularTextView badge = new CircularTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.badgeSingleLetter, "true")
                .addAttribute(R.attr.badgePerformance, "3")
                .build());
        // The performance attribute 3 with single-letter mode shows "A". setPerformance then
        // replaces the letter, the text colour and the background resource together.
        assertEquals("A", badge.getText().toString());
        badge.setPerformance(Rating.OK);
        assertEquals("O", badge.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.circular_text_view_color2), badge.getCurrentTextColor());
        // The background is identified through Robolectric's record of the drawable resource it
        // was created from.
        assertEquals(R.drawable.background_color_2_border_transparent, shadowOf(badge.getBackground()).getCreatedFromResId());
    }

    @Test
    public void ratingsAtEachMetricsBounds() throws Exception {
        RatingThresholds thresholds = new RatingThresholds(new JSONArray(THRESHOLDS));
        // Speeds must be above a bound, latency below it.
        assertEquals(Rating.AWESOME, thresholds.ratingFor(20001, Threshold.Metric.DOWNLOAD));
        // 20000 equals AWESOME's minimum download of 20000, so it is not above it and falls to
        // VERY_GOOD.
        assertEquals(Rating.VERY_GOOD, thresholds.ratingFor(20000, Threshold.Metric.DOWNLOAD));
        // 5000 sits on VERY_GOOD's upload minimum and above OK's 1000, so the result is OK.
        assertEquals(Rating.OK, thresholds.ratingFor(5000, Threshold.Metric.UPLOAD));
        // 0 is not above even POOR's minimum of 0, yet the rating is POOR, so a value no entry
        // accepts still ends on POOR.
        assertEquals(Rating.POOR, thresholds.ratingFor(0, Threshold.Metric.UPLOAD));
        assertEquals(Rating.AWESOME, thresholds.ratingFor(19, Threshold.Metric.LATENCY));
        // 20 equals AWESOME's maximum latency, so it fails AWESOME and passes VERY_GOOD's 50.
        assertEquals(Rating.VERY_GOOD, thresholds.ratingFor(20, Threshold.Metric.LATENCY));
        // 100 is on OK's latency limit, so it drops to POOR.
        assertEquals(Rating.POOR, thresholds.ratingFor(100, Threshold.Metric.LATENCY));
        // A negative latency is rated POOR, not AWESOME, so values below zero are not read as
        // fast.
        assertEquals(Rating.POOR, thresholds.ratingFor(-1, Threshold.Metric.LATENCY));
        // Merged, a set keeps each of its metrics.
        Threshold merged = new RatingThresholds(Collections.singletonList(thresholds)).getThreshold(Rating.VERY_GOOD);
        // With a single set in the list, the merged VERY_GOOD threshold carries the set's 10000,
        // 5000 and 50 unchanged.
        assertEquals(10000, merged.getMinDownload());
        assertEquals(5000, merged.getMinUpload());
        assertEquals(50, merged.getMaxLatency());
    }

    @Test
    public void chosenAppsAreKeptAcrossInstances() {
        // Youtube and WhatsApp are among the choices present before any change is made.
        assertTrue(AppChoiceCache.contains("Youtube"));
        AppChoiceCache.add("Netflix");
        AppChoiceCache.remove("Youtube");
        LibraryTestSupport.clear(AppChoiceCache.class, "instance");
        assertTrue(AppChoiceCache.contains("Netflix"));
        assertFalse(AppChoiceCache.contains("Youtube"));
        // WhatsApp, left untouched, survives the reload alongside the added Netflix.
        assertTrue(AppChoiceCache.contains("WhatsApp"));
    }

    @Test
    public void timeAgoInSecondsMinutesHoursAndDays() {
        long now = System.currentTimeMillis();
        // Each case adds 5 s or 60 s past a whole unit, so the time that passes before formatTime
        // runs cannot tip the text across a unit boundary; 3 min 5 s still reads "3 min ago".
        assertEquals("5 s ago", SpeedFormatter.formatTime(now - 5000));
        assertEquals("3 min ago", SpeedFormatter.formatTime(now - 3 * 60000 - 5000));
        assertEquals("2 h ago", SpeedFormatter.formatTime(now - 2 * 3600000 - 60000));
        assertEquals("4 days ago", SpeedFormatter.formatTime(now - 4 * 86400000L - 60000));
    }

    @Test
    public void theSamplerConvergesOnRecordedLatencies() {
        DimensionUtils.Sampler sampler = new DimensionUtils.Sampler(0.5f, 0.1f);
        // Before anything is recorded, next returns 0.
        assertEquals(0, sampler.next());
        sampler.record(100);
        // After one early 100, twenty records of 40 pull the sampler back, and all fifty draws
        // must land between 36 and 44. The sample itself is the failure message, so a stray value
        // is shown.
        for (int i = 0; i < 20; i++) {
            sampler.record(40);
        }
        for (int i = 0; i < 50; i++) {
            long sample = sampler.next();
            assertTrue(String.valueOf(sample), sample >= 36 && sample <= 44);
        }
    }
}
