/*
 * Protocol exception for a received GOAWAY, keeping the error code and the last stream id given.
 * Its message shows only the error code, so read lastStreamId through the getter.
 */
package com.CalreZa.KLNEKit.Network;

public final class KLHTTP2GoAwayException extends KLHTTP2ProtocolException {
    private final long errorCode;
    private final int lastStreamId;

    public KLHTTP2GoAwayException(long errorCode, int lastStreamId) {
        super("GOAWAY received: " + errorCode);
        this.errorCode = errorCode;
        this.lastStreamId = lastStreamId;
    }

    public final long getErrorCode() {
        return this.errorCode;
    }

    public final int getLastStreamId() {
        return this.lastStreamId;
    }
}
