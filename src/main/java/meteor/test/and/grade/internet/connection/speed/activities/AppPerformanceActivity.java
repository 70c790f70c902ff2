/*
 * Shows the performance of each app the user selected as swipeable cards, opening at the card
 * whose index arrives in the intent. Each card also receives the latest stored test result. On API
 * 21 and above the enter transition is postponed until the pager is laid out, and back from the
 * opening card finishes through the return transition. Like the app chooser, it attaches the
 * shared MonsterManager after measuring the toolbar, and schedules an intro dialog two seconds
 * after the manager is ready until the user confirms it.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.fragments.AppPerformanceFragment;
import meteor.test.and.grade.internet.connection.speed.listeners.MonsterHost;
import meteor.test.and.grade.internet.connection.speed.listeners.ReadyListener;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.performance.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.utils.Analytics;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class AppPerformanceActivity extends AppCompatActivity implements MonsterHost {
    private static final String TAG = AppPerformanceActivity.class.getSimpleName();
    /**
     * Static and shared by all instances. It is measured once from the toolbar after layout, and
     * -1 means not yet measured.
     */
    private static float toolbarHeight = -1.0f;

    private List<AppPerformance> performances = null;
    private TestResult dataSource = null;
    private ViewPager pager = null;
    private PagerAdapter pagerAdapter = null;
    private Toolbar toolbar = null;
    private MonsterManager monsterManager = null;
    private MonsterDialog monsterDialog = null;

    private ViewGroup rootView = null;
    private Handler handler = new Handler();
    private Runnable showMonsterDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showGeneralInfoDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView. Postponing keeps the enter
        // transition from running until the pager has been laid out.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            supportPostponeEnterTransition();
        }

        setContentView(R.layout.activity_app_performance);
        setupToolbar();

        dataSource = SpeedDatabase.getInstance().getLatest();
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter is attached while performances is still null, so getCount reports 0 until
        // the list is loaded below.
        pagerAdapter = new PerformancePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Guards against the listener firing before performances is loaded. An
                    // out-of-range position is logged rather than thrown.
                    if(performances != null && !performances.isEmpty()) {
                        Logger.debug(TAG, "onPageSelected() called with: " + "position = [" + position + "]" + performances.get(position).getName());
                        Analytics.INSTANCE.trackEvent("AppPerformanceActivity", "Scrolled to view performance",
                                performances.get(position).getName(), position);
                    }
                } catch(IndexOutOfBoundsException e) {
                    Logger.error(e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        configurePager();

        // Loaded after the pager and listener are set up. notifyDataSetChanged makes the adapter
        // pick up the new count before the pager jumps to the starting page.
        performances = PerformanceConfig.getSelectedApps(this);
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(getInitialPosition());

        rootView = (ViewGroup) findViewById(R.id.activity_app_performance);
        MonsterManager.getInstance()
                .runWhenReady(new ReadyListener() {
                    @Override
                    public void onReady() {
                        if(!AppSettings.getInstance().isShown("pref_monster_dialog_app_performance")) {
                            // onStop removes this callback, so leaving within two seconds cancels
                            // the automatic dialog.
                            handler.postDelayed(showMonsterDialogRunnable, 2000);
                        }
                    }
                });

        // start the postponed enter transition once the pager has been laid out
        if (Build.VERSION.SDK_INT >= 21) {
            pager.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed on its first call, so the postponed transition is started
                            // only once.
                            pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            startPostponedEnterTransition();
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Drops a pending intro dialog and hides the monster, so neither shows after this screen
        // has stopped.
        if(handler != null) {
            handler.removeCallbacks(showMonsterDialogRunnable);
        }
        if(monsterManager != null && monsterManager.isShowing()) {
            monsterManager.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Back runs the return transition only while the pager still shows the page the screen
        // opened on. After swiping to another card it falls back to the default back handling.
        if (getInitialPosition() == pager.getCurrentItem()) {
            supportFinishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The toolbar home button is routed through onBackPressed, so it follows the same
                // transition rule.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    private class PerformancePagerAdapter extends FragmentStatePagerAdapter {
        public PerformancePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new fragment built from the latest test result, that page's
            // performance entry and its index.
            return AppPerformanceFragment.newInstance(dataSource,
                    performances.get(position), position);
        }

        @Override
        public int getCount() {
            return performances == null ? 0 : performances.size();
        }
    }

    private void configurePager() {
        pager.setClipToPadding(false);
        // clipToPadding false lets the neighbouring pages draw inside this side padding, and the
        // negative margin of twice the padding pulls them inward. For example, a 40 px padding
        // gives a -80 px page margin.
        int sidePadding =
                (int) getResources().getDimension(R.dimen.app_performance_card_preview_width);
        pager.setPadding(sidePadding, 0, sidePadding, 0);
        pager.setPageMargin(sidePadding * -2);
    }

    private int getInitialPosition() {
        Intent intent = getIntent();
        // With no intent or no extra, the pager starts at page 0.
        int position = 0;
        if (intent != null) {
            position = intent.getIntExtra("extra_item_nr", 0);
        }
        return position;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.app_performance_title);
    }

    @Override
    public void onMonsterClicked() {
        Analytics.INSTANCE.trackEvent("AppPerformanceActivity", "Clicked monster", "show general info dialog", -1);
        showGeneralInfoDialog();
    }

    private void showGeneralInfoDialog() {
        MonsterManager.getInstance()
                .runWhenReady(new ReadyListener() {
                    @Override
                    public void onReady() {
                        // The confirm button sets the seen flag. Tapping the monster still shows
                        // this dialog afterwards.
                        monsterDialog = MonsterDialog.getInstance();
                        monsterDialog.setPrimaryButton(getString(R.string
                                .got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppSettings.getInstance()
                                        .markShown("pref_monster_dialog_app_performance");
                                monsterDialog.dismiss();
                            }
                        });
                        monsterDialog.show(getString(R.string
                                .monster_dialog_appperformance_title), getString(R.string
                                .monster_dialog_appperformance_message));
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow finishes directly, without the start-page transition check in
        // onBackPressed.
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(rootView != null) {
            // The first resume in the process waits for one layout pass to read the toolbar
            // height. Later resumes reuse the stored value and attach at once.
            if(toolbarHeight == -1) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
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

    public void attachMonsterManager() {
        monsterManager = MonsterManager.getInstance();
        // Hands the shared manager this screen's root view and the measured toolbar height, and
        // registers this activity as its MonsterHost.
        monsterManager.attach(rootView, toolbarHeight);
        monsterManager.setHost(this);
    }
}
