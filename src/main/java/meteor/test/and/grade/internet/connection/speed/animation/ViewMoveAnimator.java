/*
 * Slides a view to absolute x and y coordinates by running ObjectAnimators on its "x" and "y"
 * properties together inside one AnimatorSet. The three public move methods all pass their
 * arguments to animateMove. It applies the shared accelerate-decelerate interpolator unless
 * another one is passed, a 310 ms default duration, and an optional end callback. Only the most
 * recent set is kept in a field, and cancel acts on that set.
 */
package meteor.test.and.grade.internet.connection.speed.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import meteor.test.and.grade.internet.connection.speed.callbacks.AnimationCallback;

public class ViewMoveAnimator {
    private AnimatorSet animatorSet;
    private Interpolator interpolator;

    public ViewMoveAnimator(Context context) {
        // From API 21 the interpolator is loaded from the platform resource; older releases
        // construct the same curve directly.
        if (Build.VERSION.SDK_INT >= 21) {
            this.interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.accelerate_decelerate);
        } else {
            this.interpolator = new AccelerateDecelerateInterpolator();
        }
    }

    public void move(View view, float x, float y, int startDelay, int moveDuration) {
        animateMove(view, x, y, startDelay, moveDuration, null, null);
    }

    public void moveWithCallback(View view, float x, float y, int startDelay, int moveDuration, AnimationCallback callback) {
        animateMove(view, x, y, startDelay, moveDuration, callback, null);
    }

    /**
     * A zero delay and a zero duration still animate, because the duration falls back to 310 ms,
     * so this is not an instant jump.
     */
    public void moveTo(View view, float x, float y) {
        animateMove(view, x, y, 0, 0, null, null);
    }

    /**
     * A null interpolator argument selects the accelerate-decelerate one built in the constructor.
     * Each call replaces animatorSet, so cancel() only reaches the latest move.
     */
    public void animateMove(View view, float x, float y, int startDelay, int moveDuration, AnimationCallback callback, Interpolator interpolator) {
        // A null view makes the call do nothing, and any callback passed with it is never invoked.
        if (view != null) {
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "x", x);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "y", y);
            this.animatorSet = new AnimatorSet();
            if (interpolator == null) {
                this.animatorSet.setInterpolator(this.interpolator);
            } else {
                this.animatorSet.setInterpolator(interpolator);
            }
            // A delay of 0 or less leaves the set's default start delay in place.
            if (startDelay > 0) {
                this.animatorSet.setStartDelay(startDelay);
            }
            this.animatorSet.playTogether(animatorX, animatorY);
            // A duration of 0 or less selects 310 ms; for example, move(view, x, y, 0, 0) runs for
            // 310 ms.
            if (moveDuration > 0) {
                this.animatorSet.setDuration(moveDuration);
            } else {
                this.animatorSet.setDuration(310);
            }
            if (callback != null) {
                this.animatorSet.addListener(new AnimatorListenerAdapter() {
                    // Android calls onAnimationEnd after onAnimationCancel, so without this flag a
                    // cancelled move would still report that it finished.
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Each move tells its own callback, unless the move was cancelled.
                        if (!cancelled) {
                            callback.onAnimationFinished();
                        }
                    }
                });
            }
            this.animatorSet.start();
        }
    }

    public void cancel() {
        // Only a running set is cancelled, and its listener then skips the end callback.
        if (this.animatorSet != null && this.animatorSet.isRunning()) {
            this.animatorSet.cancel();
        }
    }
}
