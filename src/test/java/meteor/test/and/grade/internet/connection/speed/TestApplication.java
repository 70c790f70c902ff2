package meteor.test.and.grade.internet.connection.speed;

import com.raltatia.datacollection.LibraryTestSupport;

import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;
import meteor.test.and.grade.internet.connection.speed.results.performance.PerformanceConfig;

/**
 * The app's Application under test (robolectric.properties): each test gets a fresh app, so the
 * singletons that hold the previous test's app (its databases, views and caches) are forgotten
 * before the app starts.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        LibraryTestSupport.forgetSingletons();
        LibraryTestSupport.clear(SpeedDatabase.class, "instance", "dbHelper", "database");
        LibraryTestSupport.clear(AppChoiceCache.class, "instance", "dbHelper", "database");
        LibraryTestSupport.clear(PerformanceConfig.class, "performanceApps", "appItems", "thresholds");
        LibraryTestSupport.clear(MonsterManager.class, "instance");
        LibraryTestSupport.clear(MonsterDialog.class, "instance");
        LibraryTestSupport.set(SpeedtestFragment.class, "lastResultId", -1L);
        super.onCreate();
    }
}
