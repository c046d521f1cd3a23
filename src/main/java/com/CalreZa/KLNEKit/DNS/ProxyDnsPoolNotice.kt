/*
 * Lazily lists the proxy-server DNS pool entries, joined by commas after passing each through
 * ProxyServerNameFormatter.
 */
package com.CalreZa.KLNEKit.DNS

internal class ProxyDnsPoolNotice(
    private val entries: List<String>
) : (() -> String) {
    override fun invoke(): String =
        "Proxy-server DNS pool: ${entries.joinToString(", ", transform = ProxyServerNameFormatter)}"
}
