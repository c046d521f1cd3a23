/*
 * Defers one of four three-argument calls. Its third slot is typed Serializable so it can hold a
 * String, a byte array or an Integer. The calls write a key to a credential store, send a DERP
 * frame, send a connection payload, or attach a DERP transport to a MagicSock.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.io.Serializable;

/* Deferred call with two objects and a serializable value; kind selects the handler. */
public final class SerializableSupplier implements di.a_2 {
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final int kind;

    /**
     * third must match the kind: a String for kind 0, a byte[] for kinds 1 and 2, and an Integer
     * for any other kind.
     */
    public SerializableSupplier(Object first, Object second, Serializable third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // di.a_2
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLTailscaleCredentialStore.DefaultImpls.writeKey((KLTailscaleCredentialStore) this.first, (KLTailscaleKeyType) this.second, (String) this.third);
            case 1:
                return KLTailscaleDERPClient.sendFrame((KLTailscaleDERPClient) this.first, (c_2) this.second, (byte[]) this.third);
            case 2:
                return KLTailscaleLwIPRuntime.sendConnectionPayload((KLTailscaleLwIPRuntime) this.first, (KLTailscaleLwIPConnection) this.second, (byte[]) this.third);
            // Kind 3 and every other value outside 0 to 2 cast third to Integer and attach the
            // DERP transport.
            default:
                return KLTailscaleMagicSock.attachDERPTransport((KLTailscaleMagicSock) this.first, (KLTailscaleDERPTransport) this.second, (Integer) this.third);
        }
    }
}
