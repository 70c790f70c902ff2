package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;

/**
 * Told when the user has renamed a stored result.
 */
public interface NameChangeListener {
    /**
     * The result passed already carries its new name.
     */
    void onNameChanged(TestResult result);
}
