/*
 * Keeps a draft, several boolean switches, engine diagnostics and a set of callbacks, and when
 * invoked with a composer draws the Tailscale settings form from them. Every value is fixed at
 * construction, so repeated invocations pass the form identical inputs.
 */
package app.proxy.editor;

import app.config.StructuredConfigDraft;
import app.ui3.TailscaleScreens;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;
import u0.Composer;

public final class EngineDiagnosticsAction implements Function2 {
    public final StructuredConfigDraft context;
    public final boolean debug;
    public final boolean verbose;
    public final boolean trace;
    public final KLTailscaleEngineDiagnostics diagnostics;
    public final boolean strict;
    public final boolean active;
    public final Function2 handler;
    public final Function1 callback;
    public final Function0 onStart;
    public final Function0 onStop;
    public final Function1 sink;

    public EngineDiagnosticsAction(StructuredConfigDraft draft, boolean dbg, boolean v, boolean trc, KLTailscaleEngineDiagnostics diag, boolean strict, boolean active, Function1 callback, Function2 handler, Function1 levelCallback, Function0 onStart, Function0 onStop, int i) {
        this.context = draft;
        this.debug = dbg;
        this.verbose = v;
        this.trace = trc;
        this.diagnostics = diag;
        this.strict = strict;
        this.active = active;
        // Field names differ from parameter names: the callback parameter is stored as sink and
        // levelCallback as callback. Their relative order in the form call is still the same as in
        // the constructor, with sink before handler and callback after it.
        this.sink = callback;
        this.handler = handler;
        this.callback = levelCallback;
        this.onStart = onStart;
        this.onStop = onStop;
    }

    @Override
    public Object invoke(Object composer, Object integer) {
        ((Integer) integer).intValue();
        // The value passed as changed comes from a fixed constant rather than from any captured
        // value, so the form receives the same number on every call however this action was built.
        int changed = u0.b_2.A(805306369);
        // The composer argument is cast here; a value that is not a Composer throws
        // ClassCastException before the form is drawn.
        TailscaleScreens.TailscaleSettingsForm(context, debug, verbose, trace, diagnostics, strict, active, sink, handler, callback, onStart, onStop, (Composer) composer, changed);
        return Unit.a;
    }
}
