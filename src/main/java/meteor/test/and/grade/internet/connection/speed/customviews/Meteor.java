/*
 * Each setter stores its value and calls invalidate, so the next onDraw paints with it.
 * animateColor and start each run a ValueAnimator whose updates rewrite the colours or the flicker
 * factor and redraw. onDraw derives the head radius and the tail's left end from the current
 * fields on every frame.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import meteor.test.and.grade.internet.connection.speed.animation.ColorInterpolator;

/**
 * The meteor that flies across the speed test card while a stage runs: a round head in its
 * colour at the right, with a tail that fades from the gradient colour. While started, the tail
 * flickers. The head's size follows value / maxValue of the view's height.
 */
public class Meteor extends View {

    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private int gradientColor;
    /**
     * Duration in milliseconds for animators that animateColor creates after this is set; an
     * animation already running keeps its own duration.
     */
    private int colorAnimationTime = 900;
    /**
     * With value and maxValue both 1, the ratio is 1, so the head fills the view's full height.
     */
    private float value = 1;
    private int maxValue = 1;
    /**
     * Scales the tail's length: 1 reaches the left edge, while 0.6 starts the tail 40% of the way
     * to the head.
     */
    private float flicker = 1f;
    private ValueAnimator animator;

    public Meteor(Context context) {
        super(context);
    }

    public Meteor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setGradientColor(int gradientColor) {
        this.gradientColor = gradientColor;
        invalidate();
    }

    public void setColorAnimationTime(int colorAnimationTime) {
        this.colorAnimationTime = colorAnimationTime;
    }

    /** Fades the head and tail from their colours to the given one. */
    public void animateColor(int target) {
        // Both start colours are captured now, so each run fades from whatever colours were
        // current at the call.
        final ColorInterpolator head = new ColorInterpolator(color, target);
        final ColorInterpolator tail = new ColorInterpolator(gradientColor, target);
        ValueAnimator colors = ValueAnimator.ofFloat(0f, 1f);
        colors.setDuration(colorAnimationTime);
        colors.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = head.colorAt(animation.getAnimatedFraction());
                gradientColor = tail.colorAt(animation.getAnimatedFraction());
                invalidate();
            }
        });
        colors.start();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /** Starts the tail's flicker, until stop. */
    public void start() {
        // Cancels any earlier infinite animator first, so repeated starts never leave two
        // animators writing flicker.
        stop();
        animator = ValueAnimator.ofFloat(0.6f, 1f);
        animator.setDuration(300);
        // With REVERSE and INFINITE, flicker sweeps 0.6 to 1 and back, each leg taking 300 ms,
        // until stop.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flicker = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resetting to 1 draws the tail at full length once the flicker stops.
        flicker = 1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Math.max(1, maxValue) keeps a zero or negative max from dividing by zero, and the ratio
        // is clamped to 0..1; height 100, value 50, maxValue 200 gives 50 * 0.25 = 12.5.
        float radius = getHeight() / 2f * Math.max(0f, Math.min(1f, value / Math.max(1, maxValue)));
        // A zero value gives no radius, so nothing is drawn.
        if (radius <= 0) {
            return;
        }
        // Keeps the head's right edge on the view's right edge.
        float headX = getWidth() - radius;
        float centerY = getHeight() / 2f;
        // Equals headX * (1 - flicker); headX 200 at flicker 0.6 gives 80.
        float tailStart = headX - (headX * flicker);
        // The shader is rebuilt each frame because its endpoints move; it runs from the gradient
        // colour with zero alpha to the opaque colour.
        tailPaint.setShader(new LinearGradient(tailStart, centerY, headX, centerY,
                gradientColor & 0x00FFFFFF, gradientColor, Shader.TileMode.CLAMP));
        // The tail band is one radius tall, centred on the head; the circle is drawn after it so
        // it covers the tail's right end.
        canvas.drawRect(tailStart, centerY - radius / 2, headX, centerY + radius / 2, tailPaint);
        headPaint.setColor(color);
        canvas.drawCircle(headX, centerY, radius, headPaint);
    }
}
