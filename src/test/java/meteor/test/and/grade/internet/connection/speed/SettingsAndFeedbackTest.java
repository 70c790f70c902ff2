/*
 * Drives the settings screen and the feedback screen through Robolectric and checks what each
 * action leaves behind: the AppSettings values, the alarm the shadow AlarmManager holds, and the
 * intent or toast the feedback screen produces. collectionInterval turns the alarm state into one
 * number, so the collection switch and the frequency slider are checked by the repeat interval
 * they schedule. The feedback tests share helpers that build the activity from an intent and that
 * can first register an activity answering mailto SENDTO intents. Without that registration the
 * send button finds no email app and shows a toast instead of starting one.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import meteor.test.and.grade.internet.connection.speed.activities.MessageMonsterActivity;
import meteor.test.and.grade.internet.connection.speed.activities.SettingsActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The settings screen and the feedback and rating screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndFeedbackTest {

    /**
     * Gives the repeat interval in milliseconds of the next scheduled alarm, or -1 when none is
     * scheduled, so a test can assert that turning collection off cancelled it. The empty check
     * comes first because with no alarm there is no next alarm to read an interval from. Only the
     * next scheduled alarm is read.
     */
    private static long collectionInterval() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().isEmpty() ? -1 : shadowOf(alarms).getNextScheduledAlarm().getIntervalMs();
    }

    @Test
    public void collectionOffAndOnAndItsFrequency() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work that setup posted to the paused main looper, so the switch and slider show
        // their first state before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Switch collection = (Switch) settings.findViewById(R.id.swDataCollection);
        TimeSlider frequency = (TimeSlider) settings.findViewById(R.id.sliderDataCollection);
        // On a fresh app, collection starts switched on and the slider sits at the NORMAL
        // frequency's value.
        assertTrue(collection.isChecked());
        assertEquals(AppSettings.DataFrequency.NORMAL.getValue(), frequency.getProgress());

        // Switching off takes effect at once, with no looper time: the alarm is gone, the setting
        // is stored and the slider is disabled.
        collection.performClick();
        assertEquals(-1, collectionInterval());
        assertFalse(AppSettings.getInstance().isDataCollectionEnabled());
        assertFalse(frequency.isEnabled());

        collection.performClick();
        // Switching back on is checked only after 300 ms of main-looper time, because enabling is
        // applied after that delay and not at the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppSettings.getInstance().isDataCollectionEnabled());
        assertTrue(frequency.isEnabled());
        // 30 * 60 * 1000 = 1,800,000 ms, a 30-minute repeat, which is what NORMAL schedules.
        assertEquals(30 * 60 * 1000L, collectionInterval());

        // The user drags the slider to its right end: HIGH.
        long now = SystemClock.uptimeMillis();
        // width - 1 is the last pixel inside the slider, so the touch lands at its right end; y =
        // 5 keeps it inside the view's height.
        float right = frequency.getWidth() - 1;
        frequency.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, 5, 0));
        frequency.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, right, 5, 0));
        assertEquals(AppSettings.DataFrequency.HIGH, AppSettings.getInstance().getDataFrequency());
        // 15 * 60 * 1000 = 900,000 ms: choosing HIGH reschedules the alarm at once, with no looper
        // time.
        assertEquals(15 * 60 * 1000L, collectionInterval());
    }

    @Test
    public void theLastQuickTurnOfTheCollectionSwitchHolds() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch collection = (Switch) settings.findViewById(R.id.swDataCollection);
        collection.performClick();
        // On and off again within 300 ms: it stays off.
        collection.performClick();
        // From on, the three clicks go off, on, off. Waiting the full 300 ms lets any pending
        // switch-on run, and the assertions show that the last click still wins, with no alarm
        // scheduled.
        collection.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(AppSettings.getInstance().isDataCollectionEnabled());
        assertEquals(-1, collectionInterval());
    }

    @Test
    public void theSwipeSwitchesAreStored() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each swipe switch is stored on its own: turning off swipe between tabs leaves swipe to
        // open the menu on.
        settings.findViewById(R.id.swSwipeBetweenTabs).performClick();
        assertFalse(AppSettings.getInstance().isSwipeBetweenTabsEnabled());
        assertTrue(AppSettings.getInstance().isSwipeToOpenMenuEnabled());
        settings.findViewById(R.id.swSwipeToOpenMenu).performClick();
        assertFalse(AppSettings.getInstance().isSwipeToOpenMenuEnabled());
    }

    /**
     * setup() takes the activity through create, start and resume, so its views can be clicked
     * straight away.
     */
    private static MessageMonsterActivity feedback(Intent intent) {
        return Robolectric.buildActivity(MessageMonsterActivity.class, intent).setup().get();
    }

    private static Intent feedbackIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MessageMonsterActivity.class);
    }

    /**
     * Registers an activity that matches SENDTO with the mailto scheme. The DEFAULT category is
     * needed because an implicit intent passed to startActivity only resolves to filters that
     * declare it.
     */
    private static void installEmailApp() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // The activity is added before its filter, which the package manager attaches to that
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    @Test
    public void anEmptyMessageIsRefused() {
        MessageMonsterActivity activity = feedback(feedbackIntent());
        activity.findViewById(R.id.btSendFeedback).performClick();
        EditText input = (EditText) activity.findViewById(R.id.etFeedback);
        // With an empty field the send button sets an error on the input and starts no activity.
        assertEquals(activity.getString(R.string.please_write_something), input.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aMessageGoesToTheEmailAppWithItsKindsSubject() throws Exception {
        installEmailApp();
        MessageMonsterActivity activity = feedback(feedbackIntent());
        ((RadioButton) activity.findViewById(R.id.rbBug)).setChecked(true);
        ((EditText) activity.findViewById(R.id.etFeedback)).setText("The gauge froze");
        activity.findViewById(R.id.btSendFeedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject is "Meteor - " followed by the checked kind, here bug; the body is the typed
        // text as it stands.
        assertEquals("Meteor - bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The gauge froze", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAnEmailAppSendWorksAgain() {
        MessageMonsterActivity activity = feedback(feedbackIntent());
        ((EditText) activity.findViewById(R.id.etFeedback)).setText("Hello");
        activity.findViewById(R.id.btSendFeedback).performClick();
        // Without an email app the screen shows a toast and hides its progress indicator, so it is
        // not left busy and the button can be pressed again.
        assertEquals(activity.getString(R.string.no_email_app_installed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.pbActivityIndicator).getVisibility());

        // After an email app is installed, the same activity sends on the next click.
        installEmailApp();
        activity.findViewById(R.id.btSendFeedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void requestingMoreAppsChecksTheIdea() {
        // Opening the screen with the REQUEST_MORE_APPS extra preselects the idea kind.
        MessageMonsterActivity activity = feedback(feedbackIntent().putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS"));
        assertTrue(((RadioButton) activity.findViewById(R.id.rbIdea)).isChecked());
    }

    @Test
    public void aRatingMarksTheAppRated() {
        installEmailApp();
        // A RATING_VALUE extra shows the star row. Clicking star 5 replaces the rating of 3, and
        // the body then starts with "Rating value: 5" and a newline.
        MessageMonsterActivity activity = feedback(feedbackIntent().putExtra("RATING_VALUE", 3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutStars).getVisibility());
        activity.findViewById(R.id.ratingStar5).performClick();
        ((EditText) activity.findViewById(R.id.etFeedback)).setText("Fast and clear");
        activity.findViewById(R.id.btSendFeedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("Meteor - rating", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Rating value: 5\nFast and clear", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending a rating stores rated = true in the "preferences" file; mode 0 is MODE_PRIVATE.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).getBoolean("rated", false));
    }
}
