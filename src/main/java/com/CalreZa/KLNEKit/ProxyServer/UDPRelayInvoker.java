/*
 * Carries an owner, host, port, tag and timeout into a one-argument callback whose argument and
 * owner types depend on mode.
 */
package com.CalreZa.KLNEKit.ProxyServer;

import callbacks.Function1;

public final class UDPRelayInvoker implements Function1 {
    public final int timeout;
    public final int mode;
    public final String host;
    public final Object owner;
    public final String tag;
    public final int port;

    public UDPRelayInvoker(Object owner, String host, int port, String tag, int timeout, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.host = host;
        this.port = port;
        this.tag = tag;
        this.timeout = timeout;
    }

    @Override
    public final Object invoke(Object obj) {
        // Mode 0: owner must be a KLSocks5UDPRelay and the argument a byte array, both forwarded
        // to onDatagram. Any other mode: owner must be a KLUDPProxyServer and the argument a
        // String, both forwarded to onResolvedHost. Host, port, tag and timeout are passed in the
        // same order to both, and a type mismatch throws ClassCastException.
        switch (this.mode) {
            case 0:
                Object q;
                KLSocks5UDPRelay kLSocks5UDPRelay = (KLSocks5UDPRelay)this.owner;
               q = KLSocks5UDPRelay.onDatagram(kLSocks5UDPRelay, this.host, this.port, this.tag, this.timeout, (byte[])obj);
                return q;
            default:
                q = KLUDPProxyServer.onResolvedHost(((KLUDPProxyServer)this.owner), this.host, this.port, this.tag, this.timeout, ((String)obj));
                return q;
        }
    }
}
