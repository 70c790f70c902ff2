package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;

/**
 * Asked to show a stored result on the map.
 */
public interface SeeOnMapListener {
    /**
     * Called with a stored result that the user chose to see on the map.
     */
    void onSeeOnMap(TestResult result);
}
