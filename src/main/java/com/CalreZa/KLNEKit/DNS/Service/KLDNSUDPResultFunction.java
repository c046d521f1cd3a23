/*
 * Applies one captured value to a callback argument, chosen by kind. Kind 0 treats the argument as
 * a retired socket and returns whether its socket wraps the captured UDP socket. Any other kind
 * writes the captured bytes to the argument's upstream socket and returns Unit.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import callbacks.Callback;

import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket;

import kotlin.Unit;

public final class KLDNSUDPResultFunction implements Callback {
    public final int kind;
    public final Object captured;

    public KLDNSUDPResultFunction(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        int kind = this.kind;
        Object captured = this.captured;
        switch (kind) {
            default: {
                ((KLDNSUDPUpstreamSocket) argument).write((byte[]) captured);
                return Unit.INSTANCE;
            }
            case 0: 
        }
        return ((KLDNSUDPServer.RetiredSocket) argument).getSocket().wraps((KLUDPSocket) captured);
    }
}
