/*
 * Function2 holding a Connection2 and a change callback. Variant 0 calls
 * DashboardComponents.showEntryRow with flags from b_2.A(9), and other variants call
 * SessionScreenKt.showLogEntry with flags from b_2.A(57).
 */
package app.dashboard;

import app.ui3.DashboardComponents;
import app.ui3.SessionScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import u0.b_2;
import u0.p_2;

public final class PairComposable implements Function2 {
    public final Connection2 state;
    public final Function1 onChange;
    public final int variant;

    /**
     * The changed argument is not kept, so the flags depend only on the variant.
     */
    public PairComposable(Connection2 state, Function1 onChange, int changed, int variant) {
        this.variant = variant;
        this.state = state;
        this.onChange = onChange;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p2 must be an Integer, or this cast throws.
        p_2 composer = (p_2) p1;
        ((Integer) p2).getClass();
        switch (this.variant) {
            case 0:
                int flags = b_2.A(9);
                DashboardComponents.showEntryRow(this.state, this.onChange, composer, flags);
                return Unit.INSTANCE;
            default:
                int flags2 = b_2.A(57);
                SessionScreenKt.showLogEntry(this.state, this.onChange, composer, flags2);
                return Unit.INSTANCE;
        }
    }
}
