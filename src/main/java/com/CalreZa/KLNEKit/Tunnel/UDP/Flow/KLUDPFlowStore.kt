/*
 * Keeps a lock-guarded table of UDP flow sessions, indexed by flow key and by positive local port,
 * with a shared budget lease taken for each new session. Lookups, inserts, touches and removals
 * all run through performSync, which also lets a thread already holding the lock call back in.
 * Removals first unlink a session and record its reason under the lock, then finalizeRemovals runs
 * the onRemoval callback, clears protocol state and invalidates the lease after the lock is
 * released. Capacity eviction, idle expiry and full reset are the three bulk removal paths, and a
 * reset bumps the epoch.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * 线程安全的 UDP 关联表。
 *
 * 它维护两个索引：按流键索引 [byKey] 和按本地端口索引 [byLocalPort]。容量满时删除最久未活动的
 * session，空闲过期通过 [removeIdleFlowsAsOf] 取出。[performSync] 在持锁线程内可直接复入。
 */
class KLUDPFlowStore(
    val label: String,
    private val budget: KLUDPResourceBudget? = KLUDPResourceBudget.sharedBudget(),
) {

    /** Seconds of inactivity before a session is eligible for expiry. 0 disables. */
    var idleTimeoutSec: Long = 60L

    /** Maximum concurrent sessions. 0 = unlimited. */
    var maximumSessions: Int = 256

    /**
     * Invoked outside the lock, after the session is already gone from both indexes, with the
     * reason stored on the session.
     */
    var onRemoval: ((KLUDPFlowSession, KLUDPFlowRemovalReason) -> Unit)? = null

    private val lock = Any()
    private val byKey = LinkedHashMap<KLUDPFlowKey, KLUDPFlowSession>()
    private val byLocalPort = HashMap<Int, KLUDPFlowSession>()
    private var nextAssociationID = 1L
    private var evictions = 0L
    private var expirations = 0L
    /**
     * Set only by the outermost performSync on a thread, so nested calls on that thread see true
     * and skip the synchronized block.
     */
    private val ownerFlag = ThreadLocal<Boolean>()

    /** Incremented by [removeAllFlows]; sessions from an older epoch are not found by local port. */
    private var epoch: Long = 1L

    // ------------------------------------------------------------------
    // Metrics
    // ------------------------------------------------------------------

    /** Current number of entries. */
    val count: Int
        get() = performSync { byKey.size }

    /** Current store epoch. */
    val epochValue: Long
        get() = performSync { epoch }

    /** Runs [thunk] under [lock]; nested calls on the owning thread run it directly. */
    private fun <T> performSync(thunk: () -> T): T {
        // Nested calls return here without touching the flag, so only the outer call's finally
        // clears ownership.
        if (ownerFlag.get() == true) return thunk()
        return synchronized(lock) {
            ownerFlag.set(true)
            try { thunk() } finally { ownerFlag.set(false) }
        }
    }

    /** Look up a session by its exact flow key. */
    fun existingSessionForKey(key: KLUDPFlowKey): KLUDPFlowSession? =
        performSync { byKey[key] }

    /**
     * Returns the session matching [key] or inserts a new one, or `null` when the budget refuses it.
     * Evicts the least recently active session when [maximumSessions] is reached.
     */
    fun sessionForKey(key: KLUDPFlowKey, localPort: Int, timestamp: Long): KLUDPFlowSession? {
        var existing: KLUDPFlowSession? = null
        var evicted: KLUDPFlowSession? = null
        var lease: KLUDPBudgetLease? = null
        performSync {
            val session = byKey[key]
            if (session == null) {
                // The budget is reserved before any eviction, so a refusal leaves the table and
                // counters unchanged.
                lease = budget?.reserveSession()
                if (budget != null && lease == null) {
                    val level = KLLogLevel.Warning
                    // The warning is emitted only when Warning passes the file log level and
                    // section logging is not fully off.
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "UDP flow store $label refused a new flow: budget exhausted" },
                            level
                        )
                    }
                    return@performSync
                }
                // With maximumSessions 2 and two sessions active at times 10 and 30, inserting a
                // third evicts the one at 10 first.
                if (maximumSessions > 0 && byKey.size >= maximumSessions) {
                    evicted = leastRecentlyActiveSessionLocked()
                    if (evicted != null) {
                        // The captured var cannot be smart-cast inside the lambda, hence the
                        // non-null assertion.
                        removeSessionLocked(evicted!!, KLUDPFlowRemovalReason.CapacityEviction)
                        evictions++
                    }
                }

                val newSession = KLUDPFlowSession(
                    key,
                    nextAssociationID++,
                    localPort,
                    epoch,
                    timestamp,
                )
                newSession.lastActive = timestamp
                newSession.lease = lease
                byKey[key] = newSession
                // A later session on the same port replaces the earlier mapping; ports of zero or
                // less are never indexed.
                if (localPort > 0) byLocalPort[localPort] = newSession
                existing = newSession
                return@performSync
            }
            session.lastActive = timestamp
            existing = session
        }
        // The evicted session's callback and lease invalidation run after the lock is released.
        evicted?.let { finalizeRemovals(listOf(it)) }
        return existing
    }

    /** Look up by local port; sessions from an older epoch are ignored. */
    fun sessionForLocalPort(localPort: Int): KLUDPFlowSession? {
        if (localPort <= 0) return null
        return performSync {
            val session = byLocalPort[localPort]
            // A session recorded under an earlier epoch is treated as absent.
            if (session != null && session.epoch == epoch) session else null
        }
    }

    fun touchSession(session: KLUDPFlowSession, timestamp: Long) {
        performSync {
            // Identity check: a session already removed or replaced under its key is not revived
            // by a late touch.
            if (byKey[session.key] === session) {
                session.lastActive = timestamp
            }
        }
    }

    fun removeSession(session: KLUDPFlowSession, reason: KLUDPFlowRemovalReason) {
        var removed: KLUDPFlowSession? = null
        performSync {
            // Only the session currently stored under its key is removed, so repeated calls fire
            // the callback once.
            if (byKey[session.key] === session) {
                removeSessionLocked(session, reason)
                removed = session
            }
        }
        removed?.let { finalizeRemovals(listOf(it)) }
    }

    /** Returns the sessions from [sourceHost]; a non-zero [sourcePort] also has to match. */
    fun sessionsForSourceHost(sourceHost: String, sourcePort: Int = 0): List<KLUDPFlowSession> {
        val host = KLUDPFlowKey.canonicalHost(sourceHost)
        // Matching compares against the canonical form, so an input that canonicalizes to empty
        // matches nothing.
        if (host.isEmpty()) return emptyList()
        return performSync {
            byKey.values.filter {
                it.key.sourceHost == host && (sourcePort == 0 || it.key.sourcePort == sourcePort)
            }
        }
    }

    fun removeIdleFlowsAsOf(referenceTime: Long): List<KLUDPFlowSession> {
        if (idleTimeoutSec <= 0) return emptyList()
        val removed = ArrayList<KLUDPFlowSession>()
        performSync {
            // Keys are copied so entries can be removed while looping without disturbing the live
            // key set.
            for (key in byKey.keys.toList()) {
                val session = byKey[key] ?: continue
                // A session is kept while the gap is at most the timeout: with lastActive 100 and
                // timeout 60 it survives at 160 and is removed at 161.
                if (referenceTime - session.lastActive <= idleTimeoutSec) continue
                removeSessionLocked(session, KLUDPFlowRemovalReason.IdleTimeout)
                expirations++
                removed.add(session)
            }
        }
        finalizeRemovals(removed)
        return removed
    }

    /**
     * Returns the earliest time at which a session becomes idle-expired, or `null` when
     * idle expiry is disabled or the store is empty.
     */
    fun nextIdleExpirySeconds(): Long? {
        return performSync {
            if (idleTimeoutSec <= 0) return@performSync null
            // The +1 matches the strict comparison in removeIdleFlowsAsOf, giving 161 for
            // lastActive 100 and timeout 60.
            byKey.values.minOfOrNull { it.lastActive + idleTimeoutSec + 1 }
        }
    }

    fun removeAllFlows(): List<KLUDPFlowSession> {
        val removed = ArrayList<KLUDPFlowSession>()
        performSync {
            for (key in byKey.keys.toList()) {
                val session = byKey[key] ?: continue
                removeSessionLocked(session, KLUDPFlowRemovalReason.StoreReset)
                removed.add(session)
            }
            // Raised after the table is emptied, so any session from before the reset fails the
            // epoch check in sessionForLocalPort.
            epoch++
        }
        finalizeRemovals(removed)
        return removed
    }

    fun snapshot(): Map<String, Long> = performSync {
        // flows and reverseIndex can differ because only positive ports are indexed and each port
        // holds just its latest session.
        mapOf(
            "flows" to byKey.size.toLong(),
            "reverseIndex" to byLocalPort.size.toLong(),
            "epoch" to epoch,
            "evictions" to evictions,
            "expirations" to expirations,
            "nextAssociationID" to nextAssociationID,
        )
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private fun removeSessionLocked(session: KLUDPFlowSession, reason: KLUDPFlowRemovalReason) {
        byKey.remove(session.key)
        // The port entry is dropped only if it still points at this session, leaving a newer
        // session on that port indexed.
        if (session.localPort > 0 && byLocalPort[session.localPort] === session) {
            byLocalPort.remove(session.localPort)
        }
        session.removalReason = reason
    }

    /**
     * On equal lastActive the earliest inserted session wins, since minByOrNull keeps the first
     * minimum in insertion order.
     */
    private fun leastRecentlyActiveSessionLocked(): KLUDPFlowSession? =
        byKey.values.minByOrNull { it.lastActive }

    private fun finalizeRemovals(sessions: List<KLUDPFlowSession>) {
        for (session in sessions) {
            // The callback runs before protocolState is cleared and the lease invalidated, so it
            // still sees both.
            onRemoval?.invoke(session, session.removalReason)
            session.protocolState = null
            session.lease?.invalidate()
        }
    }
}
