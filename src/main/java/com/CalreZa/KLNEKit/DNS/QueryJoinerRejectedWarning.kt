/*
 * Builds on invoke a warning rejecting a joined caller; the limit shown is read from
 * KLDNSManager.MAXIMUM_JOINED_CALLERS_PER_LOOKUP.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class QueryJoinerRejectedWarning(private val lookupDomain: String) : Function0<String> {
    override fun invoke(): String {
        return "Rejecting joined DNS caller: lookup $lookupDomain already has ${KLDNSManager.MAXIMUM_JOINED_CALLERS_PER_LOOKUP} callers"
    }
}
