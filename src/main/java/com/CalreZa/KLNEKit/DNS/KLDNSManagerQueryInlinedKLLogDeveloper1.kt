/*
 * Builds, on invoke, a developer line for a name answered from literal addresses, with their
 * count.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerQueryInlinedKLLogDeveloper1(
    private val domain: String,
    private val literal: List<String>
) : Function0<String> {

    override fun invoke() =
        "DNS result qname=$domain source=literal cacheHit=1 count=${literal.size}"
}
