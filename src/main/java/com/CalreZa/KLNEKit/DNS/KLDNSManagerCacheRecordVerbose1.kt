package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: VERBOSE
 *
 * Message:
 * New DNS cache record for $key
 */
class KLDNSManagerCacheRecordVerbose1(
    private val key: kotlin.String
) : Thunk<String> {
    /**
     * key is printed as given, without the length bound used elsewhere.
     */
    override fun invoke(): String =
        "New DNS cache record for $key"
}
