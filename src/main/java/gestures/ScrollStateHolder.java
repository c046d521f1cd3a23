/*
 * An m0 that only holds the y1.r_2 given at construction.
 */
package gestures;

public final class ScrollStateHolder extends m0 {
    public final y1.r_2 stateHolder;

    public ScrollStateHolder(y1.r_2 stateHolder) {
        this.stateHolder = stateHolder;
    }
}
