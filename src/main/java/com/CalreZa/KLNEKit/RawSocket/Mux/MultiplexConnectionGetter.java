/*
 * Zero-argument callback bound to one multiplex connection, returning the result of one of sixteen
 * KLMultiplexConnection describe methods chosen by mode.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import callbacks.Thunk;

public final class MultiplexConnectionGetter implements Thunk {
    public final KLMultiplexConnection connection;
    public final int mode;

    /**
     * The connection is passed unchanged to whichever method the mode selects; it is never read
     * here otherwise.
     */
    public MultiplexConnectionGetter(KLMultiplexConnection kLMultiplexConnection, int mode) {
        this.mode = mode;
        this.connection = kLMultiplexConnection;
    }

    @Override
    public final Object invoke() {
        // Modes 0 to 14 each map to one fixed method: for example 5 calls describePingSent and 11
        // calls describeWriteFailure. Every other value, including 15 and negatives, falls through
        // to describeState. Callers choose a method only by this number, so renumbering or
        // reordering cases silently changes what existing callers get.
        switch (this.mode) {
            case 0:
                return KLMultiplexConnection.describeDial(this.connection);
            case 1:
                return KLMultiplexConnection.describeConnected(this.connection);
            case 2:
                return KLMultiplexConnection.describeDisconnect(this.connection);
            case 3:
                return KLMultiplexConnection.describeReadLoopStart(this.connection);
            case 4:
                return KLMultiplexConnection.describeReadLoopEnd(this.connection);
            case 5:
                return KLMultiplexConnection.describePingSent(this.connection);
            case 6:
                return KLMultiplexConnection.describePingTimeout(this.connection);
            case 7:
                return KLMultiplexConnection.describeIdleClose(this.connection);
            case 8:
                return KLMultiplexConnection.describeForceDisconnect(this.connection);
            case 9:
                return KLMultiplexConnection.describeStreamLimit(this.connection);
            case 10:
                return KLMultiplexConnection.describeSocketClosed(this.connection);
            case 11:
                return KLMultiplexConnection.describeWriteFailure(this.connection);
            case 12:
                return KLMultiplexConnection.describeReadFailure(this.connection);
            case 13:
                return KLMultiplexConnection.describeProtocolError(this.connection);
            case 14:
                return KLMultiplexConnection.describeCleanup(this.connection);
            default:
                return KLMultiplexConnection.describeState(this.connection);
        }
    }
}
