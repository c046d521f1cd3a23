/*
 * Lazily builds a message for a failed ECH response parse, using the exception's toString.
 */
package com.CalreZa.KLNEKit.DNS

class EchResponseParseFailed(
    private val canon: String,
    private val e: Exception
) : () -> String {
    override fun invoke(): String = "ECH DNS response parse failed for $canon: $e"
}
