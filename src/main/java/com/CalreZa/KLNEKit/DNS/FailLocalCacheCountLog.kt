/*
 * Lazily reports how many cached addresses answered a failed lookup, with cacheHit fixed at 1.
 */
package com.CalreZa.KLNEKit.DNS

private class FailLocalCacheCountLog(private val cachedIPs: List<*>) : () -> String {
    override fun invoke() = "DNS result source=cache-on-failure cacheHit=1 count=${cachedIPs.size}"
}
