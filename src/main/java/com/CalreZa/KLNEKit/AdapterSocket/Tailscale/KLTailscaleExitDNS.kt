/*
 * Resolves a host name to IP address strings through the DNS reachable via a chosen exit node, and
 * never falls back to a local resolver. resolveHost checks a shared cache and a
 * failure-suppression window first. It then queries either a literal resolver given in the options
 * or, through resolveAuto, the peer's DoH endpoint and after that its published plain resolvers.
 * resolveBoth sends the A and AAAA queries in parallel on a shared executor. DNSStreamRequest
 * drives one TCP stream for DoH or DNS/TCP, while UDP replies arrive through didReceive and are
 * matched to pending queries by client port. All shared state sits behind one lock, and
 * invalidate() shuts the instance down for good.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterDelegate
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import java.io.ByteArrayOutputStream
import java.net.IDN
import java.net.InetAddress
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

/**
 * Exit-node DNS: resolves host names through the Tailscale exit node.
 *
 *   1. DNS-over-HTTPS POST (`/dns-query`) against the peer's peerapi
 *      port4/6 (cap ≥ [MIN_PEERAPI_CAPVER]).
 *   2. Plain DNS/UDP (retried over DNS/TCP when truncated) against the
 *      published `ExitNodeDNSResolvers`, first [MAX_UDP_RESOLVERS] entries.
 *   3. Full miss: internal failure (suppressed replays), or a NODATA /
 *      NXDOMAIN negative answer cached for [NEGATIVE_CACHE_TTL_SECONDS].
 *      Never a local resolver.
 */
internal class KLTailscaleExitDNS(
    private val engine: KLTailscaleEngine,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val dohExchangeOverride: ((String, Int, ByteArray, KLTailscaleRouteOptions, Long) -> ByteArray?)? = null,
    private val udpExchangeOverride: ((String, Int, ByteArray, KLTailscaleRouteOptions, Long) -> ByteArray?)? = null,
    private val dohTimeoutMillis: Long = DOH_TIMEOUT_MILLIS,
    private val udpTimeoutMillis: Long = UDP_TIMEOUT_MILLIS,
    private val tcpExchangeOverride: ((String, Int, ByteArray, KLTailscaleRouteOptions, Long) -> ByteArray?)? = null,
    private val tcpTimeoutMillis: Long = TCP_TIMEOUT_MILLIS
) : KLUDPAdapterDelegate {

    // Result of one lookup: answers in merge order (IPv6 first), and minTTLSeconds, which is -1
    // when no usable TTL was seen.
    data class Resolution(
        val answers: List<String>,
        val minTTLSeconds: Long,
        /** True only for an authoritative NOERROR/NODATA or NXDOMAIN answer —
         *  the sole cacheable misses. Internal failures stay false. */
        val negative: Boolean = false
    )

    // An empty answers list marks a cached negative answer. expiresAtMillis uses the same clock as
    // nowMillis, which by default comes from nanoTime and is therefore monotonic.
    data class CacheEntry(val answers: List<String>, val expiresAtMillis: Long)

    // Route options that decide whether the current UDP adapter can be reused; a change in any
    // field makes udpAdapterForOptions build a new adapter.
    data class UDPAdapterKey(
        val exitNode: String?,
        val acceptRoutes: Boolean,
        val forceDERP: Boolean
    )

    /** One resolver target: an IP (v6 without brackets) and UDP/TCP port. */
    data class ResolverAddress(val ip: String, val port: Int)

    // Returns null when there is no snapshot, resolution is disabled, suppression applies or
    // resolution failed, an empty list for a negative answer (fresh or cached), and otherwise a
    // non-empty list of addresses.
    fun resolveHost(host: String, options: KLTailscaleRouteOptions): List<String>? {
        val snapshot = engine.snapshot.get() ?: return null
        /**
         * Example: " Example.COM. " becomes "example.com", so trailing-dot and case variants share
         * one cache entry.
         */
        val normalizedHost = host.trim().trim('.').lowercase(Locale.ROOT)
        if (normalizedHost.isEmpty() || !isEnabledForOptions(options)) return null

        val resolver = options.exitDNS?.trim()?.lowercase(Locale.ROOT)
        val literal = isLiteralResolverValue(options.exitDNS)
        /**
         * The exit node and resolver policy are part of the key, so switching either one never
         * reuses old answers; e.g. "example.com|node1|auto".
         */
        val cacheKey = "$normalizedHost|${options.exitNode.orEmpty()}|${resolver.orEmpty()}"
        val now = nowMillis()
        /**
         * Expired entries are removed lazily, only when their own key is looked up.
         */
        synchronized(lock) {
            if (invalidated) return null
            cache[cacheKey]?.let { entry ->
                if (entry.expiresAtMillis > now) return entry.answers
                cache.remove(cacheKey)
            }
            // The suppression check comes after the cache, so hosts that are still cached keep
            // resolving while a recent failure blocks new network lookups.
            if (suppressUntilMillis > now) return null
        }

        /**
         * The non-null assertion holds because literal is true only for a non-empty exitDNS.
         */
        val resolution = if (literal) {
            resolveViaUDPResolvers(normalizedHost, listOf(options.exitDNS!!), options)
        } else {
            resolveAuto(normalizedHost, options, snapshot)
        }
        /**
         * invalidate() may have run during the network exchange; its result is then dropped rather
         * than written into the cleared cache.
         */
        synchronized(lock) {
            if (!invalidated) {
                when {
                    resolution != null && resolution.answers.isNotEmpty() -> {
                        val ttl = resolution.minTTLSeconds.takeIf { it >= 0L }
                        // Example: a TTL of 3600 is cached for 300 s, a TTL of 5 for 15 s, and an
                        // unknown TTL (-1) for 15 s.
                        val cacheSeconds = ttl?.coerceIn(MIN_CACHE_TTL_SECONDS, MAX_CACHE_TTL_SECONDS)
                            ?: MIN_CACHE_TTL_SECONDS
                        // At capacity the whole cache is dropped rather than evicting single
                        // entries.
                        if (cache.size >= MAX_CACHE_ENTRIES) cache.clear()
                        cache[cacheKey] = CacheEntry(resolution.answers, now + cacheSeconds * 1000L)
                        // Any definite answer, whether positive or negative, lifts the suppression
                        // window.
                        suppressUntilMillis = 0L
                    }
                    resolution != null && resolution.negative -> {
                        if (cache.size >= MAX_CACHE_ENTRIES) cache.clear()
                        cache[cacheKey] = CacheEntry(emptyList(), now + NEGATIVE_CACHE_TTL_SECONDS * 1000L)
                        suppressUntilMillis = 0L
                    }
                    else -> suppressUntilMillis = now + SUPPRESS_WINDOW_MILLIS
                }
            }
        }
        return if (resolution?.negative == true) emptyList() else resolution?.answers?.takeIf { it.isNotEmpty() }
    }

    // One-way shutdown. Pending UDP queries are collected under the lock, and their latches are
    // released and the adapter disconnected outside it. Woken exchangeUDP callers then see
    // invalidated and return null. A second call does nothing.
    fun invalidate() {
        val queries: Collection<PendingUDPQuery>
        val adapter: KLTailscaleUDPAdapter?
        synchronized(lock) {
            if (invalidated) return
            invalidated = true
            queries = pendingUDP.values.toList()
            pendingUDP.clear()
            cache.clear()
            adapter = udpAdapter
            udpAdapter = null
            udpAdapterKey = null
        }
        for (query in queries) query.latch.countDown()
        adapter?.disconnect()
    }

    private fun resolveAuto(
        host: String,
        options: KLTailscaleRouteOptions,
        snapshot: KLTailscaleNetmapSnapshot
    ): Resolution? {
        // Without an exit node in the options this returns null. The peer lookup is retried with
        // the flag set to true only when the first lookup finds nothing.
        val peerInfo = options.exitNode?.let { selector ->
            engine.exitPeerInfoForTarget(selector, snapshot, false)
                ?: engine.exitPeerInfoForTarget(selector, snapshot, true)
        } ?: return null

        val peerV4 = peerInfo.addresses.firstNotNullOfOrNull { address ->
            address.substringBefore('/').takeIf { it.isNotEmpty() && ':' !in it }
        }
        val peerV6 = peerInfo.addresses.firstNotNullOfOrNull { address ->
            address.substringBefore('/').takeIf { ':' in it }
        }
        // IPv4 wins when both families have an address and a positive peerapi port.
        val peerAPI = when {
            peerV4 != null && peerInfo.peerAPIPort4 > 0 -> peerV4 to peerInfo.peerAPIPort4
            peerV6 != null && peerInfo.peerAPIPort6 > 0 -> peerV6 to peerInfo.peerAPIPort6
            else -> null
        }
        if (peerAPI != null && peerInfo.capVer >= MIN_PEERAPI_CAPVER) {
            // Only a non-null DoH result returns here. A negative DoH answer is non-null and
            // therefore stops the search, while a DoH failure falls through to the plain
            // resolvers.
            resolveViaDoH(host, peerAPI.first, peerAPI.second, options)?.let { return it }
        }
        if (peerInfo.exitNodeDNSResolvers.isNotEmpty()) {
            return resolveViaUDPResolvers(host, peerInfo.exitNodeDNSResolvers, options)
        }
        // The message includes capVer and ports, so a change in those values produces a new log
        // line instead of being deduplicated.
        logBackendGapOnce(
            "exit node '${peerInfo.name.ifEmpty { options.exitNode.orEmpty() }}' offers no usable " +
                "exit-DNS backend (capVer ${peerInfo.capVer}, peerapi " +
                "${peerInfo.peerAPIPort4}/${peerInfo.peerAPIPort6}, 0 plain resolvers) - name " +
                "resolution fails without local fallback"
        )
        return null
    }

    // When dohExchangeOverride is set it fully replaces the network exchange, and it receives the
    // same timeout.
    private fun resolveViaDoH(
        host: String,
        targetIP: String,
        port: Int,
        options: KLTailscaleRouteOptions
    ): Resolution? = resolveBoth(host, dohTimeoutMillis) { query ->
        val override = dohExchangeOverride
        if (override != null) {
            override(targetIP, port, query, options, dohTimeoutMillis)
        } else {
            exchangeDoH(targetIP, port, query, options)
        }
    }

    private fun parseResolver(value: String): ResolverAddress? = parseResolverAddress(value)

    private fun resolveViaUDPResolvers(
        host: String,
        resolvers: List<String>,
        options: KLTailscaleRouteOptions
    ): Resolution? {
        // take() runs before parsing, so an unparsable entry still uses up one of the two slots.
        for (resolverValue in resolvers.take(MAX_UDP_RESOLVERS)) {
            val resolver = parseResolver(resolverValue) ?: continue
            // The budget is the UDP plus the TCP timeout, because one exchange may do both a UDP
            // try and a TCP retry.
            val resolution = resolveBoth(host, udpTimeoutMillis + tcpTimeoutMillis) { query ->
                val udpOverride = udpExchangeOverride
                val initial = if (udpOverride != null) {
                    udpOverride(resolver.ip, resolver.port, query, options, udpTimeoutMillis)
                } else {
                    exchangeUDP(resolver.ip, resolver.port, query, options)
                }
                // DNS/TCP is tried only when the UDP reply is truncated and really answers this
                // query; in every other case the UDP result, null included, is used as is.
                if (initial != null && isTruncated(initial) && messageAnswersQuery(initial, query)) {
                    val tcpOverride = tcpExchangeOverride
                    if (tcpOverride != null) {
                        tcpOverride(resolver.ip, resolver.port, query, options, tcpTimeoutMillis)
                    } else {
                        exchangeTCP(resolver.ip, resolver.port, query, options)
                    }
                } else {
                    initial
                }
            }
            // A failing resolver moves on to the next one, while a negative answer ends the search
            // just like a positive one.
            if (resolution != null && (resolution.answers.isNotEmpty() || resolution.negative)) {
                return resolution
            }
        }
        return null
    }

    /** Resolves A and AAAA in parallel through one exchange function and
     *  merges the answers (IPv6 first). */
    private fun resolveBoth(
        host: String,
        timeoutMillis: Long,
        exchange: (ByteArray) -> ByteArray?
    ): Resolution? {
        // buildDNSQuery throws on names that IDN or its length checks reject. That becomes null
        // here, which resolveHost treats as a failure and answers with suppression.
        val aQuery = runCatching { buildDNSQuery(host, false) }.getOrNull() ?: return null
        val aaaaQuery = runCatching { buildDNSQuery(host, true) }.getOrNull() ?: return null
        // A reply whose ID or question does not match its own query is dropped as null before
        // parsing.
        val aFuture = CompletableFuture.supplyAsync({
            exchange(aQuery)?.let { if (messageAnswersQuery(it, aQuery)) parseDNSAnswers(it) else null }
        }, BACKEND_EXECUTOR)
        val aaaaFuture = CompletableFuture.supplyAsync({
            exchange(aaaaQuery)?.let { if (messageAnswersQuery(it, aaaaQuery)) parseDNSAnswers(it) else null }
        }, BACKEND_EXECUTOR)
        runCatching {
            // The wait gets a one-second grace period and any timeout or error is swallowed;
            // getNow then takes whichever families have finished.
            CompletableFuture.allOf(aFuture, aaaaFuture).get(timeoutMillis + 1_000L, TimeUnit.MILLISECONDS)
        }
        val a = runCatching { aFuture.getNow(null) }.getOrNull()
        val aaaa = runCatching { aaaaFuture.getNow(null) }.getOrNull()
        // Cancel exchanges that did not finish within the timeout.
        if (!aFuture.isDone) aFuture.cancel(true)
        if (!aaaaFuture.isDone) aaaaFuture.cancel(true)
        // A LinkedHashSet removes duplicates and keeps IPv6 addresses ahead of IPv4.
        val merged = LinkedHashSet<String>()
        aaaa?.addresses?.let { merged.addAll(it) }
        a?.addresses?.let { merged.addAll(it) }
        if (merged.isEmpty()) {
            // NXDOMAIN on either family, or NOERROR without data on both,
            // is a negative answer; anything else counts as a failure.
            val negative = (a?.rcode == 3) || (aaaa?.rcode == 3) ||
                (a?.rcode == 0 && aaaa?.rcode == 0)
            return if (negative) Resolution(emptyList(), -1L, negative = true) else null
        }
        // Example: AAAA TTL 60 and A TTL 300 give 60. If neither family has a TTL of 0 or more,
        // the result is -1.
        return Resolution(
            answers = merged.toList(),
            minTTLSeconds = listOfNotNull(
                aaaa?.minTTLSeconds?.takeIf { it >= 0L },
                a?.minTTLSeconds?.takeIf { it >= 0L }
            ).minOrNull() ?: -1L
        )
    }

    /**
     * Runs one DNS query over either plain HTTP/1.1 (DoH) or DNS/TCP and
     * completes on the first complete response.
     */
    class DNSStreamRequest private constructor(
        private val engine: KLTailscaleEngine,
        private val options: KLTailscaleRouteOptions,
        private val targetIP: String,
        private val port: Int,
        private val request: ByteArray,
        private val tcpDNS: Boolean
    ) : KLSocketDelegate {
        /**
         * Holds every byte received so far, guarded by lock and capped in didRead.
         */
        private val received = ByteArrayOutputStream()
        /**
         * Counted down exactly once, by the first finish call.
         */
        private val latch = CountDownLatch(1)
        private val lock = Any()
        /**
         * Set by finish, or by perform once its wait ends, so that callbacks arriving after that
         * are ignored.
         */
        private var finished = false
        private var message: ByteArray? = null
        /**
         * A new socket is used for each request and carries the caller's route options.
         */
        private val socket = KLTailscaleTCPSocket(engine, routeOptions = options)

        /**
         * Blocks for at most timeoutMillis and returns the parsed body, or null on timeout or
         * failure. The delegate is set before connecting so that didConnect cannot be missed.
         */
        fun perform(timeoutMillis: Long): ByteArray? {
            socket.delegate = this
            socket.connectTo(targetIP, port)
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS)
            val result = synchronized(lock) {
                finished = true
                message
            }
            // The delegate is cleared before disconnecting, so the teardown does not start another
            // parse.
            socket.delegate = null
            socket.disconnect()
            return result
        }

        /**
         * Once perform has given up, a late connect writes nothing.
         */
        override fun didConnect(socket: KLSocket) {
            synchronized(lock) { if (finished) return }
            socket.write(request, null)
            socket.readData()
        }

        override fun didRead(data: ByteArray, socket: KLSocket) {
            // 65,537 is the 2-byte length prefix plus the largest 65,535-byte DNS message; HTTP
            // responses may reach 1 MiB.
            val size = if (tcpDNS) MAX_TCP_DNS_STREAM_BYTES else MAX_HTTP_RESPONSE_BYTES
            val accepted = synchronized(lock) {
                if (finished || received.size() + data.size > size) false
                else { received.write(data); true }
            }
            // Overflow ends the request with a null result.
            if (!accepted) {
                finish(null)
                return
            }
            attemptParse(closed = false)
        }

        override fun didDisconnect(socket: KLSocket) {
            attemptParse(closed = true)
        }

        private fun attemptParse(closed: Boolean) {
            // The buffer is copied under the lock and parsed outside it. Each call reparses
            // everything from the first byte.
            val bytes = synchronized(lock) { received.toByteArray() }
            val parsed = if (tcpDNS) {
                parseTCPDNSResponse(bytes, closed)
            } else {
                parseHTTPDNSResponse(bytes, closed)
            }
            // After the peer closes, whatever was parsed is final, even a null body.
            if (parsed.complete || closed) {
                finish(parsed.body)
            } else {
                socket.readData()
            }
        }

        /**
         * The first call wins; later calls and values are ignored.
         */
        private fun finish(value: ByteArray?) {
            val shouldCount = synchronized(lock) {
                if (finished) return@synchronized false
                finished = true
                message = value
                true
            }
            if (shouldCount) latch.countDown()
        }

        override fun didBecomeReadyToForward(socket: KLSocket) {}
        override fun didReceive(session: KLConnectSession, socket: KLSocket) {}
        override fun didWrite(data: ByteArray?, socket: KLSocket) {}
        override fun recordDataLength(length: Long, outbound: Boolean) {}

        companion object {
            /**
             * Returns null when the TCP framing rejects the query size.
             */
            operator fun invoke(
                engine: KLTailscaleEngine,
                options: KLTailscaleRouteOptions,
                targetIP: String,
                port: Int,
                query: ByteArray,
                tcpDNS: Boolean
            ): DNSStreamRequest? {
                val httpRequest = if (tcpDNS) {
                    buildTCPDNSQuery(query) ?: return null
                } else {
                    // IPv6 literals are bracketed in the Host header, e.g. "[fd00::1]:8080".
                    val hostHeader = if (':' in targetIP) "[$targetIP]:$port" else "$targetIP:$port"
                    buildDoHRequest(query, hostHeader)
                }
                return DNSStreamRequest(engine, options, targetIP, port, httpRequest, tcpDNS)
            }
        }
    }

    private fun exchangeDoH(
        targetIP: String,
        port: Int,
        query: ByteArray,
        options: KLTailscaleRouteOptions
    ): ByteArray? =
        DNSStreamRequest.invoke(engine, options, targetIP, port, query, tcpDNS = false)
            ?.perform(dohTimeoutMillis)

    private fun exchangeTCP(
        targetIP: String,
        port: Int,
        query: ByteArray,
        options: KLTailscaleRouteOptions
    ): ByteArray? {
        return DNSStreamRequest.invoke(engine, options, targetIP, port, query, tcpDNS = true)
            ?.perform(tcpTimeoutMillis)
    }

    /** Plain DNS/UDP against a resolver through the exit-DNS UDP adapter;
     *  the reply is matched to its pending query in [didReceive]. */
    private fun exchangeUDP(
        targetIP: String,
        port: Int,
        query: ByteArray,
        options: KLTailscaleRouteOptions
    ): ByteArray? {
        // Reuses or creates the shared adapter that matches these route options.
        val adapter = udpAdapterForOptions(options) ?: return null
        // The DNS transaction ID is read from the query's first two bytes.
        val transactionID = read16(query, 0)
        val pending = synchronized(lock) {
            if (invalidated) return@synchronized null
            var clientPort = 0
            // Candidate ports run from 20,000 to 59,999, exactly 40,000 values, so one full lap
            // checks each of them once. Example: a candidate of 59,999 wraps the next candidate
            // back to 20,000. A clientPort of 0 means every port is in use.
            for (attempt in 0 until 40_000) {
                val candidate = nextClientPort
                nextClientPort = candidate + 1
                if (nextClientPort >= 60_000) nextClientPort = 20_000
                if (!pendingUDP.containsKey(candidate)) {
                    clientPort = candidate
                    break
                }
            }
            if (clientPort == 0) return@synchronized null
            // The resolver host is stored in canonical form, which is the form didReceive compares
            // against.
            PendingUDPQuery(clientPort, transactionID, query, KLUDPFlowKey.canonicalHost(targetIP), port)
                .also { pendingUDP[clientPort] = it }
        } ?: return null
        // The query goes out from INTERNAL_CLIENT_HOST on the allocated port; a reply addressed
        // there is matched in didReceive.
        adapter.write(query, INTERNAL_CLIENT_HOST, pending.clientPort, targetIP, port, 0)
        // The outcome of await is not checked; on timeout, response simply stays null.
        pending.latch.await(udpTimeoutMillis, TimeUnit.MILLISECONDS)
        val invalidatedNow = synchronized(lock) {
            // This removes the entry only if the port still maps to this query; invalidate may
            // already have cleared the map.
            pendingUDP.remove(pending.clientPort, pending)
            invalidated
        }
        // After shutdown the result is null even if a reply had arrived.
        if (invalidatedNow) return null
        return pending.response
    }

    // One adapter is shared per UDPAdapterKey. When the key changes, a new adapter replaces the
    // old one, which is disconnected outside the lock.
    private fun udpAdapterForOptions(options: KLTailscaleRouteOptions): KLTailscaleUDPAdapter? {
        val key = UDPAdapterKey(options.exitNode, options.acceptRoutes, options.forceDERP)
        var retiredAdapter: KLTailscaleUDPAdapter? = null
        val adapter = synchronized(lock) {
            if (invalidated) return null
            udpAdapter?.takeIf { udpAdapterKey == key }
                ?: run {
                    retiredAdapter = udpAdapter
                    // The new adapter is configured, connected and registered with the engine,
                    // then stored together with its key.
                    KLTailscaleUDPAdapter(engine, null, null, routeOptions = options).also { created ->
                        created.name = "TAILSCALE-EXITDNS"
                        created.delegate = this
                        created.connected()
                        engine.registerUDPAdapter(created)
                        udpAdapter = created
                        udpAdapterKey = key
                    }
                }
        }
        retiredAdapter?.disconnect()
        return adapter
    }

    override fun didReceive(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        adapter: KLBaseUDPAdapter
    ) {
        // Short packets and packets not addressed to the internal client host are ignored.
        if (data.size < DNS_HEADER_BYTES || toHost != INTERNAL_CLIENT_HOST) return
        val transactionID = read16(data, 0)
        val canonicalHost = KLUDPFlowKey.canonicalHost(fromHost)
        val query = synchronized(lock) {
            // A reply is accepted only if it matches the port, transaction ID, resolver host and
            // port, and the echoed question. Only the first matching reply is accepted.
            pendingUDP[toPort]?.takeIf {
                it.txID == transactionID &&
                    it.response == null &&
                    fromPort == it.resolverPort &&
                    canonicalHost == it.resolverHost &&
                    messageAnswersQuery(data, it.query)
            }?.also { pending -> pending.response = data.copyOf() }
        }
        // The waiter is released outside the lock.
        if (query != null) query.latch.countDown()
    }

    override fun didNotSendUDPTag(tag: Int) {}

    override fun didSendUDPTag(tag: Int) {}

    // Each distinct message text is logged once for the life of this instance, and only when the
    // warning level and log sections allow it.
    private fun logBackendGapOnce(message: String) {
        val firstOccurrence = synchronized(lock) { loggedBackendGaps.add(message) }
        if (firstOccurrence) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[Tailscale] exit-dns: $message" }, level)
            }
        }
    }

    // One outstanding UDP query, registered in pendingUDP under its clientPort.
    class PendingUDPQuery(
        val clientPort: Int,
        val txID: Int,
        val query: ByteArray,
        val resolverHost: String,
        val resolverPort: Int
    ) {
        val latch = CountDownLatch(1)
        /**
         * Written by didReceive and read by the waiting thread after the latch opens.
         */
        @Volatile
        var response: ByteArray? = null
    }

    // Guards every mutable field below. DNSStreamRequest uses its own, separate lock.
    private val lock = Any()
    // Insertion order is kept, but at capacity the map is cleared as a whole.
    private val cache = LinkedHashMap<String, CacheEntry>()
    // Deadline on the nowMillis clock; 0 means no suppression is active.
    private var suppressUntilMillis = 0L
    private val loggedBackendGaps = HashSet<String>()
    // Set only by invalidate; nothing in this class resets it.
    private var invalidated = false
    private var udpAdapter: KLTailscaleUDPAdapter? = null
    private var udpAdapterKey: UDPAdapterKey? = null
    // Next candidate client port, kept within 20,000 to 59,999.
    private var nextClientPort = 20_000
    // Outstanding UDP queries keyed by client port; each port has at most one query.
    private val pendingUDP = HashMap<Int, PendingUDPQuery>()

    companion object {
        private const val MAX_CACHE_TTL_SECONDS = 300L
        private const val NEGATIVE_CACHE_TTL_SECONDS = 15L
        private const val MAX_CACHE_ENTRIES = 512
        private const val MAX_HTTP_RESPONSE_BYTES = 1024 * 1024
        private const val MAX_TCP_DNS_STREAM_BYTES = 65_537
        // Placeholder host used as the local end of the exit-DNS UDP flows; didReceive accepts
        // only replies addressed to it.
        private const val INTERNAL_CLIENT_HOST = "exit-dns.internal"
        private const val SUPPRESS_WINDOW_MILLIS = 15_000L
        private const val MIN_CACHE_TTL_SECONDS = 15L
        private const val DOH_TIMEOUT_MILLIS = 4_000L
        private const val UDP_TIMEOUT_MILLIS = 2_000L
        private const val TCP_TIMEOUT_MILLIS = 2_000L
        private const val MIN_PEERAPI_CAPVER = 46
        private const val MAX_UDP_RESOLVERS = 2
        private const val MAX_DNS_MESSAGE_BYTES = 65_535
        private const val DNS_HEADER_BYTES = 12
        // Daemon threads shared by all instances, so pending lookups do not keep the JVM alive.
        private val BACKEND_EXECUTOR = Executors.newCachedThreadPool(
            ThreadFactory { runnable -> Thread(runnable, "KL.Tailscale.ExitDNS").apply { isDaemon = true } }
        )

        fun isEnabledForOptions(options: KLTailscaleRouteOptions?): Boolean {
            val policy = options?.exitDNS?.trim()?.lowercase(Locale.ROOT)
            if (policy == "off") return false
            val hasExitNode = !options?.exitNode.isNullOrBlank()
            if (!policy.isNullOrEmpty() && policy != "auto" && isLiteralResolverValue(options?.exitDNS)) {
                return true
            }
            return hasExitNode
        }

        fun isLiteralResolverValue(value: String?): Boolean {
            val normalized = value?.trim()?.lowercase(Locale.ROOT)
            return !normalized.isNullOrEmpty() &&
                normalized != "off" &&
                normalized != "auto" &&
                parseResolverAddress(normalized) != null
        }

        private fun parseResolverAddress(value: String): ResolverAddress? {
            var host = value.trim()
            var port = 53
            if (host.startsWith("[")) {
                val endIndex = host.indexOf(']')
                if (endIndex <= 1) return null
                val suffix = host.substring(endIndex + 1)
                host = host.substring(1, endIndex)
                if (suffix.startsWith(":")) {
                    port = suffix.substring(1).toIntOrNull() ?: 53
                } else if (suffix.isNotEmpty()) {
                    return null
                }
            } else if (host.count { it == ':' } == 1) {
                port = host.substringAfter(':').toIntOrNull() ?: 53
                host = host.substringBefore(':')
            }
            port = port.takeIf { it in 1..65_535 } ?: 53
            // Host names are rejected here; only IP literals become resolver addresses.
            return canonicalLiteralIP(host)?.let { ResolverAddress(it, port) }
        }

        // Header: the given ID, flags 0x0100 (recursion desired), and one question. The name is
        // converted with IDNA STD3 rules, limited to 253 characters and 63 bytes per label, and
        // ends with type 28 (AAAA) or 1 (A), class IN. Example: "a.bc" encodes as 1 'a' 2 'b' 'c'
        // 0.
        fun buildDNSQuery(host: String, useIPv6: Boolean, id: Int = ThreadLocalRandom.current().nextInt(65_536)): ByteArray {
            val asciiName = IDN.toASCII(host.trim().trim('.'), IDN.USE_STD3_ASCII_RULES).lowercase(Locale.ROOT)
            require(asciiName.isNotEmpty() && asciiName.length <= 253)
            return ByteArrayOutputStream().apply {
                write16(id and 0xffff)
                write16(0x0100)
                write16(1)
                write16(0)
                write16(0)
                write16(0)
                for (label in asciiName.split('.')) {
                    val bytes = label.encodeToByteArray()
                    require(bytes.isNotEmpty() && bytes.size <= 63)
                    write(bytes.size)
                    write(bytes)
                }
                write(0)
                write16(if (useIPv6) 28 else 1)
                write16(1)
            }.toByteArray()
        }

        // Connection: close lets a response without Content-Length end at socket close, which
        // parseHTTPDNSResponse then accepts.
        fun buildDoHRequest(query: ByteArray, hostHeader: String): ByteArray {
            val header = "POST /dns-query HTTP/1.1\r\n" +
                "Host: $hostHeader\r\n" +
                "Content-Type: application/dns-message\r\n" +
                "Accept: application/dns-message\r\n" +
                "Content-Length: ${query.size}\r\n" +
                "Connection: close\r\n\r\n"
            return header.encodeToByteArray() + query
        }

        fun buildTCPDNSQuery(query: ByteArray): ByteArray? {
            if (query.size < DNS_HEADER_BYTES || query.size > MAX_DNS_MESSAGE_BYTES) return null
            // Two-byte big-endian length prefix; e.g. a 29-byte query is preceded by 0x00 0x1D.
            return byteArrayOf((query.size ushr 8).toByte(), query.size.toByte()) + query
        }

        // The first field tells the stream whether to stop reading; complete=false means more
        // bytes are needed.
        fun parseHTTPDNSResponse(raw: ByteArray, closed: Boolean): KLTailscaleHTTPDNSResponse {
            if (raw.size > MAX_HTTP_RESPONSE_BYTES) return KLTailscaleHTTPDNSResponse(true, null)
            val headerEnd = indexOf(raw, byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte()))
            // Without the blank line that ends the headers, the response is incomplete unless the
            // peer has closed.
            if (headerEnd < 0) return KLTailscaleHTTPDNSResponse(closed, null)
            val rawHeaders = String(raw, 0, headerEnd, Charsets.UTF_8).split("\r\n")
            val status = rawHeaders.firstOrNull()?.split(Regex("\\s+"))
            // Any status other than 200 ends the request with no body.
            if (status == null || status.size < 2 || status[1] != "200") {
                return KLTailscaleHTTPDNSResponse(true, null)
            }
            var contentLength: Int? = null
            var chunked = false
            for (line in rawHeaders.drop(1)) {
                val separator = line.indexOf(':')
                if (separator <= 0) continue
                val name = line.substring(0, separator).lowercase(Locale.ROOT)
                val value = line.substring(separator + 1).trim()
                when (name) {
                    "content-length" -> contentLength = value.toIntOrNull()
                    "transfer-encoding" -> chunked = value.equals("chunked", ignoreCase = true)
                }
            }
            // Chunked or negative-length bodies are rejected outright.
            if (chunked || contentLength?.let { it < 0 } == true) {
                return KLTailscaleHTTPDNSResponse(true, null)
            }
            val bodyStart = headerEnd + 4
            // With Content-Length, parsing waits for the full body and ignores any bytes beyond
            // it.
            contentLength?.let { length ->
                if (length > MAX_HTTP_RESPONSE_BYTES || raw.size - bodyStart < length) {
                    return KLTailscaleHTTPDNSResponse(closed, null)
                }
                val body = raw.copyOfRange(bodyStart, bodyStart + length)
                return KLTailscaleHTTPDNSResponse(true, body)
            }
            // Without Content-Length, the body runs to connection close; an empty body gives null.
            if (!closed) return KLTailscaleHTTPDNSResponse(false, null)
            val body = raw.copyOfRange(bodyStart, raw.size).takeIf { it.isNotEmpty() }
            return KLTailscaleHTTPDNSResponse(true, body)
        }

        // Example: the bytes 0x00 0x1D followed by 29 bytes give a complete 29-byte message. A
        // declared length below 12 is rejected as final.
        fun parseTCPDNSResponse(raw: ByteArray, closed: Boolean): KLTailscaleHTTPDNSResponse {
            if (raw.size < 2) return KLTailscaleHTTPDNSResponse(closed, null)
            val length = read16(raw, 0)
            if (length < DNS_HEADER_BYTES) return KLTailscaleHTTPDNSResponse(true, null)
            if (raw.size < 2 + length) return KLTailscaleHTTPDNSResponse(closed, null)
            return KLTailscaleHTTPDNSResponse(true, raw.copyOfRange(2, 2 + length))
        }

        fun parseDNSAnswers(message: ByteArray): KLTailscaleDNSAnswers {
            val empty = KLTailscaleDNSAnswers(emptyList(), -1L, rcode = -1)
            // Requires the response (QR) bit; a truncated message is treated as empty, with rcode
            // -1.
            if (message.size < 12 || (read16(message, 2) and 0x8000) == 0) return empty
            if ((read16(message, 2) and 0x0200) != 0) return empty
            val rcode = read16(message, 2) and 0x000f
            // A non-zero rcode is reported without answers; the caller decides
            // which rcodes count as negative answers.
            if (rcode != 0) return KLTailscaleDNSAnswers(emptyList(), -1L, rcode = rcode)
            val questionCount = read16(message, 4)
            val answerCount = read16(message, 6)
            // The counts are capped, so a hostile header cannot drive long loops.
            if (questionCount > 128 || answerCount > 4_096) return empty
            var offset = DNS_HEADER_BYTES
            repeat(questionCount) {
                // Each question is a name plus 4 bytes of type and class.
                offset = skipDNSName(message, offset) ?: return empty
                if (offset + 4 > message.size) return empty
                offset += 4
            }
            val answers = LinkedHashSet<String>()
            var minTTL = Long.MAX_VALUE
            repeat(answerCount) {
                offset = skipDNSName(message, offset) ?: return empty
                // Each record is a name followed by a fixed 10-byte part: type, class, TTL and
                // data length.
                if (offset + 10 > message.size) return empty
                val type = read16(message, offset)
                val dnsClass = read16(message, offset + 2)
                val ttl = read32Unsigned(message, offset + 4)
                val dataLength = read16(message, offset + 8)
                offset += 10
                if (offset + dataLength > message.size) return empty
                // Only class IN records of type A with 4 bytes or AAAA with 16 bytes are kept.
                // Other records, such as CNAMEs, are skipped and do not count toward the minimum
                // TTL.
                if (dnsClass == 1 && ((type == 1 && dataLength == 4) || (type == 28 && dataLength == 16))) {
                    runCatching {
                        InetAddress.getByAddress(message.copyOfRange(offset, offset + dataLength)).hostAddress
                    }.getOrNull()?.let {
                        answers += it
                        minTTL = minOf(minTTL, ttl)
                    }
                }
                offset += dataLength
            }
            return KLTailscaleDNSAnswers(
                addresses = answers.toList(),
                minTTLSeconds = if (answers.isEmpty()) -1L else minTTL
            )
        }

        // Returns the offset just past the name, or null. A compression pointer ends the name
        // after 2 bytes; its target is only bounds-checked, never followed. Label types 0x40 and
        // 0x80 are rejected, and at most 128 labels are read.
        private fun skipDNSName(message: ByteArray, start: Int): Int? {
            var offset = start
            var labels = 0
            while (offset < message.size && labels++ < 128) {
                val length = message[offset].toInt() and 0xff
                when (length and 0xc0) {
                    0 -> {
                        offset += 1
                        if (length == 0) return offset
                        if (length > 63 || offset + length > message.size) return null
                        offset += length
                    }
                    0xc0 -> {
                        if (offset + 1 >= message.size) return null
                        val target = ((length and 0x3f) shl 8) or (message[offset + 1].toInt() and 0xff)
                        return if (target < message.size) offset + 2 else null
                    }
                    else -> return null
                }
            }
            return null
        }

        private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
            if (needle.isEmpty()) return 0
            // When the haystack is shorter than the needle the range is empty, so the result is
            // -1.
            for (start in 0..haystack.size - needle.size) {
                if (needle.indices.all { haystack[start + it] == needle[it] }) return start
            }
            return -1
        }

        // Tests the TC bit of the flags word.
        internal fun isTruncated(message: ByteArray): Boolean =
            message.size >= DNS_HEADER_BYTES && (read16(message, 2) and 0x0200) != 0

        // Requires the same transaction ID, the response bit, exactly one question, and the same
        // question name (ignoring case) with the same type and class.
        internal fun messageAnswersQuery(message: ByteArray, query: ByteArray): Boolean {
            if (message.size < DNS_HEADER_BYTES || query.size < DNS_HEADER_BYTES) return false
            if (read16(message, 0) != read16(query, 0)) return false
            if ((read16(message, 2) and 0x8000) == 0 || read16(message, 4) != 1) return false
            val expected = questionOf(query) ?: return false
            val actual = questionOf(message) ?: return false
            return actual.second == expected.second && actual.first.equals(expected.first, ignoreCase = true)
        }

        // Returns the name and the value type shl 16 or class; e.g. A/IN gives 65537. Compression
        // pointers are not accepted here.
        private fun questionOf(message: ByteArray): Pair<String, Int>? {
            val labels = mutableListOf<String>()
            var offset = DNS_HEADER_BYTES
            while (offset < message.size && labels.size <= 127) {
                val length = message[offset].toInt() and 0xff
                when (length) {
                    0 -> {
                        if (offset + 5 > message.size) return null
                        return labels.joinToString(".") to (
                            (read16(message, offset + 1) shl 16) or read16(message, offset + 3)
                            )
                    }
                    in 1..63 -> {
                        if (offset + 1 + length > message.size) return null
                        labels += String(message, offset + 1, length, Charsets.US_ASCII)
                        offset += length + 1
                    }
                    else -> return null
                }
            }
            return null
        }

        // Only dotted quads with every octet in 0..255, or strings that contain a colon, reach the
        // lookup. The address family must match the input form. The result is Java's hostAddress
        // form, e.g. "fd00::1" becomes "fd00:0:0:0:0:0:0:1".
        private fun canonicalLiteralIP(value: String): String? {
            val octets = value.split('.')
            val ipv4 = octets.size == 4 && octets.all { octet ->
                octet.toIntOrNull()?.let { it in 0..255 } == true
            }
            if (!ipv4 && !value.contains(':')) return null
            return runCatching { InetAddress.getByName(value) }.getOrNull()
                ?.takeIf {
                    (!ipv4 || it.address.size == 4) &&
                        (!value.contains(':') || it.address.size == 16)
                }
                ?.hostAddress
        }

        // Big-endian unsigned 16-bit read, giving a value from 0 to 65,535.
        private fun read16(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

        // Read as a Long so that TTLs of 2^31 and above stay positive.
        private fun read32Unsigned(bytes: ByteArray, offset: Int): Long =
            ((bytes[offset].toLong() and 0xffL) shl 24) or
                ((bytes[offset + 1].toLong() and 0xffL) shl 16) or
                ((bytes[offset + 2].toLong() and 0xffL) shl 8) or
                (bytes[offset + 3].toLong() and 0xffL)

        // Writes the value big-endian, high byte first, using only its low 16 bits.
        private fun ByteArrayOutputStream.write16(value: Int) {
            write((value ushr 8) and 0xff)
            write(value and 0xff)
        }
    }
}
