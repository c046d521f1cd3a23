/*
 * Zero-argument supplier returning KLSocks5UDPRelay.describeStart() for mode 0 and describeStop()
 * for every other mode.
 */
package com.CalreZa.KLNEKit.ProxyServer;

import callbacks.Thunk;

public final class RelaySupplier implements Thunk {
    public final int mode;

    public RelaySupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return KLSocks5UDPRelay.describeStart();
            default:
                return KLSocks5UDPRelay.describeStop();
        }
    }
}
