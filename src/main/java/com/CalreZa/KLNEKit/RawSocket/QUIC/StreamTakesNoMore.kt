/*
 * Lazily formats a message that the stream with the given id takes no more data, plus the
 * exception's localized message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class StreamTakesNoMore(
    private val streamId: Long,
    private val e: Exception
) : () -> String {
    override fun invoke(): String = "QUIC stream " + streamId + " takes no more: " + e.localizedMessage
}
