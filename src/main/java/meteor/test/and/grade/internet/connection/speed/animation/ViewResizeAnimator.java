/*
 * Grows or shrinks a view into a square of a given side. It animates an integer from the view's
 * current width to the target and writes that value to both the layout width and height on every
 * frame. Each frame also moves the view so its center stays where it was when the call started. An
 * optional callback runs when the animator ends. The anticipate-overshoot interpolator makes the
 * size dip below the start and pass the target before it settles.
 */
package meteor.test.and.grade.internet.connection.speed.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import meteor.test.and.grade.internet.connection.speed.callbacks.AnimationCallback;

public class ViewResizeAnimator {
    private static final String TAG = ViewResizeAnimator.class.getSimpleName();
    private ValueAnimator animator;
    private Interpolator interpolator;

    public ViewResizeAnimator(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.anticipate_overshoot);
        } else {
            this.interpolator = new AnticipateOvershootInterpolator();
        }
    }

    public void resizeAnimated(View view, float finalSize, int startDelay, int duration, AnimationCallback callback) {
        if (view != null) {
            // Resize around the view's current center.
            final float centerX = view.getX() + view.getWidth() / 2;
            final float centerY = view.getY() + view.getHeight() / 2;
            // Only the current width is used as the start value, so a view that is not square has
            // its height snapped to the width on the first frame.
            this.animator = ValueAnimator.ofInt(view.getWidth(), (int) finalSize);
            // A duration of 0 or less selects 500 ms.
            if (duration > 0) {
                this.animator.setDuration(duration);
            } else {
                this.animator.setDuration(500);
            }
            if (startDelay > 0) {
                this.animator.setStartDelay(startDelay);
            }
            this.animator.setInterpolator(this.interpolator);
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.LayoutParams layoutParams;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    this.layoutParams = view.getLayoutParams();
                    this.layoutParams.height = (Integer) animation.getAnimatedValue();
                    this.layoutParams.width = (Integer) animation.getAnimatedValue();
                    view.setLayoutParams(this.layoutParams);
                    // Worked example: a view at x = 100 with width 50 gives centerX = 125; at a
                    // frame size of 80 the view is placed at x = 125 - 40 = 85, which keeps the
                    // center in place.
                    view.setX(centerX - this.layoutParams.width / 2);
                    view.setY(centerY - this.layoutParams.height / 2);
                }
            });
            if (callback != null) {
                // Android also calls onAnimationEnd when the animator is cancelled, and this
                // listener does not tell the two cases apart.
                this.animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        callback.onAnimationFinished();
                    }
                });
            }
            this.animator.start();
        }
    }

    public void resize(View view, int finalSize, int duration) {
        resizeAnimated(view, finalSize, 0, duration, null);
    }

    public void resizeWithCallback(View view, int finalSize, int duration, AnimationCallback callback) {
        resizeAnimated(view, finalSize, 0, duration, callback);
    }
}
