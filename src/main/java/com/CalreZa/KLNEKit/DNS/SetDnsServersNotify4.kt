package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the IPv6 DNS servers.
 *
 * @property servers IPv6 server labels
 */
class SetDnsServersNotify4(
    private val servers: List<String>
) : () -> String {
    override fun invoke(): String {
        // An empty list prints only the "IPv6 DNS: " prefix. Each label is bounded separately.
        return "IPv6 DNS: " + servers.joinToString(
            separator = ", ",
            transform = SetDnsServersBounded4
        )
    }
}
