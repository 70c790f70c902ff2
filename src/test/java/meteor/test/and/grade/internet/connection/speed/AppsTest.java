/*
 * Drives app choosing and per-app performance under Robolectric. AppChooserActivity's grid of app
 * tiles is found by label through tile and tap, and the choices made there are read back from
 * AppChoiceCache after the back key. Performance cards in AppPerformanceActivity and
 * AppPerformanceFragment rate the latest result put in by StoredResults.store. PerformanceConfig
 * supplies the thresholds and the chosen apps. The rating tests read their bounds from
 * PerformanceConfig, so they follow whatever limits the app is configured with.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.fragments.AppPerformanceFragment;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.results.performance.Threshold;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Choosing apps, and how each chosen app would perform against the latest test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    /**
     * Matches each grid child by the text of its tvName label. A missing name raises an
     * AssertionError that names the tile, rather than letting the test fail later on a null view.
     */
    private static View tile(Activity activity, String name) {
        GridLayout grid = (GridLayout) activity.findViewById(R.id.glApp_chooser);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.tvName)).getText().toString())) {
                return tile;
            }
        }
        throw new AssertionError("No tile " + name);
    }

    /**
     * The click goes to the tile's logo image, not to the tile view itself.
     */
    private static void tap(Activity activity, String name) {
        tile(activity, name).findViewById(R.id.ivAppLogo).performClick();
    }

    @Test
    public void choosingAppsThroughTheGrid() {
        ActivityController<AppChooserActivity> controller = Robolectric.buildActivity(AppChooserActivity.class).setup();
        AppChooserActivity chooser = controller.get();
        // Idling the main looper lets posted work finish before the ten tiles are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((GridLayout) chooser.findViewById(R.id.glApp_chooser)).getChildCount());
        TextView header = (TextView) chooser.findViewById(R.id.tvAppChooserHeaderText);
        assertEquals(chooser.getString(R.string.app_chooser_what_do_you_need), header.getText().toString());

        // Five apps are chosen at first: a sixth reaches the limit, a seventh is refused.
        tap(chooser, "Netflix");
        // With five apps chosen at first, Netflix makes six. The header then shows the limit
        // message formatted with 6, and an unchosen tile such as Spotify gets its not-selectable
        // overlay.
        assertEquals(String.format(chooser.getString(R.string.app_chooser_reached_maximum), 6), header.getText().toString());
        assertEquals(View.VISIBLE, tile(chooser, "Spotify").findViewById(R.id.vAppNotSelectable).getVisibility());
        tap(chooser, "Spotify");
        // Spotify is refused while at the limit. Unchoosing Youtube drops the count to five, which
        // hides Spotify's overlay again.
        tap(chooser, "Youtube");
        assertEquals(View.INVISIBLE, tile(chooser, "Spotify").findViewById(R.id.vAppNotSelectable).getVisibility());

        // The back key both finishes the chooser with RESULT_FIRST_USER and saves the choices.
        // Netflix is kept, Spotify was never added, Youtube is gone and WhatsApp remains.
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(chooser).getResultCode());
        assertTrue(AppChoiceCache.contains("Netflix"));
        assertFalse(AppChoiceCache.contains("Spotify"));
        assertFalse(AppChoiceCache.contains("Youtube"));
        assertTrue(AppChoiceCache.contains("WhatsApp"));
    }

    @Test
    public void requestingMoreAppsOpensTheIdeaFeedback() {
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class).setup().get();
        // The request button opens MessageMonsterActivity and marks the request with the
        // REQUEST_MORE_APPS extra.
        chooser.findViewById(R.id.btRequestMoreApps).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MessageMonsterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("REQUEST_MORE_APPS"));
    }

    @Test
    public void aCardRatesTheAppAgainstTheLatestTest() {
        // Youtube, the first chosen app: fine for its videos, not for uploading video.
        StoredResults.store(System.currentTimeMillis(), 0, 0, 40, 12000, 1000);
        // extra_item_nr 0 opens the pager on the first chosen app.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPerformanceActivity.class).putExtra("extra_item_nr", 0);
        AppPerformanceActivity activity = Robolectric.buildActivity(AppPerformanceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // A ViewPager can also hold neighbouring pages as child views, so Youtube's card is
        // searched for by name rather than taken by index.
        View card = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("Youtube".equals(((TextView) pager.getChildAt(i).findViewById(R.id.tvName)).getText().toString())) {
                card = pager.getChildAt(i);
            }
        }
        // The upload of 1000 kbit/s meets OK's 700 but not VERY_GOOD's 2000 (overall: the strictest use).
        assertEquals(activity.getString(R.string.result_good), ((TextView) card.findViewById(R.id.tvExpected_performance_value)).getText().toString());
        Context context = activity;
        // The download badge must show the rating the app's own thresholds give a download of
        // 12000. ratingOf turns the badge's letter back into a rating for the comparison.
        assertEquals(PerformanceConfig.getThresholds(context).ratingFor(12000, Threshold.Metric.DOWNLOAD).name(),
                ratingOf(activity, (CircularTextView) card.findViewById(R.id.ctvDownload)).name());
        ViewGroup activities = (ViewGroup) card.findViewById(R.id.glActivity_performance);
        // The card lists three activity rows for Youtube.
        assertEquals(3, activities.getChildCount());

        // On a first visit the mascot's intro dialog comes after two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ArrayList<View> shown = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT finds views whose text contains the dialog title, so a non-empty
        // list means the dialog is on screen.
        activity.getWindow().getDecorView().findViewsWithText(shown,
                activity.getString(R.string.monster_dialog_appperformance_title), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
    }

    @Test
    public void aCardGivenNoResultRatesTheLatest() {
        StoredResults.store(System.currentTimeMillis(), 0, 0, 40, 12000, 1000);
        // A plain AppCompatActivity hosts the fragment, and commitNow creates its view at once so
        // it can be read right away.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppPerformanceFragment card = AppPerformanceFragment.newInstance(null, PerformanceConfig.getSelectedApps(host).get(0), 0);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        assertEquals(host.getString(R.string.result_good),
                ((TextView) card.getView().findViewById(R.id.tvExpected_performance_value)).getText().toString());
    }

    /**
     * Reverses setPerformance by building a probe badge for each rating in declaration order and
     * comparing texts. The first match wins, and an AssertionError carrying the text is thrown if
     * none matches.
     */
    private static Rating ratingOf(Context context, CircularTextView badge) {
        String text = badge.getText().toString();
        for (Rating rating : Rating.values()) {
            CircularTextView probe = new CircularTextView(context);
            probe.setPerformance(rating);
            if (probe.getText().toString().equals(text)) {
                return rating;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void anAppIsRatedByTheFirstThresholdThatAllThreeMetricsPass() {
        Context context = RuntimeEnvironment.getApplication();
        Threshold awesome = PerformanceConfig.getThresholds(context).getThreshold(Rating.AWESOME);
        Threshold ok = PerformanceConfig.getThresholds(context).getThreshold(Rating.OK);
        long lat = awesome.getMaxLatency();
        long dl = awesome.getMinDownload();
        long ul = awesome.getMinUpload();
        // One step past each of AWESOME's three limits rates AWESOME.
        assertEquals(Rating.AWESOME, PerformanceConfig.rate(context, StoredResults.result(lat - 1, dl + 1, ul + 1)));
        // Every limit is strict: a value on it fails that rating.
        assertEquals(Rating.VERY_GOOD, PerformanceConfig.rate(context, StoredResults.result(lat, dl + 1, ul + 1)));
        // A download exactly on AWESOME's minimum fails AWESOME and gives VERY_GOOD.
        assertEquals(Rating.VERY_GOOD, PerformanceConfig.rate(context, StoredResults.result(lat - 1, dl, ul + 1)));
        assertEquals(Rating.OK, PerformanceConfig.rate(context, StoredResults.result(ok.getMaxLatency() - 1, ok.getMinDownload() + 1, ok.getMinUpload() + 1)));
        // A latency on OK's limit gives POOR even though download and upload are above AWESOME's
        // minimums. All three metrics must pass, so the worst one decides.
        assertEquals(Rating.POOR, PerformanceConfig.rate(context, StoredResults.result(ok.getMaxLatency(), dl + 1, ul + 1)));
        // With no result there is no rating, and null is returned.
        assertNull(PerformanceConfig.rate(context, (TestResult) null));
    }
}
