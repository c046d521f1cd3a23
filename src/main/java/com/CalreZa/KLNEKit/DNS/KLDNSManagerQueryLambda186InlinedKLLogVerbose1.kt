/*
 * Builds, on invoke, a verbose note that there is no record for a lookup name.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerQueryLambda186InlinedKLLogVerbose1(
    private val lookupDomain: String
) : Function0<String> {

    override fun invoke() = "No record for $lookupDomain"
}
