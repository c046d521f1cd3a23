/*
 * Creates threads for one of two owners chosen by mode. Mode 0 casts owner to KLWireGuardTunnel
 * and calls its newWorkerThread. Any other mode casts owner to KLHTTP3Client and calls its
 * newClientThread. An owner of the wrong type fails with ClassCastException only when newThread is
 * called.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard;

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client;

import java.util.concurrent.ThreadFactory;

public final class WireGuardThreadFactory implements ThreadFactory {
    public final Object owner;
    public final int mode;

    public WireGuardThreadFactory(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                return KLWireGuardTunnel.newWorkerThread((KLWireGuardTunnel) this.owner, runnable);
            default:
                return KLHTTP3Client.newClientThread((KLHTTP3Client) this.owner, runnable);
        }
    }
}
