package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerPushDNSRecordLockedInlinedKLLogDeveloper1(
    private val snapshot: Map<String, Any>
) : Thunk<String> {

    /**
     * Only the entry count is logged, never the snapshot's keys or values.
     */
    override fun invoke() = "klDNSRecordUpdate count=${snapshot.size}"
}
