/*
 * Defers one of two static KLTunnel connect steps on a tunnel, an adapter factory and a connect
 * session, and returns that step's result.
 */
package com.CalreZa.KLNEKit.Tunnel;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.Network.KLConnectSession;

// The constructor's argument order selects which connect step runs.
public final class TunnelConnectTask implements functions.Thunk {
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Object object = KLTunnel.resolveSessionTask(this.tunnel, this.factory, this.session);
                return object;
            }
            // Reached for kind 1, the only other value the constructors set.
            default: {
                Object object = KLTunnel.openAdapterForSessionTask(this.tunnel, this.factory, this.session);
                return object;
            }
        }
    }

    /**
     * Factory before session sets kind 1, the adapter-opening step; swapping the two arguments
     * still compiles but silently runs the resolve step instead.
     */
    public TunnelConnectTask(KLTunnel tunnel, KLAdapterFactory factory, KLConnectSession session) {
        this.kind = 1;
        this.tunnel = tunnel;
        this.factory = factory;
        this.session = session;
    }

    /**
     * Session before factory sets kind 0, which runs resolveSessionTask.
     */
    public TunnelConnectTask(KLTunnel tunnel, KLConnectSession session, KLAdapterFactory factory) {
        this.kind = 0;
        this.tunnel = tunnel;
        this.session = session;
        this.factory = factory;
    }

    public final int kind;
    public final KLTunnel tunnel;
    public final KLAdapterFactory factory;
    public final KLConnectSession session;
}
