/*
 * Binds a socket, a stream id and an OwnerAction, fixed at construction, so that each byte array
 * passed to accept is delivered as a datagram for that stream.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import im.OwnerAction;

import java.util.function.Consumer;

public final class KLQUICStreamWriteConsumer implements Consumer<byte[]> {
    public final KLKwikQUICSocket socket;
    public final long streamId;
    public final OwnerAction ownerAction;
    public KLQUICStreamWriteConsumer(KLKwikQUICSocket socket, long streamId, OwnerAction ownerAction) {
        this.socket = socket;
        this.streamId = streamId;
        this.ownerAction = ownerAction;
    }

    @Override
    public final void accept(byte[] packet) {
        KLKwikQUICSocket.deliverDatagram(socket, streamId, ownerAction, packet);
    }
}
