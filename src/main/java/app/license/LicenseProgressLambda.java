/*
 * Keeps a LicenseFeature, a timeout and two modifiers, and passes them to
 * LicenseUpsellKt.featureItem when invoked with a composer.
 */
package app.license;

public final class LicenseProgressLambda implements ci.e_2 {
    public final g1.r_2 secondaryModifier;
    public final long timeoutMillis;
    public final LicenseFeature source;
    public final g1.r_2 modifier;

    /**
     * Each argument goes to the field of the same name. modifier is passed before
     * secondaryModifier.
     */
    public LicenseProgressLambda(LicenseFeature source, long timeoutMillis, g1.r_2 modifier, g1.r_2 secondaryModifier, int i) {
        this.source = source;
        this.timeoutMillis = timeoutMillis;
        this.modifier = modifier;
        this.secondaryModifier = secondaryModifier;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        ((Integer) i).getClass();
        // The flags come from the constant 1. The second argument must be a non-null Integer.
        int changed = u0.b_2.C(1);
        LicenseUpsellKt.featureItem(source, timeoutMillis, modifier, secondaryModifier, (u0.p_2) composer, changed);
        return nh.x_2.a;
    }
}
