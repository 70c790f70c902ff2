/*
 * Every getter and setter reads or writes one key of the private shared preferences file, which
 * preferences() fetches again from the application context on each call. Writes go through apply,
 * so they reach memory at once and disk later. The boolean flags read here default to true when
 * never written, except the one-time keys of isShown, which default to false. The data frequency
 * is stored as its slider int and turned back into a constant by DataFrequency.fromValue.
 */
package meteor.test.and.grade.internet.connection.speed.settings;

import android.content.SharedPreferences;

import meteor.test.and.grade.internet.connection.speed.Application;

/**
 * The user's settings and the app's own flags, kept in the shared preferences file
 * "preferences".
 */
public class AppSettings {

    /**
     * These are the names stored in the file. Renaming one makes its getter fall back to the
     * default, and the value saved under the old name is lost.
     */
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String RATED = "rated";
    private static final String DATA_COLLECTION = "data_collection_enabled";
    private static final String DATA_FREQUENCY = "data_frequency";
    private static final String SWIPE_TABS = "swipe_between_tabs";
    private static final String SWIPE_MENU = "swipe_to_open_menu";
    private static final String BOTTOM_BAR = "bottom_bar_enabled";
    private static final String FOOTER = "footer_enabled";
    private static final String AUTO_TIPS = "auto_tips";

    /**
     * Created lazily by getInstance. It keeps no state of its own: everything lives in the
     * preferences file.
     */
    private static AppSettings instance;

    /** How often background collection runs; the value is the frequency slider's position. */
    public enum DataFrequency {
        LOW(0),
        NORMAL(1),
        HIGH(2);

        private final int value;

        DataFrequency(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The frequency of a slider position; an unknown one is NORMAL. */
        public static DataFrequency fromValue(int value) {
            for (DataFrequency frequency : values()) {
                if (frequency.value == value) {
                    return frequency;
                }
            }
            // Reached for any stored int other than 0, 1 or 2. For example, fromValue(7) gives
            // NORMAL, the same as the default a fresh install reads.
            return NORMAL;
        }
    }

    /**
     * Synchronized, so two threads that call it first both get the same object.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private static SharedPreferences preferences() {
        // Mode 0 is Context.MODE_PRIVATE, which makes the file readable only by this app.
        return Application.getContext().getSharedPreferences("preferences", 0);
    }

    private static void put(String key, boolean value) {
        // apply returns nothing, so a failed disk write goes unreported. A read right after still
        // sees the new value.
        preferences().edit().putBoolean(key, value).apply();
    }

    /** True until the welcome screen has been passed. */
    public boolean isFirstLaunch() {
        // A fresh install has no such key, so it counts as a first launch until markWelcomeDone
        // stores false.
        return preferences().getBoolean(FIRST_LAUNCH, true);
    }

    public void markWelcomeDone() {
        put(FIRST_LAUNCH, false);
    }

    public void setFirstLaunchTime(long time) {
        preferences().edit().putLong(FIRST_LAUNCH_TIME, time).apply();
    }

    public void markRated() {
        put(RATED, true);
    }

    public boolean isDataCollectionEnabled() {
        return preferences().getBoolean(DATA_COLLECTION, true);
    }

    public void setDataCollectionEnabled(boolean enabled) {
        put(DATA_COLLECTION, enabled);
    }

    public DataFrequency getDataFrequency() {
        // A missing key reads as NORMAL's value 1. A stored value with no constant also ends as
        // NORMAL through fromValue.
        return DataFrequency.fromValue(preferences().getInt(DATA_FREQUENCY, DataFrequency.NORMAL.getValue()));
    }

    public void setDataFrequency(DataFrequency frequency) {
        preferences().edit().putInt(DATA_FREQUENCY, frequency.getValue()).apply();
    }

    public boolean isSwipeBetweenTabsEnabled() {
        return preferences().getBoolean(SWIPE_TABS, true);
    }

    public void setSwipeBetweenTabsEnabled(boolean enabled) {
        put(SWIPE_TABS, enabled);
    }

    public boolean isSwipeToOpenMenuEnabled() {
        return preferences().getBoolean(SWIPE_MENU, true);
    }

    public void setSwipeToOpenMenuEnabled(boolean enabled) {
        put(SWIPE_MENU, enabled);
    }

    public boolean isBottomBarEnabled() {
        return preferences().getBoolean(BOTTOM_BAR, true);
    }

    public boolean isFooterEnabled() {
        return preferences().getBoolean(FOOTER, true);
    }

    public boolean isAutoTips() {
        return preferences().getBoolean(AUTO_TIPS, true);
    }

    public void setAutoTips(boolean autoTips) {
        put(AUTO_TIPS, autoTips);
    }

    /** Whether the one-time thing under key (a tip, a dialog) has been shown. */
    public boolean isShown(String key) {
        // Any key the caller chooses lands in the same file as the fixed keys above, so it must
        // not reuse one of their names. A key never marked reads false.
        return preferences().getBoolean(key, false);
    }

    public void markShown(String key) {
        put(key, true);
    }
}
