/*
 * One-argument callback whose mode picks the target: mode 0 passes an Association to
 * KLSocks5UDPRelay.describeAssociation, any other mode passes a List to
 * KLUDPProxyServer.describeAddresses. The argument type must match the mode.
 */
package com.CalreZa.KLNEKit.ProxyServer;

import java.util.List;

import callbacks.Function1;

public final class RelayDispatcher implements Function1 {
    public final int mode;

    public RelayDispatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return KLSocks5UDPRelay.describeAssociation((KLSocks5UDPRelay.Association)obj);
            default:
                return KLUDPProxyServer.describeAddresses((List)obj);
        }
    }
}
