/*
 * Lazily builds a notice that no DoH upstream could carry an ECH query.
 */
package com.CalreZa.KLNEKit.DNS

class EchQueryNoDoHUpstream(private val canon: String) : () -> String {
    override fun invoke(): String = "ECH DNS query for $canon not sent: no DoH upstream can carry it"
}
