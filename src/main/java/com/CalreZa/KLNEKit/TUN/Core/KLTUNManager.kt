/*
 * Routes TUN packets: they are reassembled, TCP goes to a pluggable backend, ICMP goes to
 * KLICMPManager, and UDP gets a fake or local DNS reply or is forwarded through KLUDPTunnelManager
 * to a local port, a fake-IP domain or the real host. Replies return through didReceive, are
 * rebuilt as IP packets, are fragmented to the TUN MTU when needed, and are written through the
 * platform adapter's packet IO. Start, stop, packet handling and writes run on one serial IO
 * queue. Start swaps settings in other global managers and stop restores them. A generation
 * counter, raised by each start and stop, tags queued work so that leftovers from an earlier run
 * are dropped.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLDirectUDPAdapter
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.TUN.ICMP.KLICMPManager
import com.CalreZa.KLNEKit.TUN.KLTunDestinationResolver
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4FragmentReassembler
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4PacketParser
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.TUN.Packet.KLPacketChecksum
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPDatagram
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPDatagramParser
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPIPv4PacketBuilder
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPIPv6PacketBuilder
import com.CalreZa.KLNEKit.TUN.Platform.KLSocketProtector
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadata
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNPacketOutputStats
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackend
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendFactory
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendResourceStats
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBootstrap
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPSocketContext
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManagerDelegate
import com.CalreZa.KLNEKit.Utils.KLProcessResourceSampler
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter

import java.net.InetAddress
import java.util.Locale
import java.util.ServiceLoader
import java.util.concurrent.ExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

/**
 * As the UDP tunnel delegate it can receive tunnel replies through didReceive, although during a
 * run startInternal installs a GenerationScopedUDPDelegate in its place. As the timer delegate it
 * gets onSecondPassed, which drives backend ticks and footprint logging. It is registered with
 * KLTimerManager only between a successful backend start and stopInternal.
 */
internal object KLTUNManager : KLUDPTunnelManagerDelegate, KLTimerDelegate {

    /**
     * Written only on the IO queue (or by the testing setter). It is read from packet IO callback
     * threads as well, so it is volatile. The flag becomes true before the backend and packet IO
     * start, so the first packets are not rejected.
     */
    @Volatile
    var isRunning: Boolean = false
        private set
    /**
     * Every state change and every queued packet or write runs here, in order. startBlocking and
     * stopBlocking wait on the same queue, so they also wait behind any packets already queued.
     */
    private val ioQueue: KLSerialQueue by lazy { createIoQueue() }
    /**
     * Caps packets waiting on the IO queue at MAX_PENDING_IO_PACKETS. Each start replaces it with
     * a fresh semaphore. Queued work releases the instance it captured, so permits held by an old
     * run never leak into the new one.
     */
    @Volatile
    private var ioBackpressure = Semaphore(MAX_PENDING_IO_PACKETS)
    /**
     * Replaced on each start and reset to a default KLTUNRuntimeConfig on stop, so currentConfig
     * reflects the stopped state too.
     */
    private var runtimeConfig: KLTUNRuntimeConfig = KLTUNRuntimeConfig()
    /**
     * Raised by 1 in both startInternal and stopInternal. For example, a run that starts at 0 gets
     * generation 1, and its stop moves the counter to 2. A DNS reply tagged 1 that is still queued
     * after the stop then fails the equality check in writePacketInternal and is dropped.
     */
    private var runtimeGeneration = 0L
    /**
     * Set by startInternal and cleared by stopInternal. Its packetIO is the output path for queued
     * writes, and its connectionMetadataResolver feeds the UDP owner cache.
     */
    @Volatile
    private var platformAdapter: KLTUNPlatformAdapter? = null
    /**
     * Created anew by tcpBackendFactory for each start and stopped and cleared in stopInternal. It
     * is null whenever no run is active.
     */
    @Volatile
    private var tcpBackend: KLTUNTCPBackend? = null
    /**
     * start(config) takes only the first adapter this sequence yields. Reassigning it changes
     * which adapter a config-only start uses.
     */
    var tunPlatformAdapterLoader: () -> Sequence<KLTUNPlatformAdapter> =
        KLTUNManager::loadPlatformAdapterLoader

    var tcpSessionOpener: ((KLTUNTCPSocketContext) -> KLTunProxySocket)? = KLTUNTCPBootstrap::open
    /**
     * Called once per start with the config and a writer that sends backend output straight to the
     * captured packet IO, bypassing the IO queue and the generation check.
     */
    var tcpBackendFactory: KLTUNTCPBackendFactory = KLTUNTCPBackendFactory.Default
    /**
     * The configured TUN IPv6 address rewritten through InetAddress.hostAddress, which gives the
     * uncompressed form. This lets a '::' style setting compare equal in isLocalTunAddress. If
     * parsing fails, the raw string is kept.
     */
    private var normalizedTunIpv6Address: String? = null
    /**
     * Values taken from other managers at start and put back by stopInternal, which then nulls
     * them. A non-null previousProtectionRequired also tells stopInternal there is still something
     * to undo after a partial start.
     */
    private var previousSocketProtector: KLSocketProtector? = null
    private var previousProtectionRequired: Boolean? = null
    private var previousAddressFamilyProvider: (() -> KLAddressFamilyAvailability)? = null
    private var previousFakeDnsHijackDNS: List<String>? = null
    private var previousFakeDnsAlwaysRealIPs: List<String>? = null
    private var previousUdpTunnelDelegate: KLUDPTunnelManagerDelegate? = null

    /**
     * Hook for answering DNS queries that shouldHandleWithLocalDNS selects. The completion may run
     * later and on another thread. The reply it builds is tied to the generation captured when the
     * query arrived. resetTestingOverrides restores the default.
     */
    internal var localDNSQuery: (
        payload: ByteArray,
        originHost: String,
        originPort: Int,
        completion: (responseData: ByteArray) -> Unit,
    ) -> Unit = KLDNSManager::query

    /**
     * Packet counters reported by diagnosticsSnapshot and the footprint log. They are reset on
     * every start.
     */
    private val diagnostics = KLTUNManagerDiagnostics()
    /**
     * When a partial IPv6 datagram times out, the first fragment is handed to
     * handleIPv6ReassemblyTimeout, which may queue an ICMPv6 time-exceeded reply.
     */
    private val ipv6FragmentReassembler = KLIPv6FragmentReassembler().also {
        it.onReassemblyTimeout = { firstFragment, _ -> handleIPv6ReassemblyTimeout(firstFragment) }
    }
    /**
     * Identifiers for fragments of oversized UDP replies. IPv4 values wrap within 16 bits. IPv6
     * values are a plain Int increment written as 32 bits.
     */
    private val outgoingIPv6FragmentIdentifier = AtomicInteger(0)
    private val outgoingIPv4FragmentIdentifier = AtomicInteger(0)
    /**
     * Shared by the blocking acquire in the packet IO callback and the non-blocking tryAcquire in
     * enqueuePacket.
     */
    private const val MAX_PENDING_IO_PACKETS = 256
    /**
     * Seconds between footprint log lines, compared against KLTimerManager's float clock.
     */
    private const val RESOURCE_DIAGNOSTIC_INTERVAL_SECONDS = 30f
    /**
     * Owner lookups are cached for 30 s when found and 10 s when not found, with at most 256 flows
     * kept.
     */
    private const val UDP_OWNER_CACHE_CAPACITY = 256
    private const val UDP_OWNER_TTL_NANOS = 30_000_000_000L
    private const val UDP_OWNER_MISS_TTL_NANOS = 10_000_000_000L
    /**
     * Time of the last footprint log line. start sets it to the current timer time, so the first
     * line comes one interval after start.
     */
    private var lastResourceDiagnosticTime = 0f
    private val udpOwnerCacheLock = Any()
    /**
     * The access-ordered LinkedHashMap (third argument true) makes this an LRU cache. Reads move
     * an entry to the end, and removeEldestEntry drops the least recently used flow once a put
     * pushes the size past 256. All access must hold udpOwnerCacheLock.
     */
    private val udpOwnerCache = object : LinkedHashMap<String, CachedUdpOwner>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedUdpOwner>?): Boolean {
            return size > UDP_OWNER_CACHE_CAPACITY
        }
    }

    /**
     * Replaceable sampler for resident memory and CPU. It is reset on every start so CPU figures
     * start fresh.
     */
    internal var processResourceSampler: KLProcessResourceSampler = KLProcessResourceSampler()
    private val ipv4FragmentReassembler = KLIPv4FragmentReassembler()
    /**
     * UDP replies built by didReceive that are larger than this many bytes are split into IP
     * fragments.
     */
    private const val TUN_MTU = 1500
    /**
     * Destinations matched by isLocalTunAddress in addition to the configured TUN IPv4 address.
     * UDP sent to them is redirected to LOCAL_UDP_HOST.
     */
    private val LOCAL_TUN_IPV4_ADDRESSES = setOf("198.18.0.1", "198.18.0.4")
    /**
     * Called with the raw arguments of sendUDPPacketTooBig before they are validated, so it sees
     * even requests that produce no packet.
     */
    internal var udpPacketTooBigObserverForTesting: ((
        clientHost: String,
        clientPort: Int,
        destinationHost: String,
        destinationPort: Int,
        mtu: Int,
    ) -> Unit)? = null
    /**
     * Compared as a string, so it is written in the same uncompressed form that
     * InetAddress.hostAddress produces.
     */
    private const val LOCAL_TUN_IPV6_ADDRESS = "fd12:1:1:1:0:0:0:3"
    /**
     * UDP aimed at a local TUN address is forwarded here, keeping its destination port.
     */
    private const val LOCAL_UDP_HOST = "127.0.0.1"
    /**
     * IP protocol numbers read from the IPv4 protocol field or the IPv6 next header.
     */
    private const val IPPROTO_ICMP = 1
    private const val IPPROTO_TCP = 6
    private const val IPPROTO_UDP = 17
    private const val IPPROTO_ICMPV6 = 58

    // Address family values passed along with packets to the packet IO layer.
    private const val AF_INET = 2
    private const val AF_INET6 = 30

    /**
     * Returns the default config while stopped, because stopInternal replaces it.
     */
    fun currentConfig(): KLTUNRuntimeConfig {
        return runtimeConfig
    }

    /**
     * Combines the counters with the running flag and the current config fields. After stop these
     * are the defaults.
     */
    fun diagnosticsSnapshot(): KLTUNManagerDiagnosticsSnapshot {
        return diagnostics.snapshot(
            running = isRunning,
            tcpBackendMode = runtimeConfig.tcpBackendMode,
            ipv6Enabled = runtimeConfig.ipv6Enabled,
            tunIpv4Address = runtimeConfig.tunIpv4Address,
            tunIpv4Netmask = runtimeConfig.tunIpv4Netmask,
            tunIpv6Address = runtimeConfig.tunIpv6Address,
        )
    }

    /**
     * Handles a packet synchronously on the caller's thread with the current generation and no
     * backpressure. IPv6 input is always passed through the reassembler here.
     */
    fun receivePacket(packet: ByteArray) {
        receivePacket(
            packet = packet,
            targetGeneration = runtimeGeneration,
        )
    }

    /**
     * Non-blocking entry point. When 256 packets already wait on the queue, the packet is dropped
     * and counted. The semaphore and generation are captured now, so if a restart happens before
     * the task runs, the permit goes back to the old semaphore and the packet is discarded by the
     * generation check.
     */
    fun enqueuePacket(packet: ByteArray) {
        val enqueueIoBackpressure = ioBackpressure
        if (!enqueueIoBackpressure.tryAcquire()) {
            diagnostics.recordDroppedPacket()
            return
        }
        val enqueueGeneration = runtimeGeneration
        ioQueue.dispatch {
            try {
                receivePacket(
                    packet = packet,
                    targetGeneration = enqueueGeneration,
                )
            } finally {
                enqueueIoBackpressure.release()
            }
        }
    }

    // isIPv6: the packet has already been through IPv6 reassembly.
    private fun receivePacket(
        packet: ByteArray,
        targetGeneration: Long,
        isIPv6: Boolean = false,
    ) {
        // Drops work for a stopped or replaced run before touching the reassemblers. An empty
        // packet has no version byte to read.
        if (!isRunning) return
        if (targetGeneration != runtimeGeneration) return
        if (packet.isEmpty()) return

        try {
            // The version is the high nibble of byte 0, for example 0x45 >> 4 = 4. A null result
            // from either reassembler means the packet is a fragment held until the rest arrive.
            // Callers from the packet IO path pass isIPv6 = true because they have already
            // reassembled IPv6, so it is not fed in twice.
            val packet = if (((packet[0].toInt() ushr 4) and 0x0F) == 6 && !isIPv6) {
                ipv6FragmentReassembler.processPacket(packet) ?: run {
                    return
                }
            } else {
                if (((packet[0].toInt() ushr 4) and 0x0F) == 4) {
                    ipv4FragmentReassembler.processPacket(packet) ?: run {
                        return
                    }
                } else {
                    packet
                }
            }
            // The version is read again from the possibly reassembled packet that shadows the
            // argument.
            val version = (packet[0].toInt() ushr 4) and 0x0F
            if (version == 4) {
                receiveIPv4Packet(packet)
            } else if (version == 6) {
                receiveIPv6Packet(packet)
            } else {
                diagnostics.recordDroppedPacket()
                KLLogWarning { "[TUN] 丢弃未知版本 IP 包 version=$version" }
            }
        } catch (error: Exception) {
            // Any exception from the parsers or the handlers below ends up here as one dropped
            // packet. It is not rethrown to the caller.
            diagnostics.recordDroppedPacket()
            KLLogWarning { "[TUN] IP 解析失败: ${error.message}" }
        }
    }

    /**
     * Slow-path TCP input used by receivePacket. The packet IO fast path calls inputPacketAsync
     * instead. An accepted packet returns early. An exception counts as a backend error and a
     * drop. A missing backend or a false result counts as a drop with the fixed reason "TCP
     * backend rejected packet".
     */
    private fun forwardTCPPacket(packet: ByteArray, family: Int) {
        try {
            val backend = tcpBackend
            if (backend?.inputPacket(packet, family) == true) {
                return
            }
        } catch (error: Exception) {
            diagnostics.recordTcpBackendError(error.message ?: error.javaClass.simpleName)
            diagnostics.recordDroppedPacket()
            KLLogWarning { "[TUN] TCP backend 输入失败: ${error.message}" }
            return
        }
        diagnostics.recordDroppedPacket()
        diagnostics.recordTcpBackendError("TCP backend rejected packet")
        KLLogWarning { "[TUN] TCP backend 未接收 TCP 包，当前后端未启动" }
    }

    /**
     * The generation is captured before any asynchronous DNS work, so a reply that completes after
     * a restart is tied to the run that received the query.
     */
    private fun receiveIPv4Packet(packet: ByteArray) {
        diagnostics.recordIPv4Packet()
        val receiveGeneration = runtimeGeneration
        val parsed = KLIPv4PacketParser.parse(packet)
        if (parsed == null) {
            diagnostics.recordDroppedPacket()
            KLLogWarning { "[TUN] IPv4 解析失败" }
            return
        }

        // Protocols other than ICMP, TCP and UDP are only logged at developer level. They are not
        // counted as dropped.
        when (parsed.protocol) {
            IPPROTO_ICMP -> {
                diagnostics.recordICMPPacket()
                KLLogDeveloper { "[TUN] IPv4 ICMP: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                // The whole original IPv4 packet is handed over, not the parsed payload.
                KLICMPManager.shared.checkAndReceiveData(packet)
            }

            IPPROTO_TCP -> {
                diagnostics.recordTCPPacket()
                KLLogDeveloper { "[TUN] IPv4 TCP: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                forwardTCPPacket(packet, AF_INET)
            }

            IPPROTO_UDP -> {
                diagnostics.recordUDPPacket()
                // rawSegment holds the full UDP header plus data. It is what the checksum covers,
                // and bytes 6 and 7 of it are the checksum field.
                val datagram = KLUDPDatagramParser.parse(parsed.payload)
                if (datagram == null) {
                    diagnostics.recordDroppedPacket()
                    KLLogWarning { "[TUN] IPv4 UDP 解析失败: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                    return
                }
                // The checksum is validated before any routing, so a corrupt datagram never
                // reaches DNS or the tunnels.
                if (!isValidIPv4UDPChecksum(
                        parsed.sourceAddressBytes,
                        parsed.destinationAddressBytes,
                        datagram.rawSegment,
                        datagram.checksum,
                    )
                ) {
                    diagnostics.recordDroppedPacket()
                    KLLogWarning { "[TUN] IPv4 UDP checksum 无效: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                    return
                }
                KLLogDeveloper {
                    "[TUN] IPv4 UDP: ${parsed.sourceAddress}:${datagram.sourcePort} -> ${parsed.destinationAddress}:${datagram.destinationPort}"
                }

                // UDP routing goes in this order: fake DNS answer, local DNS, local TUN address,
                // fake IP, then real host. If the fake DNS manager wants the packet but returns no
                // record, it falls through to the later steps. A reply swaps the addresses and
                // ports so it appears to come from the queried server.
                if (KLFakeDNSManager.needFakeDNS(parsed.destinationAddress, datagram.destinationPort)) {
                    val fakeResponse = KLFakeDNSManager.fakeDNSRecordForDNSRequest(datagram.payload)
                    if (fakeResponse != null) {
                        val response = try {
                            KLUDPIPv4PacketBuilder.build(
                                sourceHost = parsed.destinationAddressBytes,
                                sourcePort = datagram.destinationPort,
                                destinationHost = parsed.sourceAddressBytes,
                                destinationPort = datagram.sourcePort,
                                payload = fakeResponse,
                            )
                        } catch (error: Exception) {
                            KLLogWarning { "[TUN] 构造 fake DNS IPv4 响应失败: ${error.message}" }
                            return
                        }
                        diagnostics.recordUDPFakeDnsResponsePacket()
                        // A build failure above returns without counting a drop. The reply is
                        // written with the current generation because it is produced synchronously
                        // on this path.
                        writePacket(response, family = AF_INET)
                        return
                    }
                }

                if (shouldHandleWithLocalDNS(
                        destinationHost = parsed.destinationAddress,
                        destinationPort = datagram.destinationPort,
                        payload = datagram.payload,
                    )
                ) {
                    // This is asynchronous. Nothing is written here, and the completion later
                    // builds and queues the reply under receiveGeneration.
                    localDNSQuery(
                        datagram.payload,
                        parsed.sourceAddress,
                        datagram.sourcePort,
                    ) { responseData ->
                        sendIPv4LocalDnsResponse(
                            packet = parsed,
                            datagram = datagram,
                            targetGeneration = receiveGeneration,
                            payload = responseData,
                        )
                    }
                    return
                }

                // The client's source address and port are passed through, so a reply arriving via
                // didReceive can be addressed back to it.
                if (isLocalTunAddress(parsed.destinationAddress)) {
                    diagnostics.recordUDPForwardedToLocalPacket()
                    // The result is null when there is no resolver or the lookup fails. In that
                    // case every process field is passed as null.
                    val metadata = udpConnectionMetadataFor(
                        sourceHost = parsed.sourceAddress,
                        sourcePort = datagram.sourcePort,
                        destinationHost = parsed.destinationAddress,
                        destinationPort = datagram.destinationPort,
                        ipVersion = 4,
                    )
                    KLUDPTunnelManager.writeToHost(
                        datagram.payload,
                        parsed.sourceAddress,
                        datagram.sourcePort,
                        LOCAL_UDP_HOST,
                        datagram.destinationPort,
                        processName = metadata?.processName,
                        processPath = metadata?.processPath,
                        processIdentifier = metadata?.processIdentifier,
                        bundleIdentifier = metadata?.bundleIdentifier,
                        processDisplayName = metadata?.displayName,
                    )

                    return
                }

                // A TUN fake IP with no registered domain cannot be forwarded. It is counted
                // through recordUDPDroppedPacket with a reason, rather than the generic drop
                // counter.
                val fakeDomain = KLFakeDNSManager.domainOfFakeIP(parsed.destinationAddress)
                if (KLTunDestinationResolver.isTunIP(parsed.destinationAddress)) {
                    if (fakeDomain.isNullOrEmpty()) {
                        val reason = "Unregistered TUN fake IPv4 destination: ${parsed.destinationAddress}"
                        diagnostics.recordUDPDroppedPacket(reason)
                        KLLogWarning { "[TUN] 未注册的 TUN fake IPv4 目标: ${parsed.destinationAddress}" }
                        return
                    }
                    diagnostics.recordUDPForwardedToDomainPacket()
                    val metadata = udpConnectionMetadataFor(
                        sourceHost = parsed.sourceAddress,
                        sourcePort = datagram.sourcePort,
                        destinationHost = parsed.destinationAddress,
                        destinationPort = datagram.destinationPort,
                        ipVersion = 4,
                    )
                    KLUDPTunnelManager.writeToDomain(
                        datagram.payload,
                        parsed.sourceAddress,
                        datagram.sourcePort,
                        fakeDomain,
                        datagram.destinationPort,
                        tunFakeIP = parsed.destinationAddress,
                        processName = metadata?.processName,
                        processPath = metadata?.processPath,
                        processIdentifier = metadata?.processIdentifier,
                        bundleIdentifier = metadata?.bundleIdentifier,
                        processDisplayName = metadata?.displayName,
                    )

                    return
                }

                // Anything left is a real address and is forwarded unchanged to that host and
                // port.
                diagnostics.recordUDPForwardedToHostPacket()
                val metadata = udpConnectionMetadataFor(
                    sourceHost = parsed.sourceAddress,
                    sourcePort = datagram.sourcePort,
                    destinationHost = parsed.destinationAddress,
                    destinationPort = datagram.destinationPort,
                    ipVersion = 4,
                )
                KLUDPTunnelManager.writeToHost(
                    datagram.payload,
                    parsed.sourceAddress,
                    datagram.sourcePort,
                    parsed.destinationAddress,
                    datagram.destinationPort,
                    processName = metadata?.processName,
                    processPath = metadata?.processPath,
                    processIdentifier = metadata?.processIdentifier,
                    bundleIdentifier = metadata?.bundleIdentifier,
                    processDisplayName = metadata?.displayName,
                )

            }

            else -> KLLogDeveloper {
                "[TUN] IPv4 协议 ${parsed.protocol}: ${parsed.sourceAddress} -> ${parsed.destinationAddress}"
            }
        }
    }

    /**
     * Follows the same UDP decision order as receiveIPv4Packet. The differences are that IPv6
     * traffic is refused outright when the config disables it, and that ICMPv6 is recognised.
     * Unknown next headers are logged with the packet size and not counted as dropped.
     */
    private fun receiveIPv6Packet(packet: ByteArray) {
        diagnostics.recordIPv6Packet()
        val receiveGeneration = runtimeGeneration
        if (!runtimeConfig.ipv6Enabled) {
            diagnostics.recordDroppedPacket()
            KLLogWarning { "[TUN] IPv6 已禁用，丢弃 IPv6 包" }
            return
        }

        val parsed = KLIPv6PacketParser.parse(packet)
        if (parsed == null) {
            diagnostics.recordDroppedPacket()
            KLLogWarning { "[TUN] IPv6 解析失败" }
            return
        }

        when (parsed.nextHeader) {
            IPPROTO_TCP -> {
                diagnostics.recordTCPPacket()
                KLLogDeveloper { "[TUN] IPv6 TCP: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                forwardTCPPacket(packet, AF_INET6)
            }

            IPPROTO_UDP -> {
                diagnostics.recordUDPPacket()
                val datagram = KLUDPDatagramParser.parse(parsed.payload)
                if (datagram == null) {
                    diagnostics.recordDroppedPacket()
                    KLLogWarning { "[TUN] IPv6 UDP 解析失败: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                    return
                }
                // UDP over IPv6 uses a different pseudo-header and rejects a zero checksum, so it
                // has a separate check.
                if (!isValidIPv6UDPChecksum(
                        parsed.sourceAddressBytes,
                        parsed.destinationAddressBytes,
                        datagram.rawSegment,
                        datagram.checksum,
                    )
                ) {
                    diagnostics.recordDroppedPacket()
                    KLLogWarning { "[TUN] IPv6 UDP checksum 无效: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                    return
                }
                KLLogDeveloper {
                    "[TUN] IPv6 UDP: ${parsed.sourceAddress}:${datagram.sourcePort} -> ${parsed.destinationAddress}:${datagram.destinationPort}"
                }

                if (KLFakeDNSManager.needFakeDNS(parsed.destinationAddress, datagram.destinationPort)) {
                    val fakeResponse = KLFakeDNSManager.fakeDNSRecordForDNSRequest(datagram.payload)
                    if (fakeResponse != null) {
                        val response = try {
                            KLUDPIPv6PacketBuilder.build(
                                sourceHost = parsed.destinationAddressBytes,
                                sourcePort = datagram.destinationPort,
                                destinationHost = parsed.sourceAddressBytes,
                                destinationPort = datagram.sourcePort,
                                payload = fakeResponse,
                            )
                        } catch (error: Exception) {
                            KLLogWarning { "[TUN] 构造 fake DNS IPv6 响应失败: ${error.message}" }
                            return
                        }
                        diagnostics.recordUDPFakeDnsResponsePacket()
                        writePacket(response, family = AF_INET6)
                        return
                    }
                }

                if (shouldHandleWithLocalDNS(
                        destinationHost = parsed.destinationAddress,
                        destinationPort = datagram.destinationPort,
                        payload = datagram.payload,
                    )
                ) {
                    localDNSQuery(
                        datagram.payload,
                        parsed.sourceAddress,
                        datagram.sourcePort,
                    ) { responseData ->
                        sendIPv6LocalDnsResponse(
                            packet = parsed,
                            datagram = datagram,
                            targetGeneration = receiveGeneration,
                            payload = responseData,
                        )
                    }
                    return
                }

                if (isLocalTunAddress(parsed.destinationAddress)) {
                    diagnostics.recordUDPForwardedToLocalPacket()
                    val metadata = udpConnectionMetadataFor(
                        sourceHost = parsed.sourceAddress,
                        sourcePort = datagram.sourcePort,
                        destinationHost = parsed.destinationAddress,
                        destinationPort = datagram.destinationPort,
                        ipVersion = 6,
                    )
                    KLUDPTunnelManager.writeToHost(
                        datagram.payload,
                        parsed.sourceAddress,
                        datagram.sourcePort,
                        LOCAL_UDP_HOST,
                        datagram.destinationPort,
                        processName = metadata?.processName,
                        processPath = metadata?.processPath,
                        processIdentifier = metadata?.processIdentifier,
                        bundleIdentifier = metadata?.bundleIdentifier,
                        processDisplayName = metadata?.displayName,
                    )

                    return
                }

                val fakeDomain = KLFakeDNSManager.domainOfFakeIP(parsed.destinationAddress)
                if (KLTunDestinationResolver.isTunIP(parsed.destinationAddress)) {
                    if (fakeDomain.isNullOrEmpty()) {
                        val reason = "Unregistered TUN fake IPv6 destination: ${parsed.destinationAddress}"
                        diagnostics.recordUDPDroppedPacket(reason)
                        KLLogWarning { "[TUN] 未注册的 TUN fake IPv6 目标: ${parsed.destinationAddress}" }
                        return
                    }
                    diagnostics.recordUDPForwardedToDomainPacket()
                    val metadata = udpConnectionMetadataFor(
                        sourceHost = parsed.sourceAddress,
                        sourcePort = datagram.sourcePort,
                        destinationHost = parsed.destinationAddress,
                        destinationPort = datagram.destinationPort,
                        ipVersion = 6,
                    )
                    KLUDPTunnelManager.writeToDomain(
                        datagram.payload,
                        parsed.sourceAddress,
                        datagram.sourcePort,
                        fakeDomain,
                        datagram.destinationPort,
                        tunFakeIP = parsed.destinationAddress,
                        processName = metadata?.processName,
                        processPath = metadata?.processPath,
                        processIdentifier = metadata?.processIdentifier,
                        bundleIdentifier = metadata?.bundleIdentifier,
                        processDisplayName = metadata?.displayName,
                    )

                    return
                }

                diagnostics.recordUDPForwardedToHostPacket()
                val metadata = udpConnectionMetadataFor(
                    sourceHost = parsed.sourceAddress,
                    sourcePort = datagram.sourcePort,
                    destinationHost = parsed.destinationAddress,
                    destinationPort = datagram.destinationPort,
                    ipVersion = 6,
                )
                KLUDPTunnelManager.writeToHost(
                    datagram.payload,
                    parsed.sourceAddress,
                    datagram.sourcePort,
                    parsed.destinationAddress,
                    datagram.destinationPort,
                    processName = metadata?.processName,
                    processPath = metadata?.processPath,
                    processIdentifier = metadata?.processIdentifier,
                    bundleIdentifier = metadata?.bundleIdentifier,
                    processDisplayName = metadata?.displayName,
                )

            }

            IPPROTO_ICMPV6 -> {
                diagnostics.recordICMPPacket()
                KLLogDeveloper { "[TUN] IPv6 ICMPv6: ${parsed.sourceAddress} -> ${parsed.destinationAddress}" }
                KLICMPManager.shared.checkAndReceiveData(packet)
            }

            else -> {
                KLLogDeveloper {
                    "[TUN] IPv6 协议 ${parsed.nextHeader}: ${parsed.sourceAddress} -> ${parsed.destinationAddress} size=${packet.size}"
                }
            }
        }
    }

    /**
     * A payload must look like a DNS query first. KLFakeDNSManager.toLocalDNS can then claim it.
     * Otherwise non-empty hijackDNS entries "host:port", split at the first colon, decide. For
     * example, "*:5353" matches any host on port 5353, and an entry with a non-numeric port is
     * ignored. With entries present, plain port 53 no longer matches. Only an empty list falls
     * back to "destination port is 53".
     */
    private fun shouldHandleWithLocalDNS(
        destinationHost: String,
        destinationPort: Int,
        payload: ByteArray,
    ): Boolean {
        if (!looksLikeDnsQuery(payload)) return false
        if (KLFakeDNSManager.toLocalDNS(destinationHost, destinationPort)) return true

        if (runtimeConfig.hijackDNS.isNotEmpty()) {
            return runtimeConfig.hijackDNS.any { item ->
                val parts = item.split(":", limit = 2)
                if (parts.size != 2) return@any false
                val hijackPort = parts[1].toIntOrNull() ?: return@any false
                hijackPort == destinationPort && (
                    parts[0] == "*" || parts[0] == destinationHost
                )
            }
        }
        return destinationPort == 53
    }

    private fun looksLikeDnsQuery(payload: ByteArray): Boolean {
        return KLDNSManager.looksLikeDNSQuery(payload)
    }

    /**
     * Source and destination are swapped from the query so the reply looks like it comes from the
     * server that was asked. A build failure is logged without counting a drop. The write carries
     * the generation captured when the query arrived.
     */
    private fun sendIPv4LocalDnsResponse(
        packet: KLIPv4Packet,
        datagram: KLUDPDatagram,
        targetGeneration: Long,
        payload: ByteArray,
    ) {
        val response = try {
            KLUDPIPv4PacketBuilder.build(
                sourceHost = packet.destinationAddressBytes,
                sourcePort = datagram.destinationPort,
                destinationHost = packet.sourceAddressBytes,
                destinationPort = datagram.sourcePort,
                payload = payload,
            )
        } catch (error: Exception) {
            KLLogWarning { "[TUN] 构造 IPv4 本地 DNS 响应失败: ${error.message}" }
            return
        }
        diagnostics.recordUDPLocalDnsResponsePacket()
        writePacketForGeneration(response, family = AF_INET, targetGeneration = targetGeneration)
    }

    /**
     * The IPv6 counterpart of sendIPv4LocalDnsResponse, with the same address swap and generation
     * rule.
     */
    private fun sendIPv6LocalDnsResponse(
        packet: KLIPv6Packet,
        datagram: KLUDPDatagram,
        targetGeneration: Long,
        payload: ByteArray,
    ) {
        val response = try {
            KLUDPIPv6PacketBuilder.build(
                sourceHost = packet.destinationAddressBytes,
                sourcePort = datagram.destinationPort,
                destinationHost = packet.sourceAddressBytes,
                destinationPort = datagram.sourcePort,
                payload = payload,
            )
        } catch (error: Exception) {
            KLLogWarning { "[TUN] 构造 IPv6 本地 DNS 响应失败: ${error.message}" }
            return
        }
        diagnostics.recordUDPLocalDnsResponsePacket()
        writePacketForGeneration(response, family = AF_INET6, targetGeneration = targetGeneration)
    }

    /**
     * Plain string comparison, so an address is only recognised when it is spelled the same way as
     * the parser output, the config or the constants.
     */
    private fun isLocalTunAddress(destinationHost: String): Boolean {
        return destinationHost == runtimeConfig.tunIpv4Address ||
            destinationHost in LOCAL_TUN_IPV4_ADDRESSES ||
            (normalizedTunIpv6Address != null && destinationHost == normalizedTunIpv6Address) ||
            destinationHost == LOCAL_TUN_IPV6_ADDRESS
    }

    /**
     * The checksum field (bytes 6 and 7) is zeroed in the caller's array, recomputed, and then
     * restored. A computed sum of 0 is carried on the wire as 0xFFFF, so that stored value is also
     * accepted when the calculation gives 0.
     */
    private fun isValidIPv4UDPChecksum(
        sourceAddress: ByteArray,
        destinationAddress: ByteArray,
        rawSegment: ByteArray,
        storedChecksum: Int,
    ): Boolean {
        if (storedChecksum == 0) return true // Zero means the sender did not compute a checksum.
        val checksumHigh = rawSegment[6]
        val checksumLow = rawSegment[7]
        rawSegment[6] = 0
        rawSegment[7] = 0
        val calculated = KLPacketChecksum.udpIPv4Checksum(sourceAddress, destinationAddress, rawSegment)
        rawSegment[6] = checksumHigh
        rawSegment[7] = checksumLow
        return storedChecksum == calculated || (calculated == 0 && storedChecksum == 0xFFFF)
    }

    private fun isValidIPv6UDPChecksum(
        sourceAddress: ByteArray,
        destinationAddress: ByteArray,
        rawSegment: ByteArray,
        storedChecksum: Int,
    ): Boolean {
        // Only an exact match is accepted. Unlike the IPv4 check, there is no 0xFFFF equivalence.
        if (storedChecksum == 0) return false // UDP over IPv6 must carry a checksum.
        val checksumHigh = rawSegment[6]
        val checksumLow = rawSegment[7]
        rawSegment[6] = 0
        rawSegment[7] = 0
        val calculated = KLPacketChecksum.udpIPv6Checksum(sourceAddress, destinationAddress, rawSegment)
        rawSegment[6] = checksumHigh
        rawSegment[7] = checksumLow
        return storedChecksum == calculated
    }

    /**
     * Queues a write for the current generation, so the packet is dropped if stop or restart runs
     * before the queue reaches it.
     */
    fun writePacket(packet: ByteArray, family: Int) {
        writePacketForGeneration(
            packet = packet,
            family = family,
            targetGeneration = runtimeGeneration,
        )
    }

    /**
     * The stop and generation checks are deferred until the write actually runs on the IO queue.
     */
    private fun writePacketForGeneration(
        packet: ByteArray,
        family: Int,
        targetGeneration: Long,
    ) {
        ioQueue.dispatch {
            writePacketInternal(
                packet = packet,
                family = family,
                targetGeneration = targetGeneration,
            )
        }
    }

    /**
     * Runs on the IO queue. The ICMP packet writer installed by startInternal also calls it
     * directly on its own thread. A stopped run, a generation mismatch or an empty packet produces
     * no write.
     */
    private fun writePacketInternal(
        packet: ByteArray,
        family: Int,
        targetGeneration: Long,
    ) {
        if (!isRunning) return
        if (targetGeneration != runtimeGeneration) return
        if (packet.isEmpty()) return
        platformAdapter?.packetIO?.writePacket(packet, family)
        diagnostics.recordWrittenPacket()
    }

    /**
     * Returns zeroed stats when no backend exists, for example while stopped.
     */
    fun packetOutputStats(): KLTUNPacketOutputStats {
        return tcpBackend?.outputStats() ?: KLTUNPacketOutputStats()
    }

    /**
     * Points the loader back at a ServiceLoader lookup of KLTUNPlatformAdapter.
     */
    fun resetPlatformAdapterLoader() {
        tunPlatformAdapterLoader = KLTUNManager::resetAdapterLoaderFactory
    }

    /**
     * Asynchronous start. Failures are only logged, and a started notice is posted only when
     * startInternal returns normally.
     */
    fun start(adapter: KLTUNPlatformAdapter, config: KLTUNRuntimeConfig) {
        ioQueue.dispatch {
            runCatching {
                startInternal(platformAdapter = adapter, config = config)
            }.onSuccess {
                KLLogNotify(KLTUNManagerRuntimeStartedNotice())
            }.onFailure { error ->
                KLLogWarning { "[TUN] start failed: ${error.message}" }
            }
        }
    }

    /**
     * Runs startInternal on the IO queue and waits. The ExecutionException wrapper is removed, so
     * the caller sees the exception startInternal threw.
     */
    fun startBlocking(
        adapter: KLTUNPlatformAdapter,
        config: KLTUNRuntimeConfig,
    ) {
        try {
            ioQueue.sync {
                startInternal(platformAdapter = adapter, config = config)
            }
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }
    }

    /**
     * Queued stop. Packets and writes already queued ahead of it still run under the old
     * generation.
     */
    fun stop() {
        ioQueue.dispatch {
            stopInternal()
        }
    }

    /**
     * Waits for stopInternal on the IO queue and rethrows its original exception, as startBlocking
     * does.
     */
    fun stopBlocking() {
        try {
            ioQueue.sync {
                stopInternal()
            }
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }
    }

    /**
     * Must run on the IO queue. Either the run is fully installed, or the catch tears down
     * whatever was set before rethrowing.
     */
    private fun startInternal(
        platformAdapter: KLTUNPlatformAdapter,
        config: KLTUNRuntimeConfig,
    ) {
        // A running or half-started instance is torn down first, so its saved values are restored
        // before new ones are captured. Without this, the previous* fields would record this
        // manager's own overrides.
        if (isRunning || this.platformAdapter != null) {
            stopInternal()
        }
        val socketProtector = platformAdapter.socketProtector
        val addressFamilyProvider = platformAdapter.addressFamilyProvider
        // The values are saved before the try, so stopInternal in the catch can restore them. The
        // return value of setProtectionRequired is kept as the value to put back.
        previousSocketProtector = KLNetworkProtectManager.socketProtector
        previousProtectionRequired = KLNetworkProtectManager.setProtectionRequired(true)
        previousAddressFamilyProvider = KLSystemNetwork.addressFamilyProvider
        try {
            this.platformAdapter = platformAdapter
            this.runtimeConfig = config
            this.normalizedTunIpv6Address = config.tunIpv6Address?.let { address ->
                runCatching { InetAddress.getByName(address).hostAddress }.getOrDefault(address)
            }
            // Fresh counters, sampler and semaphore are set up, and the generation rises. The
            // captured startedIoBackpressure and startedGeneration tie every callback below to
            // this run.
            diagnostics.reset()
            processResourceSampler.reset()
            lastResourceDiagnosticTime = KLTimerManager.time
            ioBackpressure = Semaphore(MAX_PENDING_IO_PACKETS)
            val startedIoBackpressure = ioBackpressure
            runtimeGeneration += 1
            val startedGeneration = runtimeGeneration

            // Adapter-supplied overrides apply only when present. Otherwise the current global
            // values stay in place, and stopInternal later restores the same saved values.
            socketProtector?.let { KLNetworkProtectManager.socketProtector = it }
            addressFamilyProvider?.let { KLSystemNetwork.addressFamilyProvider = it }
            // The fake DNS lists and the UDP delegate are saved before the config values replace
            // them.
            previousFakeDnsHijackDNS = KLFakeDNSManager.hijackDNS
            previousFakeDnsAlwaysRealIPs = KLFakeDNSManager.alwaysRealIPs
            previousUdpTunnelDelegate = KLUDPTunnelManager.delegate
            KLFakeDNSManager.hijackDNS = config.hijackDNS
            KLFakeDNSManager.alwaysRealIPs = config.alwaysRealIPs
            val packetIO = platformAdapter.packetIO
            // The backend writes its packets straight to the captured packetIO. Unlike
            // writePacketInternal, no generation check applies.
            tcpBackend = tcpBackendFactory.create(config) { packet, family ->
                writePacketToIO(packetIO, packet, family)
            }
            tcpBackend?.configureConnectionMetadataResolver(platformAdapter.connectionMetadataResolver)
            tcpBackend?.configureNativeTunFileDescriptor(platformAdapter.nativeTunFileDescriptor)
            // The UDP tunnel delivers replies through this delegate, so every reply is queued
            // under startedGeneration and dropped once this run ends.
            KLUDPTunnelManager.delegate = GenerationScopedUDPDelegate(startedGeneration)
            // ICMP output skips the queue and calls writePacketInternal directly. The
            // startedGeneration argument still rejects writes after stop.
            KLICMPManager.shared.packetWriter = { packet, family ->
                writePacketInternal(packet, family, startedGeneration)
            }
            KLUDPTunnelManager.udpRejectHandler = { clientHost, clientPort, clientDestHost, clientDestPort ->
                sendUDPRejectICMP(
                    clientHost = clientHost,
                    clientPort = clientPort,
                    clientDestHost = clientDestHost,
                    clientDestPort = clientDestPort,
                )
            }
            // Set before the backend and packet IO start, so their first packets pass the
            // isRunning checks. It also lets the catch-path stopInternal run its full teardown.
            isRunning = true
            try {
                // A backend start failure is recorded in diagnostics and rethrown. The outer catch
                // then undoes the partial start.
                tcpBackend?.start()
            } catch (error: Exception) {
                diagnostics.recordTcpBackendError(error.message ?: error.javaClass.simpleName)
                throw error
            }
            KLTimerManager.register(this)
            val startedBackend = tcpBackend
            // This callback runs on the packet IO's own thread. TCP goes directly to the backend,
            // and everything else waits for a permit and is queued for receivePacket.
            platformAdapter.packetIO.start { packet ->
                if (packet.isEmpty()) return@start
                var inputPacket = packet
                // IPv6 is reassembled here so the transport protocol is known. IPv4 is not
                // reassembled at this point: byte 9 of its header is read as the protocol, for
                // example 6 for TCP.
                if (((packet[0].toInt() ushr 4) and 0x0F) == 6) {
                    inputPacket = ipv6FragmentReassembler.processPacket(packet) ?: return@start
                }
                val version = (inputPacket[0].toInt() ushr 4) and 0x0F
                val protocol = when (version) {
                    4 -> if (inputPacket.size > 9) inputPacket[9].toInt() and 0xFF else -1
                    // Packets that are still fragmented, or that fail to parse, get -1 and take
                    // the queued path.
                    6 -> KLIPv6PacketParser.parse(inputPacket)
                        ?.takeIf { !it.isFragment }
                        ?.transportProtocol
                        ?: -1
                    else -> -1
                }
                // TCP goes straight to the backend; everything else is handled on the IO queue.
                if (protocol == IPPROTO_TCP && startedBackend != null) {
                    // These counters are recorded here because the fast path never reaches
                    // receiveIPv4Packet or receiveIPv6Packet, which normally record them.
                    if (version == 4) diagnostics.recordIPv4Packet() else diagnostics.recordIPv6Packet()
                    diagnostics.recordTCPPacket()
                    try {
                        startedBackend.inputPacketAsync(
                            inputPacket,
                            if (version != 4) AF_INET6 else AF_INET,
                        )
                    } catch (error: Exception) {
                        diagnostics.recordTcpBackendError(error.message ?: error.javaClass.simpleName)
                        diagnostics.recordDroppedPacket()
                        KLLogWarning { "[TUN] TCP backend 输入失败: ${error.message}" }
                        // Any backend input failure stops the whole run, but only if this run is
                        // still the current one when the queued task executes.
                        ioQueue.dispatch {
                            if (isRunning && startedGeneration == runtimeGeneration) {
                                stopInternal()
                            }
                        }
                    }
                    return@start
                }
                // This is a blocking acquire. When 256 packets are pending, the reader thread
                // waits instead of dropping, unlike enqueuePacket.
                startedIoBackpressure.acquire()
                ioQueue.dispatch {
                    try {
                        receivePacket(
                            packet = inputPacket,
                            targetGeneration = startedGeneration,
                            isIPv6 = version == 6,
                        )
                    } finally {
                        startedIoBackpressure.release()
                    }
                }
            }
            // Address families are refreshed once the IO is live, and subscribers get an
            // egress-changed notice marked as the initial one.
            KLSystemNetwork.refreshAddressFamilies()
            KLNotificationCenter.post(
                key = "KLPhysicalEgressChangedNotification",
                info = mapOf("initial" to true),
            )
        } catch (error: Exception) {
            stopInternal()
            throw error
        }
        KLLogDeveloper { "[TUN] 已启动" }
    }

    /**
     * Can be called repeatedly. The reassemblers are cleared even when nothing else is left to
     * undo. Each step that might throw is wrapped in runCatching, so the restoration steps below
     * still run. The generation rises last, which invalidates queued writes and callbacks from
     * this run.
     */
    private fun stopInternal() {
        ipv6FragmentReassembler.removeAllFragments()
        ipv4FragmentReassembler.removeAllFragments()
        // There is nothing to undo when the manager is not running, has no adapter, and has no
        // saved protection flag.
        if (
            !isRunning &&
            platformAdapter == null &&
            previousProtectionRequired == null
        ) {
            return
        }
        KLICMPManager.shared.packetWriter = null
        KLUDPTunnelManager.udpRejectHandler = null
        KLTimerManager.unregister(this)
        runCatching { platformAdapter?.packetIO?.stop() }
        platformAdapter = null
        runCatching { tcpBackend?.stop() }
        tcpBackend = null
        runCatching { KLTunnelManager.closeTUNTunnels() }
        runCatching { KLUDPTunnelManager.closeAll() }
        runCatching { KLDirectUDPAdapter.sharedInstance.closeAllSessions() }
        KLUDPTunnelManager.delegate = previousUdpTunnelDelegate
        previousUdpTunnelDelegate = null
        KLNetworkProtectManager.socketProtector = previousSocketProtector
        previousSocketProtector = null
        // Saved values are put back only when a start saved them. Each saved field is nulled
        // afterwards, so a second stop does not restore them again.
        previousProtectionRequired?.let { KLNetworkProtectManager.setProtectionRequired(it) }
        previousProtectionRequired = null
        KLSystemNetwork.addressFamilyProvider = previousAddressFamilyProvider
        previousAddressFamilyProvider = null
        previousFakeDnsHijackDNS?.let { KLFakeDNSManager.hijackDNS = it }
        previousFakeDnsHijackDNS = null
        previousFakeDnsAlwaysRealIPs?.let { KLFakeDNSManager.alwaysRealIPs = it }
        previousFakeDnsAlwaysRealIPs = null
        runtimeConfig = KLTUNRuntimeConfig()
        isRunning = false
        runtimeGeneration += 1
    }

    /**
     * The timer thread only queues the work. The tick itself runs on the IO queue alongside the
     * packet work.
     */
    override fun onSecondPassed(secondsNow: Float) {
        ioQueue.dispatch {
            handleSecondPassed(secondsNow)
        }
    }

    /**
     * The backend is ticked every second. A footprint line is logged every 30 s, or at once if the
     * clock went backwards. For example, with the last log at 100, a tick at 129 skips and a tick
     * at 130 logs.
     */
    private fun handleSecondPassed(secondsNow: Float) {
        if (!isRunning) return
        tcpBackend?.timerTick()
        if (secondsNow < lastResourceDiagnosticTime ||
            secondsNow - lastResourceDiagnosticTime >= RESOURCE_DIAGNOSTIC_INTERVAL_SECONDS
        ) {
            lastResourceDiagnosticTime = secondsNow
            logProcessResourceDiagnostics()
        }
    }

    /**
     * Sampling is skipped entirely unless developer logging is enabled for the TUN section.
     * Missing RSS or CPU values print as -1. For example, 52428800 resident bytes print as
     * rssMB=50.0. The dropped figure adds the manager's and the backend's drops.
     */
    private fun logProcessResourceDiagnostics() {
        val logSection = KLLogSection.TUNServer
        if (!KLLogManager.shouldLog(KLLogLevel.Developer, logSection)) return
        val processSample = processResourceSampler.sample()
        val backendStats = tcpBackend?.resourceStats() ?: KLTUNTCPBackendResourceStats()
        KLLogManager.log(
            String.format(
                Locale.ROOT,
                "[FOOTPRINT] rssMB=%.1f cpu=%.0f%% tunnels=%d pcbActive=%d sockets=%d pendingSniff=%d pendingTCP=%d pendingWriteBytes=%d pendingReadBytes=%d dropped=%d tcpRcv=%d tcpSnd=%d tcpOpts=%d wndScale=%d sack=%d inputAllocFail=%d inputStackErr=%d inputJnaFail=%d",
                processSample.residentBytes?.toDouble()?.div(1024.0 * 1024.0) ?: -1.0,
                processSample.cpuPercent ?: -1.0,
                KLTunnelManager.getCount(),
                backendStats.activeConnections,
                backendStats.activeSockets,
                backendStats.pendingSniffs,
                backendStats.pendingInputPackets,
                backendStats.pendingWriteBytes,
                backendStats.pendingReadBytes,
                diagnostics.snapshot(
                    isRunning,
                    runtimeConfig.tcpBackendMode,
                    runtimeConfig.ipv6Enabled,
                    runtimeConfig.tunIpv4Address,
                    runtimeConfig.tunIpv4Netmask,
                    runtimeConfig.tunIpv6Address,
                ).droppedPackets + backendStats.droppedPackets,
                backendStats.tcpReceiveWindowBytes,
                backendStats.tcpSendBufferBytes,
                backendStats.tcpOptionFlags,
                backendStats.tcpWindowScaleConnections,
                backendStats.tcpSackConnections,
                backendStats.inputAllocationFailures,
                backendStats.inputStackErrors,
                backendStats.inputJnaFailures,
            ),
            KLLogLevel.Developer,
            logSection,
        )
    }

    /**
     * Output path for the backend. Empty packets are skipped, and anything else is written and
     * counted with no running or generation check.
     */
    private fun writePacketToIO(
        packetIO: KLTUNPacketIO,
        packet: ByteArray,
        family: Int,
    ) {
        if (packet.isEmpty()) return
        packetIO.writePacket(packet, family)
        diagnostics.recordWrittenPacket()
    }

    /**
     * Builds a UDP packet with an empty payload that uses the client's own addressing, then passes
     * it to sendPortUnreachable as the original packet. The family is judged by ':' in the host
     * strings. A mixed pair is ignored, and a build failure is logged.
     */
    private fun sendUDPRejectICMP(
        clientHost: String,
        clientPort: Int,
        clientDestHost: String,
        clientDestPort: Int,
    ) {
        val response = try {
            val clientUsesIPv6 = clientDestHost.contains(':')
            if (clientUsesIPv6 != clientHost.contains(':')) return
            if (clientUsesIPv6) {
                KLUDPIPv6PacketBuilder.build(
                    sourceHost = clientHost,
                    sourcePort = clientPort,
                    destinationHost = clientDestHost,
                    destinationPort = clientDestPort,
                    payload = ByteArray(0),
                ) to AF_INET6
            } else {
                KLUDPIPv4PacketBuilder.build(
                    sourceHost = clientHost,
                    sourcePort = clientPort,
                    destinationHost = clientDestHost,
                    destinationPort = clientDestPort,
                    payload = ByteArray(0),
                ) to AF_INET
            }
        } catch (error: Exception) {
            KLLogWarning { "[TUN] 构造 UDP 拒绝 ICMP 失败: ${error.message}" }
            return
        }
        KLICMPManager.shared.sendPortUnreachable(
            originalPacket = response.first,
            protocolFamily = response.second,
        )
    }

    /**
     * A null metadata is a cached miss. The expiry is an absolute System.nanoTime value.
     */
    class CachedUdpOwner(
        val metadata: KLTUNConnectionMetadata?,
        val expiresAtNanos: Long,
    )

    /**
     * No resolver means no lookup and nothing cached. The lock is held only around cache access,
     * so two threads may resolve the same flow at once, and the later put wins. The expiry test
     * uses a nanoTime difference, which stays correct if the counter wraps. Expired entries are
     * removed before the lookup is retried.
     */
    private fun udpConnectionMetadataFor(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        ipVersion: Int,
    ): KLTUNConnectionMetadata? {
        val resolver = platformAdapter?.connectionMetadataResolver ?: return null
        val key = "$sourceHost|$sourcePort|$destinationHost|$destinationPort|$ipVersion"
        val now = System.nanoTime()
        synchronized(udpOwnerCacheLock) {
            udpOwnerCache[key]?.let { cached ->
                if (now - cached.expiresAtNanos < 0L) {
                    return cached.metadata
                }
                udpOwnerCache.remove(key)
            }
        }
        val metadata = runCatching {
            resolver.resolveUdp(
                sourceHost = sourceHost,
                sourcePort = sourcePort,
                destinationHost = destinationHost,
                destinationPort = destinationPort,
                ipVersion = ipVersion,
            )
        }.onFailure { error ->
            KLLogWarning {
                "[UDP] owner lookup failed source=$sourceHost:$sourcePort destination=$destinationHost:$destinationPort error=${error.message}"
            }
        }.getOrNull()
        // Misses are cached for a shorter time than hits.
        val ttl = if (metadata != null) UDP_OWNER_TTL_NANOS else UDP_OWNER_MISS_TTL_NANOS
        synchronized(udpOwnerCacheLock) {
            udpOwnerCache[key] = CachedUdpOwner(metadata, now + ttl)
        }
        return metadata
    }

    // ICMP "fragmentation needed" for a UDP flow, quoting a minimal IPv4/UDP header.
    private fun buildIPv4FragmentationNeeded(
        clientAddress: ByteArray,
        clientPort: Int,
        destinationAddress: ByteArray,
        destinationPort: Int,
        mtu: Int,
    ): ByteArray {
        // The 28-byte quoted packet is an IPv4 header with version 4 and a 5-word header (0x45),
        // total length 28, TTL 64 and protocol UDP, sent from client to destination. It is
        // followed by an 8-byte UDP header whose length is 8 and whose checksum is left at 0. The
        // header checksum is taken while bytes 10 and 11 are still zero.
        val originalPrefix = ByteArray(28)
        originalPrefix[0] = 0x45
        write16(originalPrefix, 2, originalPrefix.size)
        originalPrefix[8] = 64
        originalPrefix[9] = IPPROTO_UDP.toByte()
        System.arraycopy(clientAddress, 0, originalPrefix, 12, clientAddress.size)
        System.arraycopy(destinationAddress, 0, originalPrefix, 16, destinationAddress.size)
        write16(originalPrefix, 20, clientPort)
        write16(originalPrefix, 22, destinationPort)
        write16(originalPrefix, 24, 8)
        write16(originalPrefix, 10, KLPacketChecksum.internetChecksum(originalPrefix, 0, 20))

        // The reply is 56 bytes: a 20-byte IPv4 header, 8 bytes of ICMP header and the 28-byte
        // quote. It is sent from the destination to the client. Bytes 20 and 21 hold type 3, code
        // 4, and the MTU goes in bytes 26 and 27, keeping only its low 16 bits. The ICMP checksum
        // over 36 bytes is computed before the IP header checksum.
        val message = ByteArray(56)
        message[0] = 0x45
        write16(message, 2, message.size)
        message[8] = 64
        message[9] = 1
        System.arraycopy(destinationAddress, 0, message, 12, destinationAddress.size)
        System.arraycopy(clientAddress, 0, message, 16, clientAddress.size)
        message[20] = 3
        message[21] = 4
        write16(message, 26, mtu)
        System.arraycopy(originalPrefix, 0, message, 28, originalPrefix.size)
        write16(message, 22, KLPacketChecksum.internetChecksum(message, 20, 36))
        write16(message, 10, KLPacketChecksum.internetChecksum(message, 0, 20))
        return message
    }

    // ICMPv6 "packet too big" for a UDP flow, quoting a minimal IPv6/UDP header.
    private fun buildIPv6PacketTooBig(
        clientAddress: ByteArray,
        clientPort: Int,
        destinationAddress: ByteArray,
        destinationPort: Int,
        mtu: Int,
    ): ByteArray {
        // The 48-byte quote is an IPv6 header with payload length 8, next header UDP and hop limit
        // 64, followed by a UDP header whose length is 8.
        val originalPrefix = ByteArray(48)
        originalPrefix[0] = 0x60
        write16(originalPrefix, 4, 8)
        originalPrefix[6] = IPPROTO_UDP.toByte()
        originalPrefix[7] = 64
        System.arraycopy(clientAddress, 0, originalPrefix, 8, clientAddress.size)
        System.arraycopy(destinationAddress, 0, originalPrefix, 24, destinationAddress.size)
        write16(originalPrefix, 40, clientPort)
        write16(originalPrefix, 42, destinationPort)
        write16(originalPrefix, 44, 8)

        // 96 bytes in total: a 40-byte IPv6 header, then 56 ICMPv6 bytes made of type 2, code 0,
        // the checksum, the 32-bit MTU at byte 44, and the 48-byte quote. The reply is sent from
        // the destination to the client.
        val icmpLength = 56
        val message = ByteArray(40 + icmpLength)
        message[0] = 0x60
        write16(message, 4, icmpLength)
        message[6] = IPPROTO_ICMPV6.toByte()
        message[7] = 64
        System.arraycopy(destinationAddress, 0, message, 8, destinationAddress.size)
        System.arraycopy(clientAddress, 0, message, 24, clientAddress.size)
        message[40] = 2
        write32(message, 44, mtu)
        System.arraycopy(originalPrefix, 0, message, 48, originalPrefix.size)
        write16(message, 42, icmpv6Checksum(message, 40, icmpLength))
        return message
    }

    /**
     * The sum covers a pseudo-header (source, destination, 32-bit length, three zero bytes and
     * next header 58) followed by the ICMPv6 message, whose checksum field is still zero at this
     * point.
     */
    private fun icmpv6Checksum(packet: ByteArray, icmpOffset: Int, icmpLength: Int): Int {
        val pseudoHeader = ByteArray(40 + icmpLength)
        System.arraycopy(packet, 8, pseudoHeader, 0, 16)
        System.arraycopy(packet, 24, pseudoHeader, 16, 16)
        write32(pseudoHeader, 32, icmpLength)
        pseudoHeader[39] = IPPROTO_ICMPV6.toByte()
        System.arraycopy(packet, icmpOffset, pseudoHeader, 40, icmpLength)
        return KLPacketChecksum.internetChecksum(pseudoHeader)
    }

    /**
     * Nothing is sent when the parser cannot build a reply. Otherwise the reply is queued under
     * the current generation.
     */
    private fun handleIPv6ReassemblyTimeout(firstFragment: ByteArray) {
        val response = KLIPv6PacketParser.buildReassemblyTimeExceededPacket(firstFragment)
            ?: return
        writePacket(response, AF_INET6)
    }

    /**
     * Invalid input is silently ignored. Valid input is queued like any other write, so it is
     * dropped if the run ends first.
     */
    fun sendUDPPacketTooBig(
        clientHost: String,
        clientPort: Int,
        destinationHost: String,
        destinationPort: Int,
        mtu: Int,
    ) {
        udpPacketTooBigObserverForTesting?.invoke(
            clientHost, clientPort, destinationHost, destinationPort, mtu
        )
        val response = buildUDPPacketTooBig(
            clientHost = clientHost,
            clientPort = clientPort,
            destinationHost = destinationHost,
            destinationPort = destinationPort,
            mtu = mtu,
        ) ?: return
        writePacket(response.first, response.second)
    }

    /**
     * Both ports must be 1 to 65535, the MTU must be positive, and both hosts must be literal
     * addresses of the same family. For example, an IPv4 client with an IPv6 destination yields 4
     * and 16 bytes and returns null.
     */
    private fun buildUDPPacketTooBig(
        clientHost: String,
        clientPort: Int,
        destinationHost: String,
        destinationPort: Int,
        mtu: Int,
    ): Pair<ByteArray, Int>? {
        if (clientHost.isBlank() || destinationHost.isBlank()) return null
        if (clientPort !in 1..<65536 || destinationPort !in 1..<65536 || mtu <= 0) {
            return null
        }
        val source = parseLiteralAddress(clientHost) ?: return null
        val destination = parseLiteralAddress(destinationHost) ?: return null
        if (source.size != destination.size) return null
        return if (source.size == 16) {
            buildIPv6PacketTooBig(
                clientAddress = source,
                clientPort = clientPort,
                destinationAddress = destination,
                destinationPort = destinationPort,
                mtu = mtu,
            ) to AF_INET6
        } else if (source.size == 4) {
            buildIPv4FragmentationNeeded(
                clientAddress = source,
                clientPort = clientPort,
                destinationAddress = destination,
                destinationPort = destinationPort,
                mtu = mtu,
            ) to AF_INET
        } else {
            null
        }
    }

    // Accepts only literal IPv4/IPv6 addresses, so no name lookup happens here.
    private fun parseLiteralAddress(host: String): ByteArray? {
        // Brackets are stripped so "[::1]" parses. The IPv4 form needs exactly four dotted parts,
        // each from 0 to 255. The result length must match the form that was guessed. InetAddress
        // turns an IPv4-mapped IPv6 literal into 4 bytes, so such input returns null, as does
        // "1.2.3".
        val value = host.trim().removePrefix("[").removeSuffix("]")
        val looksIPv4 = value.split(".").let {
            it.size == 4 && it.all { part -> part.toIntOrNull() in 0..255 }
        }
        if (looksIPv4 || value.contains(':')) {
            return runCatching { InetAddress.getByName(value).address }.getOrNull()
                ?.takeIf { (looksIPv4 && it.size == 4) || (!looksIPv4 && it.size == 16) }
        }
        return null
    }

    /**
     * Big-endian, low 16 bits only. For example, 1500 becomes 0x05 0xDC.
     */
    private fun write16(packet: ByteArray, offset: Int, value: Int) {
        packet[offset] = ((value ushr 8) and 0xFF).toByte()
        packet[offset + 1] = (value and 0xFF).toByte()
    }

    /**
     * Big-endian 32-bit write. For example, 1280 becomes 0x00 0x00 0x05 0x00.
     */
    private fun write32(packet: ByteArray, offset: Int, value: Int) {
        packet[offset] = ((value ushr 24) and 0xFF).toByte()
        packet[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        packet[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        packet[offset + 3] = (value and 0xFF).toByte()
    }

    /**
     * ServiceLoader instantiates providers lazily, so provider errors surface while the sequence
     * is iterated, inside start(config)'s try.
     */
    private fun loadPlatformAdapterLoader(): Sequence<KLTUNPlatformAdapter> {
        return ServiceLoader.load(KLTUNPlatformAdapter::class.java)
            .asSequence()
    }

    private fun resetAdapterLoaderFactory(): Sequence<KLTUNPlatformAdapter> {
        return ServiceLoader.load(KLTUNPlatformAdapter::class.java)
            .asSequence()
    }

    /**
     * Exposes buildUDPPacketTooBig unchanged, including the null result for invalid input.
     */
    internal fun buildUDPPacketTooBigForTesting(
        clientHost: String,
        clientPort: Int,
        destinationHost: String,
        destinationPort: Int,
        mtu: Int,
    ): Pair<ByteArray, Int>? {
        return buildUDPPacketTooBig(
            clientHost = clientHost,
            clientPort = clientPort,
            destinationHost = destinationHost,
            destinationPort = destinationPort,
            mtu = mtu,
        )
    }

    internal val ipv6ReassemblyEntryCountForTesting: Int
        get() = ipv6FragmentReassembler.getEntryCountForTesting()

    internal fun sweepIPv6ReassemblyForTesting() {
        ipv6FragmentReassembler.sweepExpiredFragmentsForTesting()
    }

    /**
     * Changes only the flag. The generation, adapter and backend are left untouched.
     */
    internal fun setRunningForTesting(isRunning: Boolean) {
        this.isRunning = isRunning
    }

    /**
     * Only the DNS hook, the too-big observer and the sampler are restored. The adapter loader and
     * the backend factory keep any overrides.
     */
    internal fun resetTestingOverrides() {
        localDNSQuery = KLDNSManager::query
        udpPacketTooBigObserverForTesting = null
        processResourceSampler = KLProcessResourceSampler()
    }

    private fun createIoQueue(): KLSerialQueue {
        return KLSerialQueue(name = "KLTUNManager.io")
    }

    /**
     * Tags the reply with whatever generation is current when it arrives. During a run,
     * KLUDPTunnelManager uses GenerationScopedUDPDelegate instead.
     */
    override fun didReceive(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
    ) {
        didReceive(
            data = data,
            fromHost = fromHost,
            fromPort = fromPort,
            toHost = toHost,
            toPort = toPort,
            targetGeneration = runtimeGeneration,
        )
    }

    /**
     * The reply's source is mapped back to what the client originally addressed. A real IP with a
     * registered fake IP uses the fake IP. A literal IP is used as-is. A name gets a fake IP of
     * the client's family, judged by ':' in toHost. A reply that is still family-mismatched is
     * dropped.
     */
    private fun didReceive(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        targetGeneration: Long,
    ) {
        if (toHost.isEmpty()) {
            KLLogWarning {
                "[UDP] 非 fakeIP UDP 回包，源=$fromHost:$fromPort，目标为空，忽略"
            }
            return
        }
        val responseHost = KLFakeDNSManager.getFakeIPForRealIP(fromHost)
            ?.takeIf(String::isNotEmpty)
            ?: if (KLUtils.isIP(fromHost)) {
                fromHost
            } else {
                val fakeIPForName = KLFakeDNSManager.fakeIPForName(
                    name = fromHost,
                    ipv6 = ':' in toHost,
                )
                if (fakeIPForName == null) {
                    KLLogWarning {
                        "[UDP] 无法为 UDP 回包源构造 fakeIP: $fromHost"
                    }
                    return
                }
                fakeIPForName
            }
        if ((':' in responseHost) != (':' in toHost)) {
            KLLogWarning {
                "[UDP] IP 协议族不匹配，源=$responseHost, 目标=$toHost，忽略"
            }
            return
        }

        // Every fragment is queued with the same generation, so a restart drops the remaining
        // fragments of the reply as well.
        val builtPackets = try {
            val clientAddress = InetAddress.getByName(responseHost).address
            val destinationAddress = InetAddress.getByName(toHost).address
            if (':' in responseHost) {
                buildIPv6UDPPacketsForTun(
                    sourceHost = clientAddress,
                    sourcePort = fromPort,
                    destinationHost = destinationAddress,
                    destinationPort = toPort,
                    payload = data,
                ) to AF_INET6
            } else {
                buildIPv4UDPPacketsForTun(
                    sourceHost = clientAddress,
                    sourcePort = fromPort,
                    destinationHost = destinationAddress,
                    destinationPort = toPort,
                    payload = data,
                ) to AF_INET
            }
        } catch (error: Exception) {
            KLLogWarning { "[UDP] 构造 TUN UDP 包失败: ${error.message}" }
            return
        }
        builtPackets.first.forEach { packet ->
            writePacketForGeneration(
                packet = packet,
                family = builtPackets.second,
                targetGeneration = targetGeneration,
            )
        }
    }

    /**
     * Assumes a 20-byte header and splits the UDP segment into 8-byte-aligned pieces of up to 1480
     * bytes. For example, a 3000-byte payload gives a 3008-byte segment, sent as 1480, 1480 and 48
     * bytes at offsets 0, 185 and 370 (in 8-byte units). The first two fragments carry the
     * more-fragments bit.
     */
    private fun buildIPv4UDPPacketsForTun(
        sourceHost: ByteArray,
        sourcePort: Int,
        destinationHost: ByteArray,
        destinationPort: Int,
        payload: ByteArray,
    ): List<ByteArray> {
        val packet = KLUDPIPv4PacketBuilder.build(
            sourceHost = sourceHost,
            sourcePort = sourcePort,
            destinationHost = destinationHost,
            destinationPort = destinationPort,
            payload = payload,
        )
        if (packet.size <= TUN_MTU) return listOf(packet)

        val headerLength = 20
        val transport = packet.copyOfRange(headerLength, packet.size)
        // Each oversized reply gets the next identifier, wrapping from 65535 to 0.
        val identifier = outgoingIPv4FragmentIdentifier.updateAndGet { value ->
            (value + 1) and 0xFFFF
        }
        // (1500 - 20) with the low three bits cleared gives 1480.
        val maxPayloadPerFragment = (TUN_MTU - headerLength) and 7.inv()
        val fragments = ArrayList<ByteArray>((transport.size + maxPayloadPerFragment - 1) / maxPayloadPerFragment)
        var transportOffset = 0

        while (transportOffset < transport.size) {
            val remaining = transport.size - transportOffset
            val payloadLength = minOf(remaining, maxPayloadPerFragment)
            val moreFragments = payloadLength < remaining
            val fragmentLength = headerLength + payloadLength
            val fragment = ByteArray(fragmentLength)
            System.arraycopy(packet, 0, fragment, 0, headerLength)
            write16(fragment, 2, fragmentLength)
            write16(fragment, 4, identifier)
            // 0x2000 is the more-fragments flag. The offset is stored in units of 8 bytes.
            write16(fragment, 6, (if (moreFragments) 0x2000 else 0) or (transportOffset / 8))
            write16(fragment, 10, 0)
            // The copied header's checksum is zeroed and recomputed, because the length,
            // identifier and offset changed.
            write16(fragment, 10, KLPacketChecksum.internetChecksum(fragment, 0, headerLength))
            System.arraycopy(
                transport,
                transportOffset,
                fragment,
                headerLength,
                payloadLength,
            )
            fragments.add(fragment)
            transportOffset += payloadLength
        }
        return fragments
    }

    /**
     * Each fragment is a copy of the 40-byte header plus an 8-byte fragment header. Payloads are
     * up to 1452 bytes, that is (1500 - 48) aligned to 8. For example, a 3008-byte segment is sent
     * as 1452, 1452 and 104 bytes at byte offsets 0, 1452 and 2904.
     */
    private fun buildIPv6UDPPacketsForTun(
        sourceHost: ByteArray,
        sourcePort: Int,
        destinationHost: ByteArray,
        destinationPort: Int,
        payload: ByteArray,
    ): List<ByteArray> {
        val packet = KLUDPIPv6PacketBuilder.build(
            sourceHost = sourceHost,
            sourcePort = sourcePort,
            destinationHost = destinationHost,
            destinationPort = destinationPort,
            payload = payload,
        )
        if (packet.size <= TUN_MTU) return listOf(packet)

        val headerLength = 40
        val transport = packet.copyOfRange(headerLength, packet.size)
        val identifier = outgoingIPv6FragmentIdentifier.updateAndGet { value ->
            nextIPv6FragmentIdentifier(value)
        }
        // 40-byte IPv6 header plus 8-byte fragment header per fragment.
        val maxPayloadPerFragment = (TUN_MTU - 48) and 7.inv()
        val fragments = ArrayList<ByteArray>((transport.size + maxPayloadPerFragment - 1) / maxPayloadPerFragment)
        var transportOffset = 0

        while (transportOffset < transport.size) {
            val remaining = transport.size - transportOffset
            var payloadLength = minOf(remaining, maxPayloadPerFragment)
            val moreFragments = payloadLength < remaining
            // Non-final fragments must hold a multiple of 8 bytes, so that later offsets fit the
            // 13-bit field.
            if (moreFragments) {
                payloadLength = payloadLength and 7.inv()
            }
            // The whole reply is abandoned if a piece would be empty or an offset would pass
            // 65528, the largest value the fragment offset field can hold.
            if (payloadLength <= 0 || transportOffset > 65528) {
                return emptyList()
            }
            val fragmentLength = 48 + payloadLength
            val fragment = ByteArray(fragmentLength)
            System.arraycopy(packet, 0, fragment, 0, headerLength)
            // Next header: IPv6 fragment extension header.
            fragment[6] = 44
            // The payload length covers the fragment header plus this piece.
            write16(fragment, 4, payloadLength + 8)

            // The fragment header's next header names UDP, which is the protocol of the
            // reassembled payload.
            fragment[40] = IPPROTO_UDP.toByte()
            // The offset is already a multiple of 8, so it can be stored as bytes, with the
            // more-fragments bit in the low bit.
            write16(fragment, 42, transportOffset or if (moreFragments) 1 else 0)
            write32(fragment, 44, identifier)
            System.arraycopy(
                transport,
                transportOffset,
                fragment,
                48,
                payloadLength,
            )
            fragments.add(fragment)
            transportOffset += payloadLength
        }
        return fragments
    }

    /**
     * Plain increment. After Int.MAX_VALUE it wraps to Int.MIN_VALUE, which write32 emits as
     * 0x80000000.
     */
    private fun nextIPv6FragmentIdentifier(value: Int): Int {
        return value + 1
    }

    /**
     * Uses the first adapter the loader yields. A loader exception is logged and treated as no
     * adapter, and the start itself is queued asynchronously.
     */
    fun start(
        config: KLTUNRuntimeConfig,
    ) {
        val adapter = try {
            tunPlatformAdapterLoader().firstOrNull()
        } catch (error: Exception) {
            KLLogWarning { "[TUN] start failed: ${error.message}" }
            null
        }
        if (adapter == null) {
            KLLogWarning { "[TUN] TUN platform adapter provider not found" }
            return
        }
        start(
            adapter = adapter,
            config = config,
        )
    }

    internal var ipv6ReassemblyTimeoutMillisForTesting: Long
        get() = ipv6FragmentReassembler.reassemblyTimeoutMillis
        set(value) {
            ipv6FragmentReassembler.reassemblyTimeoutMillis = value
        }

    /**
     * Forwards tunnel replies with the generation of the run that installed it. If this object
     * outlives its run, its replies fail the generation check and are dropped.
     */
    class GenerationScopedUDPDelegate(
        private val generation: Long,
    ) : KLUDPTunnelManagerDelegate {
        override fun didReceive(
            data: ByteArray,
            fromHost: String,
            fromPort: Int,
            toHost: String,
            toPort: Int,
        ) {
            this@KLTUNManager.didReceive(
                data = data,
                fromHost = fromHost,
                fromPort = fromPort,
                toHost = toHost,
                toPort = toPort,
                targetGeneration = generation,
            )
        }
    }
}
