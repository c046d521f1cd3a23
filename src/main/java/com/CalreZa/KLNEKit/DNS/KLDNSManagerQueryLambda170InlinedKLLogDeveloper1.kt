/*
 * Builds, on invoke, a developer line for a name answered as blocked, where the count is always 0.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerQueryLambda170InlinedKLLogDeveloper1(
    private val name: String
) : Function0<String> {

    override fun invoke() =
        "DNS result qname=$name source=blocked-answer cacheHit=1 count=0"
}
