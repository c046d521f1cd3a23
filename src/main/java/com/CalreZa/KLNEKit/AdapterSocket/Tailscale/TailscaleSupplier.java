/*
 * Captures one value and, when invoked with no arguments, passes it to one of four static helpers
 * and returns their result. Kind 0 expects a peer entry, kind 1 a SecretKey, kind 2 a TCP socket
 * to close, and any other kind a probe session. The cast throws ClassCastException if the captured
 * value does not match.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import javax.crypto.SecretKey;

// No-argument callback over a single captured value; kind selects the target method.
public final class TailscaleSupplier implements ci.a_2 {
    public final int kind;
    public final Object value;

    public TailscaleSupplier(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return KLTailscaleMagicSock.startProbing2((KLTailscaleMagicSock.PeerEntry) value);
            case 1:
                return KLTailscaleAndroidSecureCredentialStore.secretKeyOrDefault((SecretKey) value);
            case 2:
                return KLTailscaleEngine.closeTcpSocket((KLTailscaleTCPSocket) value);
            default:
                return KLTailscaleProbeSession.startEngineAction((KLTailscaleProbeSession) value);
        }
    }
}
