/*
 * A no-argument action holding two object slots and a boolean, dispatched by kind. Kind 0 calls
 * RuleFormScreen.setBooleanState with the state and true when the flag is on and the editor mode
 * is in EditorMode.flaggedModes, then returns Unit. Kinds 1 and 2, and any other kind, pass the
 * slots and flag to KLMonoExchange.runIfDelivering, KLMultiplexConnection.handleError or
 * KLTunnelManager.handleTunnelEvent and return their results. The general constructor accepts any
 * kind, while the other two fix kinds 2 and 3.
 */
package app.ui;

import app.proxy.editor.EditorMode;
import com.CalreZa.KLNEKit.Network.KLMonoExchange;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection;
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager;

public final class TunnelTask implements di.Function0 {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final boolean enabled;

    /**
     * The slots must match the casts of the chosen branch; for example, kind 1 needs a
     * KLMonoExchange and a Function1.
     */
    public TunnelTask(int i, Object obj, Object obj2, boolean z) {
        this.kind = i;
        this.enabled = z;
        this.arg1 = obj;
        this.arg2 = obj2;
    }

    @Override // di.Function0
    public final Object invoke() {
        oh.Unit unit = oh.Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                EditorMode editorMode = (EditorMode) this.arg1;
                u0.v0_2 mutableState2 = (u0.v0_2) this.arg2;
                if (this.enabled) {
                    // Throws NullPointerException on a null mode before the set lookup; with the
                    // flag off, the mode is never examined.
                    editorMode.getClass();
                    if (EditorMode.flaggedModes.contains(editorMode)) {
                        RuleFormScreen.setBooleanState(mutableState2, true);
                    }
                }
                return unit;
            case 1:
                KLMonoExchange kLMonoExchange = (KLMonoExchange) this.arg1;
                di.Function1 function1 = (di.Function1) this.arg2;
                // Unlike the other delegating branches, this one passes the flag first.
                return KLMonoExchange.runIfDelivering(this.enabled, kLMonoExchange, function1);
            case 2:
                KLMultiplexConnection kLMultiplexConnection = (KLMultiplexConnection) this.arg1;
                return KLMultiplexConnection.handleError(kLMultiplexConnection, this.enabled, (Exception) this.arg2);
            // Reached for kind 3 or any kind outside 0 to 2.
            default:
                String str = (String) this.arg1;
                String str2 = (String) this.arg2;
                return KLTunnelManager.handleTunnelEvent(str, str2, this.enabled);
        }
    }

    public TunnelTask(KLMultiplexConnection kLMultiplexConnection, boolean z, Exception exc) {
        this.kind = 2;
        this.arg1 = kLMultiplexConnection;
        this.enabled = z;
        this.arg2 = exc;
    }

    public TunnelTask(String str, String str2, boolean z) {
        this.kind = 3;
        this.arg1 = str;
        this.arg2 = str2;
        this.enabled = z;
    }
}
