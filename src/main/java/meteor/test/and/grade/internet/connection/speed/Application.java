package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;

import com.raltatia.datacollection.App;

import meteor.test.and.grade.internet.connection.speed.activities.SettingsActivity;
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings;

/**
 * The app's process: it hands its context to the data-collection library and, when the user
 * keeps collection on, restarts collection at the stored frequency.
 */
public class Application extends android.app.Application {

    /**
     * Set in onCreate; getInstance returns null before then.
     */
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Throws a NullPointerException if called before onCreate has run.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, since getContext fails until it is.
        instance = this;
        App.context = getApplicationContext();
        if (AppSettings.getInstance().isDataCollectionEnabled()) {
            SettingsActivity.startCollection(AppSettings.getInstance().getDataFrequency());
        }
    }
}
