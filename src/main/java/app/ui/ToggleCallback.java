/*
 * A no-argument function that calls a stored one-argument callback with a value fixed by kind.
 * Kind 0 passes an empty string, kind 1 passes null, and kinds 2 to 23 each pass one EditorMode
 * constant. Any other kind, including the 24 set by the one-argument constructor, does not call
 * the callback; it returns a new l0.v_2 built from l0.w_2.Closed and the callback.
 */
package app.ui;

import app.proxy.editor.EditorMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ToggleCallback implements Function0 {
    public final Function1 callback;
    public final int kind;

    /**
     * Kind is fixed at 24, so invoke() always takes the default branch and never calls the
     * callback directly.
     */
    public ToggleCallback(Function1 function1) {
        this.kind = 24;
        l0.w_2 initialValue = l0.w_2.Closed;
        this.callback = function1;
    }

    /**
     * Kinds 0 to 23 send a fixed value to the callback. Any other value, negatives included,
     * behaves like the one-argument constructor.
     */
    public ToggleCallback(Function1 function1, int i) {
        this.kind = i;
        this.callback = function1;
    }

    @Override
    public final Object invoke() {
        // Every numbered branch calls the callback exactly once and returns Unit. The default
        // branch builds a new object on each invocation, so two calls return two distinct
        // instances.
        switch (this.kind) {
            case 0:
                // Kind 0 sends the empty string, which the callback receives as a value distinct
                // from kind 1's null.
                this.callback.invoke("");
                return Unit.INSTANCE;
            case 1:
                this.callback.invoke((Object) null);
                return Unit.INSTANCE;
            case 2:
                // Kinds 2 to 23 map one to one onto EditorMode constants. Exposing another mode
                // needs a new kind number and its own branch here.
                this.callback.invoke(EditorMode.General);
                return Unit.INSTANCE;
            case 3:
                this.callback.invoke(EditorMode.AuthList);
                return Unit.INSTANCE;
            case 4:
                this.callback.invoke(EditorMode.ExternalController);
                return Unit.INSTANCE;
            case 5:
                this.callback.invoke(EditorMode.PolicyList);
                return Unit.INSTANCE;
            case 6:
                this.callback.invoke(EditorMode.PolicyGroupList);
                return Unit.INSTANCE;
            case 7:
                this.callback.invoke(EditorMode.ProxyProviderList);
                return Unit.INSTANCE;
            case 8:
                this.callback.invoke(EditorMode.RuleProviderList);
                return Unit.INSTANCE;
            case 9:
                this.callback.invoke(EditorMode.RuleList);
                return Unit.INSTANCE;
            case 10:
                this.callback.invoke(EditorMode.Dns);
                return Unit.INSTANCE;
            case 11:
                this.callback.invoke(EditorMode.HeaderRewriteList);
                return Unit.INSTANCE;
            case 12:
                this.callback.invoke(EditorMode.UrlRewriteList);
                return Unit.INSTANCE;
            case 13:
                this.callback.invoke(EditorMode.MockList);
                return Unit.INSTANCE;
            case 14:
                this.callback.invoke(EditorMode.BodyRewriteList);
                return Unit.INSTANCE;
            case 15:
                this.callback.invoke(EditorMode.ScriptList);
                return Unit.INSTANCE;
            case 16:
                this.callback.invoke(EditorMode.ModuleList);
                return Unit.INSTANCE;
            case 17:
                this.callback.invoke(EditorMode.Ca);
                return Unit.INSTANCE;
            case 18:
                this.callback.invoke(EditorMode.Mitm);
                return Unit.INSTANCE;
            case 19:
                this.callback.invoke(EditorMode.Tailscale);
                return Unit.INSTANCE;
            case 20:
                this.callback.invoke(EditorMode.Dump);
                return Unit.INSTANCE;
            case 21:
                this.callback.invoke(EditorMode.Advanced);
                return Unit.INSTANCE;
            case 22:
                this.callback.invoke(EditorMode.SSIDSuspendList);
                return Unit.INSTANCE;
            case 23:
                this.callback.invoke(EditorMode.WireGuard);
                return Unit.INSTANCE;
            default:
                // Reached for kind 24 and for any value outside 0 to 23. The callback is handed
                // on, not invoked.
                return new l0.v_2(l0.w_2.Closed, this.callback);
        }
    }
}
