/*
 * Passes a loaded state, a delay, an expansion flag, two callbacks and a connector to
 * LicenseComponents.LicenseBanner on invoke.
 */
package app.license;

import app.util2.LicenseComponents;

public final class LicenseStatusLambda implements ci.e_2 {
    public final LoadedState state;
    public final long delayMillis;
    public final boolean expanded;
    public final ci.a_2 onRetry;
    public final ci.a_2 onDismiss;
    public final z.y0_2 connector;
    public final int flags;
    public final int extraFlags;

    /**
     * animateInitialText is stored as expanded, and onClick is stored as connector.
     */
    public LicenseStatusLambda(LoadedState state, long delayMillis, boolean animateInitialText, ci.a_2 onRetry, ci.a_2 onDismiss, z.y0_2 onClick, int flags, int extraFlags) {
        this.state = state;
        this.delayMillis = delayMillis;
        expanded = animateInitialText;
        this.onRetry = onRetry;
        this.onDismiss = onDismiss;
        connector = onClick;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        ((Integer) i).getClass();
        // flags | 1 sets the lowest bit before the call to u0.b_2.C; for example, flags 6 becomes
        // 7. extraFlags goes through untouched.
        int changed = u0.b_2.C(flags | 1);
        LicenseComponents.LicenseBanner(state, delayMillis, expanded, onRetry, onDismiss, connector, (u0.p_2) composer, changed, extraFlags);
        return nh.x_2.a;
    }
}
