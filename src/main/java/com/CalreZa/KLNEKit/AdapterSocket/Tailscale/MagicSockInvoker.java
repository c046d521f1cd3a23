/*
 * Two-argument e_2 callback whose three captured values mean different things by kind. For kinds 0
 * and 1 they are a sock, a DERP transport and an Integer id, and incoming bytes go to the sock's
 * DERP packet or peer-status handler. For any other kind they are three Strings, forwarded with a
 * String and an engine to KLTailscaleEngine.Companion.updateEntry.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.e_2;

public final class MagicSockInvoker
implements e_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public MagicSockInvoker(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object left, Object right) {
        switch (this.kind) {
            default: {
                return KLTailscaleEngine.Companion.updateEntry((String)this.first, (String)this.second, (String)this.third, (String)left, (KLTailscaleEngine)right);
            }
            case 1: {
                return KLTailscaleMagicSock.handleDerpPeerStatus((KLTailscaleMagicSock)this.first, (KLTailscaleDERPTransport)this.second, (Integer)this.third, (byte[])left, (Integer)right);
            }
            case 0: 
        }
        return KLTailscaleMagicSock.handleDerpPacket((KLTailscaleMagicSock)this.first, (KLTailscaleDERPTransport)this.second, (Integer)this.third, (byte[])left, (byte[])right);
    }
}
