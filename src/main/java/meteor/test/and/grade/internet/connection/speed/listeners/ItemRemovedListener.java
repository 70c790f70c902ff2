package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;

/**
 * Told when a stored result has been removed from the history.
 */
public interface ItemRemovedListener {
    /**
     * The result passed is already gone from the history.
     */
    void onResultRemoved(TestResult result);
}
