/*
 * Scroll target contract whose forward and backward checks both default to true unless overridden.
 */
package gestures;

public interface Flingable {
    Object scroll(u.u0_2 priority, di.e_2 block, vh.c_2 continuation);

    boolean isEnabled();

    float scrollBy(float f);

    default boolean canScrollForward() {
        return true;
    }

    default boolean canScrollBackward() {
        return true;
    }
}
