/*
 * Defers one KLDNSQUICServer task as a Thunk selected by kind: 0 reads the outstanding budget, 1
 * the retained decoder bytes and 2 the connection keys. Any other kind runs the network-change
 * task.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import callbacks.Thunk;

public final class KLDNSQUICServerCallable implements Thunk {
    public final int kind;
    public final KLDNSQUICServer server;

    public KLDNSQUICServerCallable(KLDNSQUICServer server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        KLDNSQUICServer server = this.server;
        switch (kind) {
            default: {
                return KLDNSQUICServer.onNetworkChange$lambda$0(server);
            }
            case 2: {
                return KLDNSQUICServer.connectionKeysForTesting$lambda$0(server);
            }
            case 1: {
                return KLDNSQUICServer.retainedDecoderBytesForTesting$lambda$0(server);
            }
            // Kind 0 has no body, so it leaves the switch and reaches the return below.
            case 0: 
        }
        return KLDNSQUICServer.outstandingBudgetForTesting$lambda$0(server);
    }
}
