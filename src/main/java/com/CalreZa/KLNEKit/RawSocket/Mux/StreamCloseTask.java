/*
 * Callback capturing a stream, an exception and a graceful flag and passing all three to
 * KLMultiplexConnection: describeStreamClose for mode 0, describeStreamError for every other mode.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import callbacks.Thunk;

public final class StreamCloseTask implements Thunk {
    public final boolean graceful;
    public final Exception error;
    public final KLMuxStream stream;
    public final int mode;

    public StreamCloseTask(KLMuxStream kLMuxStream, Exception error, boolean graceful, int mode) {
        this.mode = mode;
        this.stream = kLMuxStream;
        this.error = error;
        this.graceful = graceful;
    }

    @Override
    public final Object invoke() {
        // Both targets take the same three values in the same order, so only the mode decides
        // which one runs.
        switch(this.mode) {
            case 0: 
                return KLMultiplexConnection.describeStreamClose(this.stream, this.error, this.graceful);
            default: 
                 return KLMultiplexConnection.describeStreamError(this.stream, this.error, this.graceful);
        }
    }
}
