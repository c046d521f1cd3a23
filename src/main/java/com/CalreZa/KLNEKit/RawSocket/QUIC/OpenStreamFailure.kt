/*
 * Lazily formats a stream-open failure using the exception's localized message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class OpenStreamFailure(
    private val e: Exception
) : () -> String {
    override fun invoke(): String = "Open QUIC stream failed: ${e.localizedMessage}"
}
