/*
 * Buffers tunnel record snapshots in a bounded, insertion-ordered map and hands them to a consumer
 * in batches on a serial queue. enqueue replaces any pending snapshot for the same tunnel key and
 * evicts or discards one when the limit is reached. It schedules a drain only while
 * drainScheduled, shared under lock, is false. drain takes and clears the whole map under the
 * lock, calls the consumer outside it, and clears the flag only when it finds the map empty.
 * Evicting a pending Closed snapshot triggers terminalLossHandler after the lock is released.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Record.KLTunnelStatus
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.Closeable

internal class KLTunnelRecordPushQueue(
    private val pendingLimit: Int,
    queueName: String,
    private val terminalLossHandler: () -> Unit = {},
    private val consumer: (KLTunnelRecord) -> Unit,
) : Closeable {

    internal data class TunnelIdKey(val id: Int)
    // Compares the wrapped object by reference, so id-less records coalesce only with snapshots
    // from the same tunnel object, even if that object overrides equals.
    internal class IdentityKey(private val value: Any) {
        override fun equals(other: Any?): Boolean = other is IdentityKey && other.value === value
        override fun hashCode(): Int = System.identityHashCode(value)
    }

    private val queue = KLSerialQueue(queueName)
    private val lock = Any()
    // Holds at most one snapshot per TunnelIdKey or IdentityKey, and never more than pendingLimit
    // entries.
    private val pendingRecords = LinkedHashMap<Any, KLTunnelRecord>()
    private var drainScheduled = false
    // Running total of drop or coalesce events, used only to throttle the warning log.
    private var droppedSnapshots = 0L
    private var drainScheduleCount = 0L

    init {
        require(pendingLimit > 0) { "Tunnel record pending limit must be positive" }
    }

    fun enqueue(record: KLTunnelRecord, tunnelIdentity: Any) {
        // An id of 0 or below falls back to the identity of the tunnel object.
        val key = if (record.id > 0) {
            TunnelIdKey(record.id)
        } else {
            IdentityKey(tunnelIdentity)
        }
        var shouldDrain = false
        // Stays 0 unless this call dropped or coalesced a snapshot.
        var dropCount = 0L
        var losesTerminalSnapshot = false
        synchronized(lock) {
            var terminalLoss = false
            val existing = pendingRecords[key]
            if (existing == null) {
                var coalesced = false
                if (pendingRecords.size >= pendingLimit) {
                    // Picks the oldest non-Closed entry, or, if every pending entry is Closed, the
                    // oldest one only when the incoming record is Closed too. With limit 2 and {A
                    // Closed, B Active}, a new C evicts B; with {A Closed, B Closed}, an Active C
                    // is discarded and a Closed C evicts A.
                    val proposed = pendingRecords.entries.firstOrNull { it.value.status != KLTunnelStatus.Closed }?.key
                        ?: pendingRecords.takeIf { record.status == KLTunnelStatus.Closed }?.keys?.firstOrNull()
                    if (proposed == null) {
                        coalesced = true
                    } else {
                        // True only in the all-Closed case, since the first pick otherwise skips
                        // Closed entries.
                        terminalLoss = pendingRecords[proposed]?.status == KLTunnelStatus.Closed
                        pendingRecords.remove(proposed)
                    }
                    droppedSnapshots++
                    dropCount = droppedSnapshots
                }
                if (!coalesced) {
                    pendingRecords[key] = record
                }
            } else if (existing.status == KLTunnelStatus.Closed && record.status != KLTunnelStatus.Closed) {
                // A terminal Closed snapshot outlives progress notifications for the same tunnel.
                return@synchronized
            } else {
                pendingRecords.remove(key)
                pendingRecords[key] = record
            }
            // Remove-then-put moves active replacements behind older keys.
            losesTerminalSnapshot = terminalLoss
            // While a drain is scheduled, the running drain loop picks up new entries on its next
            // pass.
            shouldDrain = !drainScheduled && pendingRecords.isNotEmpty()
            if (shouldDrain) {
                drainScheduled = true
                drainScheduleCount++
            }
        }
        // Warns on the 1st event and then on every 100th (100, 200, …).
        if (dropCount == 1L || (dropCount > 0 && dropCount % 100L == 0L)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Tunnel record notification backlog reached $pendingLimit; dropped/coalesced $dropCount snapshot(s)"
                }, level)
            }
        }
        if (losesTerminalSnapshot) terminalLossHandler()
        // Signaling happens outside the map lock.
        if (shouldDrain) queue.dispatch(::drain)
    }

    private fun drain() {
        while (true) {
            val batch: List<KLTunnelRecord>
            synchronized(lock) {
                // Clearing the flag in the same locked check means a later enqueue schedules a
                // fresh drain instead of stranding its record.
                if (pendingRecords.isEmpty()) {
                    drainScheduled = false
                    return
                }
                // Snapshot the current state in insertion order, then release the lock
                // before invoking the consumer.
                batch = pendingRecords.values.toList()
                pendingRecords.clear()
            }
            for (snapshot in batch) {
                // A failing consumer is logged and the rest of the batch is still delivered;
                // throwables that are not Exceptions escape the loop.
                try {
                    consumer(snapshot)
                } catch (exception: Exception) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "Tunnel record notification failed for id=${snapshot.id}: ${exception.message}"
                        }, level)
                    }
                }
            }
            // Re-check after user callbacks; additional snapshots may have arrived meanwhile.
        }
    }

    // With nothing pending, drain only resets drainScheduled and returns.
    fun flush() {
        queue.sync(::drain)
    }

    override fun close() {
        queue.close()
    }

    internal fun pendingCountForTesting(): Int = synchronized(lock) { pendingRecords.size }
    internal fun drainScheduledForTesting(): Boolean = synchronized(lock) { drainScheduled }
    internal fun drainScheduleCountForTesting(): Long = synchronized(lock) { drainScheduleCount }
}
