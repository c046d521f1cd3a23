package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: DEVELOPER
 *
 * Message:
 * DNS result source=cache-on-failure cacheHit=1 count=${cachedIPs.size}
 */
class KLDNSManagerFailLocalRequestDeveloper2(
    private val cachedIPs: kotlin.collections.List<*>
) : Thunk<String> {
    /**
     * cacheHit=1 is fixed text; only the cached list's size varies.
     */
    override fun invoke(): String =
        "DNS result source=cache-on-failure cacheHit=1 count=${cachedIPs.size}"
}
