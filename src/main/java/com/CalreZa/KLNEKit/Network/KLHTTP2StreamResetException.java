/*
 * Protocol exception for a received RST_STREAM, keeping its error code.
 */
package com.CalreZa.KLNEKit.Network;

public final class KLHTTP2StreamResetException extends KLHTTP2ProtocolException {
    private final long errorCode;

    public KLHTTP2StreamResetException(long errorCode) {
        super("RST_STREAM received: " + errorCode);
        this.errorCode = errorCode;
    }

    public final long getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns true only for code 7, which in HTTP/2 is REFUSED_STREAM. That code means the peer
     * did not process the stream.
     */
    public final boolean getUnprocessed() {
        return this.errorCode == 7;
    }
}
