/*
 * A single shared instance holds the button texts and listeners, so setPrimaryButton and
 * setSecondaryButton must come before a show call and apply to every show until dismiss. Each show
 * builds a fresh bubble, and optionally an arrow, and adds them to the activity's content frame,
 * first removing the ones from the last call. Positions are worked out from window coordinates of
 * the anchor and the content frame, so the anchor must already be laid out.
 */
package meteor.test.and.grade.internet.connection.speed.monster;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;

/**
 * The mascot's speech bubble: a title, a message and up to two buttons, shown under the mascot
 * or, attached to a view, under that view. There is one bubble at a time; dismiss takes it away
 * and forgets its buttons.
 */
public class MonsterDialog {

    /**
     * Created lazily on first use; its button settings persist between shows.
     */
    private static MonsterDialog instance;

    private String primaryText;
    private View.OnClickListener primaryListener;
    private String secondaryText;
    private View.OnClickListener secondaryListener;
    /**
     * The views now added to the screen, kept so that the next show or dismiss can remove them.
     */
    private View bubble;
    private View arrow;

    public static synchronized MonsterDialog getInstance() {
        if (instance == null) {
            instance = new MonsterDialog();
        }
        return instance;
    }

    /**
     * Returns this so calls chain; the button is kept for every later show until dismiss.
     */
    public MonsterDialog setPrimaryButton(String text, View.OnClickListener listener) {
        primaryText = text;
        primaryListener = listener;
        return this;
    }

    public MonsterDialog setSecondaryButton(String text, View.OnClickListener listener) {
        secondaryText = text;
        secondaryListener = listener;
        return this;
    }

    /** Shows the bubble under the mascot. */
    public void show(String title, String message) {
        View monster = MonsterManager.getInstance().getMonster();
        // If the mascot is missing or detached, nothing is shown and no error is raised.
        if (monster != null && monster.getParent() != null) {
            show(title, message, monster, false);
        }
    }

    /** Shows the bubble under the anchor, with the title and message of its MonsterDialogInfo tag. */
    public void attachTo(View anchor) {
        // The anchor's tag must be a MonsterDialogInfo; any other tag fails the cast, and no tag
        // fails on getTitle.
        MonsterDialogInfo info = (MonsterDialogInfo) anchor.getTag();
        show(info.getTitle(), info.getMessage(), anchor, false);
    }

    /** Shows the bubble under the anchor, with an arrow pointing at it. */
    public void attachTo(View anchor, MonsterTip tip) {
        MonsterDialogInfo info = (MonsterDialogInfo) anchor.getTag();
        // The arrow is drawn only when a tip is passed.
        show(info.getTitle(), info.getMessage(), anchor, tip != null);
    }

    private void show(String title, String message, View anchor, boolean pointing) {
        // Guarantees a single bubble on screen at a time.
        removeViews();
        // The content frame is a FrameLayout, which is why FrameLayout.LayoutParams are used for
        // the added views below.
        ViewGroup container = (ViewGroup) anchor.getRootView().findViewById(android.R.id.content);
        Context context = anchor.getContext();
        // One 12 dp step serves as padding, side margins and the arrow's offsets.
        int margin = DimensionUtils.dpToPx(context, 12);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.monster_bubble);
        layout.setPadding(margin, margin, margin, margin);
        layout.addView(text(context, title, true));
        layout.addView(text(context, message, false));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // The secondary button is added first so it sits left of the primary, both pushed right by
        // Gravity.END.
        if (secondaryText != null) {
            buttons.addView(button(context, secondaryText, secondaryListener));
        }
        if (primaryText != null) {
            buttons.addView(button(context, primaryText, primaryListener));
        }
        layout.addView(buttons);

        // The bubble hangs under the anchor, in the coordinates of the screen's content.
        int[] anchorAt = new int[2];
        int[] containerAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        container.getLocationInWindow(containerAt);
        // Anchor at y 300 in the window, content frame at y 80 and anchor height 120 give 300 - 80
        // + 120 = 340 from the frame's top.
        int below = anchorAt[1] - containerAt[1] + anchor.getHeight();
        if (pointing) {
            TextView pointer = new TextView(context);
            pointer.setText("\u25B2");
            pointer.setTextColor(context.getResources().getColor(R.color.monster_color));
            FrameLayout.LayoutParams pointerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centres the arrow under the anchor: left offset plus half its width, less half a
            // margin for the glyph's width.
            pointerParams.leftMargin = anchorAt[0] - containerAt[0] + anchor.getWidth() / 2 - margin / 2;
            pointerParams.topMargin = below;
            container.addView(pointer, pointerParams);
            arrow = pointer;
            // Moves the bubble down two margins so the arrow sits above it.
            below += margin * 2;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, below, margin, 0);
        container.addView(layout, params);
        bubble = layout;
    }

    private static TextView text(Context context, String text, boolean title) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(0xFF212121);
        if (title) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private static Button button(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void removeViews() {
        // The parent check skips views that were never added or are already gone.
        for (View view : new View[]{bubble, arrow}) {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        bubble = null;
        arrow = null;
    }

    /** Takes the bubble away and forgets its buttons. */
    public void dismiss() {
        // Clearing the buttons means a later show without new setters has no buttons.
        removeViews();
        primaryText = null;
        primaryListener = null;
        secondaryText = null;
        secondaryListener = null;
    }
}
