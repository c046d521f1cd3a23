/*
 * Keeps one entry per endpoint key in entries, plus two maps from a connection's serial to its
 * slot and to its endpoint key, so callbacks that carry only a connection can find their
 * bookkeeping. acquire picks or dials a slot and raises its assigned count, release lowers it, and
 * each connection's callbacks set ready or goingAway or drop the slot through forget. Marks are
 * deadlines in System.nanoTime units that each read compares against now, so they lapse without
 * any sweep. Spare HTTP/1.1 sockets expire on a timer, and the counters are read by snapshot.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import java.util.HashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Process-wide pool of HTTP/2 connections, keyed per proxy endpoint: each connection carries many tunnel streams, and
 * the pool grows up to the endpoint's maxConnections when its connections get busy.
 *
 *  Every call, including the connection callbacks, runs under [lock].
 *
 *  HTTP/1.1 fallback: a server that selects HTTP/1.1 marks its endpoint HTTP/1.1-only for 10 minutes
 * ([configurationDidReload] and [networkPathChanged] forget sooner): every tunnel in that window dials HTTP/1.1
 * directly. The probe's socket goes to the first waiting client, or else into the endpoint's spare queue, reused for
 * the next request until it expires.
 *
 *  h2Only endpoints have no HTTP/1.1 to fall back to: a server without HTTP/2 marks them, and their tunnels then fail
 * without a dial.
 *
 *  Endpoint growth is conservative: the least-loaded eligible connection takes each tunnel, and another connection
 * opens only once that connection is at [KLH2ConnectEndpoint.preDialThreshold] load and no connection is still
 * handshaking, or when no connection has capacity left.
 */
internal object KLH2ConnectPool : KLH2ConnectConnectionOwner {

    /**
     * Besides entries and both serial maps, this lock also guards the slots' fields and the
     * counters, which are plain vars.
     */
    private val lock = Any()
    /**
     * Keyed by endpoint.key; entryFor creates an entry on demand, forget removes one once it has
     * no slots, no spares and no live mark, and reset clears them all.
     */
    private val entries = HashMap<String, KLH2ConnectPoolEntry>()
    /**
     * Filled in dial together with keysBySerial, and emptied together with it in forget and reset.
     */
    private val slotsBySerial = HashMap<Long, KLH2ConnectPoolSlot>()
    private val keysBySerial = HashMap<Long, String>()
    /**
     * A single daemon thread whose only job here is running the delayed spare pruning that
     * keepSpare schedules.
     */
    private val TIMER: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable -> newTimerThread(runnable) })

    /** Runs on the timer once a spare's lifetime is over, so an expired spare is closed even when no acquire comes. */
    private fun pruneSparesAsync(entry: KLH2ConnectPoolEntry) {
        // The timer thread holds no lock of its own, so it takes the pool lock before touching the
        // entry's spares.
        synchronized(lock) { pruneSpares(entry) }

        return
    }

    private fun assign(client: KLH2ConnectPoolClient, slot: KLH2ConnectPoolSlot, fromSocket: Boolean) {
        // The slot's count goes up before the client hears of the connection, so any pool call
        // made from inside the client callback already sees the new load.
        slot.assigned++
        assignments++
        client.poolDidAssignConnection(slot.connection, fromSocket)
        slot.connection.attachUser(client, client.authority)

        return
    }

    /**
     * The timer task for a spare runs 1000 ms after this lifetime, so by then the spare's
     * expiresAtNanos has passed and pruneSpares closes it.
     */
    private val SPARE_LIFETIME_MILLIS: Long = 30000L

    /**
     * Worked example: maxStreamsPerConnection 100 and a peer limit of 50 give 50. If the
     * connection has not reported a limit (Long.MAX_VALUE), the limit learned from the endpoint's
     * other connections is used instead, and a limit of 0 still yields 1. The result never exceeds
     * policyMax, which came from an Int, so the toInt conversion cannot overflow.
     */
    private fun capacity(slot: KLH2ConnectPoolSlot, entry: KLH2ConnectPoolEntry): Int {
        val policyMax: Long = max(1L, entry.endpoint.maxStreamsPerConnection.toLong())
        val peerLimit: Long = slot.connection.peerStreamLimit

        val endpointCap: Long = if (peerLimit == Long.MAX_VALUE) {
            entry.learnedPeerStreamLimit
        } else {
            peerLimit
        }

        val cap: Long = min(policyMax, endpointCap)

        return max(1L, cap).toInt()
    }

    override fun h2ConnectionDidNegotiateHTTP1(connection: KLH2ConnectConnection, socket: KLTCPBaseSocket, users: List<KLH2ConnectStreamUser>) {
        synchronized(lock) {
            val entry: KLH2ConnectPoolEntry = entryFor(connection.endpoint)
            // Marking comes before forget because forget keeps an entry that is HTTP/1.1-only;
            // marking first means the entry survives, and keepSpare below can use it.
            markHTTP1OnlyLocked(entry, connection.endpoint, "server selected HTTP/1.1")
            forget(connection)

            var handedOne = false

            // The first pool client among the connection's users takes over the already connected
            // socket. Every later client is told to dial HTTP/1.1 itself, and users that are not
            // pool clients are skipped.
            for (user in users) {
                val client: KLH2ConnectPoolClient? = user as? KLH2ConnectPoolClient

                if (client == null) {
                    continue
                }

                if (!handedOne) {
                    handedOne = true
                    http1Handovers++
                    client.poolDidHandOverHTTP1Socket(socket)
                    continue
                }

                client.poolDirectsHTTP1Dial()
            }

            // With no pool client to take it, the negotiated socket is kept as a spare so the next
            // acquire can reuse it.
            if (!handedOne) {
                keepSpare(socket, entry)
            }

            return
        }
    }

    /** Hands the client a connection for one tunnel: the least loaded ready connection with capacity left, else the
     * least loaded one still connecting, else a new dial while under maxConnections, else HTTP/1.1 when the endpoint
     * may force it, else the least loaded connection regardless of its capacity. */
    fun acquire(client: KLH2ConnectPoolClient, endpoint: KLH2ConnectEndpoint, warmSocket: KLTCPBaseSocket?, exclude: KLH2ConnectConnection?) {
        synchronized(lock) {
            val entry: KLH2ConnectPoolEntry = entryFor(endpoint)
            // Pruning first ensures any spare taken below is still within its lifetime.
            pruneSpares(entry)

            // The no-HTTP/2 fast failure applies only to h2Only endpoints, and the HTTP/1.1-only
            // branch below applies only to the others, so an endpoint takes at most one of the two
            // branches.
            if (endpoint.h2Only && isNoHTTP2(entry)) {
                noHTTP2FastFailures++
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        return@logFromCaller "[H2C] " + nameOf(endpoint) + ": the server does not speak HTTP/2; this tunnel fails without a dial"
                    }, KLLogLevel.Verbose)
                }
                client.poolDidFail(KLH2ConnectException(KLH2ConnectException.Code.NoHTTP2, "the proxy server does not speak HTTP/2"))
                return
            }

            if (!endpoint.h2Only && isHTTP1Only(entry)) {
                // Spares are taken oldest first, since keepSpare appends and this removes from the
                // front.
                val retained: KLH2ConnectSpare? = if (entry.spares.isEmpty()) {
                    null
                } else {
                    entry.spares.removeAt(0)
                }

                if (retained != null) {
                    http1Handovers++
                    client.poolDidHandOverHTTP1Socket(retained.socket)
                } else {
                    client.poolDirectsHTTP1Dial()
                }

                return
            }

            // The generation is read once, so every slot in this pass is judged against the same
            // network generation.
            val generation: Long = generation()
            // Refreshing the learned limit first lets capacity() fall back on it for connections
            // that have not reported a limit yet.
            learnPeerStreamLimit(entry)
            var best: KLH2ConnectPoolSlot? = null
            var bestBusyCandidate: KLH2ConnectPoolSlot? = null
            var connectingBest: KLH2ConnectPoolSlot? = null
            var live: Int = 0
            var hasConnecting: Boolean = false

            for (slot in entry.slots) {
                if (!takesTunnels(slot, generation)) {
                    continue

                }

                // live counts every slot that takes tunnels, including connecting ones and the
                // excluded connection, so all of them count toward maxConnections.
                live++

                if (!slot.ready) {
                    hasConnecting = true
                }

                if (slot.connection === exclude) {
                    continue
                }

                // The overflow candidate ignores capacity, and the strict comparison keeps the
                // earlier slot in list order when loads tie.
                if (bestBusyCandidate == null || slot.assigned < bestBusyCandidate.assigned) {
                    bestBusyCandidate = slot
                }

                if (slot.assigned >= capacity(slot, entry)) {
                    continue
                }

                // Only slots with room left reach this point; ready and still-connecting ones are
                // tracked apart so a ready connection is preferred.
                if (!slot.ready) {
                    if (connectingBest == null || slot.assigned < connectingBest.assigned) {
                        connectingBest = slot
                    }
                } else if (best == null || slot.assigned < best.assigned) {
                    best = slot
                }
            }

            if (best == null) {
                best = connectingBest
            }

            if (best != null) {
                assign(client, best, false)

                // best.assigned already includes this tunnel. Example: threshold 8 and capacity
                // 100 give 8, so the eighth tunnel on the least loaded connection dials another,
                // unless a connection is still handshaking, which is also the case whenever best
                // itself is connecting.
                if (best.assigned >= preDialThreshold(best, entry) && live < endpoint.maxConnections && !hasConnecting) {
                    if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({
                            return@logFromCaller "[H2C] " + nameOf(endpoint) + ": " + best.assigned + " tunnels on the least loaded connection; dialling another"
                        }, KLLogLevel.Verbose)
                    }
                    dial(endpoint, entry, null, false)
                }

                return
            }

            // No slot has room, but the endpoint may still grow. The warm socket, if any, becomes
            // the new connection's transport, and fromSocket tells the client so.
            if (live < endpoint.maxConnections) {
                val created: KLH2ConnectPoolSlot = dial(endpoint, entry, warmSocket, false)
                assign(client, created, warmSocket != null)
                return
            }

            // Without the HTTP/1.1 option, the least loaded connection is overloaded past its
            // capacity. If no eligible slot exists, for example when the only live one is
            // excluded, a new connection is dialled even though live has reached maxConnections.
            if (!endpoint.mayForceHTTP1) {
                if (bestBusyCandidate != null) {
                    assign(client, bestBusyCandidate, false)
                } else {
                    val created: KLH2ConnectPoolSlot = dial(endpoint, entry, warmSocket, false)
                    assign(client, created, warmSocket != null)
                }
                return
            }

            http1Overflows++

            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    return@logFromCaller "[H2C] " + nameOf(endpoint) + ": all " + live + " connections full; this tunnel goes over HTTP/1.1"
                }, KLLogLevel.Verbose)
            }

            client.poolDirectsHTTP1Dial()

            return
        }
    }

    override fun h2ConnectionDidBecomeReady(connection: KLH2ConnectConnection) {
        synchronized(lock) {
            // The slot may be missing if the connection was already forgotten; the entry is then
            // looked up separately and may also be gone.
            val slot: KLH2ConnectPoolSlot? = slotsBySerial[connection.serial]

            if (slot != null) {
                slot.ready = true
            }

            val entry: KLH2ConnectPoolEntry? = keysBySerial[connection.serial]?.let{ entries[it] }

            if (entry != null) {
                // While this connection was handshaking, growth was held back; now that it is
                // ready, the endpoint's load is judged again.
                preDialIfBusy(entry)
            }

            return
        }
    }

    /** Removes a closed connection's slot and serial records, and drops its endpoint once nothing about it is left. */
    private fun forget(connection: KLH2ConnectConnection) {
        // Both serial records are removed even when the entry cannot be found, so a forgotten
        // serial leaves nothing behind in either map.
        val slot: KLH2ConnectPoolSlot? = slotsBySerial.remove(connection.serial)
        val key: String? = keysBySerial.remove(connection.serial)
        val entry: KLH2ConnectPoolEntry = entries[key ?: return] ?: return

        if (slot != null) {
            entry.slots.removeAll { it === slot }
        }

        // An entry that still carries a live HTTP/1.1-only or no-HTTP/2 mark is kept, so the mark
        // outlives the endpoint's last connection.
        if (entry.slots.isEmpty() && entry.spares.isEmpty() && !isHTTP1Only(entry) && !isNoHTTP2(entry)) {
            entries.remove(key)
        }

        return
    }

    private var noHTTP2Marks: Long = 0L

    /**
     * The threshold is capped by capacity, so a connection limited to fewer streams still triggers
     * growth. Example: threshold 10 and capacity 4 give 4.
     */
    private fun preDialThreshold(slot: KLH2ConnectPoolSlot, entry: KLH2ConnectPoolEntry): Int {
        return min(entry.endpoint.preDialThreshold, capacity(slot, entry))
    }

    private var dials: Long = 0L

    /** Dials one more connection once the least loaded eligible connection reaches the pre-dial threshold and the
     * endpoint is under its connection limit — but never while a connection is still handshaking. */
    private fun preDialIfBusy(entry: KLH2ConnectPoolEntry) {
        // This check differs from the one in acquire in three ways: it assigns nothing, excludes
        // no connection, and returns as soon as it meets a connecting slot instead of merely
        // noting it.
        val endpoint: KLH2ConnectEndpoint = entry.endpoint
        val generation: Long = generation()
        var liveCount: Int = 0
        var leastLoaded: KLH2ConnectPoolSlot? = null

        learnPeerStreamLimit(entry)

        for (slot in entry.slots) {
            if (!takesTunnels(slot, generation)) {
                continue
            }

            if (!slot.ready) {
                return // a connection is still handshaking; let it settle before judging load
            }

            liveCount++

            if (leastLoaded == null || slot.assigned < leastLoaded.assigned) {
                leastLoaded = slot
            }
        }

        // When no slot takes tunnels there is nothing to judge, and no dial is made here.
        val candidate: KLH2ConnectPoolSlot = leastLoaded ?: return

        if (candidate.assigned >= preDialThreshold(candidate, entry) && liveCount < endpoint.maxConnections) {
            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    return@logFromCaller "[H2C] " + nameOf(endpoint) + ": " + candidate.assigned + " tunnels on the least loaded connection; dialling another"
                }, KLLogLevel.Verbose)
            }
            dial(endpoint, entry, null, false)
        }

        return
    }

    private fun dial(endpoint: KLH2ConnectEndpoint, entry: KLH2ConnectPoolEntry, socket: KLTCPBaseSocket?, prewarming: Boolean): KLH2ConnectPoolSlot {
        // Without a warm socket the endpoint supplies a fresh transport socket. The connection
        // records the current generation, which takesTunnels later compares against.
        val connection: KLH2ConnectConnection = KLH2ConnectConnection(endpoint, socket ?: endpoint.newTransportSocket(), generation(), prewarming, this)
        val slot: KLH2ConnectPoolSlot = KLH2ConnectPoolSlot(connection)

        // The slot and both serial records are stored before start(), so any callback the
        // connection makes while starting finds them.
        entry.slots.add(slot)
        slotsBySerial[connection.serial] = slot
        keysBySerial[connection.serial] = endpoint.key
        dials++

        if (prewarming) {
            prewarms++
        }

        connection.start()

        return slot
    }

    /**
     * The no-HTTP/2 mark reuses this same 10-minute period.
     */
    private val HTTP1_ONLY_PERIOD_MILLIS: Long = 600000L

    private fun entryFor(endpoint: KLH2ConnectEndpoint): KLH2ConnectPoolEntry {
        // The stored endpoint is replaced on every lookup, so later calls see the newest settings
        // for the same key.
        return entries.computeIfAbsent(endpoint.key) { KLH2ConnectPoolEntry(endpoint) }
            .also({ it.endpoint = endpoint })
    }

    private fun generation(): Long {
        return KLConnectionPoolManager.networkGeneration
    }

    /** Whether the slot may be handed ANOTHER tunnel: not going away, not superseded by a network-path change, and
     * dialled on the network generation that is current now. */
    private fun takesTunnels(slot: KLH2ConnectPoolSlot, generation: Long): Boolean {
        // A connecting slot passes this test, so callers that need readiness check slot.ready
        // themselves.
        return !slot.goingAway && !slot.stale && slot.connection.generation == generation
    }

    private fun isHTTP1Only(entry: KLH2ConnectPoolEntry): Boolean {
        // Marks are compared against System.nanoTime on every read, so an expired mark needs no
        // clearing.
        return entry.http1OnlyUntilNanos > now()
    }

    private fun isNoHTTP2(entry: KLH2ConnectPoolEntry): Boolean {
        return entry.noHTTP2UntilNanos > now()
    }

    private fun keepSpare(socket: KLTCPBaseSocket, entry: KLH2ConnectPoolEntry) {
        entry.spares.add(KLH2ConnectSpare(socket, now() + TimeUnit.MILLISECONDS.toNanos(SPARE_LIFETIME_MILLIS)))
        // One timer task is scheduled for each spare, so an expired socket is closed even if no
        // acquire or prewarm arrives for this endpoint.
        TIMER.schedule(Runnable { pruneSparesAsync(entry) }, SPARE_LIFETIME_MILLIS + 1000L, TimeUnit.MILLISECONDS)

        return
    }

    /**
     * Every slot with a reported limit overwrites the learned value, stale or going-away ones
     * included, so the last such slot in list order wins.
     */
    private fun learnPeerStreamLimit(entry: KLH2ConnectPoolEntry) {
        for (slot in entry.slots) {
            val limit: Long = slot.connection.peerStreamLimit

            if (limit != Long.MAX_VALUE) {
                entry.learnedPeerStreamLimit = limit
            }
        }
    }

    private var goAways: Long = 0L
    private var http1Handovers: Long = 0L

    /** Marks the endpoint HTTP/1.1-only; h2Only endpoints are never marked. */
    fun markHTTP1Only(endpoint: KLH2ConnectEndpoint, reason: String) {
        // The h2Only check needs no pool state, so it runs before the lock is taken.
        if (endpoint.h2Only) {
            return
        }

        synchronized(lock) {
            val entry: KLH2ConnectPoolEntry = entryFor(endpoint)
            markHTTP1OnlyLocked(entry, endpoint, reason)
            return
        }
    }

    /** Lifts the endpoint's HTTP/1.1-only mark once its server selected h2 again. */
    fun clearHTTP1Only(endpoint: KLH2ConnectEndpoint) {
        synchronized(lock) {
            // Unlike markHTTP1Only, this does not create an entry for an unknown endpoint, and the
            // no-HTTP/2 mark is left as it is.
            val entry: KLH2ConnectPoolEntry = entries[endpoint.key] ?: return

            if (!isHTTP1Only(entry)) {
                return
            }

            entry.http1OnlyUntilNanos = 0L

            if (KLLogLevel.Info.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    return@logFromCaller "[H2C] " + nameOf(endpoint) + ": the server selected h2 again; HTTP/2 from here"
                }, KLLogLevel.Info)
            }

            return
        }
    }

    private var http1Overflows: Long = 0L
    private var assignments: Long = 0L

    /** Whether the endpoint is currently marked HTTP/1.1-only. */
    fun endpointIsHTTP1Only(key: String): Boolean {
        synchronized(lock) {
            val endpoint: KLH2ConnectPoolEntry? = entries[key]

            return endpoint?.let { isHTTP1Only(it) } ?: false
        }
    }

    /** Whether the endpoint is currently refused fast for its HTTP/2-incapable server. */
    fun endpointIsNoHTTP2(key: String): Boolean {
        synchronized(lock) {
            val endpoint: KLH2ConnectPoolEntry? = entries[key]

            return endpoint?.let { isNoHTTP2(it) } ?: false
        }
    }

    /** Number of the endpoint's connections that still take new tunnels. */
    fun connectionCount(key: String): Int {
        synchronized(lock) {
            val generation: Long = generation()
            val entry: KLH2ConnectPoolEntry = entries[key] ?: return 0
            // Still-handshaking connections count too, since takesTunnels does not look at ready.
            return entry.slots.count { takesTunnels(it, generation) }
        }
    }

    /** One row per connection: its policy, its slot state and the connection's own details. */
    @Throws(InterruptedException::class)
    fun connectionDiagnostics(): List<Map<String, Any>> {
        // Only the slot fields are copied under the lock; the policy is an empty string when the
        // endpoint has none.
        val rows: List<Triple<KLH2ConnectConnection, String, Map<String, Any>>> = synchronized(lock) {
            entries.values.flatMap { entry ->
                entry.slots.map { slot ->
                    Triple(slot.connection, entry.endpoint.policyName ?: "", mapOf<String, Any>("assigned" to slot.assigned, "ready" to slot.ready, "goingAway" to slot.goingAway, "stale" to slot.stale))
                }
            }
        }

        // The connections' details are gathered outside the lock.
        return rows.map { (connection, policy, state) ->
            val row: MutableMap<String, Any> = mutableMapOf<String, Any>("policy" to policy)
            row.putAll(state)
            row["detail"] = connection.diagnostics()
            row
        }
    }

    /** A tunnel ended: its slot frees one assignment. */
    fun release(connection: KLH2ConnectConnection) {
        synchronized(lock) {
            // A connection the pool has already forgotten is ignored, and the count is kept from
            // going below zero if a tunnel is released twice.
            val slot: KLH2ConnectPoolSlot = slotsBySerial[connection.serial] ?: return
            if (slot.assigned > 0) {
                slot.assigned--
            }
            return
        }
    }

    /** A configuration reload clears every endpoint's HTTP/1.1-only and no-HTTP/2 marks. */
    fun configurationDidReload() {
        synchronized(lock) {
            // Only the marks are cleared; spare sockets and connections stay as they are.
            for (entry in entries.values) {
                entry.http1OnlyUntilNanos = 0L
                entry.noHTTP2UntilNanos = 0L
            }

            return
        }
    }

    private var prewarms: Long = 0L

    /** Closes every spare HTTP/1.1 socket and every connection that has no assigned tunnels. */
    fun evictIdleConnections() {
        synchronized(lock) {
            for (entry in entries.values) {
                // Each spare is closed and then dropped, so none can be handed out afterwards.
                for (spare in entry.spares) {
                    spare.socket.close()
                }

                entry.spares.clear()

                // Iterating over a copy means the loop is unaffected if a close removes its slot
                // from entry.slots through forget.
                for (slot in entry.slots.toTypedArray()) {
                    if (slot.assigned == 0) {
                        slot.connection.close()
                    }
                }
            }

            return
        }
    }

    override fun h2ConnectionDidClose(connection: KLH2ConnectConnection, error: Exception?) {
        synchronized(lock) {
            val exception: KLH2ConnectException? = error as? KLH2ConnectException

            // The no-HTTP/2 mark is recorded before forget, so forget keeps the marked entry.
            // Non-h2Only endpoints are not marked here and instead go through the HTTP/1.1 path.
            if (exception?.code == KLH2ConnectException.Code.NoHTTP2 && connection.endpoint.h2Only) {
                markNoHTTP2Locked(entryFor(connection.endpoint), connection.endpoint)
            }

            forget(connection)

            return
        }
    }

    override fun h2ConnectionIsGoingAway(connection: KLH2ConnectConnection) {
        synchronized(lock) {
            val slot: KLH2ConnectPoolSlot = slotsBySerial[connection.serial] ?: return

            // The flag makes goAways count each connection once, however many times it reports
            // going away.
            if (!slot.goingAway) {
                slot.goingAway = true
                goAways++
            }

            return
        }
    }

    /** After a network path change: forgets every endpoint's marks, closes the spare sockets and retires every
     * connection, so new tunnels get connections dialled over the new path. */
    fun networkPathChanged() {
        // The retire deadline is read before the lock is taken and is shared by every connection
        // retired in this pass.
        val deadline: Long = KLConnectionPoolManager.staleRetireDeadlineMillis

        synchronized(lock) {
            var retired: Int = 0

            for (entry in entries.values) {
                // Marks learned on the old path are forgotten.
                entry.http1OnlyUntilNanos = 0L
                entry.noHTTP2UntilNanos = 0L

                for (spare in entry.spares) {
                    spare.socket.close()
                }

                entry.spares.clear()

                // Slots already stale were retired by an earlier path change, so they are skipped
                // and each connection is retired once; retired counts only new ones.
                for (slot in entry.slots) {
                    if (slot.stale) {
                        continue
                    }

                    // Setting stale makes takesTunnels refuse the slot at once, while the
                    // connection keeps its current tunnels until retire's deadline.
                    slot.stale = true
                    retired++
                    slot.connection.retire(deadline)
                }
            }

            if (retired > 0) {
                if (KLLogLevel.Info.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        return@logFromCaller "[H2C] network path changed: " + retired + " HTTP/2 connections take no new tunnels"
                    }, KLLogLevel.Info)
                }
            }

            return
        }
    }

    /** Dials one connection for an endpoint that has no usable connection and no spare socket yet. */
    fun prewarm(endpoint: KLH2ConnectEndpoint) {
        synchronized(lock) {
            val entry: KLH2ConnectPoolEntry = entryFor(endpoint)
            pruneSpares(entry)

            // A marked endpoint gets no prewarm: HTTP/1.1-only tunnels do not use HTTP/2
            // connections, and no-HTTP/2 tunnels fail before dialling.
            if (!endpoint.h2Only && isHTTP1Only(entry)) {
                return
            } else if (endpoint.h2Only && isNoHTTP2(entry)) {
                return
            }

            val generation: Long = generation()

            for (slot in entry.slots) {
                if (takesTunnels(slot, generation)) {
                    return // something is live or still handshaking
                }
            }

            if (entry.spares.isNotEmpty()) {
                return
            }

            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "[H2C] " + KLH2ConnectPool.nameOf(endpoint) + ": prewarming a connection"
                }, KLLogLevel.Verbose)
            }

            // Passing true counts the dial in prewarms as well as in dials.
            dial(endpoint, entry, null, true)

            return
        }
    }

    private var http1OnlyMarks: Long = 0L

    /** Closes everything and forgets all endpoints. */
    fun reset() {
        // The counters are not reset, so snapshot keeps reporting totals from before the reset.
        synchronized(lock) {
            for (entry in entries.values) {
                for (spare in entry.spares) {
                    spare.socket.close()
                }
                for (slot in entry.slots) {
                    slot.connection.close()
                }
            }

            entries.clear()
            slotsBySerial.clear()
            keysBySerial.clear()

            return
        }
    }

    internal fun nameOf(endpoint: KLH2ConnectEndpoint): String {
        // The policy name is used when present, else the server host, and either is bounded to 128
        // characters.
        return KLLogManager.boundedString(endpoint.policyName ?: endpoint.serverHost, 128)
    }

    /** Connection states and counters of the whole pool. */
    fun snapshot(): Map<String, Any> {
        synchronized(lock) {
            var readyConnections: Int = 0
            var connectingConnections: Int = 0
            var drainingConnections: Int = 0
            var supersededConnections: Int = 0
            var assignedTunnels: Int = 0
            var endpointsMarkedOnly: Int = 0
            var endpointsMarkedNoHTTP2: Int = 0
            var spareSockets: Int = 0

            for (entry in entries.values) {
                if (isHTTP1Only(entry)) {
                    endpointsMarkedOnly++
                }
                if (isNoHTTP2(entry)) {
                    endpointsMarkedNoHTTP2++
                }

                spareSockets += entry.spares.size

                for (slot in entry.slots) {
                    assignedTunnels += slot.assigned

                    // Each slot falls in exactly one bucket, checked in the order stale, going
                    // away, ready, connecting; a stale slot that is also going away counts as
                    // superseded.
                    if (slot.stale) {
                        supersededConnections++
                    } else if (slot.goingAway) {
                        drainingConnections++
                    } else if (slot.ready) {
                        readyConnections++
                    } else {
                        connectingConnections++
                    }
                }
            }

            // The first eight values are counted live from the current entries in the loop above,
            // while the remaining counters accumulate over the pool's lifetime.
            val result: Map<String, Any> = mutableMapOf<String, Any>("connections" to readyConnections, "connecting" to connectingConnections, "goingAway" to drainingConnections, "superseded" to supersededConnections, "tunnels" to assignedTunnels, "http1OnlyEndpoints" to endpointsMarkedOnly, "spareHTTP1Sockets" to spareSockets, "dials" to dials, "prewarms" to prewarms, "assignments" to assignments, "http1Overflows" to http1Overflows, "http1Handovers" to http1Handovers, "http1OnlyMarks" to http1OnlyMarks, "noHTTP2Endpoints" to endpointsMarkedNoHTTP2, "noHTTP2Marks" to noHTTP2Marks, "noHTTP2FastFailures" to noHTTP2FastFailures, "goAways" to goAways)

            return result
        }
    }

    private var noHTTP2FastFailures: Long = 0L

    private fun markHTTP1OnlyLocked(entry: KLH2ConnectPoolEntry, endpoint: KLH2ConnectEndpoint, reason: String) {
        // Re-marking an endpoint that is already marked pushes its deadline out again, but
        // http1OnlyMarks and the log line count only the first mark.
        val alreadyMarked: Boolean = isHTTP1Only(entry)
        entry.http1OnlyUntilNanos = now() + TimeUnit.MILLISECONDS.toNanos(HTTP1_ONLY_PERIOD_MILLIS)

        if (!alreadyMarked) {
            http1OnlyMarks++
            if (KLLogLevel.Notify.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    return@logFromCaller "[H2C] " + KLH2ConnectPool.nameOf(endpoint) + ": " + reason + "; HTTP/1.1 only for the next 10 minutes"
                }, KLLogLevel.Notify)
            }
        }
    }

    /** Marks an endpoint whose server does not speak HTTP/2; its h2Only tunnels then fail without a dial. */
    private fun markNoHTTP2Locked(entry: KLH2ConnectPoolEntry, endpoint: KLH2ConnectEndpoint) {
        val alreadyMarked: Boolean = isNoHTTP2(entry)
        // Like the HTTP/1.1-only mark, a repeat extends the deadline, while noHTTP2Marks counts
        // the first mark alone.
        entry.noHTTP2UntilNanos = now() + TimeUnit.MILLISECONDS.toNanos(HTTP1_ONLY_PERIOD_MILLIS)

        if (!alreadyMarked) {
            noHTTP2Marks++
            if (KLLogLevel.Notify.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    return@logFromCaller "[H2C] " + KLH2ConnectPool.nameOf(endpoint) + ": the server does not speak HTTP/2 and this policy has no HTTP/1.1 fallback; its tunnels fail without dialling for the next 10 minutes (http1-fallback=true would let it use HTTP/1.1)"
                }, KLLogLevel.Notify)
            }
        }
    }

    private fun now(): Long {
        return System.nanoTime()
    }

    private fun newTimerThread(runnable: Runnable): Thread {
        // As a daemon thread, the timer does not keep the process alive on its own.
        return Thread(runnable, "KL.H2Connect.pool").apply { isDaemon = true }
    }

    private fun pruneSpares(entry: KLH2ConnectPoolEntry) {
        if (entry.spares.isEmpty()) {
            return
        }

        val now: Long = now()
        // The expired spares are collected first and closed only after they leave the list, so a
        // closed socket is never left among the spares.
        val expired: List<KLH2ConnectSpare> = entry.spares.filter { it.expiresAtNanos <= now }

        if (expired.isNotEmpty()) {
            entry.spares.removeAll(expired.toList())

            for (spare in expired) {
                spare.socket.close()
            }
        }

        return
    }
}
