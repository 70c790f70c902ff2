package meteor.test.and.grade.internet.connection.speed.interfaces;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;

/**
 * Told of each speed test's stored result.
 */
public interface ResultsReceiver {
    /**
     * The result passed is the one already stored.
     */
    void onResultsReceived(TestResult result);
}
