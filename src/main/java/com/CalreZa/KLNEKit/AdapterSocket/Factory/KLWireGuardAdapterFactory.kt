/*
 * Builds TCP sockets and UDP adapters that carry traffic through one WireGuard tunnel to the
 * configured peer, either directly or over an upstream factory. The tunnel is created lazily by
 * tunnelFor on the first request, reused while it runs, and replaced when it has stopped or was
 * built over another upstream. The tunnel, the UDP adapter and the registered socket sets are
 * guarded by lock; teardown and the stale-upstream path detach them under the lock and close them
 * after releasing it. Packets coming back from the tunnel arrive through the delegate callbacks,
 * pass IPv6 reassembly, and go to the first TCP socket that accepts them, otherwise to the UDP
 * adapter.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLWireGuardAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLWireGuardTCPAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleMemoryLimits
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardAllowedDestinations
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardPacketTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTunnelDelegate
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardUDPAdapter
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import kotlin.math.min

/**
 * The nativeAvailable and lwipAvailable checks are invoked on every adapter request, not once at
 * construction, so availability can change between calls.
 */
class KLWireGuardAdapterFactory constructor(name: String?,
                                         override var serverPort: Int?,
                                         private val privateKey: String,
                                         private val peerPublicKey: String,
                                         private val presharedKey: String?,
                                         private val ipv4Address: String?,
                                         private val ipv6Address: String? = null,
                                         private val tranOptions: KLPolicyTransferOptions?,
                                         private val nativeAvailable: () -> Boolean = { true },
    private val lwipAvailable: () -> Boolean = { KLLwIPNative.isAvailable },
                                         // Optional providers that replace the default TCP socket and UDP tunnel construction.
                                         private val tcpAdapterProvider: ((KLWireGuardTunnel, String, Int) -> KLWireGuardTCPAdapterSocket?)? = null,
                                         private val udpTunnelProvider: ((String, Int) -> KLWireGuardPacketTunnel)? = null) : KLAdapterFactory(name), KLWireGuardTunnelDelegate {

    // Secondary constructor for configurations without an IPv6 interface address; it passes null
    // for ipv6Address and keeps the default availability checks and providers.
    constructor(
        name: String?,
        serverPort: Int?,
        privateKey: String,
        peerPublicKey: String,
        presharedKey: String?,
        ipv4Address: String?,
        tranOptions: KLPolicyTransferOptions?
    ) : this(name, serverPort, privateKey, peerPublicKey, presharedKey, ipv4Address, null, tranOptions)

    private companion object {
        // Base MTU used when neither chaining nor a positive configured `wgMTU` changes it.
        const val DEFAULT_WG_MTU = 1420
        // Used only when chained; min(1420, 1280) gives 1280.
        private const val CHAINED_WG_MTU = 1280
        // Source address for TCP sockets when ipv4Address is missing or blank; the UDP adapter
        // receives null in that case instead.
        const val DEFAULT_WG_IPV4 = "10.0.0.2"
    }

    // Shared by TCP sockets and, unless udpTunnelProvider is set, by the UDP adapter.
    private var tunnel: KLWireGuardTunnel? = null
    private var udpAdapter: KLWireGuardUDPAdapter? = null
    // The tunnel the current udpAdapter was built on, compared by identity in liveUDPAdapter to
    // decide reuse.
    private var udpAdapterTunnel: KLWireGuardPacketTunnel? = null
    // Guards tunnel, udpAdapter, udpAdapterTunnel and both socket sets; read and write them only
    // inside synchronized(lock).
    private val lock = Any()
    /**
     * Destinations that the sockets and the UDP adapter built here may reach, compiled
     * from `allowedIPs`; entries that are not a CIDR are logged and ignored.
     */
    private val allowedDestinations = KLWireGuardAllowedDestinations.compile(tranOptions?.allowedIPs) { entry ->
        val level = KLLogLevel.Warning
        // The message lambda is only evaluated when Warning passes the file log level and logging
        // is not switched off for all sections.
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "WireGuard allowed-ips entry is not a CIDR and was ignored: ${KLLogManager.boundedString(entry, 64)}" }, level)
        }
    }
    private val adapterSockets = mutableSetOf<KLWireGuardAdapterSocket>()
    // TCP sockets registered by getAdapterSocket; mutableSetOf keeps insertion order, so packet
    // routing tries the earliest registered socket first.
    private val tcpAdapterSockets = mutableSetOf<KLWireGuardTCPAdapterSocket>()
    /**
     * The `reserved` option decoded to bytes; left unset when AmneziaWG parameters are
     * configured or the option cannot be decoded.
     */
    private val reservedBytes: ByteArray? = (tranOptions?.reservedBits ?: "").takeIf { it.isNotEmpty() }?.let { reserved ->
        if (tranOptions?.hasAmneziaWGParameters == true) {
            // Explicit AmneziaWG parameters take precedence, so `reserved` is neither passed to
            // the tunnel nor turned into header words.
            null
        } else {
            // A decode failure yields null, so the tunnel is built without reserved bytes rather
            // than failing.
            KLWireGuardTunnel.reservedBytesFromOption(reserved).also { decoded ->
                if (decoded == null) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "WireGuard `reserved` is not three bytes (a,b,c or base64) and was ignored: ${KLLogManager.boundedString(reserved, 32)}" }, level)
                    }
                }
            }
        }
    }
    /**
     * When `reserved` goes into the MAC and is not all zero, its three bytes are shifted
     * into one value and combined with 1..4 to give the four header words of the
     * AmneziaWG config.
     */
    private val reservedHeaderWords: List<String>? = reservedBytes?.let { reserved ->
        if (tranOptions?.reservedInMac != true || reserved.all { it == 0.toByte() }) {
            null
        } else {
            // Bytes are widened to Long and masked so a high byte shifted by 24 cannot turn
            // negative; for reserved 1,2,3 the value is 256 + 131072 + 50331648 = 50462976, and
            // because its low byte is zero the words are "50462977" through "50462980".
            val value = ((reserved[0].toLong() and 0xFF) shl 8) or
                ((reserved[1].toLong() and 0xFF) shl 16) or
                ((reserved[2].toLong() and 0xFF) shl 24)
            (1..4).map { count -> (count.toLong() or value).toString() }
        }
    }

    // Detaches everything under the lock and clears the fields, then closes outside it: UDP
    // adapter, adapter sockets, TCP sockets, and the tunnel last; pending IPv6 fragments are
    // dropped before the base teardown.
    override fun teardown() {
        val tunnelToStop: KLWireGuardTunnel?
        val udpAdapterToDisconnect: KLWireGuardUDPAdapter?
        val adapterSocketsToClose: List<KLWireGuardAdapterSocket>
        val tcpAdapterSocketsToClose: List<KLWireGuardTCPAdapterSocket>
        synchronized(lock) {
            tunnelToStop = tunnel
            udpAdapterToDisconnect = udpAdapter
            adapterSocketsToClose = adapterSockets.toList()
            tcpAdapterSocketsToClose = tcpAdapterSockets.toList()
            tunnel = null
            udpAdapter = null
            udpAdapterTunnel = null
            adapterSockets.clear()
            tcpAdapterSockets.clear()
        }
        udpAdapterToDisconnect?.disconnect()
        adapterSocketsToClose.forEach { it.forceDisconnect() }
        tcpAdapterSocketsToClose.forEach { it.disconnect() }
        tunnelToStop?.stop()
        ipv6FragmentReassembler.removeAllFragments()
        super.teardown()
    }

    override val chainsOwnTransport: Boolean get() = true

    /** See [KLAdapterFactory.transportNeedsUpstreamUDP]. */
    override val transportNeedsUpstreamUDP: Boolean get() = true

    override val udpChainingSupported: Boolean get() = true

    override val reportsServerAddressOfUnconnectedAdapter: Boolean get() = false

    /**
     * Builds the AmneziaWG config from the configured AmneziaWG parameters, or else from
     * the reserved header words.
     *
     * @return the config, or null when there are no options or no header words
     * @throws IllegalArgumentException when the parameters are rejected
     */
    private fun buildAmneziaConfig(): AmneziaConfig? {
        // Without transfer options there is nothing to configure and the tunnel runs without an
        // AmneziaWG config.
        tranOptions?.let { options ->
            var reason: String? = null
            // Configured AmneziaWG parameters win over header words derived from `reserved`.
            val config: AmneziaConfig? = if (options.hasAmneziaWGParameters) {
                AmneziaConfig.create(
                    options.awgJc,
                    options.awgJmin,
                    options.awgJmax,
                    intArrayOf(options.awgS1, options.awgS2, options.awgS3, options.awgS4),
                    listOf(options.awgH1, options.awgH2, options.awgH3, options.awgH4),
                    listOf(options.awgI1, options.awgI2, options.awgI3, options.awgI4, options.awgI5)
                ) { reason = it }
            } else {
                // Returns from buildAmneziaConfig itself, not just the let block, when no header
                // words were derived.
                val headers = reservedHeaderWords ?: return null
                // A headers-only config: zero junk packets, zero padding sizes and no init
                // packets, so only the four header words differ from plain WireGuard.
                AmneziaConfig.create(0, 0, 0, intArrayOf(0, 0, 0, 0), headers, emptyList()) { reason = it }
            }
            if (config == null) {
                val detail = reason ?: "unknown"
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "WireGuard: AmneziaWG parameters rejected: $detail" }, level)
                }
                // Callers catch this IllegalArgumentException and hand out failing adapters; since
                // it is thrown inside tunnelFor's synchronized block, the lock is released and the
                // tunnel field stays unchanged.
                throw IllegalArgumentException("Failed to create BoringTun tunnel")
            }
            return config
        }
        return null
    }

    /**
     * Reassembles fragmented IPv6 packets from the tunnel; when a reassembly times out,
     * an ICMPv6 time-exceeded packet for its first fragment is written back into the tunnel.
     */
    private val ipv6FragmentReassembler = KLIPv6FragmentReassembler().also {
        // The tunnel is read under the lock but written to outside it; when the factory has been
        // torn down the packet is simply dropped.
        it.onReassemblyTimeout = { firstFragment, _ ->
            KLIPv6PacketParser.buildReassemblyTimeExceededPacket(firstFragment)?.let { packet ->
                synchronized(lock) { tunnel }?.writePacket(packet)
            }
        }
    }

    /**
     * The MTU for the TCP sockets and the UDP adapter: the default, or the chained MTU
     * when this factory is chained, replaced by a positive configured `wgMTU`, lowered by
     * the AmneziaWG S4 padding (not below 576) and capped by the memory limits.
     */
    private fun effectiveMTU(): Int {
        val options = tranOptions
        // The chained value is always 1280 here, since min(1420, 1280) is constant.
        val chainedMax = if (isChained) min(DEFAULT_WG_MTU, CHAINED_WG_MTU) else DEFAULT_WG_MTU
        val configuredMTU = options?.wgMTU?.takeIf { it > 0 } ?: chainedMax
        // For example, MTU 1420 with S4 = 100 gives 1320, and S4 = 1000 gives max(576, 420) = 576.
        val amneziaReserved = if (options != null && options.awgS4 > 0) maxOf(576, configuredMTU - options.awgS4) else configuredMTU
        // The memory-limit cap applies last and can take the result below 576.
        return min(amneziaReserved, KLTailscaleMemoryLimits.current.maximumTunnelMTU)
    }

    /**
     * The current UDP adapter if it is not terminated and, when [requiredTunnel] is
     * given, was built on it. Call within [lock].
     */
    private fun liveUDPAdapter(requiredTunnel: KLWireGuardPacketTunnel?): KLWireGuardUDPAdapter? {
        // With no UDP adapter yet, the caller must build one.
        val candidate = udpAdapter ?: return null
        if (candidate.isTerminated) return null
        // Identity check: an adapter built on an earlier tunnel object is not reused even if it is
        // still live.
        if (requiredTunnel != null && udpAdapterTunnel !== requiredTunnel) return null
        return candidate
    }

    /**
     * Drops a CIDR prefix length, so `10.0.0.2/32` becomes `10.0.0.2`.
     */
    private fun String.stripPrefixLength(): String {
        // Trims whitespace; an input with no slash comes back whole, and "fd00::2/64" becomes
        // "fd00::2".
        return split('/').first().trim()
    }

    /**
     * Returns the running tunnel, or builds a new one over the current upstream and
     * remembers it. A tunnel built over another upstream is dropped first.
     */
    private fun tunnelFor(host: String, port: Int): KLWireGuardTunnel {
        // Runs before taking the lock because it takes the lock itself and dispatches closing to
        // the background queue.
        dropTunnelBuiltForAnotherUpstream()
        return synchronized(lock) {
            // A tunnel that is no longer running is simply replaced here; it is not stopped again.
            tunnel?.takeIf { it.isRunning() }?.let { return@synchronized it }
            // A missing or negative keepalive becomes 0.
            val keepAlive = tranOptions?.keepalive?.takeIf { it >= 0 } ?: 0
            // buildAmneziaConfig runs under the lock and may throw; a blank preshared key is
            // passed as null.
            val created = KLWireGuardTunnel(
                host,
                port,
                privateKey,
                peerPublicKey,
                presharedKey?.takeIf { it.isNotBlank() },
                keepAlive,
                buildAmneziaConfig(),
                underlyingProxyFactory = underlyingFactory,
                reserved = reservedBytes
            )
            // The delegate routes received packets and errors back into this factory.
            created.delegate = this
            tunnel = created
            created
        }
    }

    /**
     * A TCP socket over the tunnel, or a failing socket when the backend, the endpoint,
     * the tunnel or lwIP is unavailable.
     */
    override fun getAdapterSocket(): KLAdapterSocket {
        // Refusal by the chain is checked first, so nothing is logged and no tunnel is built.
        if (chainRefusesEverything) return KLFailAdapterSocket
        if (!nativeAvailable()) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "WireGuard is parsed but the Kotlin BoringTun backend is unavailable" }, level)
            }
            return KLFailAdapterSocket
        }
        // A missing host or a port that is null, zero or negative fails without building a tunnel.
        val host = serverHost
        val port = serverPort
        if (host.isNullOrBlank() || port == null || port <= 0) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "WireGuard endpoint is invalid" }, level)
            }
            return KLFailAdapterSocket
        }
        // The tunnel is built before the lwIP check, so it can exist even when the TCP socket is
        // then refused.
        val tunnel = try {
            tunnelFor(host, port)
        } catch (error: IllegalArgumentException) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "WireGuard factory tunnel error: ${error.message}" }, level)
            }
            return KLFailAdapterSocket
        }
        if (!lwipAvailable()) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "WireGuard lwIP native library is unavailable; the TCP connection is refused rather than sent outside the tunnel" }, level)
            }
            return KLFailAdapterSocket
        }
        val sourceIPv4 = ipv4Address?.stripPrefixLength()?.takeIf { it.isNotBlank() } ?: DEFAULT_WG_IPV4
        val mtu = effectiveMTU()
        val sourceIPv6 = ipv6Address?.stripPrefixLength()?.takeIf { it.isNotBlank() }
        // A custom provider receives no IPv6 source address; only the default construction passes
        // sourceIPv6.
        val socket = tcpAdapterProvider?.invoke(tunnel, sourceIPv4, mtu)
            ?: KLWireGuardTCPAdapterSocket(tunnel, sourceIPv4, mtu, ipv6Address = sourceIPv6)
        // Set on provider-built sockets as well, so every TCP socket is limited to the same
        // allowed destinations.
        socket.allowedDestinations = allowedDestinations
        // Registration lets incoming packets reach the socket and lets teardown and tunnel errors
        // close it.
        synchronized(lock) { tcpAdapterSockets.add(socket) }
        socket.name = name
        return socket
    }

    /**
     * The UDP adapter over the tunnel, reused while it is live; a replaced adapter is
     * disconnected after the lock is released.
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        // Each failure case returns a fresh failing adapter and logs nothing except a tunnel
        // construction error.
        if (chainRefusesEverything) return KLFailUDPAdapter("WireGuard")
        if (!nativeAvailable()) return KLFailUDPAdapter("WireGuard")
        val host = serverHost
        val port = serverPort
        if (host.isNullOrBlank() || port == null || port <= 0) return KLFailUDPAdapter("WireGuard")
        val provider = udpTunnelProvider
        val tunnel: KLWireGuardPacketTunnel
        if (provider != null) {
            // With a provider, a live adapter is returned before the provider is called, so no new
            // tunnel is requested while one is in use.
            synchronized(lock) { liveUDPAdapter(null) }?.let { return it }
            // Called outside the lock; the provided tunnel is not stored in the tunnel field, so
            // packet routing and teardown of it go through the adapter alone.
            tunnel = provider(host, port)
        } else {
            // Without a provider the UDP adapter shares the TCP tunnel.
            tunnel = try {
                tunnelFor(host, port)
            } catch (error: IllegalArgumentException) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "WireGuard factory tunnel error: ${error.message}" }, level)
                }
                return KLFailUDPAdapter("WireGuard")
            }
        }
        val previous: KLWireGuardUDPAdapter?
        val created: KLWireGuardUDPAdapter
        synchronized(lock) {
            // Checked again under the lock because another thread may have installed an adapter
            // meanwhile; with a provider any live adapter is accepted, otherwise it must sit on
            // this tunnel.
            liveUDPAdapter(if (provider != null) null else tunnel)?.let { return it }
            previous = udpAdapter
            created = KLWireGuardUDPAdapter(
                tunnel,
                ipv4Address?.stripPrefixLength()?.takeIf { it.isNotBlank() },
                ipv6Address?.stripPrefixLength()?.takeIf { it.isNotBlank() },
                effectiveMTU(),
                allowedDestinations
            )
            created.name = name
            udpAdapter = created
            udpAdapterTunnel = tunnel
        }
        // The replaced adapter, live or already terminated, is disconnected after the lock is
        // released.
        previous?.disconnect()
        return created
    }

    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // Only the current tunnel is updated; a later tunnel starts from serverHost.
        synchronized(lock) { tunnel }?.updatePeerEndpoint(newAddress)
    }

    override fun underlyingProxyResolved() {
        // A newly resolved upstream can leave the running tunnel on the old transport, so it is
        // dropped here and rebuilt on the next request.
        dropTunnelBuiltForAnotherUpstream()
    }

    override fun wireGuardTunnelDidEncounterError(tunnel: KLWireGuardTunnel, error: Exception) {
        // Any tunnel's error clears the current adapters, since the tunnel argument is not
        // compared with the tunnel field.
        if (KLOfflineRefusedException.isOfflineRefusal(error)) {
            // Offline refusals are logged at developer level only.
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "WireGuard factory tunnel error: ${error.message.orEmpty()}" }, level)
            }
        } else {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "WireGuard factory tunnel error: ${error::class.java.simpleName}: ${error.message.orEmpty()}" }, level)
            }
        }
        // The tunnel field itself is kept; tunnelFor replaces it once it stops running.
        ipv6FragmentReassembler.removeAllFragments()
        synchronized(lock) {
            udpAdapter?.disconnect()
            udpAdapter = null
            udpAdapterTunnel = null
            adapterSockets.toList().forEach { it.forceDisconnect() }
            adapterSockets.clear()
            tcpAdapterSockets.toList().forEach { it.disconnect() }
            tcpAdapterSockets.clear()
        }
    }

    override fun wireGuardTunnelDidReceivePacket(tunnel: KLWireGuardTunnel, packet: ByteArray) {
        // Returns null while an IPv6 packet is still missing fragments, so nothing is delivered
        // until it is complete.
        val readyPacket = ipv6FragmentReassembler.processPacket(packet) ?: return
        synchronized(lock) {
            // The first TCP socket that claims the packet receives it and the return skips the UDP
            // adapter.
            tcpAdapterSockets.firstOrNull { it.canReceivePacketFromTunnel(readyPacket) }
                ?.let {
                    it.receivePacketFromTunnel(readyPacket)
                    return
                }
            // Packets no TCP socket claims go to the UDP adapter, or are dropped when there is
            // none.
            udpAdapter?.receivePacketFromTunnel(readyPacket)
        }
    }

    /**
     * Stops the tunnel and everything on it when it is running over an upstream other
     * than the current one. The adapters and sockets are closed and the tunnel stopped
     * on the background queue.
     */
    private fun dropTunnelBuiltForAnotherUpstream() {
        val stale = synchronized(lock) {
            // Returns from dropTunnelBuiltForAnotherUpstream itself when there is no tunnel.
            val built = tunnel ?: return
            // A stopped tunnel is left for tunnelFor to replace; the upstream is compared by
            // identity with underlyingFactory.
            if (!built.isRunning() || built.transportUpstream === underlyingFactory) return
            // Lists are copied so the sets can be cleared at once while the copies are closed
            // later.
            val detached = TeardownResources(built, udpAdapter, adapterSockets.toList(), tcpAdapterSockets.toList())
            tunnel = null
            udpAdapter = null
            udpAdapterTunnel = null
            adapterSockets.clear()
            tcpAdapterSockets.clear()
            detached
        }
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "WireGuard $name: its upstream is now ${underlyingFactory?.name ?: "none"}; the tunnel built for ${stale.tunnel?.transportUpstream?.name ?: "a direct socket"} is stopped"
            }, level)
        }
        // Closing runs on the background queue, so the caller returns immediately and tunnelFor
        // can build the new tunnel while the old one shuts down.
        KLBackgroundQueue.dispatch {
            stale.udpAdapter?.disconnect()
            stale.adapterSockets.forEach { it.forceDisconnect() }
            stale.tcpAdapterSockets.forEach { it.disconnect() }
            stale.tunnel?.stop()
        }
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        super.getUDPAdapterAsync(block)
    }

    /** Everything attached to a tunnel, detached under [lock] for closing after it is released. */
    data class TeardownResources(
        val tunnel: KLWireGuardTunnel?,
        val udpAdapter: KLWireGuardUDPAdapter?,
        val adapterSockets: List<KLWireGuardAdapterSocket>,
        val tcpAdapterSockets: List<KLWireGuardTCPAdapterSocket>,
    )

}
