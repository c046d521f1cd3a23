/*
 * Passes each fling delta to the scroller's callback and returns what it consumed.
 */
package gestures;

public final class FlingBridge implements z0_2 {
    public final l_2 scroller;

    public FlingBridge(l_2 scroller) {
        this.scroller = scroller;
    }

    @Override
    public final float a(float f) {
        // NaN returns 0 and skips both the callback and the flags.
        if (Float.isNaN(f)) {
            return 0.0f;
        }
        l_2 scroller = this.scroller;
        float consumed = ((Number) ((di.c_2) scroller.a).invoke(f)).floatValue();
        scroller.e.setValue(consumed > 0.0f);
        scroller.f.setValue(consumed < 0.0f);
        return consumed;
    }
}
