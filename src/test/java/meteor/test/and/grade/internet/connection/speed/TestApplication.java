package meteor.test.and.grade.internet.connection.speed;

import com.raltatia.datacollection.LibraryTestSupport;

/**
 * The app's Application under test (robolectric.properties): each test gets a fresh app, so the
 * library's singletons that hold the previous test's app are forgotten before the app starts.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        LibraryTestSupport.forgetSingletons();
        super.onCreate();
    }
}
