package meteor.test.and.grade.internet.connection.speed.interfaces;

/**
 * The host of the speed test: told when a test starts.
 */
public interface TestStartHost {
    /**
     * Takes no arguments: nothing about the test is passed.
     */
    void onTestStarted();
}
