package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings screen: a compound button with its checked state and change
 * listener.
 */
public class Switch extends SwitchCompat {

    /**
     * Adds no behaviour to SwitchCompat; both constructors only pass through.
     */
    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
