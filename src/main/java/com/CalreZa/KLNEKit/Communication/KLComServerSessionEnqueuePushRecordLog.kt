/*
 * Builds a log line on demand when a push backlog reaches the pending limit in KLComServerSession,
 * naming the record kind in lowercase and the count of records dropped or coalesced.
 */
package com.CalreZa.KLNEKit.Communication

internal class KLComServerSessionEnqueuePushRecordLog(
    private val kind: KLComServerSession.Companion.PushRecordKind,
    private val droppedCount: Int
) : () -> String {
    override fun invoke(): String {
        val key = kind.name.lowercase()
        val limit = KLComServerSession.PENDING_PUSH_RECORD_LIMIT
        return "COM $key push backlog reached $limit; dropped/coalesced $droppedCount record(s)"
    }
}
