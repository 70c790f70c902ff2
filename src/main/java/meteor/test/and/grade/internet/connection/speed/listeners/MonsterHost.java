package meteor.test.and.grade.internet.connection.speed.listeners;

/**
 * The screen that the mascot is on: told when the mascot is tapped.
 */
public interface MonsterHost {
    /**
     * MonsterManager calls this on every tap, after hiding the tip marker.
     */
    void onMonsterClicked();
}
