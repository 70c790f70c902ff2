/*
 * Hosts the app's two tabs, speed test and history, in a pager with a tab strip, along with a
 * toolbar, a footer, a drawer menu and the mascot. Fragments talk to it through the interfaces it
 * implements. It keeps the speed test fragment handed to register and the history fragment seen in
 * onAttachFragment, and passes events between them. Both swipe locks, for the tabs and for the
 * drawer, are recomputed in applySwipeSettings from the user settings, whether a test is running
 * and whether navigation is shown. The mascot is attached only after the first layout.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.CustomViewPager;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;
import meteor.test.and.grade.internet.connection.speed.interfaces.ResultsListenerHost;
import meteor.test.and.grade.internet.connection.speed.interfaces.ResultsReceiver;
import meteor.test.and.grade.internet.connection.speed.interfaces.TestStartHost;
import meteor.test.and.grade.internet.connection.speed.listeners.ItemRemovedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.MonsterHost;
import meteor.test.and.grade.internet.connection.speed.listeners.NameChangeListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ReadyListener;
import meteor.test.and.grade.internet.connection.speed.listeners.SeeOnMapListener;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;
import meteor.test.and.grade.internet.connection.speed.utils.Analytics;

/**
 * The main screen: a toolbar (the top bar), the speed test and history tabs in a pager (swiped
 * between only when the setting allows it; the tab strip is the bottom bar), a footer, a menu
 * drawer (opened by swipe only when the setting allows it) and the mascot, whose taps and tips go
 * to the speed test. It keeps the history's list and map up to date with the results.
 */
public class MainActivity extends AppCompatActivity implements ResultsListenerHost, ResultsReceiver,
        TestStartHost, MonsterHost, NameChangeListener, ItemRemovedListener, SeeOnMapListener {

    /** Where the speed test is. */
    public enum TestStatus {
        READY,
        STARTED,
        RUNNING_PING,
        RUNNING_DOWNLOAD,
        RUNNING_UPLOAD,
        FINISHED
    }

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private CustomViewPager pager;
    private TabLayout tabs;
    private View footer;
    private SpeedtestFragment speedtestFragment;
    private HistoryFragment historyFragment;
    /**
     * Set by onTestStarted and cleared by onResultsReceived. While it is true, the pager can't be
     * swiped whatever the setting says.
     */
    private boolean testRunning;
    /**
     * Starts true to match the menu icon set in onCreate. While it is false, the drawer stays
     * locked closed.
     */
    private boolean navigationVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationContentDescription(R.string.menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openDrawer works even while the drawer is locked closed, so the menu button
                // opens it when swiping is off.
                drawer.openDrawer(GravityCompat.START);
            }
        });
        drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        footer = findViewById(R.id.tvFooter);
        tabs = (TabLayout) findViewById(R.id.tabLayout);
        pager = (CustomViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new SectionsAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Coming back to the speed test tab shows the mascot's tips again; showMonsterTips
                // does nothing on the history tab.
                showMonsterTips();
            }
        });
        ((NavigationView) findViewById(R.id.navigationView)).setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        drawer.closeDrawers();
                        openMenuItem(item.getItemId());
                        return true;
                    }
                });
        final ViewGroup root = (ViewGroup) findViewById(R.id.drawerLayout);
        // Waits for the first layout, so the toolbar's height is measured before the mascot is
        // attached.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layouts don't attach the mascot
                // again.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MonsterManager.getInstance().attach(root, toolbar.getHeight());
                // The host is set before the ready callback, so mascot taps already reach
                // onMonsterClicked when the tips appear.
                MonsterManager.getInstance().setHost(MainActivity.this);
                MonsterManager.getInstance().runWhenReady(new ReadyListener() {
                    @Override
                    public void onReady() {
                        showMonsterTips();
                    }
                });
            }
        });
    }

    /**
     * The rating item logs an analytics event, then opens the message screen with RATING_VALUE set
     * to 5. Unknown ids do nothing.
     */
    private void openMenuItem(int itemId) {
        if (itemId == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.menu_feedback) {
            startActivity(new Intent(this, MessageMonsterActivity.class));
        } else if (itemId == R.id.menu_rate) {
            Analytics.INSTANCE.trackEvent("MainActivity", "Rate the app", "Menu", -1);
            startActivity(new Intent(this, MessageMonsterActivity.class).putExtra("RATING_VALUE", 5));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings may have changed on the settings screen.
        applySwipeSettings();
    }

    /**
     * Called from onResume, at test start and end, and on navigation changes. For example, with a
     * test running and the tab-swipe setting on, !true && true gives false, so the pager stays
     * put.
     */
    private void applySwipeSettings() {
        pager.setSwipeEnabled(!testRunning && AppSettings.getInstance().isSwipeBetweenTabsEnabled());
        boolean swipeMenu = navigationVisible && AppSettings.getInstance().isSwipeToOpenMenuEnabled();
        drawer.setDrawerLockMode(swipeMenu ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void showMonsterTips() {
        // The getView check skips the tips while the fragment has no view, before its view is
        // created or after it is destroyed.
        if (speedtestFragment != null && pager.getCurrentItem() == 0 && speedtestFragment.getView() != null) {
            speedtestFragment.showMonsterTips();
        }
    }

    @Override
    public void register(SpeedtestFragment fragment) {
        // This reference is where mascot taps and tips are sent, and it stays null until this is
        // called.
        speedtestFragment = fragment;
    }

    @Override
    public void onMonsterClicked() {
        // Taps made while the history tab is shown are ignored.
        if (speedtestFragment != null && pager.getCurrentItem() == 0) {
            speedtestFragment.onMonsterClicked();
        }
    }

    /** A test runs: the tabs stay where they are until its result comes. */
    @Override
    public void onTestStarted() {
        testRunning = true;
        applySwipeSettings();
    }

    @Override
    public void onResultsReceived(TestResult result) {
        // The result frees the pager again and reloads the history. The reload is skipped if the
        // history tab has never been attached.
        testRunning = false;
        applySwipeSettings();
        if (historyFragment != null) {
            historyFragment.reload();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // FragmentPagerAdapter can restore fragments without calling getItem, so the history
        // fragment is caught here rather than in the adapter.
        if (fragment instanceof HistoryFragment) {
            historyFragment = (HistoryFragment) fragment;
        }
    }

    /** A renamed result keeps its new name on the map. */
    @Override
    public void onNameChanged(TestResult result) {
        // historyFragment is null until the history tab is attached, so changes made before then
        // don't refresh the map.
        if (historyFragment != null) {
            historyFragment.showOnMap(null);
        }
    }

    /** A removed result leaves the map too. */
    @Override
    public void onResultRemoved(TestResult result) {
        if (historyFragment != null) {
            historyFragment.showOnMap(null);
        }
    }

    @Override
    public void onSeeOnMap(TestResult result) {
        if (historyFragment != null) {
            historyFragment.showOnMap(result);
        }
    }

    public void setTopBarVisible(boolean visible) {
        // GONE, unlike INVISIBLE, also gives up the bar's space in the layout.
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBottomBarVisible(boolean visible) {
        tabs.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the menu: its button, and its swipe. */
    public void setNavigationVisible(boolean visible) {
        navigationVisible = visible;
        // A null icon removes the menu button itself, and showing it again reloads the drawable.
        toolbar.setNavigationIcon(visible ? ContextCompat.getDrawable(this, R.drawable.ic_menu) : null);
        applySwipeSettings();
    }

    public void setFooterVisible(boolean visible) {
        footer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The tabs: the speed test and the history. */
    private class SectionsAdapter extends FragmentPagerAdapter {

        SectionsAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the speed test and any other is the history; getCount limits the
            // positions to 0 and 1.
            return position == 0 ? SpeedtestFragment.newInstance(position) : new HistoryFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_speed_test : R.string.tab_history);
        }
    }
}
