/*
 * Builds the text for an ECH query that could not be sent; "$e" prints the exception's toString.
 */
package com.CalreZa.KLNEKit.DNS

private class EchQuerySendFailure(
    private val canon: String,
    private val e: Exception
) : () -> String {
    override fun invoke(): String {
        return "ECH DNS query for $canon could not be sent: $e"
    }
}
