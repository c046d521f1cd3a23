/*
 * Buffers outgoing datagrams until connected() sends them through internalWrite, or until
 * disconnect() drops them and reports each positive tag through delegate.didNotSendUDPTag. Each
 * queued record is limited by a per-adapter count and byte cap, and also takes a reservation from
 * the shared KLUDPResourceBudget that is released when the record is flushed or dropped. The
 * companion keeps a loop guard. It holds a cached snapshot of the proxy servers' listening ports
 * and this machine's IPs, refreshed on a serial queue once older than its TTL, along with kernel
 * listening ports that callers register. Together these decide whether a destination would reach
 * an operating-system listener or this machine.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleMemoryLimits
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocketDelegate
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import datagram.ReceivedDatagram
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

open class KLBaseUDPAdapter : KLUDPSocketDelegate {
    @Volatile
    open var underlyingProxyFactory: KLAdapterFactory? = null

    /**
     * Guards unsentRecords, unsentBytes and the udpDisconnected/isReady checks in write, connected
     * and disconnect, so queueing and flushing never interleave.
     */
    private val pendingLock = Any()

    @Volatile
    var isReady = false

    /**
     * Only disconnect sets this, and nothing here clears it, so every later write is dropped and
     * connected() returns early.
     */
    @Volatile
    private var udpDisconnected = false

    val isTerminated: Boolean
        get() = udpDisconnected

    open val relayClosed: Boolean
        get() = isTerminated

    open val relayClosedAtNanos: Long?
        get() = null

    open val requiresIPDestination: Boolean
        get() = false

    open fun maximumUnsentRecordCount(): Int {
        return KLUDPResourceBudget.defaultPendingRecordCount().toInt()
    }

    open fun maximumUnsentRecordBytes(): Long {
        return KLUDPResourceBudget.defaultPendingRecordBytes()
    }

    /**
     * The queuing cost of a record of the given length, as reserved by
     * reserveUnsentRecordBytes and released by releaseUnsentRecordBytes.
     */
    private fun accountedBytes(forLength: Int): Long {
        return KLTailscaleMemoryLimits.current.accountedQueuedBytesForLength(forLength)
    }

    /**
     * A false result makes write drop the datagram. Each successful reservation must be matched by
     * releaseUnsentRecordBytes with the same length, which connected and disconnect do for every
     * queued record.
     */
    open fun reserveUnsentRecordBytes(forLength: Int): Boolean {
        return KLUDPResourceBudget.sharedBudget().reservePendingCount(
            1,
            accountedBytes(forLength),
        )
    }

    open fun releaseUnsentRecordBytes(forLength: Int) {
        KLUDPResourceBudget.sharedBudget().releasePendingCount(
            1,
            accountedBytes(forLength),
        )
    }
    /**
     * Sum of accountedBytes for the queued records, not their raw lengths.
     */
    private var unsentBytes = 0L
    /**
     * The list is swapped for a fresh one rather than cleared, so the old list can be walked
     * outside pendingLock.
     */
    private var unsentRecords = mutableListOf<KLBaseUDPRecord>()

    open var name: String = "DIRECT"

    var delegate: KLUDPAdapterDelegate = KLUDPTunnelManager

    /**
     * The queue is detached under the lock, but budget releases and delegate callbacks run after
     * it is released, so delegate code never runs while pendingLock is held.
     */
    open fun disconnect() {
        val pending = synchronized(pendingLock) {
            if (udpDisconnected) return
            udpDisconnected = true
            isReady = false
            unsentRecords.also {
                unsentRecords = mutableListOf()
                unsentBytes = 0L
            }
        }
        pending.forEach {
            releaseUnsentRecordBytes(it.data.size)
            if (it.tag > 0) delegate.didNotSendUDPTag(it.tag)
        }
    }

    /**
     * Queued records are sent in arrival order, and each one's shared-budget reservation is
     * released just before its internalWrite. A repeat call, or a call after disconnect, does
     * nothing.
     */
    open fun connected() {
        val pending = synchronized(pendingLock) {
            if (udpDisconnected || isReady) return
            isReady = true
            unsentRecords.also {
                unsentRecords = mutableListOf()
                unsentBytes = 0L
            }
        }
        pending.forEach {
            releaseUnsentRecordBytes(it.data.size)
            internalWrite(it.data, it.fromHost, it.fromPort, it.toHost, it.toPort, it.tag)
        }
    }

    open fun internalWrite(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        // Override in subclasses to handle the data
    }

    fun write(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        // Until the adapter is ready, datagrams are queued within the count
        // and byte budgets; anything over budget, or after disconnect, is dropped.
        var dropped = false
        var queueFull = false
        val shouldSend = synchronized(pendingLock) {
            when {
                udpDisconnected -> {
                    dropped = true
                    false
                }
                !isReady -> {
                    val maximumCount = maximumUnsentRecordCount()
                    val maximumBytes = maximumUnsentRecordBytes()
                    val accounted = accountedBytes(data.size)
                    // The check is written as unsentBytes <= maximumBytes - accounted to avoid
                    // overflowing a sum. With a cap of 1000, 900 queued and 150 accounted, 900 <=
                    // 850 fails and the datagram is dropped. The shared reservation comes last, so
                    // nothing is reserved when a local limit already fails.
                    if (
                        unsentRecords.size < maximumCount &&
                        accounted <= maximumBytes &&
                        unsentBytes <= maximumBytes - accounted &&
                        reserveUnsentRecordBytes(data.size)
                    ) {
                        unsentRecords.add(KLBaseUDPRecord(data, fromHost, fromPort, toHost, toPort, tag))
                        unsentBytes += accounted
                    } else {
                        dropped = true
                        queueFull = true
                    }
                    false
                }
                else -> true
            }
        }
        // Sending happens outside pendingLock.
        if (shouldSend) {
            internalWrite(data, fromHost, fromPort, toHost, toPort, tag)
            return
        }
        if (dropped) {
            if (queueFull) {
                val level = KLLogLevel.Warning
                // Logs only when Warning passes the file log level and some log section is
                // enabled. The message is a lambda, so the string is built only when it is logged.
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "UDP adapter $name pending queue full; dropping datagram" }, level)
                }
            }
            // Only positive tags are reported back.
            if (tag > 0) delegate.didNotSendUDPTag(tag)
        }
    }

    override fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, address: ReceivedDatagram) {
        // Handle received data
    }

    /**
     * Only readiness is cleared. Later writes queue again until connected() runs, rather than
     * being dropped as they are after disconnect.
     */
    override fun udpSocketDidClose(socket: KLUDPSocket, error: Error?) {
        isReady = false
    }

    companion object {
        /**
         * Address families form a bitmask, and FAMILY_BOTH is 3.
         */
        const val FAMILY_IPV4 = 1
        const val FAMILY_IPV6 = 2
        const val FAMILY_BOTH = FAMILY_IPV4 or FAMILY_IPV6

        /**
         * A null host means the listener is bound to every address of its families.
         */
        data class ListeningRegistration(
            val families: Int,
            val host: String?,
        )

        private val loopGuardLock = Any()
        private val loopGuardQueue by lazy { KLSerialQueue("KLUDPLoopGuard") }
        @Volatile private var loopGuardWildcardPorts = emptySet<Int>()
        @Volatile private var loopGuardPortHosts = emptyMap<Int, Set<String>>()
        @Volatile private var loopGuardLocalIPs = emptySet<String>()

        /**
         * -1 means the snapshot has never been built, which forces the first refresh.
         */
        private var loopGuardRefreshedAt = -1f

        /**
         * Set while a refresh is queued or running, so at most one refresh is dispatched at a
         * time.
         */
        private var loopGuardRefreshing = false

        /**
         * Returns a canonical concrete IP, or null for a blank host, "*", a non-IP name or an
         * any-local address such as 0.0.0.0. Null is treated as a wildcard bind. If the address
         * lookup throws, getOrDefault(true) also yields null.
         */
        private fun namedBindAddress(host: String?) = host
            ?.takeIf(String::isNotBlank)
            ?.takeIf { it.trim() != "*" }
            ?.let(KLUDPFlowKey::canonicalHost)
            ?.takeIf { KLUtils.isIP(it) }
            ?.takeIf { runCatching { InetAddress.getByName(it).isAnyLocalAddress }.getOrDefault(true).not() }

        private val registeredListeningPorts =
            ConcurrentHashMap<Int, List<ListeningRegistration>>()

        private fun recordLoopGuardEndpoint(
            wildcardPorts: MutableSet<Int>,
            portHosts: MutableMap<Int, MutableSet<String>>,
            port: Int,
            bindAddress: String?,
        ) {
            // Ports of zero or below are ignored.
            if (port <= 0) return
            val host = namedBindAddress(bindAddress)
            if (host == null) {
                wildcardPorts.add(port)
            } else {
                portHosts.getOrPut(port, ::mutableSetOf).add(host)
            }
        }

        /**
         * The refresh is asynchronous, so the caller keeps reading the current snapshot, which is
         * empty before the first refresh completes.
         */
        private fun refreshLoopGuardIfStale() {
            val now = KLTimerManager.getTime()
            val shouldRefresh = synchronized(loopGuardLock) {
                if (loopGuardRefreshing) {
                    false
                } else if (loopGuardRefreshedAt >= 0f &&
                    now - loopGuardRefreshedAt <= LOOP_GUARD_TTL_SECONDS
                ) {
                    false
                } else {
                    loopGuardRefreshing = true
                    true
                }
            }
            if (!shouldRefresh) return
            loopGuardQueue.dispatch {
                refreshLoopGuardNow()
            }
        }

        /**
         * New collections are built privately and then published by swapping the volatile
         * references under the lock, so a reader sees either the whole old set or the whole new
         * one. The timestamp is taken after the work is done.
         */
        private fun refreshLoopGuardNow() {
            val wildcardPorts = mutableSetOf<Int>()
            val portHosts = mutableMapOf<Int, MutableSet<String>>()
            val proxyManager = KLProxyServerManager
            recordLoopGuardEndpoint(
                wildcardPorts,
                portHosts,
                proxyManager.socksPort(),
                proxyManager.socksInterface(),
            )
            recordLoopGuardEndpoint(
                wildcardPorts,
                portHosts,
                proxyManager.httpPort(),
                proxyManager.httpInterface(),
            )
            val localIPs = mutableSetOf<String>()
            // Local addresses are canonicalised and empty results removed so they compare equal to
            // canonicalHost output.
            KLSystemNetwork.currentLocalIPAddresses()
                .mapTo(localIPs) { KLUDPFlowKey.canonicalHost(it) }
                .removeIf(String::isEmpty)
            synchronized(loopGuardLock) {
                loopGuardWildcardPorts = wildcardPorts
                loopGuardPortHosts = portHosts
                loopGuardLocalIPs = localIPs
                loopGuardRefreshedAt = KLTimerManager.getTime()
                loopGuardRefreshing = false
            }
        }

        /** Register a tunnel-owned listener hosted directly by the kernel. */
        fun registerKernelListeningPort(
            port: Int,
            families: Int = FAMILY_BOTH,
            bindAddress: String? = null,
        ) {
            if (port <= 0) return
            // Registrations are appended, and duplicates stay as separate entries, so each
            // register call needs its own unregister.
            registeredListeningPorts.merge(
                port,
                listOf(ListeningRegistration(families, namedBindAddress(bindAddress))),
            ) { old, added -> old + added }
        }

        fun unregisterKernelListeningPort(
            port: Int,
            families: Int = FAMILY_BOTH,
            bindAddress: String? = null,
        ) {
            if (port <= 0) return
            val registration = ListeningRegistration(families, namedBindAddress(bindAddress))
            // Removes one matching entry. If none matches, the index falls back to 0 and the
            // port's first registration is removed. An empty result returns null, which deletes
            // the key.
            registeredListeningPorts.computeIfPresent(port) { _, current ->
                val index = current.indexOf(registration).takeIf { it >= 0 } ?: 0
                (current.take(index) + current.drop(index + 1)).ifEmpty { null }
            }
        }

        fun addressFamilyOf(host: String) =
            if (KLUDPFlowKey.canonicalHost(host).contains(':')) {
                FAMILY_IPV6
            } else {
                FAMILY_IPV4
            }

        /**
         * Whether this concrete destination would be delivered to a listener
         * owned by the operating system rather than the tunnel.
         */
        fun isKernelListeningEndpointHost(host: String?, port: Int): Boolean {
            // The host gets an exact match against proxy hosts or registrations first. If the port
            // is not a proxy wildcard port, a registered wildcard must cover the host's family, or
            // the result is false. For example, with port 53 registered IPv4-only and host "::1",
            // 2 and 1 is 0, giving false. An unregistered port also yields families 0 and false.
            // Only after these checks does the answer depend on whether the host is this machine.
            if (port <= 0 || host.isNullOrEmpty()) return false
            refreshLoopGuardIfStale()
            val canonicalHost = KLUDPFlowKey.canonicalHost(host)
            val registrations = registeredListeningPorts[port].orEmpty()
            if (loopGuardPortHosts[port]?.contains(canonicalHost) == true ||
                registrations.any {
                    it.host == canonicalHost
                }
            ) {
                return true
            }
            if (port !in loopGuardWildcardPorts) {
                val wildcardFamilies = registrations.fold(0) { old, registration ->
                    if (registration.host == null) old or registration.families else old
                }
                if (addressFamilyOf(host) and wildcardFamilies == 0) {
                    return false
                }
            }
            return isLocalMachineHost(host)
        }

        /** Whether a destination is this machine: loopback, wildcard, tunnel or a local interface address. */
        fun isLocalMachineHost(host: String?): Boolean {
            // Only IP literals pass, so InetAddress.getByName parses rather than resolves. The
            // host counts as local if it is loopback, any-local, in the tunnel range, or in the
            // cached local IPs.
            if (host.isNullOrEmpty()) return false
            val canonicalHost = KLUDPFlowKey.canonicalHost(host)
            if (!KLUtils.isIP(canonicalHost)) return false
            val address = runCatching { InetAddress.getByName(canonicalHost) }.getOrNull()
            return address != null && (address.isLoopbackAddress || address.isAnyLocalAddress) ||
                KLNetworkUtils.isTUNIP(canonicalHost) ||
                run {
                    refreshLoopGuardIfStale()
                    loopGuardLocalIPs.contains(canonicalHost)
                }
        }

        /** Whether this is specifically the tunnel's private address space. */
        fun isTunnelInternalHost(host: String?): Boolean {
            if (host.isNullOrEmpty()) return false
            val canonicalHost = KLUDPFlowKey.canonicalHost(host)
            return KLNetworkUtils.isTUNIP(canonicalHost)
        }

        internal fun refreshLoopGuardNowForTesting() {
            // Marks a refresh as in progress so that the synchronous refresh clears the flag as a
            // normal one would.
            synchronized(loopGuardLock) { loopGuardRefreshing = true }
            refreshLoopGuardNow()
        }

        /**
         * Clears both the cached snapshot and all registered kernel ports.
         */
        internal fun resetLoopGuardForTesting() {
            synchronized(loopGuardLock) {
                loopGuardWildcardPorts = emptySet()

                loopGuardPortHosts = emptyMap()
                loopGuardLocalIPs = emptySet()
                loopGuardRefreshedAt = -1f
                loopGuardRefreshing = false
            }
            registeredListeningPorts.clear()
        }

        /**
         * Snapshot lifetime, in KLTimerManager.getTime() units.
         */
        private const val LOOP_GUARD_TTL_SECONDS = 2f
    }
}
