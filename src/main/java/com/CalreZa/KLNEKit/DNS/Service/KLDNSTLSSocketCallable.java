/*
 * Binds a KLDNSTLSServer and one TCP socket into a Thunk. Kind 0 passes the socket to the accept
 * task and any other kind to the close task, returning that task's result.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import callbacks.Thunk;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

public final class KLDNSTLSSocketCallable implements Thunk {
    public final int kind;
    public final KLTCPBaseSocket socket;
    public final KLDNSTLSServer server;

    public KLDNSTLSSocketCallable(KLDNSTLSServer server, KLTCPBaseSocket socket, int kind) {
        this.kind = kind;
        this.server = server;
        this.socket = socket;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        KLDNSTLSServer server = this.server;
        KLTCPBaseSocket socket = this.socket;
        switch (kind) {
            default: {
                return KLDNSTLSServer.closeTask(server, socket);
            }
            // This empty case exits the switch, so only kind 0 reaches acceptTask.
            case 0: 
        }
        return KLDNSTLSServer.acceptTask(server, socket);
    }
}
