/*
 * Passes a captured total, selected index and animated flag to LicenseUpsellKt.progressDots when
 * invoked with a composer.
 */
package app.license;

public final class LicenseDialogLambda implements ci.e_2 {
    public final int total;
    public final int selected;
    public final boolean animated;

    public LicenseDialogLambda(int total, int selected, int i, boolean animated) {
        this.total = total;
        this.selected = selected;
        this.animated = animated;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        ((Integer) i).getClass();
        // The flags come from the constant 1. The second argument must be a non-null Integer.
        int changed = u0.b_2.C(1);
        LicenseUpsellKt.progressDots(total, selected, animated, (u0.p_2) composer, changed);
        return nh.x_2.a;
    }
}
