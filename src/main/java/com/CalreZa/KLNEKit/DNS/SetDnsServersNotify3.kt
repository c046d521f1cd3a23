package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the DNS-over-TCP services.
 *
 * @property services TCP service labels
 */
class SetDnsServersNotify3(
    private val services: List<String>
) : () -> String {
    override fun invoke(): String {
        // Labels are bounded one by one. An empty list prints only "DNS over TCP: ".
        return "DNS over TCP: " + services.joinToString(
            separator = ", ",
            transform = SetDnsServersBounded3
        )
    }
}
