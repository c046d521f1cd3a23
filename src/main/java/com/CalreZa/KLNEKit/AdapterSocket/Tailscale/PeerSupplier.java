/*
 * No-argument a_2 callback that produces a value from one captured object chosen by kind. Kind 0
 * describes a sock peer entry, kind 1 creates a cipher from a SecretKey, kind 2 describes a TCP
 * socket, and any other kind runs a probe session.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import javax.crypto.SecretKey;

public final class PeerSupplier
implements di.a_2 {
    public final int kind;
    public final Object captured;

    public PeerSupplier(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return KLTailscaleProbeSession.runProbe((KLTailscaleProbeSession)this.captured);
            }
            case 2: {
                return KLTailscaleEngine.describeSocket((KLTailscaleTCPSocket)this.captured);
            }
            case 1: {
                return KLTailscaleAndroidSecureCredentialStore.createCipher((SecretKey)this.captured);
            }
            case 0: 
        }
        KLTailscaleMagicSock.PeerEntry peerEntry = (KLTailscaleMagicSock.PeerEntry)this.captured;
        return KLTailscaleMagicSock.describePeer(peerEntry);
    }
}
