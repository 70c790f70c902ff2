/*
 * Four performance grades ordered from best to worst, carrying the values 0 to 3, each mapped to a
 * colour resource. getColorResId starts from the AWESOME colour, so AWESOME needs no case of its
 * own.
 */
package meteor.test.and.grade.internet.connection.speed.results.performance;

import meteor.test.and.grade.internet.connection.speed.R;

public enum Rating {
    AWESOME(0),
    VERY_GOOD(1),
    OK(2),
    POOR(3);

    private int value;

    Rating(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public int getColorResId() {
        int colorId = R.color.speed_color_awesome;
        switch (this) {
            case VERY_GOOD:
                colorId = R.color.speed_color_very_good;
                break;
            case OK:
                colorId = R.color.speed_color_ok;
                break;
            case POOR:
                colorId = R.color.speed_color_poor;
                break;
        }
        return colorId;
    }
}
