/*
 * Builds the text for an ECH response that failed to parse; "$e" prints the exception's toString.
 */
package com.CalreZa.KLNEKit.DNS

private class EchResponseParseFailure(
    private val canon: String,
    private val e: Exception
) : () -> String {
    override fun invoke(): String {
        return "ECH DNS response parse failed for $canon: $e"
    }
}
