package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import meteor.test.and.grade.internet.connection.speed.animation.ColorInterpolator;

/**
 * The speed test's progress bar: 1000 steps, so that an animator on its "progress" property
 * moves it smoothly, and a colour that can fade to the rating's colour.
 */
public class SmoothProgressBar extends ProgressBar {

    private int color;
    private int colorChangeAnimationDuration = 900;

    public SmoothProgressBar(Context context) {
        super(context);
        // Progress runs from 0 to 1000; for example, half done is 500.
        setMax(1000);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(1000);
    }

    public void setColor(int color) {
        this.color = color;
        ColorStateList tint = ColorStateList.valueOf(color);
        // Progress and indeterminate tints are kept the same, so either mode shows the colour.
        setProgressTintList(tint);
        setIndeterminateTintList(tint);
    }

    public void setColorChangeAnimationDuration(int duration) {
        colorChangeAnimationDuration = duration;
    }

    /** Fades from the current colour to the given one over the colour change duration. */
    public void animateColor(int target) {
        // color is 0 until setColor is called, so a fade before that starts from transparent.
        final ColorInterpolator colors = new ColorInterpolator(color, target);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(colorChangeAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setColor(colors.colorAt(animation.getAnimatedFraction()));
            }
        });
        animator.start();
    }
}
