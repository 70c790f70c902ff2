package meteor.test.and.grade.internet.connection.speed.monster;

/**
 * A tip that points at the view it is about: MonsterDialog.attachTo(anchor, tip) draws an arrow
 * from the bubble to the anchor.
 */
public class MonsterTip {

    /**
     * Returns itself; a tip carries nothing but the fact that it was given.
     */
    public MonsterTip build() {
        return this;
    }
}
