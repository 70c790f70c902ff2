/*
 * Runs the welcome and main screens end to end, with a local SpeedTestServer started on port 0 and
 * handed to the data collection library through its URL. startMainScreen reports the device as
 * connected to a Wi-Fi network named "home" before building MainActivity, so stored results and
 * the connection label carry that name. The speed test works on other threads while Robolectric's
 * main looper stays paused, so runUntil alternates simulated looper time with short real sleeps
 * until the screen or the database reaches the awaited state. tearDown stops the server after each
 * test that started one.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.LibraryTestSupport;

import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.WelcomeActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import speedtest.SpeedTestServer;

/**
 * The welcome screen, the main screen and a speed test run from its Start button against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestScreenTest {

    /**
     * Set only by startMainScreen; tests that never start a server leave it null, which is why
     * tearDown checks it.
     */
    private SpeedTestServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A one-method check that runUntil polls; the tests pass anonymous classes that read the
     * screen title and the database.
     */
    private interface Condition {
        boolean holds();
    }

    /** Runs the main thread, as time goes by, until the condition holds (30 s at most). */
    private static void runUntil(Condition condition) throws InterruptedException {
        // The deadline is 30000 ms of wall-clock time. Each round advances the looper by 100 ms of
        // simulated time, then sleeps 20 ms of real time so that background threads can make
        // progress and post their results.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Asserting once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(condition.holds());
    }

    private MainActivity startMainScreen() throws Exception {
        // The server is started first, because useServer below needs its URL.
        server = new SpeedTestServer(0, false).start();
        // On Wi-Fi "home"; the network state is readable, as for an app that declares it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the Wi-Fi network type, subtype 0, available and
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setNetworkId(1);
        shadowOf((WifiManager) App.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Pointed at the server before MainActivity is built, so the test started from its button
        // talks to this server.
        LibraryTestSupport.useServer(server.getUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Flushes the work the activity posted during setup, so the first screen is complete when
        // it is returned.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static String title(MainActivity main) {
        // String.valueOf turns a null title into "null", so the equals checks in the conditions
        // never throw.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    @Test
    public void theTermsOnlyOnTheFirstLaunch() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(((TextView) welcome.findViewById(R.id.tvWelcomeTerms)).getText().length() > 0);
        // On the first launch the terms are shown and nothing starts until the button is pressed.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        welcome.findViewById(R.id.btLetsGo).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // A second launch in the same test goes straight to MainActivity and finishes without
        // showing the welcome layout, so the button is never found.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.btLetsGo));
    }

    @Test
    public void aWholeTestFromTheStartButton() throws Exception {
        final MainActivity main = startMainScreen();
        main.findViewById(R.id.btStartTest).performClick();
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                // Both must hold: one stored row and a title switched to the results, so the test
                // waits until the result is saved and also shown.
                return SpeedDatabase.getInstance().countRows() == 1 && main.getString(R.string.speed_test_results).equals(title(main));
            }
        });
        TestResult stored = SpeedDatabase.getInstance().getLatest();
        // All three stored values are above zero, so the server's download, upload and latency
        // answers all reached the result.
        assertTrue(stored.getDownloadSpeed() > 0 && stored.getUploadSpeed() > 0 && stored.getLatency() > 0);
        // The results show the three values: the download circle holds it in Mbit/s.
        Circle download = (Circle) main.findViewById(R.id.circleDownload);
        assertTrue(download.getValue() > 0);
        TextView connection = (TextView) main.findViewById(R.id.tvConnectionName);
        // The label is the Wi-Fi string, ": " and the result's display name, which contains the
        // SSID set in startMainScreen.
        assertEquals(main.getString(R.string.connection_wifi) + ": " + stored.getDisplayName(), connection.getText().toString());
        assertTrue(stored.getDisplayName().contains("home"));

        // The app strip rates the chosen apps against it, and opens one of them.
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Child 1 is taken as the first app: its click opens AppPerformanceActivity with item
        // number 0, so position 0 of the strip holds a view other than an app.
        View firstApp = strip.getChildAt(1);
        assertEquals(View.VISIBLE, firstApp.findViewById(R.id.ctvAppRating).getVisibility());
        firstApp.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(AppPerformanceActivity.class.getName(), details.getComponent().getClassName());
        // The default of -1 separates a missing extra from item 0.
        assertEquals(0, details.getIntExtra("extra_item_nr", -1));
    }

    @Test
    public void theCloseButtonStopsARunningTest() throws Exception {
        final MainActivity main = startMainScreen();
        main.findViewById(R.id.btStartTest).performClick();
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                // Waits for the download phase, so the close button is pressed while a test is
                // running.
                return main.getString(R.string.testing_download).equals(title(main));
            }
        });
        View close = main.findViewById(R.id.rlButtonCloseCard);
        assertTrue(close.isEnabled());
        close.performClick();
        // 40 rounds add about 4 s of looper time and 2 s of real time, giving the stopped test
        // time to wind down before the assertions that nothing was stored and the start screen is
        // back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(0, SpeedDatabase.getInstance().countRows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btStartTest).getVisibility());
        assertEquals(main.getString(R.string.app_name), title(main));
    }

    @Test
    public void anOlderResultIsNotShownInDetail() throws Exception {
        // Stores a result for now, at latitude and longitude 0, with 40 ms latency, 12000 kbit/s
        // down and 1000 kbit/s up, before the screen starts, so the screen ran none of its own.
        StoredResults.store(System.currentTimeMillis(), 0, 0, 40, 12000, 1000);
        MainActivity main = startMainScreen();
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.recyclerView);
        strip.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // This screen ran no test, so the stored one is not its latest: a Snackbar says so.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The search starts at the decor view so it covers the whole window and not only the
        // activity's content layout.
        assertNotNull(findText(main.getWindow().getDecorView(), main.getString(R.string.no_speed_test_results_in_history)));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; gives
     * null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
