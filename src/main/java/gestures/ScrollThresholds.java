/*
 * Float constants plus a near-zero test.
 */
package gestures;

public abstract class ScrollThresholds {
    public static final float DEFAULT_MIN = ((float) 6);
    public static final float DEFAULT_MAX = ((float) 1);

    // NaN counts as no movement
    public static final boolean isNearZero(float f) {
        // Magnitudes below 0.5 count too, e.g. -0.4 does but 0.5 does not.
        if (Float.isNaN(f) || Math.abs(f) < 0.5f) {
            return true;
        }
        return false;
    }
}
