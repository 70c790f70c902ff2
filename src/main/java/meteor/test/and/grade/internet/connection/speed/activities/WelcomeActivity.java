/*
 * Entry screen that shows the terms on first launch and otherwise forwards to MainActivity.
 * Accepting the terms marks the welcome as done and opens MainActivity with a slide animation;
 * later launches skip the layout entirely. Both paths finish this activity so it does not stay on
 * the back stack.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;
import meteor.test.and.grade.internet.connection.speed.utils.Analytics;

public class WelcomeActivity extends AppCompatActivity {
    private Button startButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and views created
        // afterwards.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The welcome screen is only shown on first launch
        if (!AppSettings.getInstance().isFirstLaunch()) {
            // After the first launch this goes straight to the main screen.
            launchMainActivity(false);
            // Finishing here keeps Back on the main screen from returning to this invisible
            // activity.
            finish();
            return;
        }

        Window window = getWindow();
        if (window != null) {
            // Window features must be requested before setContentView, which is why this comes
            // before the layout is inflated.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_welcome);
        startButton = (Button) findViewById(R.id.btLetsGo);
        // This runs on each launch that shows the terms, until they are accepted.
        AppSettings.getInstance().setFirstLaunchTime(System.currentTimeMillis());

        TextView termsText = (TextView) findViewById(R.id.tvWelcomeTerms);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.INSTANCE.trackEvent("WelcomeActivity", "Clicked button to accept terms", "", -1L);
                launchMainActivity(true);
                finish();
            }
        });
    }

    /**
     * Marks the welcome done on both paths, so the next launch skips the terms. The slide
     * animation is used only when the user taps the button.
     */
    private void launchMainActivity(boolean animate) {
        AppSettings.getInstance().markWelcomeDone();
        Intent intent = new Intent(this, MainActivity.class);
        if (animate) {
            startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left).toBundle());
        } else {
            startActivity(intent);
        }
    }
}
