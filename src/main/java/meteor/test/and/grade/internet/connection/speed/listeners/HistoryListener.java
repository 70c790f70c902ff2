package meteor.test.and.grade.internet.connection.speed.listeners;

/**
 * Told when the history switches between its list and its map.
 */
public interface HistoryListener {
    /**
     * True when the map is now shown, false for the list.
     */
    void onMapToggled(boolean showingMap);
}
