/*
 * A no-argument callback that calls c() on its stored h0_2 handler when the handler is not null,
 * then returns nh.x_2.a. The index given to the constructor picks a switch branch, but every
 * branch, default included, does the same work. So two runners that differ only in index behave
 * alike, and the only input that changes the outcome is whether the handler is null.
 */
package app.tunnel;

import b.h0_2;

public final class CloseableRunner implements ci.a_2 {
    /**
     * Chooses the switch branch in invoke. Values 0 to 12 have their own cases, and every other
     * value, negative ones included, goes to default with the same effect.
     */
    public final int index;

    /**
     * May be null; invoke then skips the call and only returns the result value.
     */
    public final h0_2 handler;

    public CloseableRunner(h0_2 handler, int index) {
        this.index = index;
        this.handler = handler;
    }

    /**
     * Reads the handler into a local, null-checks it and calls c() at most once per invocation,
     * with no other side effect here.
     */
    @Override
    public final Object invoke() {
        h0_2 current;
        switch (this.index) {
            case 0:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                // Each branch returns the same nh.x_2.a object, so callers get no signal about
                // whether c() ran.
                return nh.x_2.a;
            case 1:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 2:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 3:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 4:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 5:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 6:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 7:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 8:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 9:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 10:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 11:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            case 12:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
            default:
                current = this.handler;
                if (current != null) {
                    current.c();
                }
                return nh.x_2.a;
        }
    }
}
