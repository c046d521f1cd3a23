package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the IPv4 DNS servers.
 *
 * @property servers IPv4 server labels
 */
class SetDnsServersNotify1(
    private val servers: List<String>
) : () -> String {
    override fun invoke(): String {
        // An empty list prints only the "IPv4 DNS: " prefix. Each label is bounded before joining.
        return "IPv4 DNS: " + servers.joinToString(
            separator = ", ",
            transform = SetDnsServersBounded1
        )
    }
}
