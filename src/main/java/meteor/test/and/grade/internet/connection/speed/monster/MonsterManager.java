package meteor.test.and.grade.internet.connection.speed.monster;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.listeners.MonsterHost;
import meteor.test.and.grade.internet.connection.speed.listeners.ReadyListener;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;

/**
 * The mascot: put on a screen by attach, at the top right under the toolbar, over the screen's
 * content. A tap tells the host; a small "!" beside it shows that a tip waits. Listeners given to
 * runWhenReady run once the mascot is laid out.
 */
public class MonsterManager {

    /**
     * One mascot for the whole app; attach moves it from screen to screen.
     */
    private static MonsterManager instance;

    private ImageView monster;
    private TextView tips;
    private MonsterHost host;
    private final List<ReadyListener> waiting = new ArrayList<>();

    public static synchronized MonsterManager getInstance() {
        if (instance == null) {
            instance = new MonsterManager();
        }
        return instance;
    }

    /** Moves the mascot onto the screen of root, topOffset px below the top of its content. */
    public void attach(ViewGroup root, float topOffset) {
        // Any bubble belongs to the previous screen, so it is taken away first.
        MonsterDialog.getInstance().dismiss();
        // tips is made together with monster, so it is detached along with it.
        if (monster != null && monster.getParent() != null) {
            ((ViewGroup) monster.getParent()).removeView(monster);
            ((ViewGroup) tips.getParent()).removeView(tips);
        }
        Context context = root.getContext();
        View content = root.getRootView().findViewById(android.R.id.content);
        // Falls back to root when the content view isn't a FrameLayout, because FrameLayout params
        // are used below.
        ViewGroup container = content instanceof FrameLayout ? (FrameLayout) content : root;
        int size = DimensionUtils.dpToPx(context, 56);
        int margin = DimensionUtils.dpToPx(context, 8);

        monster = new ImageView(context);
        monster.setImageResource(R.drawable.monster);
        monster.setContentDescription(context.getString(R.string.monster_description));
        monster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap reads the tip, so the marker goes before the host is told.
                tips.setVisibility(View.GONE);
                if (host != null) {
                    host.onMonsterClicked();
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        // topOffset is truncated and then the margin added, e.g. 56.7 px with an 8 px margin gives
        // 64.
        params.topMargin = (int) topOffset + margin;
        params.rightMargin = margin;
        container.addView(monster, params);

        tips = new TextView(context);
        tips.setText("!");
        tips.setTextColor(0xFFFFFFFF);
        tips.setBackgroundResource(R.drawable.background_color_1_border_transparent);
        tips.setGravity(Gravity.CENTER);
        tips.setVisibility(View.GONE);
        // The marker is a third of the mascot's size, e.g. 168 px gives 56. Equal top and right
        // margins pin it to the mascot's top right corner.
        FrameLayout.LayoutParams tipsParams = new FrameLayout.LayoutParams(size / 3, size / 3, Gravity.TOP | Gravity.END);
        tipsParams.topMargin = params.topMargin;
        tipsParams.rightMargin = margin;
        container.addView(tips, tipsParams);

        // Stays registered until the mascot has a width, then removes itself and runs the waiting
        // listeners.
        monster.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isReady()) {
                    monster.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    runWaiting();
                }
            }
        });
    }

    View getMonster() {
        return monster;
    }

    public void setHost(MonsterHost host) {
        this.host = host;
    }

    private boolean isReady() {
        // A non-zero width means the mascot has been laid out, not just added.
        return monster != null && monster.getParent() != null && monster.getWidth() > 0;
    }

    /** Runs the listener now if the mascot is laid out, else once it is. */
    public void runWhenReady(ReadyListener listener) {
        if (isReady()) {
            listener.onReady();
        } else {
            // Run later by the layout listener that attach installs.
            waiting.add(listener);
        }
    }

    private void runWaiting() {
        // Copied and cleared first, so a listener that calls runWhenReady can't change the list
        // being walked.
        List<ReadyListener> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (ReadyListener listener : ready) {
            listener.onReady();
        }
    }

    public boolean isShowing() {
        // The mascot counts as showing only when attached and visible; after hideMonster it is
        // not.
        return monster != null && monster.getParent() != null && monster.getVisibility() == View.VISIBLE;
    }

    public void showMonster() {
        if (monster != null) {
            monster.setVisibility(View.VISIBLE);
        }
    }

    public void hideMonster() {
        // tips can't be null here, since attach sets it together with monster.
        if (monster != null) {
            monster.setVisibility(View.GONE);
            tips.setVisibility(View.GONE);
        }
    }

    /** Hides the mascot and its dialog, e.g. when its screen is left. */
    public void hide() {
        hideMonster();
        MonsterDialog.getInstance().dismiss();
    }

    /** Takes away the mascot's dialog and its waiting tip. */
    public void dismiss() {
        MonsterDialog.getInstance().dismiss();
        if (tips != null) {
            tips.setVisibility(View.GONE);
        }
    }

    /** Shows that a tip waits: the mascot tells it when tapped. */
    public void showTips() {
        // No marker while the mascot is hidden or detached.
        if (isShowing()) {
            tips.setVisibility(View.VISIBLE);
        }
    }
}
