package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * Record not cached due to record illegal
 */
class KLDNSManagerCacheRecordWarning1 : Thunk<String> {
    /**
     * Fixed text; it carries no detail of which record was rejected.
     */
    override fun invoke(): String =
        "Record not cached due to record illegal"
}
