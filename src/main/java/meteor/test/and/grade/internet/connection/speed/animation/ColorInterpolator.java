package meteor.test.and.grade.internet.connection.speed.animation;

import android.graphics.Color;

/**
 * Blends two colors by interpolating in HSV space, with hue and saturation
 * treated as polar coordinates so the hue takes the shorter way round.
 */
public class ColorInterpolator {
    private final int startColor;
    private final int endColor;
    private final float[] startPoint;
    private final float[] endPoint;

    public ColorInterpolator(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.startPoint = toCartesian(toHsv(startColor));
        this.endPoint = toCartesian(toHsv(endColor));
    }

    /**
     * Values of t at or below 0 and at or above 1 return the exact input colors, so the HSV round
     * trip never shifts the endpoints.
     */
    public int colorAt(float t) {
        return t <= 0.0f ? this.startColor : t >= 1.0f ? this.endColor : Color.HSVToColor(toPolar(interpolateHsv(this.startPoint, this.endPoint, t)));
    }

    /**
     * Linear blend of each component, applied to the Cartesian points, so the straight line
     * between them is what keeps hue on the shorter arc.
     */
    private static float[] interpolateHsv(float[] start, float[] end, float t) {
        return new float[]{(end[0] - start[0]) * t + start[0], (end[1] - start[1]) * t + start[1], (end[2] - start[2]) * t + start[2]};
    }

    private static float[] toHsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }

    // Hue (degrees) and saturation become x/y; value is kept as is.
    private static float[] toCartesian(float[] polar) {
        float[] result = new float[3];
        // Degrees to radians; for example, hue 120 becomes about 2.094 radians.
        double angle = (Math.PI * polar[0]) / 180.0d;
        result[0] = ((float) Math.cos(angle)) * polar[1];
        result[1] = ((float) Math.sin(angle)) * polar[1];
        result[2] = polar[2];
        return result;
    }

    // Inverse of toCartesian; hue is normalized to [0, 360).
    private static float[] toPolar(float[] cartesian) {
        float[] result = new float[3];
        result[1] = (float) Math.sqrt((cartesian[0] * cartesian[0]) + (cartesian[1] * cartesian[1]));
        // Below a radius of 0.001 the color is almost grey and the angle carries no information,
        // so hue is set to 0 rather than taken from noise.
        result[0] = result[1] < 0.001f ? 0.0f : (float) ((180.0d * Math.atan2(cartesian[1] / result[1], cartesian[0] / result[1])) / Math.PI);
        // atan2 returns -180..180; a result such as -90 becomes 270.
        if (result[0] < 0.0f) {
            result[0] = result[0] + 360.0f;
        }
        result[2] = cartesian[2];
        return result;
    }
}
