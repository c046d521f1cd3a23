package com.CalreZa.KLNEKit.RawSocket.QUIC

/**
 * The peer reset a QUIC stream.
 */
class KLQUICStreamResetException(
    /** The reset code the peer put on the stream, or `null` when there is none. */
    val errorCode: Long?,
) : Exception("QUIC stream was reset by the peer" + errorCode?.let { " (0x" + it.toString(16) + ")" }.orEmpty())
