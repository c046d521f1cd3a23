/*
 * Consumer that forwards each VpnStateHolder unchanged to the QUIC socket's static state handler,
 * so the handler can be passed as a callback.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import gm.VpnStateHolder;

import java.util.function.Consumer;

public final class KLQUICPacketConsumer implements Consumer<VpnStateHolder> {
    public KLQUICPacketConsumer() {
    }

    @Override
    public final void accept(VpnStateHolder holder) {
        KLKwikQUICSocket.handleStateHolder(holder);
    }
}
