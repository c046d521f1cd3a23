package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryLambda186InlinedKLLogVerbose1(
    private val lookupDomain: String
) : Thunk<String> {

    /**
     * This names the lookup domain, which may differ from the asked alias name.
     */
    override fun invoke() = "No record for $lookupDomain"
}
