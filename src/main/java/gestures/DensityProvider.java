/*
 * Fixed scale values: a() and P() always return 1.0.
 */
package gestures;

public final class DensityProvider implements b3.c_2 {
    @Override
    public final float a() {
        return 1.0f;
    }

    @Override
    public final float P() {
        return 1.0f;
    }
}
