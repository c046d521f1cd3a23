/*
 * Builds, when invoked, a send-failure log line from the exception's localized message.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

private class WriteFailedLog(
    private val e: Exception,
) : () -> String {
    override fun invoke(): String = "TCP send failed: ${e.localizedMessage}"
}
