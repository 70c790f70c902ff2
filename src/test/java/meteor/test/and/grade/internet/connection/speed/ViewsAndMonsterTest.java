/*
 * Checks the custom views and the mascot outside the app's screens, building each view by hand,
 * with native graphics so that drawing into a Bitmap yields pixels that can be compared. idle
 * advances the paused main looper, and touch sends a down and an up at the same point, which makes
 * a tap. The mascot test works on the MonsterManager and MonsterDialog singletons over a plain
 * Activity. The manager reports that it is ready, shows the mascot and passes its clicks to the
 * host. The dialog takes its texts from the anchor's tag, and its buttons run their listeners when
 * clicked.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.customviews.Meteor;
import meteor.test.and.grade.internet.connection.speed.customviews.SmoothProgressBar;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.listeners.MonsterHost;
import meteor.test.and.grade.internet.connection.speed.listeners.PeriodListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ReadyListener;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialogInfo;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterTip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The custom views that the screens drive, and the mascot with its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsAndMonsterTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The up comes 10 ms after the down at the same x; y = 10 lies inside the 40 px views the
     * tests lay out.
     */
    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void theSliderReportsThePickedValueOnlyWhileEnabled() {
        // The max of 3 comes from the attribute set. Measuring and laying out at 400 x 40 gives
        // the slider a width, so touch x positions map onto values.
        TimeSlider slider = new TimeSlider(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.max, "3").build());
        slider.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 400, 40);
        final List<Integer> picked = new ArrayList<>();
        slider.setOnTimeSliderValueChange(new PeriodListener() {
            @Override
            public void onTimeSliderValueChange(int value) {
                picked.add(value);
            }
        });
        // Setting the value in code does not call the listener; only touches do.
        slider.setValue(1);
        assertTrue(picked.isEmpty());
        // x = 399 is the right end of the 400 px slider, so it picks the max, 3, and reports it.
        touch(slider, 399);
        assertEquals(3, slider.getProgress());
        assertEquals(3, (int) picked.get(picked.size() - 1));

        picked.clear();
        // A disabled slider ignores the tap at its left end: the progress stays at 3 and no value
        // is reported.
        slider.setEnabled(false);
        touch(slider, 1);
        assertTrue(picked.isEmpty());
        assertEquals(3, slider.getProgress());
    }

    private static Bitmap draw(View view) {
        // 200 x 40 matches the bounds the meteor is laid out to, so the whole view fits in the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theMeteorAnimatesUntilStopped() {
        Meteor meteor = new Meteor(RuntimeEnvironment.getApplication());
        meteor.layout(0, 0, 200, 40);
        meteor.setColor(Color.RED);
        meteor.setGradientColor(Color.YELLOW);
        // With the value equal to the max the head sits at the far end, which is why the pixel at
        // (180, 20), near the right edge and half way down, is the head.
        meteor.setMaxValue(1);
        meteor.setValue(1);
        Bitmap still = draw(meteor);
        // The head is in the meteor's colour.
        assertEquals(Color.RED, still.getPixel(180, 20));
        meteor.start();
        for (int frame = 0; frame < 3; frame++) {
            // Runs the next three queued main-thread tasks one at a time, letting the animation
            // produce frames.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // While it flies, the tail flickers.
        assertFalse(still.sameAs(draw(meteor)));

        meteor.stop();
        // After stop the drawing matches the still picture again, and it still matches after 1000
        // ms, so no frame is drawn after stopping.
        assertTrue(still.sameAs(draw(meteor)));
        idle(1000);
        assertTrue(still.sameAs(draw(meteor)));
    }

    @Test
    public void theProgressBarFadesToItsNewColour() {
        SmoothProgressBar bar = new SmoothProgressBar(RuntimeEnvironment.getApplication());
        // A new bar has a max of 1000.
        assertEquals(1000, bar.getMax());
        bar.setColor(Color.RED);
        bar.setColorChangeAnimationDuration(200);
        bar.animateColor(Color.GREEN);
        // Right after animateColor the tint is still red; after 300 ms, more than the 200 ms
        // duration, it has reached green.
        assertEquals(Color.RED, bar.getProgressTintList().getDefaultColor());
        idle(300);
        assertEquals(Color.GREEN, bar.getProgressTintList().getDefaultColor());
    }

    @Test
    public void theMonsterShowsTellsItsHostAndItsDialogRunsItsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A FrameLayout holding a 200 x 100 button becomes the content, and the button serves as
        // the dialog's anchor.
        FrameLayout root = new FrameLayout(activity);
        final Button anchor = new Button(activity);
        root.addView(anchor, 200, 100);
        activity.setContentView(root);
        final List<String> events = new ArrayList<>();

        MonsterManager monster = MonsterManager.getInstance();
        // The ready listener is registered before attach. It fires once the mascot has been
        // attached and the looper has run, so "ready" is the first event.
        monster.runWhenReady(new ReadyListener() {
            @Override
            public void onReady() {
                events.add("ready");
            }
        });
        monster.attach(root, 50);
        monster.setHost(new MonsterHost() {
            @Override
            public void onMonsterClicked() {
                events.add("clicked");
            }
        });
        idle(100);
        assertTrue(monster.isShowing());
        assertEquals("ready", events.get(0));

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The mascot is expected as the second child of the content view, beside root at index 0,
        // and a click on it reaches the host.
        View mascot = content.getChildAt(1);
        assertTrue(mascot.performClick());
        assertEquals("clicked", events.get(1));

        // The dialog reads its title and message from the anchor's tag, which is set before
        // attachTo.
        anchor.setTag(new MonsterDialogInfo("Start here", "Tap to test your speed"));
        MonsterDialog dialog = MonsterDialog.getInstance();
        dialog.setPrimaryButton("Got it", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.add("got it");
                // The button's own listener dismisses the dialog; the null from findButton
                // afterwards shows the button was removed.
                MonsterDialog.getInstance().dismiss();
            }
        });
        dialog.attachTo(anchor, new MonsterTip().build());
        idle(100);
        List<String> texts = new ArrayList<>();
        collectTexts(content, texts);
        // texts.toString() is the failure message, so a failing run lists every text that was
        // found.
        assertTrue(texts.toString(), texts.contains("Start here"));
        assertTrue(texts.contains("Tap to test your speed"));

        Button gotIt = findButton(content, "Got it");
        gotIt.performClick();
        assertEquals("got it", events.get(2));
        assertEquals(null, findButton(content, "Got it"));

        // hide takes the mascot down, and isShowing reports false afterwards.
        monster.hide();
        assertFalse(monster.isShowing());
    }

    /**
     * Collects the text of every TextView, depth-first and in child order, Buttons included, since
     * Button extends TextView.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly; gives null
     * when none matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
