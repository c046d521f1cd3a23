/*
 * Ties a magic socket, a DERP transport and an Integer id to a one-argument callback, forwarding
 * the argument with all three to a static KLTailscaleMagicSock method. Kind 0 casts the argument
 * to a byte array payload, and any other kind casts it to a String health message, so a mismatched
 * argument throws ClassCastException.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

// One-argument callback bound to a magic socket, a DERP transport and an id; kind selects the target method.
public final class TailscaleMagicSockFunction implements c_2 {
    public final int kind;
    public final KLTailscaleMagicSock sock;
    public final KLTailscaleDERPTransport transport;
    public final Integer id;

    public TailscaleMagicSockFunction(KLTailscaleMagicSock sock, KLTailscaleDERPTransport transport, Integer id, int kindMarker) {
        this.kind = kindMarker;
        this.sock = sock;
        this.transport = transport;
        this.id = id;
    }

    @Override
    public final Object invoke(Object payload) {
        switch (kind) {
            case 0:
                return KLTailscaleMagicSock.attachDERPPayloadHandler(sock, transport, id, (byte[]) payload);
            default:
                return KLTailscaleMagicSock.onDERPHealth(sock, transport, id, (String) payload);
        }
    }
}
