/*
 * Lazily formats a datagram write failure from the exception's localized message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class DatagramWriteFailure(
    private val e: Exception
) : () -> String {
    override fun invoke(): String = "QUIC datagram write failed: ${e.localizedMessage}"
}
