package com.CalreZa.KLNEKit.Network;

import h8.c_2;

public final class KLHTTP2GoAwayException extends KLHTTP2ProtocolException {
    private final long errorCode;
    private final int lastStreamId;

    public KLHTTP2GoAwayException(long errorCode, int lastStreamId) {
        // The message is built from errorCode alone; lastStreamId is available only through
        // getLastStreamId.
        super(c_2.j(errorCode, "GOAWAY received: "));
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
