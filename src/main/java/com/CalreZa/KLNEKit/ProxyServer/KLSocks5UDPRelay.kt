/*
 * Runs a SOCKS5 UDP relay. It admits datagrams only from hosts that registered a UDP ASSOCIATE,
 * parses the SOCKS5 UDP header, and forwards the payload through KLUDPTunnelManager under a relay
 * port that stands for one client source endpoint. Replies come back through didReceive, keyed by
 * that relay port, and are wrapped in a SOCKS5 header before being sent to the client.
 * Associations live in per-host buckets under associationLock. Flows live in flowStore, and
 * released relay ports are tombstoned under releasedLock so they are not reused too soon. start()
 * must run before any traffic arrives, and stop() undoes it.
 */
package com.CalreZa.KLNEKit.ProxyServer

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.ProxySocket.KLSocks5ProxySocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManagerDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils

import datagram.ReceivedDatagram

import java.lang.ref.WeakReference
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * SOCKS5 UDP relay. Datagrams from clients with a UDP ASSOCIATE are forwarded through the
 * tunnel; source ports that were not declared are learned per association.
 */
class KLSocks5UDPRelay(private val host: String) : KLUDPListenerDelegate, KLUDPTunnelManagerDelegate,
    KLTimerDelegate {

    /**
     * Bound by start() to an ephemeral port on bindHost(). It receives client datagrams and sends
     * every reply to clients.
     */
    private val listener = KLUDPListener()
    /**
     * Cursor of the round-robin relay port allocator. It is advanced before each candidate, so the
     * first port tried is 1. Past 65535 it wraps to FIRST_LOCAL_PORT_AFTER_WRAP, so ports below
     * 1024 are tried only before the first wrap.
     */
    internal var localPortCount = 0
    /**
     * Time source for Association.lastActiveTime. It is replaceable because it is an internal var.
     */
    internal var clock: () -> Float = { KLTimerManager.getTime() }
    /**
     * Guards both the associations map and every Association.learnedPorts set.
     */
    private val associationLock = Any()
    /**
     * Maps a canonical host key to associations in registration order, oldest first. One
     * association can sit in two buckets, one for each entry in its hosts.
     */
    private val associations = HashMap<String, MutableList<Association>>()
    /**
     * Holds one session per client source endpoint, and each session owns a relay port. The store
     * allows at most 256 sessions, each with a 60-second idle timeout. Every removal, whether
     * idle, explicit or from stop(), tombstones the session's relay port.
     */
    internal val flowStore = KLUDPFlowStore("socks5-relay").apply {
        maximumSessions = 256
        idleTimeoutSec = 60L
        onRemoval = { session, _ -> tombstoneLocalPort(session.localPort) }
    }
    /**
     * Set only while udpListenerDidReceiveData writes into the tunnel. If fillRelayClient runs on
     * the same thread during that write, it can match the flow by relay port without a store
     * lookup.
     */
    private val forwardingFlow = ThreadLocal<KLUDPFlowSession?>()

    // Tombstones make a released internal relay port unavailable for the whole flow
    // idle timeout.
    private val releasedLock = Any()
    /**
     * Maps a relay port to its release time on releaseClock. tombstoneLocalPort re-inserts each
     * port at the end, so iteration runs from the oldest release. Pruning and the exhaustion
     * marker rely on that order.
     */
    private val releasedLocalPorts = LinkedHashMap<Int, Double>()
    /**
     * Throttles pruneReleasedLocalPorts to at most one sweep per second of releaseClock.
     */
    private var lastReleasedPortPrune: Double? = null
    /**
     * Set after a full scan finds no free port. It holds the oldest tombstone that has not
     * expired. Until that tombstone is older than the idle timeout, allocateLocalPort returns 0
     * without scanning. It stays null when no tombstone is young, for example when every port is
     * held by a live session.
     */
    private var exhaustedSinceRelease: Double? = null
    /**
     * Tombstones use this monotonic clock in seconds; flow idle times use KLTimerManager.getTime().
     */
    internal var releaseClock: () -> Double = { System.nanoTime().toDouble() / 1_000_000_000.0 }
    /**
     * Counts the full port scans that allocateLocalPort starts.
     */
    internal var fullScansForTesting = 0
    // Address family bitmask: 1 = IPv4, 2 = IPv6.
    @Volatile
    private var registeredFamilies = 3
    /**
     * The host passed when the port was registered in start(), kept so that stop() unregisters
     * with the same values.
     */
    @Volatile
    private var registeredHost: String? = null

    /**
     * A locally admitted association. `hosts` holds the control connection's host and,
     * if given, the declared UDP source host; the association is listed under each of them.
     */
    class Association(
        owner: Any,
        val declaredPort: Int,
        lastActiveTime: Float,
        val hosts: List<String>,
        val inboundUser: String?,
        val inboundPort: Int
    ) {
        /**
         * Held weakly, so an association dies once its owner is collected. Dead entries are
         * skipped on lookup and pruned by register and unregister.
         */
        private val ownerRef = WeakReference(owner)

        /**
         * Measured in clock() units. admitAndTouch refreshes it for every live association that
         * owns a datagram's source port.
         */
        @Volatile
        var lastActiveTime = lastActiveTime

        /**
         * Source ports admitted for this association besides the declared one, oldest
         * first; capped at LEARNED_PORT_LIMIT.
         */
        val learnedPorts = LinkedHashSet<LearnedPort>()

        val owner: Any?
            get() = ownerRef.get()

        val isDead: Boolean
            get() = ownerRef.get() == null

        /**
         * Compares by identity, so an owner that is equal but a different object does not match.
         */
        fun isHeldBy(owner: Any): Boolean = ownerRef.get() === owner

        /** A declared port of zero accepts any source port. */
        fun ownsPort(host: String, port: Int): Boolean {
            // Example: with declaredPort 5000, port 5000 matches. Port 6000 matches only after
            // LearnedPort(host, 6000) has been learned. With declaredPort 0, every port matches.
            return declaredPort == 0 || declaredPort == port ||
                LearnedPort(host, port) in learnedPorts
        }
    }

    /**
     * Includes the host key, so a learned port is tied to the bucket it was learned under.
     */
    data class LearnedPort(val host: String, val port: Int)

    /**
     * Null until the listener is bound.
     */
    val port: Int?
        get() = listener.localPort

    val boundHost: String?
        get() = listener.localHost

    /**
     * Looks in the bucket of the canonical host key and returns the active time of the first
     * association held by this owner. It returns null for an empty key or when no association
     * matches.
     */
    fun associationActiveTime(clientHost: String, owner: Any): Float? {
        val key = associationKey(clientHost)
        if (key.isEmpty()) {
            return null
        }
        synchronized(associationLock) {
            return associations[key]?.firstOrNull { it.isHeldBy(owner) }?.lastActiveTime
        }
    }

    /**
     * True when any live association, of any owner, is listed under the host's key.
     */
    internal fun hasAssociation(clientHost: String, port: Int): Boolean {
        val key = associationKey(clientHost)
        if (key.isEmpty()) {
            return false
        }
        synchronized(associationLock) {
            val candidates = associations[key] ?: return false
            return candidates.any { !it.isDead }
        }
    }

    /**
     * Registers a UDP ASSOCIATE of [owner] from [clientHost]. A client port outside
     * 1..65535 is treated as undeclared (0), which accepts any source port.
     */
    fun registerAssociation(
        clientHost: String,
        clientPort: Int,
        owner: Any,
        declaredHost: String? = null,
        inboundUser: String? = null,
        inboundPort: Int = 0
    ) {
        val key = associationKey(clientHost)
        // An empty canonical key registers nothing.
        if (key.isEmpty()) {
            return
        }
        // Example: a client port of 70000 or 0 becomes 0, which accepts any source port.
        val declaredPort = if (clientPort in 1..65535) clientPort else 0
        // Non-null only for a concrete IP that differs from the control host. That host then gets
        // its own bucket, so datagrams from it are admitted.
        val sourceHost = declaredSourceHost(declaredHost, key)
        val association = Association(
            owner = owner,
            declaredPort = declaredPort,
            lastActiveTime = clock(),
            hosts = listOfNotNull(key, sourceHost),
            inboundUser = inboundUser?.takeIf { it.isNotEmpty() },
            inboundPort = if (inboundPort in 1..65535) inboundPort else 0
        )
        // Size of the control host's bucket after the append, used only for the log line.
        var activeForKey = 0
        synchronized(associationLock) {
            for (bucketKey in association.hosts) {
                val values = associations.getOrPut(bucketKey) { mutableListOf() }
                // Dead entries in each bucket are dropped before appending, so buckets do not keep
                // associations whose owners are gone.
                values.removeAll { it.isDead }
                // Appending keeps each bucket oldest first. The reverse scan in admitAndTouch
                // relies on that to prefer the newest association.
                values.add(association)
                if (bucketKey == key) {
                    activeForKey = values.size
                }
            }
        }
        val level = KLLogLevel.Verbose
        // The message lambda is evaluated only when verbose file logging is enabled and logging is
        // not switched off.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                // Caps the logged declared host at 64 characters.
                val shown = KLLogManager.boundedString(declaredHost ?: "", 64)
                val annotation = if (sourceHost != null) " (admitted as a source)" else ""
                "SOCKS5 UDP: association opened client=$key declared=$shown:$declaredPort$annotation live=$activeForKey"
            }, level)
        }
    }

    fun unregisterAssociation(clientHost: String, owner: Any) {
        val key = associationKey(clientHost)
        if (key.isEmpty()) {
            return
        }
        // Per host: 0 when no association is left, the declared port of a released
        // association, or -1 which releases no flows.
        val releases = LinkedHashMap<String, Int>()
        synchronized(associationLock) {
            // An unknown host key returns without logging or releasing anything.
            val candidates = associations[key] ?: return
            // Iterates over a copy because the removals below change this same bucket list.
            for (association in candidates.toList()) {
                // Dead associations found along the way are removed from all of their buckets, but
                // they add no release entry.
                if (association.isDead) {
                    for (bucketKey in association.hosts) {
                        val values = associations[bucketKey] ?: continue
                        values.removeAll { it === association }
                        if (values.isEmpty()) {
                            associations.remove(bucketKey)
                        }
                    }
                    continue
                }
                // Associations of other owners stay registered.
                if (!association.isHeldBy(owner)) {
                    continue
                }
                for (bucketKey in association.hosts) {
                    val values = associations[bucketKey]
                    values?.removeAll { it === association }
                    // Starts from the value recorded so far for this bucket, or from -1 when
                    // nothing is recorded.
                    var releasedPort = releases[bucketKey] ?: -1
                    // Once the bucket is empty, 0 is recorded, and it overrides any port recorded
                    // earlier. Example: A(declared 5000) is alone in the bucket, so releasing it
                    // records 0.
                    if (values.isNullOrEmpty()) {
                        associations.remove(bucketKey)
                        releasedPort = 0
                    } else if (releasedPort == -1 && association.declaredPort != 0) {
                        releasedPort = association.declaredPort
                    }
                    releases[bucketKey] = releasedPort
                }
            }
        }
        // Logging and flow release run after associationLock is released, so flow-store removals
        // and their tombstoning never run while that lock is held.
        for ((bucketKey, releasedPort) in releases) {
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "SOCKS5 UDP: association closed client=$key host=$bucketKey release=$releasedPort"
                }, level)
            }
            if (releasedPort >= 0) {
                releaseFlowsForClient(bucketKey, releasedPort)
            }
        }
    }

    internal fun bindHost(): String {
        val trimmed = host.trim()
        if (trimmed.isEmpty() || trimmed == "*" || trimmed == "0.0.0.0" || trimmed == "::") {
            return "0.0.0.0"
        }
        return trimmed
    }

    fun start() {
        // Does nothing while the listener is open, so calling start twice is harmless.
        if (!listener.isClosed) {
            return
        }
        listener.delegate = this
        listener.bindToPort(0, bindHost())

        // Computed after binding because it reads the listener's bound host.
        registeredFamilies = listeningFamilies()
        registeredHost = listener.localHost

        listener.localPort?.let {
            // Registers with the same family mask and host that stop() later passes to unregister.
            KLBaseUDPAdapter.registerKernelListeningPort(it, registeredFamilies, registeredHost)
        }
        KLUDPTunnelManager.socks5Delegate = this
        KLTimerManager.register(this)
    }

    fun stop() {
        // The timer is unregistered first, so no idle sweep runs while teardown is in progress.
        KLTimerManager.unregister(this)
        if (KLUDPTunnelManager.socks5Delegate === this) {
            KLUDPTunnelManager.socks5Delegate = null
        }
        // The port is read and unregistered before the listener is closed.
        listener.localPort?.let {
            KLBaseUDPAdapter.unregisterKernelListeningPort(it, registeredFamilies, registeredHost)
        }
        listener.delegate = null
        listener.close()
        synchronized(associationLock) {
            associations.clear()
        }
        // Each removed flow also tombstones its relay port through the store's onRemoval.
        flowStore.removeAllFlows()
    }

    /** Address families the bound listener serves; an IPv6 wildcard serves both. */
    private fun listeningFamilies(): Int {
        val address = listener.localHost
            ?.let { KLUDPFlowKey.canonicalHost(it) }
            ?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
        if (address == null || (address.isAnyLocalAddress && address is Inet6Address)) {
            return 3
        }
        return if (address is Inet6Address) 2 else 1
    }

    /**
     * Allocates a local port which is not active and has not been used by another flow
     * during the flow idle interval. Returns 0 when no such port is free.
     */
    internal fun allocateLocalPort(): Int {
        // Tombstones and the exhaustion marker use releaseClock seconds, compared against
        // idleTimeoutSec.
        val now = releaseClock()
        val timeout = flowStore.idleTimeoutSec
        synchronized(releasedLock) {
            // Example: with the marker set at 100 and a timeout of 60, every call before 160
            // returns 0 without scanning.
            exhaustedSinceRelease?.let {
                if (now - it < timeout) {
                    return 0
                }
                // The exhaustion marker has expired, so perform one fresh scan.
                exhaustedSinceRelease = null
            }
        }
        // Old tombstones are pruned before the scan, so the map stays small.
        pruneReleasedLocalPorts(now)
        fullScansForTesting++
        repeat(65536) {
            localPortCount++
            if (localPortCount > 65535) {
                localPortCount = FIRST_LOCAL_PORT_AFTER_WRAP
            }
            val port = localPortCount
            // A port held by a live session is skipped.
            if (flowStore.sessionForLocalPort(port) != null) {
                return@repeat
            }
            val released = synchronized(releasedLock) {
                releasedLocalPorts[port]
            }
            // Example: a port released at 100 is skipped at 130 with a timeout of 60, and becomes
            // usable at 161.
            if (released != null && now - released < timeout) {
                return@repeat
            }
            return port
        }
        synchronized(releasedLock) {
            // Records the oldest tombstone that has not expired, because its expiry is the
            // earliest moment a port can come free.
            exhaustedSinceRelease = releasedLocalPorts.values.firstOrNull { now - it < timeout }
        }
        return 0
    }

    private fun pruneReleasedLocalPorts(now: Double) {
        val timeout = flowStore.idleTimeoutSec
        // Does nothing when the map is empty, or when the last sweep was less than a second ago.
        synchronized(releasedLock) {
            if (releasedLocalPorts.isEmpty()) {
                return
            }
            lastReleasedPortPrune?.let {
                if (now - it < 1.0) {
                    return
                }
            }
            lastReleasedPortPrune = now
            val expired = releasedLocalPorts.values.iterator()
            while (expired.hasNext()) {
                // Entries are ordered oldest first, so the sweep stops at the first one that has
                // not expired.
                if (now - expired.next() >= timeout) {
                    expired.remove()
                } else {
                    break
                }
            }
        }
    }

    override fun udpListenerDidClose(listener: KLUDPListener, error: Error?) {
        // A close without an error is not logged.
        if (error != null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "SOCKS5 UDP relay closed: ${error.message}" }, level)
            }
        }
    }

    override fun didReceive(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int) {
        // Replies coming from a kernel listening endpoint are dropped, with a warning logged at
        // most once every DROP_LOG_INTERVAL_SECONDS.
        if (KLBaseUDPAdapter.isKernelListeningEndpointHost(fromHost, fromPort)) {
            if (KLLogManager.shouldLogWarningForKey("socks5-udp-loop-reply", DROP_LOG_INTERVAL_SECONDS)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "SOCKS5 UDP: dropped a reply from a kernel listening endpoint: $fromHost:$fromPort"
                    }, level)
                }
            }
            return
        }
        // Ordinary UDP returns are uniquely keyed by the internal relay port.
        val session = flowStore.sessionForLocalPort(toPort)
        if (session == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "No SOCKS5 UDP client for relay port $toPort" }, level)
            }
            return
        }
        // Sessions without relay state are ignored.
        val state = session.protocolState as? RelayFlowState ?: return
        // Refreshes the flow's idle time in whole seconds of the timer clock.
        flowStore.touchSession(session, KLTimerManager.getTime().toLong())
        // The reply goes to the client's original source endpoint, and its SOCKS5 header names the
        // responder as fromHost and fromPort.
        writeResponse(data, fromHost, fromPort, state.fromHost, state.fromPort)
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "SOCKS5 UDP response $fromHost:$fromPort -> ${state.fromHost}:${state.fromPort} ${data.size} bytes"
            }, level)
        }
    }

    /**
     * Called by the tunnel manager for a relay port. It fills the connect session with the client
     * endpoint, the association's inbound user and port, and, when the owner is a
     * KLSocks5ProxySocket, its process name and path. It stops at the first piece of data that is
     * missing.
     */
    override fun fillRelayClient(relayPort: Int, session: KLConnectSession) {
        if (relayPort <= 0) {
            return
        }
        // The flow being forwarded on this thread is preferred when its port matches, and the
        // store is asked otherwise.
        val flow = forwardingFlow.get()?.takeIf { it.localPort == relayPort }
            ?: flowStore.sessionForLocalPort(relayPort)
            ?: return
        val key = flow.key
        // A flow key with an empty source host fills nothing.
        val sourceHost = key.sourceHost.takeIf { it.isNotEmpty() } ?: return
        session.clientSourceIP = KLUtils.compressedIPAddress(sourceHost)
        session.clientSourcePort = key.sourcePort
        val state = flow.protocolState as? RelayFlowState ?: return
        // A flow without an association still gets the client source address and port filled in.
        val association = state.association ?: return
        session.inboundUser = association.inboundUser
        session.proxyPort = association.inboundPort
        val owner = association.owner as? KLSocks5ProxySocket ?: return
        owner.associationProcess?.let { (process, path) ->
            session.processName = process
            session.processPath = path
        }
    }

    private fun writeResponse(
        payload: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int
    ) {
        // Prepends the three zero bytes for RSV, RSV and FRAG, then the address and port built by
        // socks5PacketHeader, then the payload.
        val header = SOCKS5_UDP_HEADER + KLNetworkUtils.socks5PacketHeader(fromHost, fromPort)
        listener.sendDataTo(toHost, toPort, header + payload)
    }

    override fun onSecondPassed(time: Float) {
        // Evicts flows idle as of this timer second. Each eviction tombstones its relay port.
        flowStore.removeIdleFlowsAsOf(time.toLong())
    }

    /**
     * Parses one SOCKS5 UDP datagram from an associated client and forwards it through the
     * tunnel; DNS queries to fake-DNS destinations are answered by the DNS manager.
     */
    override fun udpListenerDidReceiveData(
        listener: KLUDPListener,
        data: ByteArray?,
        fromEndpoint: ReceivedDatagram
    ) {
        // Null data and non-inet sources are dropped without logging.
        data ?: return
        val socketAddress = fromEndpoint.socketAddress as? InetSocketAddress ?: return
        val fromHost = socketAddress.address?.hostAddress ?: return
        val fromPort = socketAddress.port
        // Admission is checked before parsing, so datagrams from unassociated sources are never
        // parsed. The drop warning is rate-limited per key.
        val association = admitAndTouch(fromHost, fromPort) ?: run {
            if (KLLogManager.shouldLogWarningForKey("socks5-udp-unassociated", DROP_LOG_INTERVAL_SECONDS)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "SOCKS5 UDP: dropped a datagram from a source with no UDP ASSOCIATE: $fromHost:$fromPort"
                    }, level)
                }
            }
            return
        }
        // Malformed datagrams are dropped. parseDatagram logs some of the reasons.
        val datagram = parseDatagram(data, "$fromHost:$fromPort") ?: return
        val toHost = datagram.toHost
        val toPort = datagram.toPort
        val payload = datagram.payload
        val verbose = KLLogLevel.Verbose
        if (verbose.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "SOCKS5 UDP $fromHost:$fromPort -> $toHost:$toPort ${payload.size} bytes"
            }, verbose)
        }

        // A DNS query to a fake-DNS destination is answered locally, so the loop check is skipped
        // for it.
        val isDNS = KLFakeDNSManager.needFakeDNS(toHost, toPort) &&
            KLDNSManager.looksLikeDNSQuery(payload)
        if (!isDNS) {
            // Destinations that would loop back into the relay are dropped, with the warning
            // rate-limited.
            destinationLoopReason(toHost, toPort, datagram.isDomain)?.let { reason ->
                if (KLLogManager.shouldLogWarningForKey("socks5-udp-loop", DROP_LOG_INTERVAL_SECONDS)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "SOCKS5 UDP: dropped a datagram that would loop: $toHost:$toPort ($reason)"
                        }, level)
                    }
                }
                return
            }
        }

        val currentTime = KLTimerManager.getTime().toLong()
        // The flow key has a blank destination, so one client source endpoint shares one relay
        // port across all of its destinations.
        val key = clientFlowKey(fromHost, fromPort)
        var session = flowStore.existingSessionForKey(key)
        if (session != null) {
            flowStore.touchSession(session, currentTime)
            // Rebind the flow to the association that admitted this datagram.
            val current = session.protocolState as? RelayFlowState
            // Only the association is replaced. The client endpoint that replies go to stays the
            // same.
            if (current != null && current.association !== association) {
                session.protocolState = RelayFlowState(current.fromHost, current.fromPort, association)
            }
        } else {
            val relayPort = allocateLocalPort()
            // 0 means no relay port is free, and the datagram is dropped.
            if (relayPort == 0) {
                if (KLLogManager.shouldLogWarningForKey("socks5-udp-ports-exhausted", DROP_LOG_INTERVAL_SECONDS)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "SOCKS5 UDP: local port space exhausted, dropping new session"
                        }, level)
                    }
                }
                return
            }
            // May return null when the store refuses a new session, and the datagram is then
            // dropped.
            session = flowStore.sessionForKey(key, relayPort, currentTime)
            if (session != null) {
                session.protocolState = RelayFlowState(fromHost, fromPort, association)
            } else {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "SOCKS5 UDP relay refused a new flow: budget exhausted" }, level)
                }
                return
            }
        }

        val relayPort = session.localPort
        if (isDNS) {
            // The DNS answer is written back as if it came from the queried destination.
            KLDNSManager.query(payload, fromHost, fromPort) { response ->
                writeResponse(response, toHost, toPort, fromHost, fromPort)
            }
            return
        }

        // Domain destinations use the IPv4 constant, because isIPv6 is set only for ATYP 4.
        val magicHost = if (datagram.isIPv6) SOCKS5_UDP_MAGIC_IPV6 else SOCKS5_UDP_MAGIC_IPV4
        // Set just for the write and cleared in finally, even when the write throws.
        forwardingFlow.set(session)
        try {
            if (datagram.isDomain) {
                KLUDPTunnelManager.writeToDomain(payload, magicHost, relayPort, toHost, toPort)
            } else {
                KLUDPTunnelManager.writeToHost(payload, magicHost, relayPort, toHost, toPort)
            }
        } finally {
            forwardingFlow.remove()
        }
    }

    /** Admits a source port of a client host with a live association and refreshes its activity. */
    private fun admitAndTouch(clientHost: String, port: Int): Association? {
        // An empty host key, no bucket, or no live candidate returns null, which rejects the
        // datagram.
        val key = associationKey(clientHost)
        if (key.isEmpty()) {
            return null
        }
        val now = clock()
        val learnedPort = LearnedPort(key, port)
        synchronized(associationLock) {
            val candidates = associations[key] ?: return null
            var owned = false
            var owner: Association? = null
            var learnedTarget: Association? = null
            // First pass: owner becomes the last live candidate, and learnedTarget the last live
            // candidate with no learned ports. owned records whether any live candidate already
            // accepts this port.
            for (candidate in candidates) {
                if (candidate.isDead) {
                    continue
                }
                if (candidate.learnedPorts.isEmpty()) {
                    learnedTarget = candidate
                }
                if (candidate.ownsPort(key, port)) {
                    owned = true
                }
                owner = candidate
            }
            if (owner == null) {
                return null
            }
            // A port no live association owns yet is learned by an association without
            // learned ports, otherwise by the last live one.
            if (!owned && port in 1..65535) {
                val targetAssociation = learnedTarget ?: owner
                // At LEARNED_PORT_LIMIT (64), the oldest learned port is evicted first.
                if (targetAssociation.learnedPorts.size >= LEARNED_PORT_LIMIT) {
                    targetAssociation.learnedPorts.remove(targetAssociation.learnedPorts.first())
                }
                targetAssociation.learnedPorts += learnedPort
                val level = KLLogLevel.Verbose
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "SOCKS5 UDP: client $key sends from port $port, not the declared ${targetAssociation.declaredPort}; admitted"
                    }, level)
                }
            }
            var result: Association? = null
            var learnedOwner: Association? = null
            var anonymous: Association? = null
            // Second pass runs from newest to oldest, touching every candidate that owns the port.
            // It prefers an exact declared match, then a learned match, then an undeclared
            // association, then owner. Example: [A(5000)] with port 6000: 6000 is learned into A,
            // and A is returned. Example: [A(5000), B(0)] with port 6000: B already owns it,
            // nothing is learned, and B is returned as the undeclared match.
            for (candidate in candidates.asReversed()) {
                if (candidate.isDead) {
                    continue
                }
                if (candidate.ownsPort(key, port)) {
                    candidate.lastActiveTime = now
                }
                if (result == null && candidate.declaredPort != 0 && candidate.declaredPort == port) {
                    result = candidate
                }
                if (learnedOwner == null && learnedPort in candidate.learnedPorts) {
                    learnedOwner = candidate
                }
                if (anonymous == null && candidate.declaredPort == 0) {
                    anonymous = candidate
                }
            }
            return result ?: learnedOwner ?: anonymous ?: owner
        }
    }

    /** Canonical host used as association key; IPv6 loopback maps to the IPv4 loopback key. */
    private fun associationKey(host: String): String {
        val key = KLUDPFlowKey.canonicalHost(host)
        return if (key == "::1" || key == "0:0:0:0:0:0:0:1") LOOPBACK_ASSOCIATION_KEY else key
    }

    /** Promotes only an explicit concrete IP destination, never a hostname or any-address. */
    private fun declaredSourceHost(declaredHost: String?, controlHost: String): String? {
        val declared = declaredHost?.takeIf { it.isNotBlank() }?.let(::associationKey)
            ?.takeIf { it.isNotEmpty() && it != controlHost && KLUtils.isIP(it) }
            ?: return null
        return runCatching {
            if (InetAddress.getByName(declared).isAnyLocalAddress) null else declared
        }.getOrNull()
    }

    private fun releaseFlowsForClient(clientHost: String, releasedPort: Int) {
        // Because associationKey folds IPv6 loopback into the IPv4 loopback key, flows stored
        // under "::1" are released too.
        val flows = flowStore.sessionsForSourceHost(clientHost, releasedPort) +
            if (clientHost == LOOPBACK_ASSOCIATION_KEY) flowStore.sessionsForSourceHost("::1", releasedPort)
            else emptyList()
        flows.forEach {
            // Explicit removal also tombstones each relay port through onRemoval.
            flowStore.removeSession(it, KLUDPFlowRemovalReason.Explicit)
        }
        if (flows.isNotEmpty()) {
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "SOCKS5 UDP: released ${flows.size} relay flow(s) of client $clientHost port=$releasedPort"
                }, level)
            }
        }
    }

    // Keeps a released relay port out of use for one flow idle timeout.
    private fun tombstoneLocalPort(port: Int) {
        // Non-positive ports are never tombstoned.
        if (port <= 0) {
            return
        }
        val now = releaseClock()
        synchronized(releasedLock) {
            // Removing before putting moves the port to the end, so the map stays ordered by
            // release time.
            releasedLocalPorts.remove(port)
            releasedLocalPorts[port] = now
        }
    }

    // Counts live associations across all host buckets, each once.
    internal fun associationCountForTesting(): Int =
        synchronized(associationLock) {
            // An identity set counts an association listed under two host buckets only once.
            val live = Collections.newSetFromMap(IdentityHashMap<Association, Boolean>())
            for (values in associations.values) {
                values.filterTo(live) { !it.isDead }
            }
            live.size
        }

    /** Test-only inspection of the ports learned for a client host by one owner's association. */
    internal fun learnedPortsForTesting(clientHost: String, owner: Any): List<Int> {
        synchronized(associationLock) {
            val bucketKey = associationKey(clientHost)
            val association = associations[bucketKey]
                ?.firstOrNull { it.isHeldBy(owner) }
            // Only ports learned under this same bucket key are returned.
            return association?.learnedPorts
                ?.filter { it.host == bucketKey }
                ?.map { it.port } ?: emptyList()
        }
    }

    internal fun getReleasedLocalPortCountForTesting(): Int =
        synchronized(releasedLock) { releasedLocalPorts.size }

    /** Returns why sending to this destination would loop back into the relay, or null. */
    internal fun destinationLoopReason(toHost: String, toPort: Int, isDomain: Boolean): String? {
        if (isDomain) {
            // A name that is an IP literal or a localhost name is checked as that address.
            // Example: "localhost" is checked as 127.0.0.1.
            literalAddressOfName(toHost)?.let { return destinationLoopReason(it, toPort, false) }
            // Any other name is checked only against kernel listening endpoints.
            return if (KLBaseUDPAdapter.isKernelListeningEndpointHost(toHost, toPort)) {
                "kernel listening endpoint"
            } else {
                null
            }
        }
        listener.localPort?.takeIf { toPort == it }?.let {
            // The destination counts as the relay's own port only when its family bit overlaps
            // registeredFamilies (`and` binds tighter than `!=`) and the host is on this machine.
            if (registeredFamilies and KLBaseUDPAdapter.addressFamilyOf(toHost) != 0 &&
                KLBaseUDPAdapter.isLocalMachineHost(toHost)
            ) {
                return "the relay's own port"
            }
        }
        // A tunnel-internal address that Fake-DNS maps to a domain is not a loop.
        return when {
            KLBaseUDPAdapter.isTunnelInternalHost(toHost)
                    && KLFakeDNSManager.domainOfFakeIP(toHost).isNullOrBlank() ->
                "tunnel-internal address"
            KLBaseUDPAdapter.isKernelListeningEndpointHost(toHost, toPort) ->
                "kernel listening endpoint"
            else -> null
        }
    }

    /**
     * isIPv6 is set only for ATYP 4. payload is a copy of the bytes after the port.
     */
    data class ParsedDatagram(
        val toHost: String,
        val toPort: Int,
        val isDomain: Boolean,
        val isIPv6: Boolean,
        val payload: ByteArray
    )

    /**
     * Holds the client endpoint that replies are sent to. The association may be null.
     */
    class RelayFlowState(
        val fromHost: String,
        val fromPort: Int,
        val association: Association?
    )

    companion object {
        const val FIRST_LOCAL_PORT_AFTER_WRAP = 1024
        private const val DROP_LOG_INTERVAL_SECONDS = 5.0
        private const val LOOPBACK_ASSOCIATION_KEY = "127.0.0.1"
        /**
         * Reserved and fragment bytes, all zero, placed before the address in replies.
         */
        private val SOCKS5_UDP_HEADER = byteArrayOf(0, 0, 0)
        private const val SOCKS5_UDP_MAGIC_IPV4 = "198.18.0.6"
        private const val SOCKS5_UDP_MAGIC_IPV6 = "fd12:1:1:1:898::1:1:e"
        /**
         * Most source ports, besides the declared one, that one association keeps learned.
         */
        private const val LEARNED_PORT_LIMIT = 64

        /**
         * Destination host and port are blank, so the key identifies only the client source
         * endpoint.
         */
        internal fun clientFlowKey(clientHost: String, clientPort: Int): KLUDPFlowKey =
            KLUDPFlowKey(clientHost, clientPort, "", 0)

        /** Returns the IP literal a name stands for (localhost names map to 127.0.0.1), or null. */
        internal fun literalAddressOfName(name: String): String? {
            // Example: "LocalHost." becomes "localhost", and "[::1]" becomes "::1" after its
            // brackets are stripped.
            val trimmed = name.trim().trim('.').lowercase()
            val bare = if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                trimmed.substring(1, trimmed.length - 1)
            } else {
                trimmed
            }
            if (bare.isEmpty()) {
                return null
            }
            if (bare == "localhost" || bare.endsWith(".localhost")) {
                return "127.0.0.1"
            }
            val address = KLUDPFlowKey.canonicalHost(bare)
            // A name that is not an IP literal after canonicalization gives null.
            return if (KLUtils.isIP(address)) address else null
        }

        internal fun parseDatagram(packet: ByteArray, source: String): ParsedDatagram? {
            // Layout is RSV(2), FRAG(1), ATYP(1), then the address, a 2-byte port and the payload.
            // A packet shorter than 4 bytes is dropped without logging.
            if (packet.size < 4) {
                return null
            }
            if (packet[0] != 0.toByte() || packet[1] != 0.toByte()) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "SOCKS5 UDP: non-zero RSV (%02x %02x) from $source, dropped".format(packet[0], packet[1])
                    }, level)
                }
                return null
            }
            if (packet[2] != 0.toByte()) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "SOCKS5 UDP: fragmented datagram (FRAG=${packet[2].toInt() and 0xff}) not supported, dropped"
                    }, level)
                }
                return null
            }

            // ATYP: 1 = IPv4, 3 = domain name, 4 = IPv6.
            val addrType = packet[3].toInt() and 0xff
            var offset = 4
            var domain = false
            var ipv6 = false
            val toHost = when (addrType) {
                1 -> {
                    // Example: for IPv4 the address takes bytes 4..7 and the port bytes 8..9, so
                    // the payload starts at offset 10.
                    if (offset + 4 > packet.size) {
                        return null
                    }
                    KLNetworkUtils.formatIPv4(packet.copyOfRange(offset, offset + 4)).also {
                        offset += 4
                    }
                }
                3 -> {
                    if (offset >= packet.size) {
                        return null
                    }
                    // A zero-length domain is rejected. Otherwise the length byte is skipped and
                    // that many bytes follow.
                    val length = packet[offset].toInt() and 0xff
                    if (length == 0) {
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "SOCKS5 UDP: invalid domain encoding or empty host" }, level)
                        }
                        return null
                    }
                    offset++
                    if (offset + length > packet.size) {
                        return null
                    }
                    // Bytes are decoded as UTF-8 without further validation.
                    String(packet, offset, length, Charsets.UTF_8).also {
                        domain = true
                        offset += length
                    }
                }
                4 -> {
                    if (offset + 16 > packet.size) {
                        return null
                    }
                    KLNetworkUtils.formatIPv6(packet.copyOfRange(offset, offset + 16)).also {
                        ipv6 = true
                        offset += 16
                    }
                }
                else -> {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "Wrong UDP packet" }, level)
                    }
                    return null
                }
            }
            if (offset + 2 > packet.size) {
                return null
            }
            val toPort = KLUtils.byteToUint16(packet.copyOfRange(offset, offset + 2))
            offset += 2

            // The payload may be empty when the packet ends right after the port.
            return ParsedDatagram(
                toHost = toHost,
                toPort = toPort,
                isDomain = domain,
                isIPv6 = ipv6,
                payload = packet.copyOfRange(offset, packet.size)
            )
        }
    }
}
