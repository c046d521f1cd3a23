package com.CalreZa.KLNEKit.DNS

import ci.Thunk
import kotlin.jvm.internal.Ref

/**
 * Severity: NOTIFY
 *
 * Message:
 * DNS Records expired: ${kept.element} to be looked up again
 */
class KLDNSManagerExpireRecordsNotify1(
    private val kept: Ref.IntRef
) : Thunk<String> {
    override fun invoke(): String {
        // Counter is read when invoked, so later changes to it aren't shown.
        val kept = kept.element
        return "DNS Records expired: $kept to be looked up again"
    }
}
