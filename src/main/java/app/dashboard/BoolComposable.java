/*
 * Function2 that casts its first argument to p_2 and calls DashboardComponents.showRunningContent
 * with the captured enabled flag. Both variants make the identical call, with flags from b_2.A(1).
 */
package app.dashboard;

import app.ui3.DashboardComponents;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import u0.b_2;
import u0.p_2;

public final class BoolComposable implements Function2 {
    public final boolean $enabled;
    public final int variant;

    public BoolComposable(boolean enabled, int changed, int variant) {
        this.variant = variant;
        this.$enabled = enabled;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The second argument must be an Integer, or the cast throws; its value is not passed on.
        p_2 composer = (p_2) p1;
        ((Integer) p2).getClass();
        switch (this.variant) {
            case 0:
                DashboardComponents.showRunningContent(b_2.A(1), composer, this.$enabled);
                return Unit.INSTANCE;
            default:
                DashboardComponents.showRunningContent(b_2.A(1), composer, this.$enabled);
                return Unit.INSTANCE;
        }
    }
}
