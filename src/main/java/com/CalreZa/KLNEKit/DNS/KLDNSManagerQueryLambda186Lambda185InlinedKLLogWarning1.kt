/*
 * Builds, on invoke, a warning that a joined caller was refused, quoting
 * KLDNSManager.MAXIMUM_JOINED_CALLERS_PER_LOOKUP.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryLambda186Lambda185InlinedKLLogWarning1(
    private val lookupDomain: String
) : Thunk<String> {

    override fun invoke() =
        "Rejecting joined DNS caller: lookup $lookupDomain already has ${KLDNSManager.MAXIMUM_JOINED_CALLERS_PER_LOOKUP} callers"
}
