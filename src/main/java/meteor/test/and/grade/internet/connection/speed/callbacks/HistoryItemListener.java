package meteor.test.and.grade.internet.connection.speed.callbacks;

/**
 * Removes a history row, e.g. when it is swiped away.
 */
public interface HistoryItemListener {
    /**
     * position is the row's adapter position.
     */
    void removeItem(int position);
}
