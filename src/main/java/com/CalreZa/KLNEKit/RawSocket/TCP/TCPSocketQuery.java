/*
 * Holds a KLTCPSocket and a selector; invoke() runs the static read task for selector 0 and the
 * close task for anything else, so 1, 2 or -1 all close.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

import ci.a_2;

/**
 * Runs one of the {@link KLTCPSocket} tasks, chosen by {@code selector}.
 */
public final class TCPSocketQuery implements a_2 {
    public final int selector;
    public final KLTCPSocket socket;

    public TCPSocketQuery(KLTCPSocket socket, int selector) {
        this.selector = selector;
        this.socket = socket;
    }

    @Override
    public final Object invoke() {
        int selector = this.selector;
        KLTCPSocket socket = this.socket;
        switch (selector) {
            case 0:
                return KLTCPSocket.readTask(socket);
            default:
                return KLTCPSocket.closeTask(socket);
        }
    }
}
