/*
 * Defers a KLDNSUDPServer lifecycle step as a Thunk: kind 0 runs the start task and any other kind
 * the stop task, returning that task's result.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import callbacks.Thunk;

public final class KLDNSUDPServerCallable implements Thunk {
    public final int kind;
    public final KLDNSUDPServer server;

    public KLDNSUDPServerCallable(KLDNSUDPServer server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        KLDNSUDPServer server = this.server;
        switch (kind) {
            default: {
                return KLDNSUDPServer.stopTask(server);
            }
            case 0: 
        }
        return KLDNSUDPServer.startTask(server);
    }
}
