/*
 * Builds, on invoke, a developer line saying that the asked name is an alias of the looked-up one.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerQueryLambda186InlinedKLLogDeveloper1(
    private val askedDomain: String,
    private val lookupDomain: String
) : Function0<String> {

    override fun invoke() =
        "DNS query qname=$askedDomain is an alias of $lookupDomain"
}
