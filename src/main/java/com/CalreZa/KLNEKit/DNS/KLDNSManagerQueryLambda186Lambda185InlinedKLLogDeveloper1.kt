/*
 * Builds, on invoke, a developer line for a lookup answered from failure memory with zero
 * addresses.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerQueryLambda186Lambda185InlinedKLLogDeveloper1(
    private val lookupDomain: String
) : Function0<String> {

    override fun invoke() =
        "DNS result qname=$lookupDomain source=failure-memory cacheHit=0 count=0"
}
