package com.CalreZa.KLNEKit.Network

/** Mutable per-stream flow-control record. */
internal class KLHTTP2StreamState(
    val streamId: Int,
    val user: KLHTTP2LinkUser,
    var responseHeadersReceived: Boolean = false,
    var outboundStreamWindow: Long = 65535L,
    var inboundStreamWindow: Long = 1048576L,
) {
    /**
     * Starts equal to the inbound window, 1048576 by default. The outbound default of 65535 is the
     * HTTP/2 initial window size.
     */
    var receiveWindow: Long = inboundStreamWindow
    var pendingHeaders: List<ByteArray>? = null
    /**
     * Frames queued per stream, kept in order.
     */
    val outboundData: ArrayDeque<ByteArray> = ArrayDeque()
    var outboundDataOffset: Int = 0
    var outboundBufferedBytes: Int = 0
    var withheldCredit: Long = 0

    /** The peer's END_STREAM has been received. */
    var endStreamReceived: Boolean = false

    /** `true` when the stream's DATA is a tunnel byte stream.
     */
    var tunnel: Boolean = false

    /** Inbound DATA bytes not yet consumed. */
    var unconsumedBytes: Long = 0

    /** Whether inbound flow-control credit is paced by the consumer. */
    var consumerPaced: Boolean = false

    /** A half-close is queued but not yet sent. */
    var endStreamPending: Boolean = false

    /** Our outbound half is closed. */
    var endStreamSent: Boolean = false
}
