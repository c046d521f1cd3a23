/*
 * Builds, on invoke, a developer line giving the entry count of a record snapshot.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerPushDNSRecordLockedInlinedKLLogDeveloper1(
    private val snapshot: Map<String, Any>
) : Function0<String> {

    override fun invoke() = "klDNSRecordUpdate count=${snapshot.size}"
}
