/*
 * Zero-argument factory that captures only kind: kinds 0 to 3 call getSharedContext,
 * monotonicMillis, createSharedRuntime and promotePeerDirectForTesting in turn, and any other kind
 * calls createRawUDPTransport; each invoke() repeats its call rather than caching a result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.Function0;

public final class SharedRuntimeFactory
implements Function0 {
    public final int kind;

    public SharedRuntimeFactory(int kind) {
        this.kind = kind;
    }

    // The kind picks which factory call runs; anything unknown creates the raw UDP transport.
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return KLNoVerifySSLFactory.getSharedContext();
            }
            case 3: {
                return KLTailscaleMagicSock.promotePeerDirectForTesting();
            }
            case 2: {
                return KLTailscaleLwIPRuntime.createSharedRuntime();
            }
            case 1: {
                return KLTailscaleExitDNS.monotonicMillis();
            }
        }
        return KLTailscaleProductionDependencies.createRawUDPTransport();
    }
}
