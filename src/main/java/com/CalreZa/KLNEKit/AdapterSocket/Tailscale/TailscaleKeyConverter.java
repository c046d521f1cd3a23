/*
 * Routes a single String or Byte argument to one of six static helpers, chosen by kind, and
 * returns their result. Kinds 1 and 5 expect a Byte and all others a String. Kind 4 passes its
 * String to a lookup of all host addresses, while the rest format or test endpoint and exit-node
 * key text.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

// Stateless one-argument converter; kind selects the target method.
public final class TailscaleKeyConverter implements c_2 {
    public final int kind;

    public TailscaleKeyConverter(int kindSelector) {
        this.kind = kindSelector;
    }

    @Override
    public final Object invoke(Object key) {
        switch (kind) {
            case 0:
                return KLTailscaleMagicSock.localEndpointText((String) key);
            case 1:
                return KLTailscaleMagicSock.hexByte((Byte) key);
            case 2:
                return KLTailscaleMagicSock.toExitNodeKeyHex((String) key);
            case 3:
                return KLTailscaleMagicSock.isExitNodeKeyHex((String) key);
            case 4:
                return KLTailscaleTCPSocket.lookupAllHostAddresses((String) key);
            default:
                return KLTailscaleTCPSocket.unsignedByteToString((Byte) key);
        }
    }
}
