/*
 * Defers one KLDNSTLSServer task as a Thunk: kind 0 starts the server, kind 1 stops it, and any
 * other kind runs the network-change task.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import callbacks.Thunk;

public final class KLDNSTLSServerCallable implements Thunk {
    public final int kind;
    public final KLDNSTLSServer server;

    public KLDNSTLSServerCallable(KLDNSTLSServer server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        KLDNSTLSServer server = this.server;
        switch (kind) {
            default: {
                return KLDNSTLSServer.networkChangeTask(server);
            }
            case 1: {
                return KLDNSTLSServer.stopTask(server);
            }
            // Kind 0 falls out of the switch to the start call below.
            case 0: 
        }
        return KLDNSTLSServer.startTask(server);
    }
}
