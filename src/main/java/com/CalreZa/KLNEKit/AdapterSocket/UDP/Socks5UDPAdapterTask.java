/*
 * Wraps a KLSocks5UDPAdapter and a mode so a setup step can run later through invoke(). Mode 0
 * returns the result of initRelaySocket. Any other value, not only 1, falls through to
 * initPendingPackets.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class Socks5UDPAdapterTask implements ci.a_2 {
    public final KLSocks5UDPAdapter adapter;
    public final int mode;

    public Socks5UDPAdapterTask(KLSocks5UDPAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        KLSocks5UDPAdapter adapter = this.adapter;
        switch (mode) {
            case 0:
                return KLSocks5UDPAdapter.initRelaySocket(adapter);
            default:
                return KLSocks5UDPAdapter.initPendingPackets(adapter);
        }
    }
}
