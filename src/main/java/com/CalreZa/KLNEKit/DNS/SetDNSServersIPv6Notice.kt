/*
 * Lists IPv6 DNS servers after an "IPv6 DNS: " prefix, each passed through DNSServerFormatterIPv6;
 * an empty list leaves only the prefix.
 */
package com.CalreZa.KLNEKit.DNS

internal class SetDNSServersIPv6Notice(
    private val servers: List<String>,
) : () -> String {
    override fun invoke(): String {
        return "IPv6 DNS: ${
            servers.joinToString(
                ", ",
                transform = DNSServerFormatterIPv6,
            )
        }"
    }
}
