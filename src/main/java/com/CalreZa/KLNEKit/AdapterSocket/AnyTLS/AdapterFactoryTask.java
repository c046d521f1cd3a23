/*
 * Wraps a KLAdapterFactory with a kind code so that a later invoke() call passes the stored
 * factory to one of two static entry points and returns that entry point's result unchanged.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS;

import ci.a_2;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager;

// 内部小类：按 kind 以 KLAdapterFactory 调用对应入口的函数适配器。
public final class AdapterFactoryTask implements a_2 {
    public final int kind;
    public final KLAdapterFactory factory;

    public AdapterFactoryTask(KLAdapterFactory factory, int kind) {
        this.kind = kind;
        this.factory = factory;
    }

    @Override
    public Object invoke() {
        // Kind 0 goes to the AnyTLS client; every other value, negatives included, falls through
        // to the UDP tunnel chain path.
        switch (kind) {
            case 0:
                return KLAnyTLSClient.newClient(factory);
            default:
                return KLUDPTunnelManager.chainPathOf(factory);
        }
    }
}
