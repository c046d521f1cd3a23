package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the fallback DNS pool.
 *
 * @property entries parsed fallback-pool entry labels
 */
class SetFallbackDnsServersNotify1(
    private val entries: List<String>
) : () -> String {
    override fun invoke(): String {
        // Entries are bounded one by one before joining. An empty list prints only "Fallback DNS
        // pool: ".
        return "Fallback DNS pool: " + entries.joinToString(
            separator = ", ",
            transform = SetFallbackDnsServersBounded1
        )
    }
}
