/*
 * Turns three captured values and two call arguments into one five-argument static call. Kinds 0
 * and 1 attach DERP handlers on a magic socket, using the third value as an Integer id; they
 * differ only in whether the second argument is a byte array or an Integer. Any other kind casts
 * all three captures and the first argument to Strings, and the second argument to an engine, for
 * createOrUpdateEngine.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.e_2;

// Two-argument callback over three captured values; kind selects the target method.
public final class TailscaleTripleCallback implements e_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The parameter names fit kinds 0 and 1; for the engine kind all three values must be Strings.
     */
    public TailscaleTripleCallback(Object sock, Object transport, Object nodeFrom, int kindMarker) {
        this.kind = kindMarker;
        this.first = sock;
        this.second = transport;
        this.third = nodeFrom;
    }

    @Override
    public final Object invoke(Object payload, Object nodeTo) {
        switch (kind) {
            case 0:
                return KLTailscaleMagicSock.attachDERPPacketHandler((KLTailscaleMagicSock) first, (KLTailscaleDERPTransport) second,
                        (Integer) third, (byte[]) payload, (byte[]) nodeTo);
            case 1:
                return KLTailscaleMagicSock.newDERPHandlerAttacher((KLTailscaleMagicSock) first, (KLTailscaleDERPTransport) second,
                        (Integer) third, (byte[]) payload, (Integer) nodeTo);
            default:
                return KLTailscaleEngine.Companion.createOrUpdateEngine((String) first, (String) second, (String) third,
                        (String) payload, (KLTailscaleEngine) nodeTo);
        }
    }
}
