/*
 * Adapts a stream event to a Consumer so it can be passed where a callback is expected, routing
 * each DetailEntry to the QUIC socket's connected or closed notification for the stored invoker.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.ConnectSessionInvoker;
import zl.DetailEntry;

import java.util.function.Consumer;

public final class KLQUICDispatchConsumer implements Consumer<DetailEntry> {
    public final int kind;
    public final ConnectSessionInvoker invoker;
    public KLQUICDispatchConsumer(ConnectSessionInvoker invoker, int kind) {
        this.kind = kind;
        this.invoker = invoker;
    }

    @Override
    public final void accept(DetailEntry entry) {
        // Kind 0 selects the connected notification; every other value, not only 1, falls through
        // to the closed notification.
        switch (kind) {
            case 0:
                KLKwikQUICSocket.notifyStreamConnected(invoker, entry);
                break;
            default:
                KLKwikQUICSocket.notifyStreamClosed(invoker, entry);
                break;
        }
    }
}
