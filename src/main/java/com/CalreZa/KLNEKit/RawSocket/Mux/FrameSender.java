/*
 * Zero-argument callback with two unrelated uses chosen by mode, sharing fields whose types and
 * meaning change with the mode.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;

import java.io.Serializable;
import java.util.concurrent.Semaphore;

import callbacks.Thunk;

public final class FrameSender implements Thunk {
    public final Object payload;
    public final long streamId;
    public final Serializable sink;
    public final int length;
    public final int mode;

    public FrameSender(Object payload, long streamId, int length, Serializable sink, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.streamId = streamId;
        this.length = length;
        this.sink = sink;
    }

    @Override
    public final Object invoke() {
        Object q;
        // Mode 0: payload is the KLMultiplexConnection and sink a KLMuxFrameType, passed with
        // streamId and length to describeFrame. Any other mode: payload is a packet byte array and
        // sink a Semaphore, passed with streamId and length to KLTUNManager.writePacket. A payload
        // or sink of the wrong type throws ClassCastException.
        switch (this.mode) {
            case 0:
                KLMultiplexConnection kLMultiplexConnection = (KLMultiplexConnection)this.payload;
                q = KLMultiplexConnection.describeFrame(kLMultiplexConnection, this.streamId, this.length, (KLMuxFrameType)this.sink);
                return q;
            default:
                byte[] packet = (byte[])this.payload;
                Semaphore semaphore = (Semaphore)this.sink;
                q = KLTUNManager.writePacket(packet, this.streamId, this.length, semaphore);
                return q;
        }
    }
}
