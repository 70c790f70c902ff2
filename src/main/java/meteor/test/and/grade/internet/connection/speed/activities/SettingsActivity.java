/*
 * Shows the app's settings and keeps them in step with AppSettings and background data collection.
 * Each control is seeded from the stored value before its listener is set, then writes changes
 * back. A frequency change restarts collection through startCollection, which maps a DataFrequency
 * to a DataCollectionManager call. Switching collection on goes through enableCollectionTask
 * posted on the handler. onPause runs a pending enable at once, so the choice is not lost.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raltatia.datacollection.DataCollectionManager;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.listeners.PeriodListener;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;
import meteor.test.and.grade.internet.connection.speed.utils.Analytics;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    private Toolbar toolbar = null;
    private TimeSlider dataSlider = null;
    private Switch dataCollectionSwitch = null;
    private Switch swipeTabsSwitch = null;
    private Switch swipeMenuSwitch = null;
    private TextView contributionText = null;
    private TextView versionText = null;
    /**
     * Created with the activity on the main thread, so delayed tasks posted here run where the
     * views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * One instance is made in onCreate and reused, so removeCallbacks can find and cancel exactly
     * what postDelayed queued.
     */
    private Runnable enableCollectionTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
        toolbar.setTitle(R.string.your_settings);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Logger.logException(TAG, e);
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });

        dataSlider = (TimeSlider) findViewById(R.id.sliderDataCollection);
        {
            // The slider is usable only while collection is on; the switch and
            // enableCollectionTask toggle it later.
            dataSlider.setEnabled(AppSettings.getInstance().isDataCollectionEnabled());
            ViewTreeObserver vto = dataSlider.getViewTreeObserver();

            // The slider value can only be set once it has been laid out
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first limits this to the first layout pass; otherwise
                    // every relayout would reset the slider to the stored value.
                    dataSlider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    dataSlider.setValue(AppSettings.getInstance().getDataFrequency().getValue());
                }
            });
            dataSlider.setOnTimeSliderValueChange(new PeriodListener() {
                @Override
                public void onTimeSliderValueChange(int value) {
                    // Collection restarts at the new frequency before the frequency is stored.
                    applyFrequency(AppSettings.DataFrequency.fromValue(value));
                    AppSettings.getInstance().setDataFrequency(AppSettings.DataFrequency.fromValue(value));
                }
            });
        }

        // Turns collection back on with the stored frequency. It runs after a delay, or at once in
        // onPause.
        enableCollectionTask = new Runnable() {
            @Override
            public void run() {
                // Uses the stored frequency, so the last value chosen on the slider is the one
                // that resumes.
                applyFrequency(AppSettings.getInstance().getDataFrequency());
                AppSettings.getInstance().setDataCollectionEnabled(true);
                if (!dataSlider.isEnabled()) {
                    dataSlider.setEnabled(true);
                }
            }
        };
        dataCollectionSwitch = (Switch) findViewById(R.id.swDataCollection);
        {
            // Set before the listener is attached, so seeding the stored state does not trigger
            // any enable or disable logic.
            dataCollectionSwitch.setChecked(AppSettings.getInstance().isDataCollectionEnabled());
            dataCollectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Enabling is delayed by 300 ms, but disabling takes effect at once.
                        // Switching off within the delay cancels the pending task.
                        handler.postDelayed(enableCollectionTask, 300L);
                    } else {
                        // Turning off first cancels any enable still waiting, then stops
                        // collection, stores false and locks the slider.
                        handler.removeCallbacks(enableCollectionTask);
                        DataCollectionManager.stopCollection();
                        AppSettings.getInstance().setDataCollectionEnabled(false);
                        dataSlider.setEnabled(false);
                    }
                    // Logged on both on and off, with the stored frequency's value as the event
                    // value.
                    Analytics.INSTANCE.trackEvent("SettingsActivity", "Data Collection", isChecked ? "Enable" : "Disable", AppSettings.getInstance().getDataFrequency().getValue());
                }
            });
        }

        contributionText = (TextView) findViewById(R.id.tvDataContributionText);
        {
            // LinkMovementMethod makes links in the text respond to taps.
            contributionText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        swipeTabsSwitch = (Switch) findViewById(R.id.swSwipeBetweenTabs);
        {
            // As with the other switches, the stored value is applied before the listener, so
            // nothing is written back here.
            swipeTabsSwitch.setChecked(AppSettings.getInstance().isSwipeBetweenTabsEnabled());
            swipeTabsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.getInstance().setSwipeBetweenTabsEnabled(isChecked);
                }
            });
        }

        swipeMenuSwitch = (Switch) findViewById(R.id.swSwipeToOpenMenu);
        {
            swipeMenuSwitch.setChecked(AppSettings.getInstance().isSwipeToOpenMenuEnabled());
            swipeMenuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.getInstance().setSwipeToOpenMenuEnabled(isChecked);
                }
            });
        }

        versionText = (TextView) findViewById(R.id.tvMeteorVersion);
        // The version text comes from DimensionUtils.getAppVersion for this context.
        versionText.setText(DimensionUtils.getAppVersion(this));
    }

    /**
     * Logs the frequency's name and value, then restarts collection at that frequency.
     */
    private void applyFrequency(AppSettings.DataFrequency frequency) {
        Analytics.INSTANCE.trackEvent("SettingsActivity", "Data Collection Frequency Changed", frequency.name(), frequency.getValue());
        startCollection(frequency);
    }

    /** Starts background collection at the frequency, as the settings and the app's start do. */
    public static void startCollection(AppSettings.DataFrequency frequency) {
        // LOW, NORMAL and HIGH map to their own manager call; any other value falls back to normal
        // frequency.
        switch (frequency) {
            case LOW:
                DataCollectionManager.setLowFrequency();
                break;
            case NORMAL:
                DataCollectionManager.setNormalFrequency();
                break;
            case HIGH:
                DataCollectionManager.setHighFrequency();
                break;
            default:
                DataCollectionManager.setNormalFrequency();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(handler != null && enableCollectionTask != null) {
            // A pending enable runs at once, so leaving the screen within 300 ms of switching on
            // keeps the choice.
            handler.removeCallbacks(enableCollectionTask);
            // Only when the switch is on but the stored setting is still off, which means the
            // delayed task had not run yet. For example, switching on and leaving after 100 ms
            // enables collection here.
            if (dataCollectionSwitch.isChecked() && !AppSettings.getInstance().isDataCollectionEnabled()) {
                enableCollectionTask.run();
            }
        }
    }
}
