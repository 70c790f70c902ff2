/*
 * A ViewPager whose swiping can be switched off. While swipeEnabled is false, both touch handlers
 * return false without passing the event to ViewPager, so no page drag starts and touches reach
 * child views.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private static final String logTag = CustomViewPager.class.getSimpleName();

    private boolean swipeEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * Takes effect from the next touch event; page changes made in code are not blocked.
     */
    public void setSwipeEnabled(boolean enable) {
        this.swipeEnabled = enable;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }
}
