package com.CalreZa.KLNEKit.Network;

import h8.c_2;

public final class KLHTTP2StreamResetException extends KLHTTP2ProtocolException {
    private final long errorCode;

    public KLHTTP2StreamResetException(long errorCode) {
        super(c_2.j(errorCode, "RST_STREAM received: "));
        this.errorCode = errorCode;
    }

    public final long getErrorCode() {
        return this.errorCode;
    }

    /**
     * True only for HTTP/2 error code 7, REFUSED_STREAM; any other code gives false.
     */
    public final boolean getUnprocessed() {
        return this.errorCode == 7;
    }
}
