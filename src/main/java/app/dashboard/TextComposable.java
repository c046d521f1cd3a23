/*
 * Function2 that renders a captured label with the captured style value: variant 0 through
 * TunnelDumpKt.renderText, and variant 1 or any other through TunnelDumpKt.renderJson.
 */
package app.dashboard;

import app.ui3.TunnelDumpKt;

import g1.r_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import u0.b_2;
import u0.p_2;

public final class TextComposable implements Function2 {
    public final int $$changed;
    public final String label;
    public final r_2 style;
    public final int variant;

    /**
     * The constructor takes label, style, changed and variant in that order. changed is stored,
     * and invoke sets its lowest bit; for example, 4 becomes 5.
     */
    public TextComposable(String label, r_2 style, int changed, int variant) {
        this.variant = variant;
        this.label = label;
        this.style = style;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.variant) {
            case 0:
                p_2 composer = (p_2) p1;
                ((Integer) p2).getClass();
                int flags = b_2.A(this.$$changed | 1);
                TunnelDumpKt.renderText(this.label, this.style, composer, flags);
                return Unit.INSTANCE;
            case 1:
                p_2 composer2 = (p_2) p1;
                ((Integer) p2).getClass();
                int flags2 = b_2.A(this.$$changed | 1);
                // Variant 1 and the default branch make the same renderJson call.
                TunnelDumpKt.renderJson(this.label, this.style, composer2, flags2);
                return Unit.INSTANCE;
            default:
                p_2 composer3 = (p_2) p1;
                ((Integer) p2).getClass();
                int flags3 = b_2.A(this.$$changed | 1);
                TunnelDumpKt.renderJson(this.label, this.style, composer3, flags3);
                return Unit.INSTANCE;
        }
    }
}
