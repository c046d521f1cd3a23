package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the direct DNS pool.
 *
 * @property entries parsed direct-pool entry labels
 */
class SetDirectDnsServersNotify1(
    private val entries: List<String>
) : () -> String {
    override fun invoke(): String {
        // Entries are bounded one by one before joining. An empty list prints only the prefix.
        return "Direct DNS pool: " + entries.joinToString(
            separator = ", ",
            transform = SetDirectDnsServersBounded1
        )
    }
}
