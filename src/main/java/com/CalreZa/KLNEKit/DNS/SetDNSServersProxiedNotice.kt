/*
 * Lists servers under a "DNS over policy (TCP): " prefix, each passed through
 * DNSServerFormatterProxied; an empty list leaves only the prefix.
 */
package com.CalreZa.KLNEKit.DNS

internal class SetDNSServersProxiedNotice(
    private val servers: List<String>,
) : () -> String {
    override fun invoke(): String {
        return "DNS over policy (TCP): ${
            servers.joinToString(
                ", ",
                transform = DNSServerFormatterProxied,
            )
        }"
    }
}
