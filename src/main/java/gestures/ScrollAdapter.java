/*
 * Wraps a replaceable t.u_2 state plus a fixed default scroller set at construction.
 */
package gestures;

public final class ScrollAdapter {
    public final UnitDensity defaultScroller;
    public t.u_2 state;

    public ScrollAdapter(t.u_2 state) {
        this.state = state;
        this.defaultScroller = androidx.compose.foundation.gestures.a_2.b;
    }
}
