/*
 * Lazily formats a stream write failure from the exception's localized message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class StreamWriteFailure(
    private val e: Exception
) : () -> String {
    override fun invoke(): String = "QUIC stream write failed: ${e.localizedMessage}"
}
