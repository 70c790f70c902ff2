package meteor.test.and.grade.internet.connection.speed.callbacks;

/**
 * Told when a view animation has finished.
 */
public interface AnimationCallback {
    /**
     * Takes no arguments; the implementer must know which animation it started.
     */
    void onAnimationFinished();
}
