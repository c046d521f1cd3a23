package com.CalreZa.KLNEKit.Network.HTTP3

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.security.cert.CertificateException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException

/** Called once with null when a connection is granted, or with the error that ended the lease. */
internal typealias Grant = (Exception?) -> Unit
/** Builds the QUIC and HTTP/3 machinery when the pool opens a new connection. Tests replace it. */
internal typealias ClientFactory = (KLURLSessionHTTP3Target, Long) -> KLHTTP3ClientFace

/**
 * Shared HTTP/3 connections plus the policy that decides which endpoints are avoided.
 *
 * Requests for the same HTTP/3 connection key share a connection instead of each performing
 * their own QUIC and TLS handshake.
 */
internal object KLURLSessionHTTP3Pool {
    // How long an unused connection stays open.
    private const val IDLE_TIMEOUT_MILLIS = 30_000L

    // At most this many connections per connection key; further leases wait for room.
    private const val MAXIMUM_CONNECTIONS_PER_KEY = 4
    private const val LOOK_FOR_ROOM_MILLIS = 50L

    // An endpoint where HTTP/3 failed and TCP answered is avoided for a time that doubles per failure.
    private const val AVOID_MILLIS = 5 * 60 * 1_000L
    private const val MAXIMUM_AVOID_MILLIS = 60 * 60 * 1_000L
    private const val MAXIMUM_AVOIDED_ENDPOINTS = 256

    // One executor owns all pool state; client callbacks only schedule pool work.
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "KLURLSession.HTTP3Pool").apply { isDaemon = true }
    }

    /**
     * These maps and the generation are read and written only on the executor thread.
     */
    private val connections = mutableMapOf<String, MutableList<Connection>>()
    private val waiting = mutableMapOf<String, MutableList<KLURLSessionHTTP3Lease>>()
    private val avoided = mutableMapOf<String, AvoidedEndpoint>()

    // Bumped on reset and close so that connections and leases from before can be told apart.
    private var generation = 1L

    @Volatile
    internal var clientFactory: ClientFactory = { target, handshakeTimeout -> makeClient(target, handshakeTimeout) }

    @Volatile
    internal var idleTimeoutMillis = IDLE_TIMEOUT_MILLIS

    @Volatile
    internal var clock: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) }

    internal class Connection(
        val target: KLURLSessionHTTP3Target,
        val keep: Boolean,
        val generation: Long
    ) {
        var client: KLHTTP3ClientFace? = null
        val waiting = ArrayList<KLURLSessionHTTP3Lease>()
        /**
         * Leases that gave up while the dial ran, kept so that a failed dial still counts against
         * the endpoint.
         */
        val judging = ArrayList<KLURLSessionHTTP3Lease>()
        var connected = false
        var active = 0
        var capacity = 0L
        /**
         * Granted leases whose request has not opened yet; hasRoom subtracts them from the
         * client's available requests.
         */
        var opening = 0
        /**
         * Changes on every grant and idle period, so a pending idle timer can tell it is stale.
         */
        var idleGeneration = 0L
        var hasBeenIdle = false
        var retired = false
    }

    private var lookingForRoom = false

    internal class AvoidedEndpoint {
        var failures = 0
        var until = 0L
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    internal fun resetForTesting() {
        // Waits on the pool thread, so it must not be called from that thread.
        executor.submit(Runnable {
            val existing = connections.values.flatten().toList()
            for (connection in existing) {
                remove(connection)
                connection.client?.disconnect()
            }
            connections.clear()
            waiting.clear()
            avoided.clear()
            generation += 1
        }).get()
        clientFactory = { target, handshakeTimeout -> makeClient(target, handshakeTimeout) }
        idleTimeoutMillis = IDLE_TIMEOUT_MILLIS
        clock = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) }
    }

    fun lease(target: KLURLSessionHTTP3Target, keep: Boolean, freshOnly: Boolean, timeout: Long, grant: Grant): KLURLSessionHTTP3Lease {
        val lease = KLURLSessionHTTP3Lease(target, keep, freshOnly, timeout, grant)
        executor.execute {
            // The lease joins the generation that is current when it is processed, which may
            // already be one after closeConnections.
            lease.generation = generation
            if (lease.state == KLURLSessionHTTP3Lease.State.WAITING) findConnection(lease)
        }
        return lease
    }

    /** Asks whether the endpoint is known as unsuitable for HTTP/3. */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun isEndpointAvoided(target: KLURLSessionHTTP3Target): Boolean = executor.submit(Callable {
        (avoided[target.endpointKey]?.until ?: Long.MIN_VALUE) > clock()
    }).get()

    /** Waits until the pool work queued before it has run. */
    @Throws(InterruptedException::class, ExecutionException::class)
    internal fun drainForTesting() {
        executor.submit(Runnable { }).get()
    }

    /** Retires the lease's connection so that no further leases are granted on it. */
    fun retireConnectionOfLease(lease: KLURLSessionHTTP3Lease) {
        executor.execute { lease.connection?.let { remove(it) } }
    }

    fun noteHTTP3FailedForLease(lease: KLURLSessionHTTP3Lease) {
        executor.execute { http3Failed(lease) }
    }

    fun noteTCPAnsweredForLease(lease: KLURLSessionHTTP3Lease) {
        executor.execute {
            if (!lease.tcpAnswered) {
                lease.tcpAnswered = true
                avoidEndpointIfJudged(lease)
            }
        }
    }

    fun endLease(lease: KLURLSessionHTTP3Lease) {
        executor.execute { end(lease) }
    }

    /**
     * Cancels a lease. With the flag set, a lease that gives up while its connection is still
     * dialing is kept for judging, so a failed dial still counts against the endpoint.
     */
    fun giveUpLease(lease: KLURLSessionHTTP3Lease, wasPoolageIncident: Boolean) {
        executor.execute {
            // Cleared first so that a given-up lease never receives a grant callback afterwards.
            lease.grant = null
            if (lease.state == KLURLSessionHTTP3Lease.State.GRANTED) {
                end(lease)
                return@execute
            }
            if (lease.state != KLURLSessionHTTP3Lease.State.WAITING) return@execute
            lease.state = KLURLSessionHTTP3Lease.State.OVER
            val connection = lease.connection
            lease.connection = null
            val key = lease.target.connectionKey
            val queue = waiting[key]
            queue?.removeAll { it === lease }
            if (queue?.isEmpty() == true) waiting.remove(key)
            if (connection != null) {
                connection.waiting.removeAll { it === lease }
                // Only a dial in progress is affected; a connected connection stays for other
                // leases.
                if (!connection.connected) {
                    if (wasPoolageIncident) {
                        connection.judging.add(lease)
                    } else if (connection.waiting.isEmpty() && connection.judging.isEmpty()) {
                        remove(connection)
                        val client = connection.client
                        connection.client = null
                        client?.disconnect()
                    }
                }
            }
        }
    }

    fun leaseDidOpenRequest(lease: KLURLSessionHTTP3Lease) {
        executor.execute { notOpening(lease) }
    }

    fun closeConnections() {
        executor.execute {
            // Closing forgets avoided endpoints; bumping the generation keeps leases and
            // connections from before out of the new state.
            generation += 1
            avoided.clear()
            // Retired connections with no active leases close right away. Busy ones close when
            // their last lease ends.
            for (connection in connections.values.flatten()) {
                remove(connection)
                connectionMayBeIdle(connection)
            }
            // Leases waiting from before now dial or join connections of the new generation.
            for (key in waiting.keys.toList()) serveWaiting(key)
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    internal fun connectionCountForTesting(): Int = executor.submit(Callable { connections.values.sumOf { it.size } }).get()

    private fun http3Failed(lease: KLURLSessionHTTP3Lease) {
        if (lease.http3Failed) return
        lease.http3Failed = true
        avoidEndpointIfJudged(lease)
    }

    /**
     * Avoids the endpoint when HTTP/3 failed and TCP answered for the same lease. The avoidance
     * time doubles with each failure, up to one hour.
     */
    private fun avoidEndpointIfJudged(lease: KLURLSessionHTTP3Lease) {
        if (!lease.http3Failed || !lease.tcpAnswered) return
        // Leases from before a reset or close do not count.
        if (lease.generation != generation) return

        val now = clock()
        val key = lease.target.endpointKey
        val current = avoided[key]
        // While the endpoint is still avoided, a further judged failure neither extends the time
        // nor raises the failure count.
        if (current != null && current.until > now) return
        // A full table drops the entry whose avoidance ends first before a new endpoint is added.
        // A known endpoint never forces an eviction.
        if (current == null && avoided.size >= MAXIMUM_AVOIDED_ENDPOINTS) {
            avoided.entries.minByOrNull { it.value.until }?.let { avoided.remove(it.key) }
        }
        val record = avoided.getOrPut(key) { AvoidedEndpoint() }

        record.failures += 1
        // Failure count n gives 5 minutes shifted left by n-1, so 5, 10, 20 and 40 minutes, then
        // 80 is capped to 60. Capping the shift at 8 keeps the value far from overflow however
        // many failures pile up.
        val extra = (record.failures - 1).coerceAtMost(8)
        val pause = (AVOID_MILLIS shl extra).coerceAtMost(MAXIMUM_AVOID_MILLIS)
        record.until = now + pause
        val level = KLLogLevel.Developer
        // The message is built only when the developer level and some log section are enabled.
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "HTTP/3 to ${lease.target.host}:${lease.target.port} did not work and TCP did; left to TCP for ${(record.until - now) / 1_000}s"
            }, level)
        }
    }

    /**
     * Grants a connection with room, joins one that is still dialing, dials a new one, or waits
     * when the key already has its maximum of connections.
     */
    private fun findConnection(lease: KLURLSessionHTTP3Lease) {
        // A lease without keep gets its own connection, which is never put in the map. It is
        // closed as soon as it has no active leases.
        if (!lease.keep) {
            dial(lease)
            return
        }
        val key = lease.target.connectionKey
        val candidates = connections[key].orEmpty().toList()
        // Fresh-only leases skip connected connections but may still join one that is dialing,
        // since that one is new.
        if (!lease.freshOnly) {
            candidates.firstOrNull { it.connected && hasRoom(it) }?.let {
                grant(lease, it)
                return
            }
        }
        candidates.firstOrNull { !it.connected && !it.retired }?.let {
            lease.connection = it
            it.waiting.add(lease)
            return
        }
        if (candidates.size >= MAXIMUM_CONNECTIONS_PER_KEY) {
            // A queued lease may later take any connected connection with room, so waiting for
            // room does not also wait for a fresh one.
            lease.freshOnly = false
            waiting.getOrPut(key) { mutableListOf() }.add(lease)
            // Only one room check is scheduled at a time; it serves every waiting key.
            if (lookingForRoom) return

            // Room can appear without a lease ending, so look again shortly; only one such check
            // is scheduled at a time.
            lookingForRoom = true
            executor.schedule(Runnable {
                lookingForRoom = false
                for (waitingKey in waiting.keys.toList()) serveWaiting(waitingKey)
                for (connection in connections.values.flatten()) connectionMayBeIdle(connection)
            }, LOOK_FOR_ROOM_MILLIS, TimeUnit.MILLISECONDS)
            return
        }
        dial(lease)
    }

    private fun grant(lease: KLURLSessionHTTP3Lease, connection: Connection) {
        lease.state = KLURLSessionHTTP3Lease.State.GRANTED
        lease.connection = connection
        lease.client = connection.client
        // A lease counts as reused only when its connection had been idle before.
        lease.reused = connection.hasBeenIdle
        connection.active += 1
        lease.opening = true
        connection.opening += 1
        // Granting bumps the idle turn, so an idle timer scheduled earlier finds a different turn
        // and leaves the connection open.
        connection.idleGeneration += 1
        lease.grant?.let { lease.grant = null; it(null) }
    }

    private fun hasRoom(connection: Connection): Boolean {
        val client = connection.client ?: return false
        // Connections from an earlier generation are never granted again, even with room left.
        return !connection.retired && connection.generation == generation && client.acceptsRequests &&
               connection.active < connection.capacity &&
               // Requests still opening have not yet used up the client's available requests.
               client.availableRequests() > connection.opening
    }

    private fun dial(lease: KLURLSessionHTTP3Lease) {
        val target = lease.target
        val connection = Connection(target, lease.keep, generation)
        val client = try {
            clientFactory(target, lease.connectTimeoutMillis)
        } catch (exception: Exception) {
            // A factory failure ends the lease with that exception, and no connection is
            // registered for it.
            lease.state = KLURLSessionHTTP3Lease.State.OVER
            lease.grant?.let { lease.grant = null; it(exception) }
            return
        }
        connection.client = client
        lease.connection = connection
        connection.waiting.add(lease)
        if (connection.keep) {
            val key = target.connectionKey
            connections.getOrPut(key) { mutableListOf() }.add(connection)
        }

        client.unavailableHandler = {
            executor.execute { connectionUnavailable(connection) }
        }
        client.connect { connected, exception ->
            executor.execute { didConnect(connection, connected, exception) }
        }
    }

    private fun didConnect(connection: Connection, connected: Boolean, exception: Exception?) {
        // With no client the dial was already abandoned, and its result is dropped.
        val client = connection.client ?: return
        // A connection reports its result only once; a late or repeated result is ignored.
        if (connection.connected) return
        val requests = connection.waiting.toList()
        // These leases gave up while the dial was running. They are only judged against the
        // endpoint and never granted.
        val content = connection.judging.toList()
        connection.waiting.clear()
        connection.judging.clear()
        if (!connected) {
            remove(connection)
            connection.client = null
            client.disconnect()
            for (request in content) http3Failed(request)
            // A failure recorded by the trust manager wins over the reported exception. Either one
            // is turned into an SSLHandshakeException with the original as its cause.
            val certificate = connection.target.trustManager?.failure
                ?: exception?.takeIf(::isCertificateRefusal)
            val error = certificate?.let {
                SSLHandshakeException(it.message).apply { initCause(it) }
            } ?: exception ?: IllegalStateException("HTTP/3 connection failed")
            for (request in requests) {
                request.state = KLURLSessionHTTP3Lease.State.OVER
                request.connection = null
                http3Failed(request)
                request.grant?.let { request.grant = null; it(error) }
            }
            // A failed new connection releases the reservation. Queued requests can then decide
            // between a remaining connection and a new dial themselves.
            serveWaiting(connection.target.connectionKey)
            return
        }
        connection.connected = true
        // At least 1, so a client that reports no available requests at connect time still serves
        // the leases that waited for it.
        connection.capacity = maxOf(1L, client.availableRequests())
        // A working HTTP/3 connection of the current generation ends the endpoint's avoidance.
        if (connection.generation == generation) avoided.remove(connection.target.endpointKey)
        for (request in requests) {
            if (connection.active < connection.capacity) {
                grant(request, connection)
            } else {
                request.connection = null
                // Leases beyond the capacity look again and may join, wait or dial another
                // connection.
                findConnection(request)
            }
        }
        connectionMayBeIdle(connection)
    }

    private fun connectionUnavailable(connection: Connection) {
        remove(connection)
        // A connection still serving leases keeps its client until those leases end.
        if (connection.connected && connection.active == 0) {
            connection.client?.let { it.disconnect() }
        }
        // Leases waiting for this key may now find room on another connection or dial their own.
        serveWaiting(connection.target.connectionKey)
    }

    private fun end(lease: KLURLSessionHTTP3Lease) {
        if (lease.state != KLURLSessionHTTP3Lease.State.GRANTED) return
        lease.state = KLURLSessionHTTP3Lease.State.OVER
        notOpening(lease)
        val connection = lease.connection ?: return
        lease.connection = null
        lease.client = null
        // Guarded so that a repeated end cannot push the count below zero.
        if (connection.active > 0) connection.active -= 1
        serveWaiting(connection.target.connectionKey)
        connectionMayBeIdle(connection)
    }

    private fun notOpening(lease: KLURLSessionHTTP3Lease) {
        if (!lease.opening) return
        lease.opening = false
        val connection = lease.connection ?: return
        if (connection.opening > 0) connection.opening -= 1
    }

    private fun serveWaiting(key: String) {
        val queue = waiting.remove(key) ?: return
        // The queue was removed from the map first, so a lease that has to wait again goes into a
        // new list instead of the one being walked.
        for (index in 0 until queue.size) findConnection(queue[index])
    }

    /**
     * Keeps an unused connection open for idleTimeoutMillis. It is closed instead when it must
     * not be reused, or when no lease waits for its key and another idle connection for the key
     * is already open.
     */
    private fun connectionMayBeIdle(connection: Connection) {
        val client = connection.client
        if (client == null || !connection.connected || connection.active > 0) return
        val key = connection.target.connectionKey
        val blocked = !connection.keep || connection.retired ||
            connection.generation != generation ||
            !client.acceptsRequests ||
            (waiting[key].isNullOrEmpty() &&
                connections[key].orEmpty().any { it !== connection && it.connected && it.active == 0 })
        if (blocked) {
            remove(connection)
            client.disconnect()
            return
        }

        connection.hasBeenIdle = true
        connection.idleGeneration += 1
        // The timer closes the connection only if no grant or later idle period has changed this
        // turn since it was scheduled.
        val turn = connection.idleGeneration
        executor.schedule(Runnable {
            // A waiting lease may have claimed the connection before the timer could close it.
            if (connection.idleGeneration != turn || connection.active > 0 || connection.retired) return@Runnable
            remove(connection)
            client.disconnect()
        }, idleTimeoutMillis, TimeUnit.MILLISECONDS)
    }

    private fun remove(connection: Connection) {
        connection.retired = true
        val key = connection.target.connectionKey
        val list = connections[key] ?: return
        list.removeAll { it === connection }
        if (list.isEmpty()) connections.remove(key)
    }

    /**
     * The cause chain is followed for at most 8 levels, which also stops cyclic causes.
     */
    private fun isCertificateRefusal(exception: Exception): Boolean =
        generateSequence<Throwable>(exception) { it.cause }.take(8).any { current ->
            val message = current.message.orEmpty()
            message.contains("CertificateAlert") || current is CertificateException
        }

    private fun makeClient(target: KLURLSessionHTTP3Target, handshakeTimeout: Long): KLHTTP3ClientFace = KLHTTP3Client(
        target.host,
        target.port,
        target.peerName,
        underlyingProxyFactory = target.policy,
        connectTimeoutMillis = handshakeTimeout,
        serverTrustManager = target.trustManager,
        checksServerName = target.checksName
    )
}
