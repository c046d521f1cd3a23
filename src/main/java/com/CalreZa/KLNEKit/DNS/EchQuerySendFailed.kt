/*
 * Lazily builds a message that sending an ECH DNS query failed, using the exception's toString.
 */
package com.CalreZa.KLNEKit.DNS

class EchQuerySendFailed(
    private val canon: String,
    private val e: Exception
) : () -> String {
    override fun invoke(): String = "ECH DNS query for $canon could not be sent: $e"
}
