/*
 * Draws a circular gauge: a thin outline, a progress arc that starts at twelve o'clock and sweeps
 * clockwise, an optional label near the top and a formatted value with its unit at the centre.
 * Values are mapped to a sweep angle of 0–360 degrees by toArcAngle over the min/max range.
 * setValue applies that angle at once, while animateValue tweens it with an anticipate-overshoot
 * interpolator. onMeasure passes the measured size to setDimensions, which derives the radius, and
 * onDraw draws nothing until both dimensions are nonzero. The outline and the arc share one Paint,
 * whose stroke width drawProgress widens and then restores.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import java.text.DecimalFormat;
import java.text.Format;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.Attrs;
import meteor.test.and.grade.internet.connection.speed.animation.ColorInterpolator;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class Circle extends View {
    private final static String logTag = Circle.class.getSimpleName();

    private float viewHeight = 0;
    private float viewWidth = 0;
    private int strokeColor = Color.WHITE;
    private int textColor = Color.WHITE;

    /**
     * Angle in degrees that is actually drawn; getValue returns this, not the value that was
     * passed in.
     */
    private int sweepAngle = 0;
    private int minValue = 0;
    private int maxValue = 360;
    /**
     * Numeric value shown as text; it is independent of sweepAngle, which may lag behind it during
     * an animation.
     */
    private float value;
    private int valueTextSize = 100;
    private int labelTextSize = 50;

    private boolean showInvertedValue = false; // if showInvertedValue equals true ==> show maxValue - value
    private float radius = 0;
    private float strokeWidth = 5;
    private float arcStrokeWidth = strokeWidth * 4;
    private float padding = strokeWidth * 2;
    private PointF offset = null;

    private Paint arcPaint = null;
    private Paint textPaint = null;

    private ValueAnimator animator = null;
    private Interpolator interpolator = null;

    private String displayText;
    private DecimalFormat numberFormat = new DecimalFormat("0.0");

    private String unit = "";
    private String label = "";

    private boolean showValueLabel = true;
    private int labelOffset = 8;
    private int valueLabelOffset = 20;
    private int colorAnimationTime = 900; // in milliseconds

    public Circle(Context context) {
        super(context);
        initPaints();
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Attrs.StyleableIds.custom, 0, 0);

        // In the layout editor preview no attributes are read and the field defaults are kept.
        if (!isInEditMode()) {
            try {
                setColor(typedArray.getColor(R.styleable.custom_circleColor, Color.WHITE));
                setTextColor(typedArray.getColor(R.styleable.custom_circleTextColor, Color.WHITE));
                // Max is set before min, and each setter checks against the other's current value,
                // so a minimum at or above the default maximum 360 meets the real maximum.
                setMaxValue(typedArray.getInteger(R.styleable.custom_circleMaxValue, 360));
                setMinValue(typedArray.getInteger(R.styleable.custom_circleMinValue, 0));
                // Without the attribute the unit stays empty.
                if (typedArray.hasValue(R.styleable.custom_circleUnit)) setUnit(typedArray.getString(R.styleable.custom_circleUnit));
                // Computed after min and max are set because toArcAngle depends on both; the value
                // field itself stays 0, so the text shows the formatted zero until setValue or
                // animateValue runs.
                sweepAngle = toArcAngle(typedArray.getInteger(R.styleable.custom_circleValue, 0));


                valueTextSize = typedArray.getDimensionPixelSize(R.styleable.custom_circleValueTextSize, DimensionUtils.dpToPx(context, 100));
                labelTextSize = typedArray.getDimensionPixelSize(R.styleable.custom_circleLabelTextSize, DimensionUtils.dpToPx(context, 100));
                // These replace the values the field initialisers derived from strokeWidth 5,
                // which only the one-argument constructor keeps.
                strokeWidth = DimensionUtils.dpToPx(context, 2);
                arcStrokeWidth = DimensionUtils.dpToPx(context, 6);
                padding = DimensionUtils.dpToPx(context, 4);
                label = typedArray.getString(R.styleable.custom_circleLabel);
                showValueLabel = typedArray.getBoolean(R.styleable.custom_circleShowValueLabel, true);
                showInvertedValue = typedArray.getBoolean(R.styleable.custom_circleShowInvertedValue, false);

                // getDimension returns a float; the cast drops the fractional pixel.
                labelOffset = (int)getResources().getDimension(R.dimen.speed_circle_top_label_offset);
                valueLabelOffset = (int)getResources().getDimension(R.dimen.speed_circle_value_label_offset);

                String numberFormatPattern = typedArray.getString(R.styleable.custom_circleNumberFormat);
                // An invalid pattern makes DecimalFormat throw; it is logged and the "0.0" format
                // is used instead, as it is when the attribute is missing or empty.
                if (numberFormatPattern != null
                        && !numberFormatPattern.isEmpty()) {
                    try {
                        numberFormat = new DecimalFormat(numberFormatPattern);
                    } catch (Exception e) {
                        Logger.logException(logTag, e);
                        numberFormat = new DecimalFormat("0.0");
                    }
                } else {
                    numberFormat = new DecimalFormat("0.0");
                }
            } finally {
                typedArray.recycle();
            }
        }

        // Runs after the attributes are parsed so the paints pick up the parsed colours and
        // widths; the earlier setColor and setTextColor calls only stored the colours because the
        // paints were still null.
        initPaints();
    }

    private void initPaints() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(strokeColor);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(valueTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // From API 21 the platform interpolator resource is loaded; older versions build the
        // equivalent class directly.
        if (Build.VERSION.SDK_INT >= 21)
            interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.anticipate_overshoot);
        else
            interpolator = new AnticipateOvershootInterpolator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (offset != null) {
            canvas.save();
            canvas.translate(offset.x - radius, offset.y - radius);
        }

        // Before the first measure pass both sizes are 0 and the radius is not yet known, so
        // drawing is skipped.
        if (viewHeight != 0 && viewWidth != 0) {
            drawBackground(canvas);
            drawProgress(canvas);
            drawText(canvas);
        }

        if (offset != null)
            canvas.restore();
    }

    private void drawBackground(Canvas canvas) {
        // The outline uses the same radius as the progress oval (radius minus padding), so the
        // thick arc sits on top of it.
        canvas.drawCircle((viewWidth / 2f), (viewHeight / 2f), radius - padding, arcPaint);
    }

    private void drawProgress(Canvas canvas) {
        arcPaint.setStrokeWidth(arcStrokeWidth);

        // Square of side 2 × (radius − padding) centred in the view; for a 400×400 view with
        // radius 200 and padding 4 it spans 4..396 on both axes.
        RectF oval = new RectF((viewWidth / 2) - radius + padding,
                (viewHeight / 2) - radius + padding,
                (viewWidth / 2) + radius - padding,
                (viewHeight / 2) + radius - padding);

        // A start angle of −90 puts the arc's start at the top, and a positive sweep runs
        // clockwise; a sweepAngle of 180 fills the right half.
        canvas.drawArc(oval, -90, sweepAngle, false, arcPaint);

        // Restores the thin stroke so the next frame's drawBackground, which uses the same paint,
        // is not drawn thick.
        arcPaint.setStrokeWidth(strokeWidth);
    }

    private void drawText(Canvas canvas) {
        if (label != null && !label.isEmpty()) {
            textPaint.setTextSize(labelTextSize);
            // The text baseline sits padding + labelOffset pixels below the top edge, centred
            // horizontally by the CENTER alignment.
            canvas.drawText(label, viewWidth / 2f, padding + labelOffset, textPaint);
        }

        if (showValueLabel) {
            textPaint.setTextSize(valueTextSize);

            if (value < 0)
                displayText = "-";
            else
                displayText = numberFormat.format(value);

            // The value baseline sits just below the vertical centre, and the unit sits
            // valueLabelOffset pixels lower in the smaller label size, which stays set on the
            // paint afterwards.
            canvas.drawText(displayText, viewWidth / 2f, (viewHeight / 2f) + padding, textPaint);

            textPaint.setTextSize(labelTextSize);
            canvas.drawText(unit, viewWidth / 2f, (viewHeight / 2f) + padding + valueLabelOffset, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used and the modes are ignored, so a wrap_content circle takes
        // all the space its parent offers.
        this.setDimensions(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.invalidate();
    }

    public void setColor(int color) {
        strokeColor = color;

        if (arcPaint != null)
            arcPaint.setColor(strokeColor);
    }

    /**
     * Fades from the current stroke colour to the target over colorAnimationTime ms; each frame
     * only updates the paint, so a tint shows on the view's next redraw.
     */
    public void animateColor(final int color) {
        final ColorInterpolator colorInterpolator = new ColorInterpolator(strokeColor, color);

        ValueAnimator colorAnimator = ValueAnimator.ofFloat(0f, 1f);
        colorAnimator.setDuration(colorAnimationTime);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Circle.this.setColor(colorInterpolator.colorAt(animation.getAnimatedFraction()));
            }
        });

        colorAnimator.start();
    }

    public void setTextColor(int color) {
        textColor = color;

        if (textPaint != null)
            textPaint.setColor(textColor);
    }

    /**
     * Accepts only a non-negative minimum strictly below the current maximum, which keeps the
     * divisor in toArcAngle positive.
     */
    public void setMinValue(int minValue) {
        if (minValue < 0)
            throw new IllegalArgumentException("minValue < 0");
        else if (minValue > maxValue)
            throw new IllegalArgumentException("minValue > mMaxValue");
        else if (minValue == maxValue)
            throw new IllegalArgumentException("minValue == mMaxValue");

        this.minValue = minValue;
    }

    /**
     * Accepts only a non-negative maximum strictly above the current minimum.
     */
    public void setMaxValue(int maxValue) {
        if (maxValue < 0)
            throw new IllegalArgumentException("maxValue < 0");
        else if (maxValue < minValue)
            throw new IllegalArgumentException("maxValue < mMinValue");
        else if (maxValue == minValue)
            throw new IllegalArgumentException("maxValue == mMinValue");

        this.maxValue = maxValue;
    }

    /**
     * Negative values are ignored. The value is truncated to int before mapping; with min 0, max
     * 100 and inversion on, 30.7 becomes 100 − 30 = 70, which maps to 252 degrees.
     */
    public void setValue(float value) {
        if (value < 0)
            return;

        this.value = value;
        sweepAngle = toArcAngle(showInvertedValue ? this.maxValue - (int) value : (int) value);

        postInvalidate();
    }

    public void animateValue(float value) {
        animateValue(value, null);
    }

    /**
     * The text switches to the new value at once while the arc tweens from the current sweep to
     * the target over 950 ms.
     */
    public void animateValue(float value, final View viewToAnimate) {
        if (value < 0)
            return;

        this.value = value;

        int arcAngle = toArcAngle(showInvertedValue ? this.maxValue - (int) value : (int) value);

        // end() jumps a running animation to its final angle so the new tween starts from there
        // rather than from a mid-frame angle.
        if (animator != null && animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        animator = ValueAnimator.ofInt(sweepAngle, arcAngle);
        animator.setDuration(950);
        animator.setInterpolator(interpolator);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The anticipate-overshoot curve pushes the fraction outside 0–1, so intermediate
                // angles briefly pass the start and target values.
                sweepAngle = (Integer) animation.getAnimatedValue();

                // When another view draws this circle, that view is invalidated instead of this
                // one.
                if (viewToAnimate != null)
                    viewToAnimate.postInvalidate();
                else
                    Circle.this.postInvalidate();
            }
        });

        animator.start();
    }

    public void setDimensions(float width, float height) {
        viewWidth = width;
        viewHeight = height;

        // A view wider than it is tall uses half its height; otherwise half the width minus
        // padding and 15 dp. At density 1, a 400×600 view with padding 4 gets 200 − 4 − 15 = 181.
        radius = (viewWidth > viewHeight) ? (viewHeight / 2) : ((viewWidth / 2) - padding - DimensionUtils.dpToPx(getContext(), 15));
        postInvalidate();
    }

    /**
     * Clamps the value to 0..maxValue and then raises it to at least minValue, and maps it with
     * integer division. With min 20 and max 120, a value of 70 gives 360 × 50 / 100 = 180, and 150
     * is clamped to 120, giving 360.
     */
    private int toArcAngle(int value) {
        if (value < 0)
            value = 0;

        if (value > maxValue)
            value = maxValue;

        if (value < minValue)
            value = minValue;

        int diff = maxValue - minValue;
        int valueDiff = value - minValue;
        diff = (diff == 0) ? 1 : diff; // avoid division by zero

        return 360 * valueDiff / diff;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public float getRadius() {
        return radius + (arcStrokeWidth / 2);
    }

    public int getValue() {
        return sweepAngle;
    }

    private void setUnit(String unit) {
        this.unit = unit;
    }

    public void setNumberFormat(Format format) {
        // Any Format that is not a DecimalFormat throws ClassCastException here.
        numberFormat = (DecimalFormat) format;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setShowValueLabel(boolean show) {
        showValueLabel = show;
    }

    /**
     * Applies only to later animateColor calls.
     */
    public void setColorChangeAnimationTime(int colorAnimationTime) {
        this.colorAnimationTime = colorAnimationTime;
    }

    /**
     * The current sweep is not recomputed; the flag takes effect on the next setValue or
     * animateValue.
     */
    public void setShowInvertedValue(boolean showInvertedValue) {
        this.showInvertedValue = showInvertedValue;
    }
}
