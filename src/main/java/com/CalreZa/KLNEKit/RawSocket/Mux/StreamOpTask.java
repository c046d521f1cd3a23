/*
 * Callback capturing a multiplex connection and a stream, returning a KLMultiplexConnection
 * description of a stream operation chosen by mode.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import callbacks.Thunk;

public final class StreamOpTask implements Thunk {
    public final KLMuxStream stream;
    public final int mode;
    public final KLMultiplexConnection connection;

    public StreamOpTask(KLMultiplexConnection kLMultiplexConnection, KLMuxStream kLMuxStream, int mode) {
        this.mode = mode;
        this.connection = kLMultiplexConnection;
        this.stream = kLMuxStream;
    }

    @Override
    public final Object invoke() {
        Object q;
        // Mode 0 calls describeStreamOpen, mode 1 describeStreamRemove, and every other value
        // describeStreamReset, each with the connection first and the stream second; the result is
        // returned unchanged.
        switch (this.mode) {
            case 0:
                q = KLMultiplexConnection.describeStreamOpen(this.connection, this.stream);
                break;
            case 1:
                KLMultiplexConnection connection = this.connection;
                q = KLMultiplexConnection.describeStreamRemove(connection, this.stream);
                break;
            default:
                q = KLMultiplexConnection.describeStreamReset(this.connection, this.stream);
                break;
        }
        return q;
    }
}
