/*
 * Adapts two static factory helpers to the generic two-argument callback, each keeping the one
 * captured object it needs.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket;
import com.CalreZa.KLNEKit.Network.KLMonoConfig;
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

// Two-argument callback; kind selects which lambda body runs.
public final class TwoArgInvoker implements ci.e_2 {
    public final int kind;
    public final Object target;

    public TwoArgInvoker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Kind 0 builds a mono socket from a config plus an adapter socket and a TCP socket. Any
        // other kind passes a byte array and a String to the WireGuard factory's
        // reassembly-time-exceeded handler.
        switch (this.kind) {
            case 0:
                return KLMonoAdapterFactory.createMonoSocket((KLMonoConfig) this.target, (KLAdapterSocket) first, (KLTCPBaseSocket) second);
            default:
                return KLWireGuardAdapterFactory.sendReassemblyTimeExceeded((KLWireGuardAdapterFactory) this.target, (byte[]) first, (String) second);
        }
    }
}
