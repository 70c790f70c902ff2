package meteor.test.and.grade.internet.connection.speed.listeners;

/**
 * Told once the mascot is laid out and ready.
 */
public interface ReadyListener {
    /**
     * Runs once the mascot has a non-zero width, or at once if it already has.
     */
    void onReady();
}
