package meteor.test.and.grade.internet.connection.speed.listeners;

/**
 * The host of the map: told when the map view is torn down.
 */
public interface ProgressListener {
    /**
     * Called after the map view is destroyed; nothing else is passed.
     */
    void onMapDestroyed();
}
