/*
 * Keeps text, a style, a weight, a modifier and extra flags, and passes them to
 * LicenseUpsellKt.weightedText on invoke.
 */
package app.license;

public final class LicenseScreenLambda implements ci.e_2 {
    public final float weight;
    public final g1.r_2 modifier;
    public final int flags;
    public final String text;
    public final p2.o0 style;

    public LicenseScreenLambda(String text, p2.o0 style, float weight, g1.r_2 modifier, int i, int flags) {
        this.text = text;
        this.style = style;
        this.weight = weight;
        this.modifier = modifier;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        ((Integer) i).getClass();
        // The changed flags derive from the constant 433, while flags is passed unchanged as the
        // final argument.
        int changed = u0.b_2.C(433);
        LicenseUpsellKt.weightedText(text, style, weight, modifier, (u0.p_2) composer, changed, flags);
        return nh.x_2.a;
    }
}
