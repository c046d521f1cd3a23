/*
 * Function2 over a tag and a duration in milliseconds. Variant 0 calls
 * DashboardComponents.showTaggedText with flags from b_2.A(1), and any other variant calls
 * DurationComponents.showDuration with flags from b_2.A(49).
 */
package app.dashboard;

import app.ui3.DashboardComponents;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import u0.b_2;
import u0.p_2;

public final class LabelComposable implements Function2 {
    public final String $tag;
    public final long $durationMs;
    public final int variant;

    /**
     * The changed argument is not kept, so the flags passed on depend only on the variant.
     */
    public LabelComposable(int changed, int variant, long durationMs, String tag) {
        this.variant = variant;
        this.$tag = tag;
        this.$durationMs = durationMs;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        p_2 composer = (p_2) p1;
        ((Integer) p2).getClass();
        switch (this.variant) {
            case 0:
                int flags = b_2.A(1);
                DashboardComponents.showTaggedText(this.$tag, this.$durationMs, composer, flags);
                return Unit.INSTANCE;
            default:
                int flags2 = b_2.A(49);
                DurationComponents.showDuration(this.$tag, this.$durationMs, composer, flags2);
                return Unit.INSTANCE;
        }
    }
}
