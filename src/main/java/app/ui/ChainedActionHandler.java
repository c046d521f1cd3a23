/*
 * Adapts nine no-argument callbacks into a two-argument content function. invoke casts its first
 * argument to p_2 and passes it, together with the callbacks and the value from b_2.A(1), to
 * ConfigDialogGate. The trailing int given to the constructor is not stored.
 */
package app.ui;

import app.ui3.ConfigScreensKt;
import di.a_2;
import di.e_2;
import oh.x_2;
import u0.b_2;
import u0.p_2;

/** Composable content that forwards nine callbacks to {@link ConfigScreensKt#ConfigDialogGate}. */
public final class ChainedActionHandler implements e_2 {
    public final a_2 onSetup;
    public final a_2 onReady;
    public final a_2 onRefresh;
    public final a_2 onSelect;
    public final a_2 onCancel;
    public final a_2 onConfirm;
    public final a_2 onDismiss;
    public final a_2 onError;
    public final a_2 onDone;

    /**
     * The callbacks are passed on in exactly this parameter order, so swapping two arguments here
     * swaps their roles in ConfigDialogGate.
     */
    public ChainedActionHandler(a_2 onSetup, a_2 onReady, a_2 onRefresh, a_2 onSelect, a_2 onCancel, a_2 onConfirm, a_2 onDismiss, a_2 onError, a_2 onDone, int unused) {
        this.onSetup = onSetup;
        this.onReady = onReady;
        this.onRefresh = onRefresh;
        this.onSelect = onSelect;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
        this.onDismiss = onDismiss;
        this.onError = onError;
        this.onDone = onDone;
    }

    @Override
    public final Object invoke(Object composerArg, Object token) {
        // The second argument must be a non-null Integer; otherwise the cast-and-getClass line
        // below throws. Its value is never used.
        p_2 composer = (p_2) composerArg;
        ((Integer) token).getClass();
        int changed = b_2.A(1);
        ConfigScreensKt.ConfigDialogGate(onSetup, onReady, onRefresh, onSelect, onCancel, onConfirm, onDismiss, onError, onDone, composer, changed);
        return x_2.a;
    }
}
