/*
 * Builds the text saying an ECH query for canon was not sent for lack of a DoH upstream.
 */
package com.CalreZa.KLNEKit.DNS

private class EchQueryNotSent(
    private val canon: String
) : () -> String {
    override fun invoke(): String {
        return "ECH DNS query for $canon not sent: no DoH upstream can carry it"
    }
}
