package meteor.test.and.grade.internet.connection.speed.monster;

/**
 * What the mascot says about a view: set as the view's tag, it is read by
 * MonsterDialog.attachTo.
 */
public class MonsterDialogInfo {

    /**
     * The title is drawn in bold above the message.
     */
    private final String title;
    private final String message;

    public MonsterDialogInfo(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
