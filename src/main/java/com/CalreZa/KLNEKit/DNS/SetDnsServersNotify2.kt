package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the DNS-over-policy TCP servers.
 *
 * @property servers DNS-over-policy server labels
 */
class SetDnsServersNotify2(
    private val servers: List<String>
) : () -> String {
    override fun invoke(): String {
        // Each label is bounded to 96 on its own before the labels are joined with commas. An
        // empty list leaves only the prefix.
        return "DNS over policy (TCP): " + servers.joinToString(
            separator = ", ",
            transform = SetDnsServersBounded2
        )
    }
}
