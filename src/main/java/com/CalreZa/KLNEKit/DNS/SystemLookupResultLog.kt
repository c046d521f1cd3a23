/*
 * Lazily logs system lookup results, for example "[SYS] host -> a, b"; the qtype is not printed.
 */
package com.CalreZa.KLNEKit.DNS

internal class SystemLookupResultLog(
    private val questionSnapshot: KLDNSQuestion,
    private val ips: List<String>
) : (() -> String) {
    override fun invoke(): String =
        "[SYS] " + questionSnapshot.qname + " -> " + ips.joinToString(separator = ", ")
}
