/*
 * Single shared m0 instance that adds no fields or behavior.
 */
package gestures;

public final class NoOpScrollHolder extends m0 {
    public static final NoOpScrollHolder INSTANCE = new NoOpScrollHolder();
}
