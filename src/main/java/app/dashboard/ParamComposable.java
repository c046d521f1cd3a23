/*
 * Function2 that draws a row from a title, a subtitle and an enabled flag: variant 0 through
 * DashboardComponents.showHighlightRow, other variants through SessionScreenKt.showLabeledRow.
 */
package app.dashboard;

import app.ui3.DashboardComponents;
import app.ui3.SessionScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import u0.b_2;
import u0.p_2;

public final class ParamComposable implements Function2 {
    public final boolean $enabled;
    public final String $subtitle;
    public final String $title;
    public final int $$changed;
    public final int $$default;
    public final int variant;

    /**
     * Parameter order differs from field order: changed, defaults and variant come first, and the
     * two strings and the flag come last.
     */
    public ParamComposable(int changed, int defaults, int variant, String title, String subtitle, boolean enabled) {
        this.variant = variant;
        this.$title = title;
        this.$subtitle = subtitle;
        this.$enabled = enabled;
        this.$$changed = changed;
        this.$$default = defaults;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.variant) {
            case 0:
                p_2 composer = (p_2) p1;
                ((Integer) p2).getClass();
                // Both branches set the lowest bit of the captured changed value before b_2.A, and
                // pass the defaults value through unchanged as the last argument.
                int flags = b_2.A(this.$$changed | 1);
                DashboardComponents.showHighlightRow(this.$title, this.$subtitle, this.$enabled, composer, flags, this.$$default);
                return Unit.INSTANCE;
            default:
                p_2 composer2 = (p_2) p1;
                ((Integer) p2).getClass();
                int flags2 = b_2.A(this.$$changed | 1);
                SessionScreenKt.showLabeledRow(this.$title, this.$subtitle, this.$enabled, composer2, flags2, this.$$default);
                return Unit.INSTANCE;
        }
    }
}
