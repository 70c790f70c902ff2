package meteor.test.and.grade.internet.connection.speed;

/**
 * The styleable attributes that the app's custom views read by index.
 */
public class Attrs {

    /**
     * Views read attributes from custom by the generated R.styleable.custom_* indexes.
     */
    public static class StyleableIds {
        /** The declare-styleable "custom" of res/values/attrs.xml. */
        public static final int[] custom = R.styleable.custom;
    }
}
