/*
 * Per-kind c_2 converter that passes its single input to a sock or TCP-socket parse or format
 * helper. Kind 0 parses a key, 2 an endpoint, 3 an address and 4 TCP text, each from a String.
 * Kind 1 and any kind above 4 format a Byte.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

public final class StringInvoker
implements c_2 {
    public final int kind;

    public StringInvoker(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                return KLTailscaleTCPSocket.formatByte((Byte)input);
            }
            case 4: {
                return KLTailscaleTCPSocket.parseText((String)input);
            }
            case 3: {
                return KLTailscaleMagicSock.parseAddress((String)input);
            }
            case 2: {
                return KLTailscaleMagicSock.parseEndpoint((String)input);
            }
            case 1: {
                return KLTailscaleMagicSock.formatByte((Byte)input);
            }
            case 0: 
        }
        return KLTailscaleMagicSock.parseKey((String)input);
    }
}
