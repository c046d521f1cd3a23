/*
 * Builds a warning message for a failed TLS ALPN setup from the failure's localized message.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

internal class KLTCPSocketTlsAlpnWarning(
    private val failure: Throwable,
) : () -> String {
    override fun invoke(): String =
        "Configure TLS ALPN failed: ${failure.localizedMessage}"
}
