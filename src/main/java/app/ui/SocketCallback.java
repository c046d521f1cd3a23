/*
 * A one-argument function built around either a u0.v0_2 state (kind 0) or a KLEXTLSSocket (kind
 * 1), together with a boolean. For kind 0 it stores the incoming EditorFormActions in the state
 * only when the boolean is true, and returns Unit. For kind 1 it passes the socket, the boolean
 * and the argument cast to Integer to KLEXTLSSocket.handleResult, and returns that result.
 */
package app.ui;

import app.proxy.editor.EditorFormActions;
import com.CalreZa.KLNEKit.Network.KLEXTLSSocket;

public final class SocketCallback implements di.Function1 {
    public final int kind;
    /**
     * Holds the state for kind 0 and the socket for kind 1; invoke casts it to match.
     */
    public final Object socket;
    public final boolean enabled;

    public SocketCallback(u0.v0_2 mutableState2, boolean z) {
        this.kind = 0;
        this.enabled = z;
        this.socket = mutableState2;
    }

    @Override // di.Function1
    public final Object invoke(Object obj) {
        boolean z = this.enabled;
        Object obj2 = this.socket;
        switch (this.kind) {
            case 0:
                u0.v0_2 mutableState2 = (u0.v0_2) obj2;
                EditorFormActions editorFormActions = (EditorFormActions) obj;
                // The argument is cast before this check, so a value that is not an
                // EditorFormActions throws even when the flag is false.
                if (z) {
                    mutableState2.setValue(editorFormActions);
                }
                return oh.Unit.INSTANCE;
            default:
                KLEXTLSSocket kLEXTLSSocket = (KLEXTLSSocket) obj2;
                return KLEXTLSSocket.handleResult(kLEXTLSSocket, z, (Integer) obj);
        }
    }

    public SocketCallback(KLEXTLSSocket kLEXTLSSocket, boolean z) {
        this.kind = 1;
        this.socket = kLEXTLSSocket;
        this.enabled = z;
    }
}
