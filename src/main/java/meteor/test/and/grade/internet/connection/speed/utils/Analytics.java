package meteor.test.and.grade.internet.connection.speed.utils;

/**
 * The app's usage events. There is no analytics service here: each event is logged.
 */
public enum Analytics {
    /**
     * An enum singleton: one instance, created by the JVM.
     */
    INSTANCE;

    private static final String TAG = Analytics.class.getSimpleName();

    public void trackEvent(String category, String action, String label, long value) {
        Logger.log(TAG, category + " | " + action + " | " + label + " | " + value);
    }
}
