/*
 * Keeps a registry of multiplexed connections grouped by endpoint key, hands out streams from
 * them, and closes them when they go idle, when the network path changes, or under memory
 * pressure. All registry maps and counters are changed only inside managerQueue. A single daemon
 * scheduler thread fires timers that hop back onto that queue. Each timer captures a generation or
 * epoch value, so a newer event turns an older timer into a no-op. Connections enter through
 * tryRegisterPooledConnection, streams come from acquireStreamForEndpointKey, and
 * connectionBecameIdle starts the idle-eviction countdown.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

import com.CalreZa.KLNEKit.Manager.KLEngineHealth
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLResourceKind
import com.CalreZa.KLNEKit.Manager.KLResourceRejectReason
import com.CalreZa.KLNEKit.Network.KLH2ConnectPool
import com.CalreZa.KLNEKit.Utils.KLSerialQueue


import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Pools multiplexed connections by endpoint key and enforces total, per-endpoint
 * and per-connection stream limits.
 */
object KLConnectionPoolManager {
    /**
     * Bundle of the four limits used to seed the mutable settings below; defaultLimits picks the
     * values for the current runtime.
     */
    data class PoolLimits(
        val maxTotalConnections: Int,
        val maxConnectionsPerEndpoint: Int,
        val maxStreamsPerConnection: Int,
        val idleConnectionTimeoutMillis: Long,
    )

    /**
     * Computed once when the object initializes; resetForTesting restores the public settings from
     * it.
     */
    private val defaults = defaultLimits()

    /**
     * Public settings are read without the queue, and each check made inside the queue sees the
     * latest value. The limit checks clamp negatives to zero, so a negative limit blocks all
     * acquisition or registration.
     */
    @Volatile var poolingEnabled: Boolean = true
    @Volatile var maxTotalConnections: Int = defaults.maxTotalConnections
    @Volatile var maxConnectionsPerEndpoint: Int = defaults.maxConnectionsPerEndpoint
    @Volatile var maxStreamsPerConnection: Int = defaults.maxStreamsPerConnection
    @Volatile var idleConnectionTimeout: Long = defaults.idleConnectionTimeoutMillis

    /** Current network path generation. */
    val networkGeneration: Long get() = networkGenerationInternal

    /**
     * Serial queue that guards the endpoint registry and the generation counters.
     * Timer callbacks hop onto it before mutating that state.
     */
    private val managerQueue = KLSerialQueue("KLNEKit.ConnectionPool.Manager")

    /**
     * Only schedules timers; their work is dispatched onto managerQueue. The daemon flag keeps
     * pending timers from holding the process open.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KLNEKit.ConnectionPool.Timer").apply { isDaemon = true }
        }
    /**
     * Endpoint key mapped to an identity set of its connections; an entry is removed as soon as
     * its set empties.
     */
    private val endpointPools = LinkedHashMap<String, MutableSet<KLPooledConnection>>()
    /**
     * Latest idle stamp per connection. A pending idle timer acts only if the stamp still equals
     * the one it captured. Identity maps make connection equals/hashCode irrelevant.
     */
    private val idleGenerations = IdentityHashMap<KLPooledConnection, Long>()
    /** Path generation a connection must match to be reused. */
    private val networkGenerations = IdentityHashMap<KLPooledConnection, Long>()

    /**
     * Starts at 1; a pooled connection whose recorded generation differs from this value is never
     * handed out.
     */
    @Volatile private var networkGenerationInternal: Long = 1L
    private var nextIdleGeneration: Long = 0L
    private var poolingDisabledByMemoryPressure = false
    private var memoryPressureGeneration: Long = 0L
    private var staleRetireEpoch: Long = 0L

    /** How long a preserved (active) connection may stay on a superseded generation. */
    @Volatile var staleRetireDeadlineMillis: Long = 120_000L
    @Volatile private var staleAcquiresPreventedInternal: Long = 0L
    @Volatile private var staleConnectionsForceRetiredInternal: Long = 0L

    /**
     * Returns null when pooling is off or paused, the endpoint has no pool, or no connection
     * yields a stream. The first successful openStream wins, and its idle stamp is advanced so any
     * pending idle-eviction timer for that connection does nothing.
     */
    fun acquireStreamForEndpointKey(endpointKey: String): KLMuxStream? =
        managerQueue.sync {
            if (!poolingEnabled || poolingDisabledByMemoryPressure) return@sync null
            val connections = endpointPools[endpointKey] ?: return@sync null
            // Prune unavailable connections before acquisition.
            connections.filterNot { it.isAvailable }.forEach(::removeConnectionLocked)

            // Connections still on a superseded path generation are not reused.
            var skippedStale = false
            // Iterates a snapshot; if pruning emptied the set, its endpoint entry is already gone
            // and the loop simply finds nothing.
            for (connection in connections.toList()) {
                val generation = networkGenerations[connection]
                // Connections with no recorded generation are not fenced. For example, a
                // connection registered at generation 1 is skipped once networkPathChanged moves
                // the current generation to 2.
                if (generation != null && generation != networkGenerationInternal) {
                    skippedStale = true
                    continue
                }
                if (!canAcquireStreamLocked(connection)) continue
                // openStream can still return null after the limit checks pass, in which case the
                // next connection is tried.
                val stream = connection.openStream() ?: continue
                advanceIdleGenerationLocked(connection)
                return@sync stream
            }
            // Counted once per acquire call that found at least one stale connection and returned
            // nothing, not once per skipped connection.
            if (skippedStale) {
                staleAcquiresPreventedInternal += 1
                KLEngineHealth.recordRejection(KLResourceKind.PooledConnection, KLResourceRejectReason.StaleGeneration)
            }
            null
        }

    fun releaseStream(@Suppress("UNUSED_PARAMETER") stream: KLMuxStream) {
        // Connection-level idle scheduling is event driven through connectionBecameIdle().
    }

    fun registerPooledConnection(connection: KLPooledConnection) {
        tryRegisterPooledConnection(connection)
    }

    /** Takes a connection out of its endpoint's pool (it closed or stopped taking streams). */
    fun unregisterPooledConnection(connection: KLPooledConnection) {
        managerQueue.sync { removeConnectionLocked(connection) }
    }

    /**
     * Returns true if the connection was added or was already pooled. An already pooled connection
     * returns true before the limit check, so re-registering at full capacity is not rejected.
     */
    internal fun tryRegisterPooledConnection(connection: KLPooledConnection): Boolean {
        return managerQueue.sync {
            if (
                !poolingEnabled ||
                poolingDisabledByMemoryPressure ||
                connection.endpointKey.isBlank() ||
                !connection.isAvailable ||
                !connection.canAcceptMoreStreams
            ) return@sync false
            val endpointConnections = endpointPools[connection.endpointKey]
            if (endpointConnections?.contains(connection) == true) return@sync true
            if (!canCreateConnectionLocked(connection.endpointKey)) return@sync false

            endpointPools.getOrPut(connection.endpointKey) { identitySet() }.add(connection)
            // Records the dial-time generation if positive, otherwise the current one, capped at
            // the current one. With current 3, dialed at 2 gives 2, so the connection is stale at
            // once; dialed at 0 gives 3.
            networkGenerations[connection] = minOf(
                connection.networkGenerationAtDial.takeIf { generation -> generation > 0L } ?: networkGenerationInternal,
                networkGenerationInternal,
            )
            // Only stamps the connection; no eviction timer starts until connectionBecameIdle
            // reports it idle.
            advanceIdleGenerationLocked(connection)
            true
        }
    }

    fun connectionBecameIdle(connection: KLPooledConnection) {
        managerQueue.sync {
            // An unavailable connection is only dropped from the registry here, not disconnected.
            if (!connection.isAvailable) {
                removeConnectionLocked(connection)
                return@sync
            }
            if (!containsConnectionLocked(connection)) return@sync
            if (activeStreamCount(connection) == 0) {
                scheduleIdleEvictionLocked(connection)
            }
        }
    }

    /**
     * Collects under the queue, then disconnects outside it.
     */
    fun evictAllIdleConnections() {
        managerQueue.sync { removeAllIdleConnectionsLocked() }
            .forEach(KLPooledConnection::forceDisconnect)
    }

    /**
     * 网络路径切换：
     * - 空闲连接：立即关闭。
     * - 忙连接：只撤出复用；退役 deadline 定时器到点强制 close。
     */
    fun networkPathChanged() {
        var closedConnections = 0
        var fencedForReuse = 0
        managerQueue.sync {
            // Advancing the generation fences every connection recorded with an older value from
            // acquireStreamForEndpointKey.
            networkGenerationInternal = nextGeneration(networkGenerationInternal)

            for (endpointKey in endpointPools.keys.toList()) {
                val connections = endpointPools[endpointKey] ?: continue
                for (connection in connections.toList()) {
                    // Idle connections close now; busy ones stay registered so their open streams
                    // keep running, but they can no longer be reused.
                    if (activeStreamCount(connection) == 0) {
                        closedConnections += 1
                        removeConnectionLocked(connection)
                        connection.forceDisconnect()
                    } else {
                        fencedForReuse += 1
                    }
                }
            }
            // The forced-retire timer is armed only when at least one busy connection was fenced.
            if (fencedForReuse > 0) {
                scheduleStaleRetireForGenerationLocked(networkGenerationInternal)
            }
        }
        // runCatching keeps a logging failure from propagating. The message is built only when the
        // level's priority passes fileLogLevel and logSection is not the None mask.
        runCatching {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Connection pool network generation $networkGenerationInternal: closed $closedConnections idle, fenced $fencedForReuse busy"
                }, level)
            }
        }
    }

    /** 到点强制 close 所有仍在旧代上的连接。 */
    private fun scheduleStaleRetireForGenerationLocked(generation: Long) {
        // The deadline is read when the timer is scheduled; zero or negative disables forced
        // retirement for this path change.
        val deadline = staleRetireDeadlineMillis
        if (deadline <= 0L) return
        // resetForTesting bumps staleRetireEpoch, so a timer scheduled before a reset finds a
        // different epoch and does nothing.
        val epoch = staleRetireEpoch
        val task = Runnable {
            managerQueue.dispatch {
                // The generation passed in is the one current after the path change. A timer for
                // generation 3 retires connections recorded at 1 or 2 but leaves those at 3 or
                // later.
                if (staleRetireEpoch == epoch) retireStaleConnectionsOlderThanGenerationLocked(generation)
            }
        }
        scheduler.schedule(task, deadline, TimeUnit.MILLISECONDS)
    }

    private fun retireStaleConnectionsOlderThanGenerationLocked(generation: Long) {
        var retired = 0
        for (endpointKey in endpointPools.keys.toList()) {
            val connections = endpointPools[endpointKey] ?: continue
            for (connection in connections.toList()) {
                // Connections without a recorded generation are left alone.
                val connectionGeneration = networkGenerations[connection] ?: continue
                if (connectionGeneration >= generation) continue
                retired += 1
                removeConnectionLocked(connection)
                connection.forceDisconnect()
            }
        }
        if (retired > 0) {
            staleConnectionsForceRetiredInternal += retired
            runCatching {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "Connection pool retired $retired connection(s) still on a superseded path after ${staleRetireDeadlineMillis}ms"
                    }, level)
                }
            }
        }
    }

    /**
     * Drops idle connections, halves the limits and pauses pooling until the recovery
     * delay elapses, unless a newer memory warning superseded this one.
     */
    internal fun handleMemoryWarningWithRecoveryDelay(delayMillis: Long) {
        // Example halving from the non-Android defaults: streams 128 to 64 (floor 4), per endpoint
        // 4 to 2 (floor 1), total 64 to 32 (floor 4). The limits are not raised again when the
        // pause lifts; only resetForTesting restores them.
        val recovery = managerQueue.sync {
            val disconnected = removeAllIdleConnectionsLocked()
            maxStreamsPerConnection = maxOf(4, maxStreamsPerConnection / 2)
            maxConnectionsPerEndpoint = maxOf(1, maxConnectionsPerEndpoint / 2)
            maxTotalConnections = maxOf(4, maxTotalConnections / 2)
            poolingDisabledByMemoryPressure = true
            // If warning A takes generation 5 and warning B takes 6 before A's timer fires, A's
            // timer sees 6 and leaves pooling paused; only B's timer clears the flag.
            memoryPressureGeneration = nextGeneration(memoryPressureGeneration)
            disconnected to memoryPressureGeneration
        }
        // Idle connections are disconnected outside the queue, after the limits and pause flag are
        // already in place.
        recovery.first.forEach(KLPooledConnection::forceDisconnect)
        scheduler.schedule(
            Runnable {
                managerQueue.dispatch {
                    if (memoryPressureGeneration == recovery.second) {
                        poolingDisabledByMemoryPressure = false
                    }
                }
            },
            delayMillis.coerceAtLeast(0),
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * closeAllConnections runs under its own queue call first. Bumping the memory and epoch
     * counters then makes pending memory-recovery and stale-retire timers do nothing, and clearing
     * the idle stamps does the same for idle timers.
     */
    internal fun resetForTesting() {
        closeAllConnections()
        managerQueue.sync {
            poolingEnabled = true
            maxTotalConnections = defaults.maxTotalConnections
            maxConnectionsPerEndpoint = defaults.maxConnectionsPerEndpoint
            maxStreamsPerConnection = defaults.maxStreamsPerConnection
            idleConnectionTimeout = defaults.idleConnectionTimeoutMillis
            poolingDisabledByMemoryPressure = false
            memoryPressureGeneration = nextGeneration(memoryPressureGeneration)
            nextIdleGeneration = nextGeneration(nextIdleGeneration)
            staleRetireEpoch = nextGeneration(staleRetireEpoch)
            networkGenerationInternal = 1L
            staleAcquiresPreventedInternal = 0L
            staleConnectionsForceRetiredInternal = 0L
            staleRetireDeadlineMillis = 120_000L
            endpointPools.clear()
            idleGenerations.clear()
            networkGenerations.clear()
        }
    }

    /**
     * The identity set means a connection found in more than one endpoint set is disconnected only
     * once; disconnecting happens after the queue call returns.
     */
    fun closeAllConnections() {
        managerQueue.sync {
            val connections = identitySet<KLPooledConnection>()
            endpointPools.values.forEach(connections::addAll)
            endpointPools.clear()
            idleGenerations.clear()
            networkGenerations.clear()
            connections.toList()
        }.forEach(KLPooledConnection::forceDisconnect)
    }

    /**
     * A connection counts as active when its clamped stream count is above zero; this and
     * idleConnectionCount together cover every pooled connection.
     */
    val activeConnectionCount: Int
        get() = managerQueue.sync {
            endpointPools.values.sumOf { pool -> pool.count { connection -> activeStreamCount(connection) > 0 } }
        }

    val idleConnectionCount: Int
        get() = managerQueue.sync {
            endpointPools.values.sumOf { pool -> pool.count { connection -> activeStreamCount(connection) == 0 } }
        }

    /** 死路被复用的避免次数（累计）。 */
    val staleAcquiresPrevented: Long
        get() = managerQueue.sync { staleAcquiresPreventedInternal }

    /** 过期代强制退役的连接累计数。 */
    val staleConnectionsForceRetired: Long
        get() = managerQueue.sync { staleConnectionsForceRetiredInternal }

    /**
     * Skips zero, so a generation is never 0. For example, 5 becomes 6, and -1 becomes 1 instead
     * of 0.
     */
    private fun nextGeneration(value: Long): Long = (value + 1L).let { if (it == 0L) 1L else it }

    /**
     * Negative counts are clamped to 0, so such a connection counts as idle.
     */
    private fun activeStreamCount(connection: KLPooledConnection): Int = maxOf(0, connection.activeStreamCount)

    private fun advanceIdleGenerationLocked(connection: KLPooledConnection): Long {
        nextIdleGeneration = nextGeneration(nextIdleGeneration)
        idleGenerations[connection] = nextIdleGeneration
        return nextIdleGeneration
    }

    /**
     * A connection must pass both the pool's stream limit and its own canAcceptMoreStreams flag.
     */
    private fun canAcquireStreamLocked(connection: KLPooledConnection): Boolean =
        connection.isAvailable && activeStreamCount(connection) < maxStreamsPerConnection.coerceAtLeast(0) &&
            connection.canAcceptMoreStreams

    /**
     * With the total limit 64 and 64 pooled connections, registration fails for every endpoint;
     * with the per-endpoint limit 4 and 4 already under that key, it fails for that key only.
     */
    private fun canCreateConnectionLocked(endpointKey: String): Boolean {
        if (totalConnectionCountLocked() >= maxTotalConnections.coerceAtLeast(0)) return false
        return (endpointPools[endpointKey]?.size ?: 0) < maxConnectionsPerEndpoint.coerceAtLeast(0)
    }

    private fun containsConnectionLocked(connection: KLPooledConnection): Boolean =
        endpointPools[connection.endpointKey]?.contains(connection) == true

    /**
     * Looks up the set by the connection's current endpointKey, and drops the endpoint entry once
     * its set is empty so lookups and per-endpoint counts stay exact.
     */
    private fun removeConnectionLocked(connection: KLPooledConnection) {
        val endpointKey = connection.endpointKey
        val endpointConnections = endpointPools[endpointKey]
        endpointConnections?.remove(connection)
        idleGenerations.remove(connection)
        networkGenerations.remove(connection)
        if (endpointConnections?.isEmpty() == true) endpointPools.remove(endpointKey)
    }

    /**
     * Captures the endpoint key and a fresh idle stamp. Any later acquire or idle event replaces
     * the stamp and cancels this timer's effect.
     */
    private fun scheduleIdleEvictionLocked(connection: KLPooledConnection) {
        val endpointKey = connection.endpointKey
        val generation = advanceIdleGenerationLocked(connection)
        val delay = idleConnectionTimeout.coerceAtLeast(0)
        scheduler.schedule(
            Runnable {
                managerQueue.dispatch {
                    // Evict only if no newer idle/acquire event superseded this timer.
                    if (idleGenerations[connection] != generation) return@dispatch
                    // The connection may have been removed or taken new streams since the timer
                    // was armed.
                    if (!containsConnectionLocked(connection) || activeStreamCount(connection) != 0) return@dispatch
                    val endpointMatches = connection.endpointKey == endpointKey
                    removeConnectionLocked(connection)
                    // If the connection's endpointKey changed since scheduling, it is removed from
                    // the registry but not disconnected.
                    if (endpointMatches) connection.forceDisconnect()
                }
            },
            delay,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Uses the fixed recovery delay and also asks the HTTP/2 connection pool to drop its idle
     * connections.
     */
    fun handleMemoryWarning() {
        handleMemoryWarningWithRecoveryDelay(MEMORY_RECOVERY_DELAY_MILLIS)
        // 同时驱逐 HTTP/2 连接池的空闲连接。
        KLH2ConnectPool.evictIdleConnections()
    }

    /**
     * Only unregisters; callers disconnect the returned connections outside the queue.
     */
    private fun removeAllIdleConnectionsLocked(): List<KLPooledConnection> {
        val removed = mutableListOf<KLPooledConnection>()
        for (endpointKey in endpointPools.keys.toList()) {
            val connections = endpointPools[endpointKey] ?: continue
            for (connection in connections.toList()) {
                if (activeStreamCount(connection) != 0) continue
                removeConnectionLocked(connection)
                removed += connection
            }
        }
        return removed
    }

    private fun totalConnectionCountLocked(): Int = endpointPools.values.sumOf { it.size }

    /**
     * Checks substrings of the lowercased runtime and VM name properties; a missing property
     * becomes an empty string and matches nothing.
     */
    private fun isAndroidRuntime(): Boolean {
        val runtimeName = System.getProperty("java.runtime.name").orEmpty().lowercase()
        val vmName = System.getProperty("java.vm.name").orEmpty().lowercase()
        return runtimeName.contains("android") || vmName.contains("dalvik") || vmName.contains("art")
    }

    /**
     * Set backed by an IdentityHashMap, so membership uses reference identity.
     */
    private fun <T> identitySet(): MutableSet<T> = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())

    /**
     * Pause length used by handleMemoryWarning, in milliseconds.
     */
    private const val MEMORY_RECOVERY_DELAY_MILLIS = 60_000L

    /**
     * Android gets 16 total connections, 2 per endpoint, 32 streams per connection and a 30-second
     * idle timeout; other runtimes get 64, 4, 128 and 300 seconds.
     */
    private fun defaultLimits(): PoolLimits =
        if (isAndroidRuntime()) PoolLimits(16, 2, 32, 30_000L)
        else PoolLimits(64, 4, 128, 300_000L)
}
