/*
 * Hands one incoming DERP value to the sock together with the transport and id it arrived through.
 * Kind 0 treats input as a byte array for handleDerpFrame, and any other kind treats it as a
 * String for handleDerpText.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

public final class DerpInvoker
implements c_2 {
    public final int kind;
    public final KLTailscaleMagicSock sock;
    public final KLTailscaleDERPTransport transport;
    /**
     * Kept boxed and forwarded unchanged to both sock handlers.
     */
    public final Integer id;

    public DerpInvoker(KLTailscaleMagicSock sock, KLTailscaleDERPTransport transport, Integer id, int kind) {
        this.kind = kind;
        this.sock = sock;
        this.transport = transport;
        this.id = id;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                return KLTailscaleMagicSock.handleDerpText(this.sock, this.transport, this.id, (String)input);
            }
            case 0: 
        }
        return KLTailscaleMagicSock.handleDerpFrame(this.sock, this.transport, this.id, (byte[])input);
    }
}
