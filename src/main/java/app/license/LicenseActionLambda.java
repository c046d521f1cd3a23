/*
 * Deferred call that keeps nine values: three flags, a title, a duration, a message and three
 * callbacks. When invoked with a composer, it passes them in that captured order to
 * LicenseComponents.ActivationDialog.
 */
package app.license;

import app.util2.LicenseComponents;

public final class LicenseActionLambda implements ci.e_2 {
    public final boolean visible;
    public final String title;
    public final long durationMillis;
    public final boolean dismissible;
    public final boolean loading;
    public final String message;
    public final ci.c_2 onDismiss;
    public final ci.a_2 onConfirm;
    public final ci.a_2 onCancel;

    public LicenseActionLambda(boolean visible, String title, long durationMillis, boolean dismissible, boolean loading, String message, ci.c_2 onDismiss, ci.a_2 onConfirm, ci.a_2 onCancel, int i) {
        this.visible = visible;
        this.title = title;
        this.durationMillis = durationMillis;
        this.dismissible = dismissible;
        this.loading = loading;
        this.message = message;
        this.onDismiss = onDismiss;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        ((Integer) i).getClass();
        // The second argument must be a non-null Integer or the cast throws. The changed flags
        // come from the constant 1, not from that argument's value.
        int changed = u0.b_2.C(1);
        // The composer is the first argument, cast to u0.p_2.
        LicenseComponents.ActivationDialog(visible, title, durationMillis, dismissible, loading, message, onDismiss, onConfirm, onCancel, (u0.p_2) composer, changed);
        return nh.x_2.a;
    }
}
