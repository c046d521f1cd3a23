/*
 * Lazily reports an unroutable address dropped from a domain's answer, showing both as given.
 */
package com.CalreZa.KLNEKit.DNS

private class CacheRecordUnroutableLog(
    private val domain: String,
    private val ip: String,
) : () -> String {
    override fun invoke() = "DNS answer for $domain drops unroutable address $ip"
}
