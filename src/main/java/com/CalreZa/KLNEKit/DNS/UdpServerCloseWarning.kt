/*
 * Lazily builds a warning that the DNS UDP server closed, with an optional cause.
 */
package com.CalreZa.KLNEKit.DNS

internal class UdpServerCloseWarning(private val error: Error?) : (() -> String) {
    override fun invoke(): String {
        // Prefers the error's cause and falls back to the error itself; a null error adds no
        // suffix.
        val cause = error?.cause ?: error
        return "DNS UDP server close" + (if (cause != null) ": $cause" else "")
    }
}
