package meteor.test.and.grade.internet.connection.speed;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.LibraryTestSupport;
import com.raltatia.datacollection.utils.PreferenceHelper;

import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;

/**
 * The app's Application under test (robolectric.properties): each test gets a fresh app, so the
 * singletons that hold the previous test's app (its databases, views and caches) are forgotten
 * before the app starts, and the public IP lookup is pointed at this machine.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the app starts on fresh singletons rather than the
        // previous test's databases, views and caches.
        LibraryTestSupport.forgetSingletons();
        LibraryTestSupport.clear(SpeedDatabase.class, "instance", "dbHelper", "database");
        LibraryTestSupport.clear(AppChoiceCache.class, "instance", "dbHelper", "database");
        LibraryTestSupport.clear(PerformanceConfig.class, "performanceApps", "appItems", "thresholds");
        LibraryTestSupport.clear(MonsterManager.class, "instance");
        LibraryTestSupport.clear(MonsterDialog.class, "instance");
        // -1 means no earlier test's result counts as this screen's last run.
        LibraryTestSupport.set(SpeedtestFragment.class, "lastResultId", -1L);
        // The public IP lookup asks this machine, never the public service: port 1 refuses it.
        // Tests that start the stand-in server point it at the server's /ip instead.
        PreferenceHelper.getPreferences(this).edit().putString(Config.PUBLIC_IP_URL, "http://localhost:1/ip").commit();
        super.onCreate();
    }
}
