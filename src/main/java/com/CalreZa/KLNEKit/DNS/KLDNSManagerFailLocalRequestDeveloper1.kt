package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: DEVELOPER
 *
 * Message:
 * DNS result source=upstream-held cacheHit=0 count=${heldIPs.size}
 */
class KLDNSManagerFailLocalRequestDeveloper1(
    private val heldIPs: kotlin.collections.List<*>
) : Thunk<String> {
    /**
     * Only the list size is logged, never the held addresses themselves.
     */
    override fun invoke(): String = "DNS result source=upstream-held cacheHit=0 count=${heldIPs.size}"
}
