/*
 * Shows a performance rating as a coloured badge: the rating's word, or its first letter in
 * single-letter style, on a background drawable and text colour chosen per rating. The XML
 * constructor reads the style and shadow flags before the rating, because setPerformance reads
 * both when it picks text and background. It then applies optional label text and a label colour
 * that replace what the rating set. applyLayout centres the text and sets 10 dp by 5 dp padding,
 * and setColorByResult calls it again because setting a background resource can replace the
 * padding with the drawable's own.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.Attrs;
import meteor.test.and.grade.internet.connection.speed.results.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.utils.DimensionUtils;

public class CircularTextView extends AppCompatTextView {
    private static final String logTag = CircularTextView.class.getSimpleName();
    private static final int defaultTextColor = Color.parseColor("#FFFFFF");

    private Context context = null;

    private boolean singleLetter = false;
    private Rating performance = null;
    private String labelText = null;
    private int labelTextColor = 0;
    private boolean showShadow = false;

    public CircularTextView(Context context) {
        super(context);
        this.context = context;

        // Without attributes the badge starts as POOR.
        setPerformance(Rating.POOR);

        applyLayout();
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The body dimension is already in pixels, hence COMPLEX_UNIT_PX.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.body));

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Attrs.StyleableIds.custom, 0, 0);

        try {
            setStyle(typedArray.getBoolean(R.styleable.custom_badgeSingleLetter, false));
            setShowShadow(typedArray.getBoolean(R.styleable.custom_badgeShowShadow, false));
            setPerformance(typedArray.getInteger(R.styleable.custom_badgePerformance, 0));
            setLabelText(typedArray.getString(R.styleable.custom_badgeLabelText));
            // Runs after the rating is applied, so its colour, white when the attribute is absent,
            // replaces the rating's text colour.
            setLabelTextColor(typedArray.getColor(R.styleable.custom_badgeLabelTextColor, defaultTextColor));
        } finally {
            typedArray.recycle();
        }

        applyLayout();
    }

    public void applyLayout() {
        this.setGravity(Gravity.CENTER);

        int paddingLeftRight = DimensionUtils.dpToPx(getContext(), 10);
        int paddingTopBottom = DimensionUtils.dpToPx(getContext(), 5);

        this.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
    }

    public void setStyle(boolean singleLetter) {
        this.singleLetter = singleLetter;
    }

    /**
     * Maps a stored ordinal to a rating: 1 is OK, 2 is VERY_GOOD, 3 is AWESOME, and 0, negatives
     * or anything above 3 fall back to POOR.
     */
    private void setPerformance(int ratingOrdinal) {
        switch (ratingOrdinal) {
            case 1:
                setPerformance(Rating.OK);
                break;

            case 2:
                setPerformance(Rating.VERY_GOOD);
                break;

            case 3:
                setPerformance(Rating.AWESOME);
                break;

            default:
                setPerformance(Rating.POOR);
                break;
        }
    }

    /**
     * A null rating is ignored. Each case loads the rating's string and applies its background and
     * text colour.
     */
    public void setPerformance(Rating rating) {
        if (rating == null)
            return;

        this.performance = rating;

        String text = null;

        switch (rating) {
            case OK:
                text = context.getResources().getString(R.string.result_good);
                setColorByResult(rating);
                break;

            case VERY_GOOD:
                text = context.getResources().getString(R.string.result_very_good);
                setColorByResult(rating);
                break;

            case AWESOME:
                text = context.getResources().getString(R.string.result_awesome);
                setColorByResult(rating);
                break;

            default:
                text = context.getResources().getString(R.string.result_poor);
                setColorByResult(rating);
                break;
        }

        // The text is applied only when the string is longer than one character; in single-letter
        // style only its first character is shown.
        if (text.length() > 1)
            this.setText(singleLetter ? (text.charAt(0) + "") : text);
    }

    /**
     * Picks the shadowed or plain drawable from showShadow as it is at call time, and sets
     * performance as well.
     */
    public void setColorByResult(Rating rating) {
        performance = rating;
        int textColor = 0, background = 0;

        ContextCompat.getColor(context, R.color.circular_text_view_color1);

        switch (performance) {
            case OK:
                background = (showShadow ? R.drawable.background_color_2_border_transparent_with_shadow : R.drawable.background_color_2_border_transparent);
                textColor = ContextCompat.getColor(context, R.color.circular_text_view_color2);
                break;

            case VERY_GOOD:
                background = (showShadow ? R.drawable.background_color_3_border_transparent_with_shadow : R.drawable.background_color_3_border_transparent);
                textColor = ContextCompat.getColor(context, R.color.circular_text_view_color3);
                break;

            case AWESOME:
                background = (showShadow ? R.drawable.background_color_4_border_transparent_with_shadow : R.drawable.background_color_4_border_transparent);
                textColor = ContextCompat.getColor(context, R.color.circular_text_view_color4);
                break;

            default:
                background = (showShadow ? R.drawable.background_color_1_border_transparent_with_shadow : R.drawable.background_color_1_border_transparent);
                textColor = ContextCompat.getColor(context, R.color.circular_text_view_color1);
                break;
        }

        this.setBackgroundResource(background);
        this.setTextColor(textColor);
        applyLayout();
    }

    /**
     * A null or empty label is ignored and the rating text stays; otherwise it replaces that text,
     * reduced to one character in single-letter style.
     */
    public void setLabelText(String label) {
        if (label == null || label.isEmpty())
            return;

        labelText = label;
        this.setText(singleLetter ? (label.charAt(0) + "") : label);
        this.postInvalidate();
    }

    public void setLabelTextColor(int color) {
        labelTextColor = color;
        this.setTextColor(labelTextColor);
        this.postInvalidate();
    }

    /**
     * Only stores the flag; the background changes on the next setPerformance or setColorByResult
     * call.
     */
    public void setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        this.postInvalidate();
    }
}
