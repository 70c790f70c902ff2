package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.datacollection.LibraryTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README, run.sh): launches the app as Android would, from the application
 * class and the MAIN/LAUNCHER activity of the manifest, follows the activities that it starts,
 * prints the activity on screen with its visible texts and saves the screen as target/screen.png.
 * The speed test setting points at the server given as -Dspeedtest.url (run.sh starts one), and
 * the public IP setting at that server's /ip.
 * -Dlaunch.clicks=a,b clicks the views of those id names in turn, as a user would, following the
 * activities that each click starts and letting 15 s pass after each.
 * Not a test: surefire runs it only when named (-Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w360dp-h720dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Android grants the normal permissions that the manifest asks for at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // Without the property, the app keeps its own configured server.
        String server = System.getProperty("speedtest.url");
        if (server != null) {
            LibraryTestSupport.useServer(server);
        }
        // This returns null when the manifest declares no MAIN/LAUNCHER activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("The manifest has no MAIN/LAUNCHER activity yet (WelcomeActivity does not compile)", intent);
        Activity activity = follow(null, intent);
        String clicks = System.getProperty("launch.clicks", "");
        // An empty property gives no clicks; otherwise the id names are split at commas.
        for (String click : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            // The name must be an id in the activity on screen, because findViewById is called on
            // that activity.
            int id = context.getResources().getIdentifier(click, "id", context.getPackageName());
            System.out.println("Click: " + click);
            activity.findViewById(id).performClick();
            // 150 steps of 100 ms give 15 s of looper time. The 20 ms real sleeps, 3 s in all, let
            // other threads run and post their results back.
            for (int i = 0; i < 150; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // When the click starts nothing, follow returns the same activity.
            activity = follow(activity, shadowOf(activity).getNextStartedActivity());
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("On screen: " + activity.getClass().getName());
        printTexts(root);
        // The qualifiers give a 360 × 720 dp screen at xhdpi, twice the base density, so the image
        // is 720 × 1440 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /** Starts each activity that the last one started, and returns the one on screen. */
    private static Activity follow(Activity activity, Intent intent) throws ClassNotFoundException {
        while (intent != null) {
            // Only explicit intents can be followed, because the class is read from the intent's
            // component.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its views are laid
            // out.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Five seconds pass, so that the screen's opening animations settle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The loop ends on the first activity that starts no other.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view's children are skipped too, since none of them is on screen.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
