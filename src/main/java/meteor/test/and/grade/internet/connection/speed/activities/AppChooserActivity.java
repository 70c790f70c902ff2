/*
 * Shows every available app as a tappable logo in a four-column grid, lets the user choose up to
 * six of them, and saves the choice when the screen is left. The selection lives in each AppItem's
 * own selected flag. selectedCount mirrors how many flags are set and drives both the header text
 * and the overlay shown on unselected apps. Leaving by the up arrow or the back key goes through
 * finishWithResult, which saves the set and reports whether any app was added. A shared
 * MonsterManager is attached on each resume, and an intro dialog is scheduled once the manager is
 * ready, until the user confirms it.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.listeners.MonsterHost;
import meteor.test.and.grade.internet.connection.speed.listeners.ReadyListener;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;
import meteor.test.and.grade.internet.connection.speed.results.AppItem;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.utils.Analytics;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;

public class AppChooserActivity extends AppCompatActivity implements MonsterHost {
    private static final String TAG = AppChooserActivity.class.getSimpleName();
    /**
     * Static, so it is shared by all instances and measured only once, from the first laid-out
     * toolbar. The value -1 means not yet measured, so onResume waits for a layout pass before
     * attaching the monster manager.
     */
    private static int toolbarHeight = -1;
    private int selectedCount = 0;
    private List<AppItem> apps = null;
    /**
     * Snapshot of the apps that were selected when the screen opened. finishWithResult compares it
     * with the final selection to choose the result code.
     */
    private Set<AppItem> initialSelection = new HashSet<>();
    private Set<AppItem> currentSelection = new HashSet<>();
    /**
     * Maps each app to its inflated grid cell so updateAppState can find the views to restyle. It
     * is filled only inside the runnable posted by setupAppGrid, so it is empty until that runs.
     */
    private Map<AppItem, RelativeLayout> appLayouts = new HashMap<>();
    private TextView headerText = null;
    private Toolbar toolbar = null;
    private MonsterManager monsterManager = null;
    private MonsterDialog monsterDialog = null;
    private ViewGroup rootView = null;
    private Handler handler = new Handler();
    private Runnable showMonsterDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showMonsterDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialSelection must be taken here, before any toggle changes the items' selected
        // flags.
        apps = PerformanceConfig.getAppItems(this);
        initialSelection = collectSelected(apps);
        setContentView(R.layout.activity_app_chooser);

        headerText = (TextView) findViewById(R.id.tvAppChooserHeaderText);
        setupToolbar();
        setupAppGrid();
        setupRequestButton();

        rootView = (ViewGroup) findViewById(R.id.activity_app_chooser);
        MonsterManager.getInstance()
                .runWhenReady(new ReadyListener() {
                    @Override
                    public void onReady() {
                        if (!AppSettings.getInstance().isShown("pref_monster_dialog_app_chooser")) {
                            // The intro dialog shows after two seconds while it has not been
                            // marked seen. onStop removes the callback, so leaving within two
                            // seconds cancels it.
                            handler.postDelayed(showMonsterDialogRunnable, 2000);
                        }
                    }
                });
    }

    private void setupRequestButton() {
        Button requestMoreApps = (Button) findViewById(R.id.btRequestMoreApps);

        requestMoreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.INSTANCE.trackEvent("AppChooserActivity", "Request more apps", "", -1);
                Intent intent = new Intent(AppChooserActivity.this, MessageMonsterActivity.class);
                intent.putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS");
                startActivity(intent);
            }
        });
    }

    private Set<AppItem> collectSelected(List<AppItem> apps) {
        Set<AppItem> selected = new HashSet<>();
        for (AppItem app : apps) {
            if (app.isSelected()) {
                selected.add(app);
            }
        }
        return selected;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.app_chooser_title);
    }

    private void setupAppGrid() {
        final GridLayout grid = (GridLayout) findViewById(R.id.glApp_chooser);
        grid.setColumnCount(4);
        grid.setRowCount((apps.size() + 1) / 4);

        // Cells are built in a posted runnable so the grid has been measured and getWidth returns
        // its real width, which is used to size each cell.
        grid.post(new Runnable() {
            @Override
            public void run() {
                final LayoutInflater inflater = LayoutInflater.from(AppChooserActivity.this);
                final int textViewHeight = DimensionUtils.dpToPx(AppChooserActivity.this, 20);
                // Recounted from the items' stored flags, so the header and overlays start from
                // the saved selection.
                selectedCount = 0;
                for (AppItem app : apps) {
                    if (app.isSelected()) selectedCount++;
                }
                updateHeader();

                for (final AppItem app : apps) {
                    final RelativeLayout appView = (RelativeLayout) inflater
                            .inflate(R.layout.activity_app_chooser_single_app, null);
                    // Registered before updateAppState, which looks the cell up in appLayouts.
                    appLayouts.put(app, appView);
                    final ImageView logo = (ImageView) appView.findViewById(R.id.ivAppLogo);
                    updateAppState(app);
                    logo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The toggle is applied first and the count adjusted after it. Only a
                            // selection can push the count past six, since deselecting lowers it.
                            // Example: with six selected, tapping a seventh makes the count 7,
                            // isOverLimit is true, and both the toggle and the count revert to 6,
                            // so no analytics event is sent.
                            app.toggle();
                            if (app.isSelected()) selectedCount++;
                            else selectedCount--;

                            // undo the toggle when it would go past the maximum
                            if(isOverLimit()) {
                                app.toggle();
                                selectedCount--;
                            } else {
                                Analytics.INSTANCE.trackEvent("AppChooserActivity", app.isSelected() ? "toggled on" : "toggled off", app.getName(), -1);
                            }
                            // Every cell is restyled, not just the tapped one, because reaching or
                            // leaving the limit changes the overlay on all unselected apps.
                            refreshSelection();
                        }
                    });
                    TextView name = (TextView) appView.findViewById(R.id.tvName);

                    logo.setImageResource(app.getIconResId(AppChooserActivity.this));
                    name.setText(app.getName());

                    grid.addView(appView);
                    GridLayout.LayoutParams params = (GridLayout.LayoutParams) appView
                            .getLayoutParams();
                    // Each cell takes a quarter of the grid width and is square plus the 20 dp
                    // label height in pixels. For example, a 1080 px grid gives cells 270 px wide.
                    params.width = grid.getWidth() / 4;
                    params.height = params.width + textViewHeight;
                    appView.setLayoutParams(params);

                    appView.invalidate();
                }
            }
        });
    }

    private void refreshSelection() {
        updateHeader();

        for(AppItem app : apps) {
            updateAppState(app);
        }
    }

    /**
     * The saved choice is replaced as a whole: every cached choice is cleared first, then each app
     * in currentSelection is saved. An empty selection therefore saves nothing after the clear.
     */
    private void commitSelection() {
        AppChoiceCache.clearAll();

        for (AppItem app : currentSelection) {
            app.saveAsChosen();
        }
    }

    /**
     * At six or more selected, the header shows the maximum message on the selected colour. Below
     * six it returns to the prompt on a transparent background.
     */
    private void updateHeader() {
        if(isLimitReached()) {
            String message = String.format(getString(R.string.app_chooser_reached_maximum), 6);
            headerText.setText(message);

            headerText.setBackgroundColor(ContextCompat.getColor(this, R.color.app_selected));
        } else {
            headerText.setText(R.string.app_chooser_what_do_you_need);
            headerText.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        }
    }

    private void updateAppState(AppItem app) {
        RelativeLayout view = appLayouts.get(app);

        ImageView logoView = ((ImageView) view.findViewById(R.id.ivAppLogo));
        updateLogoBackground(logoView, app);

        final View notSelectableView = view.findViewById(R.id.vAppNotSelectable);
        updateNotSelectableView(notSelectableView, app);
    }

    /**
     * True only past six and used to undo a toggle. isLimitReached is also true at exactly six and
     * drives the display instead.
     */
    private boolean isOverLimit() {
        if(selectedCount > 6)
            return true;
        return false;
    }

    private boolean isLimitReached() {
        if(selectedCount >= 6)
            return true;
        return false;
    }

    private void updateLogoBackground(View logoView, AppItem app) {
        if(app.isSelected())
            logoView.setBackgroundResource(R.drawable.button_app_chosen_selector);
        else
            logoView.setBackgroundResource(R.drawable.button_app_not_chosen_selector);
    }

    /**
     * Once six are chosen the overlay appears only on unselected apps; selected ones stay
     * unmarked.
     */
    private void updateNotSelectableView(View notSelectableView, AppItem app) {
        if(isLimitReached() && !app.isSelected()) {
            notSelectableView.setVisibility(View.VISIBLE);
        } else {
            notSelectableView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishWithResult();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the selection is saved and a result is set, instead of the
        // default finish.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void finishWithResult() {
        Intent intent = new Intent();

        // Read from the items' flags at exit, so it reflects every toggle made on this screen.
        currentSelection = collectSelected(apps);
        commitSelection();
        // The result is RESULT_CANCELED when no app was added, even if some were removed. For
        // example, initial {A, B} and final {A} cancels, while final {A, C} returns
        // RESULT_FIRST_USER. The selection is saved in both cases.
        if (initialSelection.containsAll(currentSelection)) {
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_FIRST_USER, intent);
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(rootView != null) {
            // The first resume in the process registers a one-shot layout listener so the toolbar
            // height can be read once it is laid out. Later resumes reuse the stored height and
            // attach at once.
            if(toolbarHeight == -1) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed immediately, so the height is read and the manager
                                // attached only on the first layout pass.
                                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                toolbarHeight = toolbar.getHeight();
                                attachMonsterManager();
                            }
                        });
            } else {
                attachMonsterManager();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a pending intro dialog and hides the monster, so neither appears after this screen
        // has stopped.
        if(handler != null) {
            handler.removeCallbacks(showMonsterDialogRunnable);
        }
        if(monsterManager != null && monsterManager.isShowing()) {
            monsterManager.hide();
        }
    }

    /**
     * Hands the shared manager this screen's root view and the measured toolbar height, and
     * registers this activity as its MonsterHost.
     */
    public void attachMonsterManager() {
        monsterManager = MonsterManager.getInstance();
        monsterManager.attach(rootView, toolbarHeight);
        monsterManager.setHost(this);
    }

    @Override
    public void onMonsterClicked() {
        showMonsterDialog();
    }

    /**
     * Also reached by tapping the monster, so the dialog can appear even after it has been marked
     * seen. The seen flag only stops the automatic two-second display.
     */
    private void showMonsterDialog() {
        MonsterManager.getInstance()
                .runWhenReady(new ReadyListener() {
                    @Override
                    public void onReady() {
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(getString(R.string
                                .got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The seen flag is set only from this button, on confirm.
                                AppSettings.getInstance()
                                        .markShown("pref_monster_dialog_app_chooser");
                                monsterDialog.dismiss();
                            }
                        });
                        monsterDialog.show(getString(R.string
                                .monster_dialog_appchooser_title), getString(R.string
                                .monster_dialog_appchooser_message));
                    }
                });
    }
}
