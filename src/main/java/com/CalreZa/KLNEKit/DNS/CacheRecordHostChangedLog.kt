/*
 * Lazily explains that an answer was left uncached because [Host] changed during its lookup.
 */
package com.CalreZa.KLNEKit.DNS

private class CacheRecordHostChangedLog(
    private val domain: String,
) : () -> String {
    override fun invoke() = "DNS answer for $domain not cached: [Host] changed while it was asked"
}
