package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryInlinedKLLogDeveloper1(
    private val domain: String,
    private val literal: List<String>
) : Thunk<String> {

    /**
     * The cache hit is fixed at 1, and the count is the literal list's size.
     */
    override fun invoke() =
        "DNS result qname=$domain source=literal cacheHit=1 count=${literal.size}"
}
