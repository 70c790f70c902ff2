package meteor.test.and.grade.internet.connection.speed.listeners;

/**
 * Told of a result's new "time ago" text.
 */
public interface ResultListener {
    /**
     * timeAgo is already formatted text, ready to show.
     */
    void updateTimeAgo(String timeAgo);
}
