/*
 * Sends a connected UDP flow's datagrams only through a relay adapter obtained from a policy
 * factory, never directly. connectTo registers an internal reply port with the tunnel manager. The
 * first write buffers datagrams and starts an asynchronous relay acquisition with a timeout,
 * sometimes first resolving the destination to an IP. The buffer is then flushed, and later writes
 * go straight to the relay. Replies come in through the internal-endpoint callback and are handed
 * to the delegate, and state changes run on one serial queue. A generation counter discards
 * acquisitions, resolutions and timeouts that outlive a relay change or close.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPInternalEndpoint
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import datagram.ReceivedDatagram
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Acts as the socket, as the tunnel's reply endpoint and as the listener for group switches.
 * routeChange is read only when a switch arrives.
 */
class KLPolicyUDPSocket(
    val factory: KLAdapterFactory,
    /** What a *group* behind [factory] switching under the connected
     *  destination does. */
    var routeChange: KLPolicyUDPSocketRouteChange = KLPolicyUDPSocketRouteChange.Keep,
) : KLUDPSocket(), KLUDPInternalEndpoint, KLNotificationDelegate {

    /**
     * One buffered datagram with the caller's tag, kept until a relay and a send host are ready.
     */
    class Pending(val data: ByteArray, val tag: Int?)

    companion object {
        /** Acquire timeout in milliseconds; overridable within the module. */
        @Volatile
        internal var ACQUIRE_TIMEOUT_MILLIS: Long = 10_000

        /** Destination-host → one IP for UDP-less adapters, resolved through
         *  `KLDNSManager.queryPolicyServer`. Empty result → null → the socket
         *  closes with ERROR_NO_RELAY. */
        @Volatile
        internal var destinationResolver: (host: String, completion: (String?) -> Unit) -> Unit = { host, completion ->
            KLDNSManager.queryPolicyServer(host) { found, _, ips, onResolved ->
                val resolved = if (found && ips.isNotEmpty())
                    KLNetworkUtils.preferredServerIPFromIPs(ips) ?: ips.first()
                else null
                // The chosen IP is passed back through onResolved before completion runs. A failed
                // lookup reports nothing there.
                if (resolved != null) onResolved?.invoke(resolved)
                completion(resolved)
            }
        }

        /**
         * These cap the pre-relay buffer. For example, 63 datagrams holding 200 KiB accept a 50
         * KiB datagram but reject a 60 KiB one, because 200 + 60 exceeds 256.
         */
        private const val PENDING_COUNT = 64
        private const val PENDING_BYTES = 256 * 1024

        /* Error codes carried by KLPolicyUDPSocketException. */
        const val ERROR_NO_RELAY = 1
        const val ERROR_CHAIN_LOOP = 2
        const val ERROR_ROUTE_CHANGED = 3
        const val ERROR_INVALID_DESTINATION = 4
        const val ERROR_NO_INTERNAL_PORT = 5

        /**
         * Shared by every policy socket, and its daemon thread does not keep the process alive.
         * Timeouts are never cancelled, so each one fires and relies on the generation check.
         */
        private val acquireTimerDelegate = lazy {
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KL.PolicyUDPSocket.AcquireTimer").apply {
                    isDaemon = true
                }
            }
        }
        private val acquireTimer: ScheduledExecutorService get() = acquireTimerDelegate.value

        /** A policy socket through [factory], or a plain [KLUDPSocket] without one. */
        @JvmStatic
        fun socketThroughPolicy(
            factory: KLAdapterFactory?,
            routeChange: KLPolicyUDPSocketRouteChange = KLPolicyUDPSocketRouteChange.Keep,
        ): KLUDPSocket =
            if (factory != null) KLPolicyUDPSocket(factory, routeChange) else KLUDPSocket()
    }

    /* Everything below runs on the queue (tunnel callbacks are marshalled
     * through it; the public surface dispatches inward first), so state is
     * unlocked. */
    private val queue = KLSerialQueue("KL.PolicyUDPSocket")

    /**
     * Stays null until the first valid connect. deliverReceive reports it as the peer of every
     * reply.
     */
    private var host: String? = null
    private var port: Int = 0
    /**
     * Internal reply port, where 0 means none. It is volatile because localPort reads it off the
     * queue.
     */
    @Volatile
    private var sourcePort: Int = 0
    @Volatile
    private var connected = false
    @Volatile
    private var closed = false

    /** Host the relay sends to: the destination itself, or its resolved IP
     *  for adapters that require an IP destination. */
    private var sendHost: String? = null
    /**
     * Null before acquisition, after a route change or dead relay, and after close. A non-null
     * adapter with a null sendHost means resolution is still running.
     */
    private var adapter: KLBaseUDPAdapter? = null
    @Volatile
    var relayName: String? = null
        private set
    /**
     * Group-to-member choices taken when acquisition began. groupSwitched compares them against
     * the member a group left.
     */
    private var routeChoices: Map<String, String> = emptyMap()
    private val pending = ArrayDeque<Pending>()
    private var pendingBytes = 0

    /** Acquisitions and resolutions started under an older number are
     *  ignored when they complete. */
    private var generation: Long = 0
    /**
     * Set while getUDPAdapterAsync is outstanding, so repeated writes start only one acquisition.
     */
    private var acquiring = false

    init {
        KLNotificationCenter.register("kFactoryPrimaryAdapterChange", this)
    }

    /**
     * A bad destination fails asynchronously on the queue. A valid one is applied synchronously,
     * so the state is set when this returns.
     */
    override fun connectTo(host: String, port: Int) {
        if (host.isEmpty() || port !in 1..65535) {
            logAt(
                KLLogLevel.Warning,
            ) { "Policy UDP socket via ${factory.name}: no destination at ${KLLogManager.boundedString(host, 253)}:$port" }
            queue.dispatch { failDestination() }
            return
        }
        queue.sync { connectToOnQueue(host, port) }
    }

    private fun connectToOnQueue(host: String, port: Int) {
        if (closed) return
        val changed = this.host != host || this.port != port
        // A new destination gets a new reply port, and the old registration is released so that
        // flow's replies no longer arrive here.
        if (changed && this.host != null && sourcePort > 0) {
            KLUDPTunnelManager.unregisterInternalEndpoint(sourcePort, this)
            sourcePort = 0
        }
        if (sourcePort == 0) {
            sourcePort = KLUDPTunnelManager.registerInternalEndpoint(this)
            if (sourcePort == 0) {
                logAt(KLLogLevel.Warning) {
                    "Policy UDP socket via ${factory.name}: no internal port left"
                }
                queue.dispatch { failNoPort() }
                return
            }
        }
        this.host = host
        this.port = port
        // Reconnecting to the same host and port keeps the relay and the port. A different
        // destination discards the resolved IP and the relay.
        if (changed) {
            sendHost = null
            dropRelay()
        }
        connected = true
    }

    override fun write(data: ByteArray, tag: Int?) {
        /* The datagram is queued asynchronously, so it takes a copy. */
        val copy = data.copyOf()
        queue.dispatch { writeOnQueue(copy, tag) }
    }

    override fun close() {
        queue.dispatch { closeOnQueue() }
    }

    override val isConnected: Boolean
        get() = connected && !closed

    /**
     * Also true before the first connect, since connected starts false.
     */
    override val isClosed: Boolean
        get() = closed || !connected

    override val localHost: String
        get() = "198.18.0.7"

    override val remoteHost: String
        get() = host ?: ""

    override val localPort: Int?
        get() = sourcePort.takeIf { it > 0 }

    override val remotePort: Int?
        get() = port.takeIf { it > 0 }

    private fun writeOnQueue(data: ByteArray, tag: Int?) {
        if (closed || !connected) return
        // A relay reported closed is dropped first, so this datagram is buffered and a new
        // acquisition starts.
        if (adapter?.relayClosed == true) dropRelay()
        if (adapter != null && sendHost != null) {
            sendOnQueue(data, tag)
            return
        }
        // A full buffer discards the datagram with only a log line. The delegate gets no callback
        // for it.
        if (pending.size >= PENDING_COUNT || pendingBytes + data.size > PENDING_BYTES) {
            logAt(KLLogLevel.Warning) {
                "Policy UDP socket via ${factory.name}: relay not ready and the queue is full"
            }
            return
        }
        pending.addLast(Pending(data, tag))
        pendingBytes += data.size
        // With an adapter but no sendHost, resolution is still running, and the datagram waits for
        // its flush.
        if (adapter == null) acquireRelayOnQueue()
    }

    private fun acquireRelayOnQueue() {
        if (acquiring || closed) return
        // Checks the proxy chain up to depth 16. A loop or a deeper chain closes the socket with
        // ERROR_CHAIN_LOOP.
        if (!KLAdapterFactory.chainIsBounded(factory, 16)) {
            logAt(KLLogLevel.Warning) {
                "Policy UDP socket for $host:$port via ${factory.name}: " +
                    "the proxy chain loops back or is too deep; refusing to send"
            }
            failOnQueue(ERROR_CHAIN_LOOP, "policy proxy chain is cyclic or exceeds the maximum depth")
            return
        }
        acquiring = true
        // This number tags the timeout and the callback. A later dropRelay or close raises
        // this.generation, so both become no-ops.
        val generation = ++generation
        // Taken before the request, so a switch during acquisition still compares against this
        // choice.
        val choices = KLAdapterFactory.routeGroupChoices(factory)
        acquireTimer.schedule(
            Runnable {
                queue.dispatch {
                    // Acts only if this same acquisition is still outstanding. Once
                    // adoptRelayOnQueue clears acquiring, nothing happens.
                    if (generation == this.generation && acquiring && !closed) {
                        logAt(KLLogLevel.Warning) {
                            "Policy UDP socket for $host:$port: ${factory.name} did not hand over " +
                                "a UDP relay in ${ACQUIRE_TIMEOUT_MILLIS / 1000}s; nothing is sent " +
                                "(never directly)"
                        }
                        failOnQueue(
                            ERROR_NO_RELAY,
                            "policy ${factory.name} did not provide a UDP relay in time",
                        )
                    }
                }
            },
            ACQUIRE_TIMEOUT_MILLIS,
            TimeUnit.MILLISECONDS,
        )
        factory.getUDPAdapterAsync { udpAdapter ->
            queue.dispatch { adoptRelayOnQueue(udpAdapter, generation, choices) }
        }
    }

    private fun adoptRelayOnQueue(
        udpAdapter: KLBaseUDPAdapter?,
        generation: Long,
        routeChoices: Map<String, String>,
    ) {
        // Stale answers are ignored. acquiring is cleared even if the socket closed meanwhile,
        // because this request is finished.
        if (generation != this.generation) return
        acquiring = false
        if (closed) return
        // A null adapter, a failing adapter or an already closed relay all close the socket with
        // ERROR_NO_RELAY. The adapter's reason, when it has one, is appended to the log.
        if (udpAdapter == null || udpAdapter is KLFailUDPAdapter || udpAdapter.relayClosed) {
            val reason = (udpAdapter as? KLFailUDPAdapter)?.reason?.let { " ($it)" } ?: ""
            logAt(KLLogLevel.Warning) {
                "Policy UDP socket for $host:$port: ${factory.name} has no UDP relay$reason; " +
                    "nothing is sent (never directly)"
            }
            failOnQueue(ERROR_NO_RELAY, "policy ${factory.name} cannot carry UDP")
            return
        }
        adapter = udpAdapter
        this.routeChoices = routeChoices
        relayName = udpAdapter.name
        val destination = host
        if (destination != null) {
            // For adapters that need an IP, a host name is resolved first and the buffer waits for
            // that. IP literals and other adapters send to the host as given.
            if (udpAdapter.requiresIPDestination && !KLUtils.isIP(destination)) {
                sendHost = null
                resolveDestination(destination, generation)
            } else {
                sendHost = destination
                flushOnQueue()
            }
        }
    }

    private fun resolveDestination(destination: String, generation: Long) {
        destinationResolver(destination) { resolved ->
            queue.dispatch {
                // The result is dropped if the relay changed, the socket closed, or connectTo
                // moved to another host during the lookup.
                if (generation != this.generation || closed || host != destination) return@dispatch
                if (resolved == null) {
                    failOnQueue(ERROR_NO_RELAY, "cannot resolve $destination")
                    return@dispatch
                }
                sendHost = resolved
                flushOnQueue()
            }
        }
    }

    private fun flushOnQueue() {
        // The buffer is copied and cleared before sending, so the byte count restarts at zero and
        // datagrams leave in write order.
        val queued = ArrayList(pending)
        pending.clear()
        pendingBytes = 0
        for (packet in queued) sendOnQueue(packet.data, packet.tag)
    }

    private fun sendOnQueue(data: ByteArray, tag: Int?) {
        val udpAdapter = adapter ?: return
        val destination = sendHost ?: return
        // Passing the internal source port lets the relay's replies find their way back to this
        // endpoint.
        udpAdapter.write(data, "198.18.0.7", sourcePort, destination, port, -1)
        KLTrafficManager.INSTANCE.recordHopTx(data.size.toLong(), udpAdapter.name)
        delegate?.udpSocketDidSendData(this, data, tag)
    }

    override fun internalEndpointDidReceive(data: ByteArray, fromHost: String, fromPort: Int, adapter: KLBaseUDPAdapter) {
        // Bytes are counted on the calling thread, and delivery happens on the queue.
        KLTrafficManager.INSTANCE.recordHopRx(data.size.toLong(), adapter.name)
        queue.dispatch { deliverReceive(fromHost, fromPort, data) }
    }

    private fun deliverReceive(host: String, port: Int, data: ByteArray) {
        if (closed) return
        // Replies are attributed to the connected destination rather than to the reported sender.
        // For example, a reply from a resolved IP for a name on port 53 arrives as that name and
        // port 53. Names become unresolved addresses, so no lookup runs here.
        val peerHost = this.host ?: host
        val peerPort = if (this.port > 0) this.port else port
        val peer = if (KLUtils.isIP(peerHost)) InetSocketAddress(peerHost, peerPort) else InetSocketAddress.createUnresolved(peerHost, peerPort)
        delegate?.udpSocketDidReceiveData(this, data, ReceivedDatagram(peer))
    }

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if (key != "kFactoryPrimaryAdapterChange") return
        val group = info["name"] as? String ?: return
        val from = info["from"] as? String ?: return
        queue.dispatch { groupSwitched(group, from) }
    }

    private fun groupSwitched(group: String, from: String) {
        // With Auto mapped to A in the snapshot, a switch of Auto away from A acts below, while a
        // switch away from B returns early.
        if (closed || adapter == null) return
        if (group.isEmpty() || from.isEmpty()) return
        /* Act only if the relay was acquired while this group pointed at the
         * member it switched away from. */
        if (routeChoices[group] != from) return
        // Rebind drops the relay, and buffered datagrams reacquire at once; otherwise the next
        // write reacquires.
        if (routeChange == KLPolicyUDPSocketRouteChange.Rebind) {
            logAt(KLLogLevel.Verbose) {
                "Policy UDP socket to $host:$port: group $group switched from $from; the " +
                    "next datagram takes the new route"
            }
            dropRelay()
            return
        }
        // Under Keep, the socket closes with ERROR_ROUTE_CHANGED only when existing connections
        // are to be interrupted. Otherwise the old relay stays in use.
        if (KLRunManager.interruptExistConnections) {
            logAt(KLLogLevel.Verbose) {
                "Policy UDP socket to $host:$port: group $group switched from $from; closing"
            }
            failOnQueue(
                ERROR_ROUTE_CHANGED,
                "policy group $group switched from $from",
            )
        }
    }

    private fun dropRelay() {
        adapter = null
        routeChoices = emptyMap()
        /* Orphan any in-flight acquisition. */
        generation += 1
        acquiring = false
        val destination = sendHost
        // A resolved IP is cleared so the next relay resolves again. A send host equal to the
        // destination is kept.
        if (destination != null && destination != host) sendHost = null
        /* Queued datagrams retry with a fresh acquisition right away. */
        if (pending.isNotEmpty() && connected && !closed) acquireRelayOnQueue()
    }

    private fun failOnQueue(code: Int, description: String) {
        // The socket closes before the delegate is told, so the delegate already sees isClosed.
        // After close, later failures report nothing.
        if (closed) return
        closeOnQueue()
        delegate?.udpSocketDidClose(this, Error(KLPolicyUDPSocketException(code, description)))
    }

    /**
     * The delegate is not told about this close. Raising the generation orphans any pending
     * acquisition, resolution or timeout.
     */
    private fun closeOnQueue() {
        if (closed) return
        closed = true
        connected = false
        adapter = null
        generation += 1
        pending.clear()
        pendingBytes = 0
        if (sourcePort > 0) {
            KLUDPTunnelManager.unregisterInternalEndpoint(sourcePort, this)
            sourcePort = 0
        }
        KLNotificationCenter.unregister("kFactoryPrimaryAdapterChange", this)
    }

    private fun failDestination() = failOnQueue(ERROR_INVALID_DESTINATION, "destination has no host or a port outside 1-65535")

    private fun failNoPort() = failOnQueue(ERROR_NO_INTERNAL_PORT, "no internal port left for its replies")

    override fun dispose() {
        // With the delegate cleared, the queued close cannot call back. Notifications stop now,
        // while the port is released later on the queue.
        delegate = null
        KLNotificationCenter.unregister("kFactoryPrimaryAdapterChange", this)
        queue.dispatch(this::closeOnQueue)
        super.dispose()
    }
}

/** Hands [message] to the log manager when [level] is enabled for the file log. */
private fun logAt(level: KLLogLevel, message: () -> String) {
    // The message lambda is invoked only when the level's priority is at or below the file log
    // level's and logging sections are enabled.
    if (level.priority <= KLLogManager.fileLogLevel.priority &&
        KLLogManager.logSection != KLLogSection.None.mask
    ) {
        KLLogManager.logFromCaller(message, level)
    }
}
