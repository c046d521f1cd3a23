package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Tailscale magicsock：管理对端、home DERP / region DERP 客户端与直连路径。
 */
class KLTailscaleMagicSock : KLNotificationDelegate {

    private val lock = ReentrantLock()

    /** 当前本机 endpoint 列表。 */
    private val mutableEndpoints = CopyOnWriteArrayList<String>()
    val endpoints: List<String> get() = mutableEndpoints.toList()

    /** 已注册的对端：以对端 nodeKeyHex 作键。 */
    private val peersByNodeKeyHex =
        ConcurrentHashMap<String, PeerEntry>()

    /** 已注册的对端：以原始 32B node key 的 hexKey 作键。 */
    private val peersByNodeKeyRaw =
        ConcurrentHashMap<String, PeerEntry>()

    /** 非 home region 的 DERP 客户端，以 region id 作键。 */
    private val regionClients = ConcurrentHashMap<Int, KLTailscaleDERPTransport>()

    /** 各 region 客户端最近一次使用时间（毫秒）。 */
    private val regionClientLastUsed = ConcurrentHashMap<Int, Long>()

    @Volatile
    private var exitNodeKeyHexs: Set<String> = emptySet()

    @Volatile
    private var exitRegions: Set<Int> = emptySet()

    /** DERP 客户端（relay 路径）。 */
    @Volatile
    private var derp: KLTailscaleDERPTransport? = null

    /** home DERP 的 region id（对应 `derpMap.Regions` 的 key）。 */
    @Volatile
    private var currentDERPRegion: Int = 0

    fun getCurrentDERPRegionValue(): Int = currentDERPRegion

    /** 当前已知的 DERPMap。 */
    @Volatile
    private var derpMapRef: KLTailscaleDERPMap? = null

    /** home relay 是否使用 TLS。 */
    @Volatile
    var homeDERPUseTLS: Boolean = true

    /** 自测专用：覆盖 home DERP 拨号目标。 */
    @Volatile
    var embeddedDERPDialHost: String? = null

    /** 自测专用：与 [embeddedDERPDialHost] 配对。 */
    @Volatile
    var embeddedDERPDialPort: Int = 0

    @Volatile
    var forceDERP: Boolean = false

    @Volatile
    var directQualityGuard: Boolean = false

    @Volatile
    var controlConnectedProvider: (() -> Boolean)? = null

    /** home DERP 最近一次测得的 RTT（毫秒）。 */
    @Volatile
    var homeDERPRTTMillis: Double = 0.0
        private set

    /** home DERP 连续重连计数。 */
    private var homeReconnectStreak: Int = 0

    internal fun getHomeReconnectStreakForTesting(): Int = homeReconnectStreak

    /** Home DERP 最近一次 pong 的时间（纳秒）。 */
    @Volatile
    internal var lastHomeDERPPongNanos: Long = 0

    /** Home DERP 最近一条 health 文本。 */
    @Volatile
    internal var lastDERPHealth: String? = null

    /** Home DERP 最近一条 `peerGone` 的对端 node key（hex）。 */
    @Volatile
    internal var lastDERPPeerGoneNodeKeyHex: String? = null

    /** Home DERP `peerGone` 最近一次 reason。 */
    @Volatile
    internal var lastDERPPeerGoneReason: Int? = null

    /** Peers pinned to the DERP home region. */
    @Volatile
    private var derpPinnedPeersStorage: Set<String>? = null

    fun getDerpPinnedPeers(): Set<String>? = derpPinnedPeersStorage

    /** 入站包计数（诊断用）。 */
    @Volatile
    var receivedPacketFrameCount: Long = 0
        private set

    /** 转发的原始包计数（诊断用）。 */
    @Volatile
    var sentPacketFrameCount: Long = 0
        private set

    /** 诊断 / 上报 hook：端点变化时回调。 */
    @Volatile
    var endpointsChangedHandler: ((KLTailscaleMagicSock) -> Unit)? = null

    /** home DERP 节点变化时回调。 */
    @Volatile
    var homeRegionChangedHandler: ((Int) -> Unit)? = null

    /** 延迟测量结果回调。 */
    @Volatile
    var latencyResultHandler: ((Map<String, Any?>) -> Unit)? = null

    /** netcheck 派生的 NetInfo 测量值。 */
    @Volatile
    var netInfoMeasurements: Map<String, Any?>? = null
        private set

    @Volatile
    var natClassV4: String? = null
        private set

    @Volatile
    var natClassV6: String? = null
        private set

    // STUN probe state.
    @Volatile
    private var stunScheduleToken: Int = 0

    @Volatile
    private var stunGeneration: Int = 0

    @Volatile
    private var stunRetryAttempt: Int = 0

    @Volatile
    private var stunTxID: ByteArray? = null

    @Volatile
    private var tcpLatencyFallbackExecutor: java.util.concurrent.ExecutorService? = null

    @Volatile
    private var tcpLatencyFallbackFuture: ScheduledFuture<*>? = null

    private var tcpLatencyProbeForTesting: ((String, Int, Int) -> Long?)? = null
    internal var latencyProbeWindowMillisForTesting: Long? = null
    internal var latencyProbeSamplesForTesting: Int? = null
    internal var latencyProbeSampleGapMillisForTesting: Long? = null
    internal var latencyReprobeIntervalMillisForTesting: Long? = null

    private fun startTCPLatencyFallbackProbe() {
        val s = scheduler ?: return
        val map = derpMapRef ?: return
        // Budget is twice the probe window (2500 ms by default, so 5000 ms) and at least 1 ms. It
        // bounds each connect attempt and sets when results are collected.
        val probeBudgetMs = ((latencyProbeWindowMillisForTesting ?: 2500L) * 2L).coerceAtLeast(1L)
        val candidates = map.regions.entries
            .filter { (_, r) -> r.selectableAsHome() }
            .mapNotNull { (rid, r) -> r.preferredDERPNode()?.let { rid to it } }
            .filter { (_, node) ->
                !isBareDERPHostname(node.hostName) || node.insecureForTests
            }
            .map { (rid, node) ->
                val target = node.ipv4?.takeIf { it.isNotEmpty() }
                    ?: node.ipv6?.takeIf { it.isNotEmpty() }
                    ?: node.hostName
                // A non-positive derpPort falls back to 80 for insecure test nodes and to 443
                // otherwise.
                val port = node.derpPort.takeIf { it > 0 } ?: if (node.insecureForTests) 80 else 443
                Triple(rid, target, port)
            }
        if (candidates.isEmpty()) return
        val token = latencyProbeToken
        val attempts = java.util.concurrent.ConcurrentHashMap<Int, Long>()
        // At most 6 threads, so more than 6 candidate regions queue behind the first probes.
        val executorThreads = candidates.size.coerceAtMost(6)
        val executor = Executors.newFixedThreadPool(executorThreads) { runnable ->
            Thread(runnable, "KL.Tailscale.TCPLatency").apply { isDaemon = true }
        }
        // Only one fallback run may own the executor slot. If another run holds it, or the
        // scheduler was replaced meanwhile, the new pool is shut down unused.
        lock.withLock {
            if (tcpLatencyFallbackExecutor != null || scheduler !== s) {
                executor.shutdownNow()
                return
            }
            tcpLatencyFallbackExecutor = executor
        }
        for ((rid, target, port) in candidates) {
            val submitted = runCatching {
                executor.submit(Runnable {
                    val probe = tcpLatencyProbeForTesting
                    val rtt = if (probe != null) {
                        probe(target, port, probeBudgetMs.toInt())
                    } else {
                        measureTCPConnectRTT(rid, target, port, probeBudgetMs.toInt())
                    }
                    // A result counts only if no newer probe round started and the Conn is not
                    // retired.
                    if (rtt != null && token == latencyProbeToken && scheduler != null) {
                        attempts[rid] = rtt
                    }
                })
            }
            // Submission fails once the pool has been shut down by a finish or discard, so the
            // remaining candidates are skipped.
            if (submitted.isFailure) break
        }
        val logLevel = KLLogLevel.Info
        if (logLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "tcp-fallback candidate sites=${candidates.size}" }, logLevel)
        }
        runCatching {
            s.schedule(
                Runnable { finishTCPLatencyFallback(attempts, token, executor) },
                probeBudgetMs,
                TimeUnit.MILLISECONDS,
            )
        }.onSuccess { fallbackFuture ->
            val registered = lock.withLock {
                if (tcpLatencyFallbackExecutor !== executor || scheduler !== s) return@withLock false
                tcpLatencyFallbackFuture = fallbackFuture
                true
            }
            if (!registered) {
                fallbackFuture.cancel(false)
            }
        }.onFailure {
            // If the finish task cannot be scheduled, nothing would ever release the executor
            // slot, so the run is torn down here.
            discardTCPLatencyFallback(executor)
        }
    }

    private fun finishTCPLatencyFallback(
        attempts: Map<Int, Long>,
        token: Int,
        executor: java.util.concurrent.ExecutorService,
    ) {
        // Claiming the slot under the lock means at most one caller emits results for a given
        // executor.
        val shouldEmit = lock.withLock {
            if (tcpLatencyFallbackExecutor !== executor || scheduler == null) {
                false
            } else {
                tcpLatencyFallbackExecutor = null
                tcpLatencyFallbackFuture = null
                true
            }
        }
        if (!shouldEmit) return
        // shutdown, not shutdownNow: probes still running finish, but their results arrive after
        // this emission and are never reported.
        executor.shutdown()
        if (token != latencyProbeToken) return
        if (attempts.isEmpty()) return
        // A late TCP result must not surface on a retired Conn.
        if (scheduler == null) return
        val mergedMeasurements = mutableMapOf<String, Any?>()
        // Only the home region's RTT is reported. If the home region was not measured, the handler
        // still runs with an empty map.
        val mergedResult = currentDERPRegion to attempts[currentDERPRegion]
        if (mergedResult.second != null) {
            mergedMeasurements["derpRegionLatency"] = mergedResult.second
        }
        latencyResultHandler?.invoke(mergedMeasurements)
    }

    private fun discardTCPLatencyFallback(executor: java.util.concurrent.ExecutorService) {
        // The early return inside the block leaves the whole function; the helper's finally still
        // unlocks.
        val (discardedExecutor, discardedFuture) = withLock(lock) {
            if (tcpLatencyFallbackExecutor !== executor) return
            val taskHandle = tcpLatencyFallbackFuture
            if (taskHandle != null) {
                taskHandle.cancel(false)
            }
            val exec = tcpLatencyFallbackExecutor
            tcpLatencyFallbackExecutor = null
            tcpLatencyFallbackFuture = null
            exec to taskHandle
        }
        discardedFuture?.cancel(false)
        discardedExecutor?.shutdownNow()
    }

    private var scheduler: ScheduledExecutorService? = null

    @Volatile
    private var latencyProbeToken: Int = 0

    /** STUN 请求超时：仅当 generation / token / txID 仍是当前值时按退避重排下一次探测。 */
    private fun stunTimeoutHandler(generation: Int, scheduleToken: Int, txID: ByteArray) {
        // Stale timeouts from an earlier generation, schedule or request are ignored.
        if (generation != stunGeneration || scheduleToken != stunScheduleToken) return
        // With no outstanding request, any non-empty txID fails this match.
        if (!txID.contentEquals(stunTxID ?: ByteArray(0))) return
        cancelSTUNTimeout()
        stunTxID = null
        val delay: Long
        // Backoff delays are 1, 2, 4, 8, 16, then 120 with the counter reset, so the cycle
        // repeats.
        if (stunRetryAttempt < 5) {
            delay = 1L shl stunRetryAttempt
            stunRetryAttempt++
        } else {
            stunRetryAttempt = 0
            delay = 120L
        }
        scheduleSTUNProbeAfter(delay, generation)
    }

    /**
     * The expired set is chosen under the lock, but clients are closed after it is released.
     */
    private fun sweepIdleRegionClients(nowMs: Long = System.currentTimeMillis()) {
        val expired = withLock(lock) {
            regionClients.keys.toList().mapNotNull { region ->
                val ttl = if (region in exitRegions) {
                    // Exit-node regions stay open 600000 ms (10 min) after last use; other regions
                    // stay open 60000 ms (1 min).
                    600_000L
                } else {
                    60_000L
                }
                region.takeIf {
                    // A client with no recorded use counts as expired right away.
                    val lastUsed = regionClientLastUsed[it] ?: return@takeIf true
                    nowMs - lastUsed > ttl
                }
            }
        }
        expired.forEach { region -> closeRegionClient(region, "idle") }
    }

    /**
     * Wall-clock milliseconds, the same clock the traffic timestamps in selectPath are compared
     * against.
     */
    private fun nowUptimeMillis(): Long = System.currentTimeMillis()

    // Internal helpers
    private fun tickAll() {
        // Works on a snapshot, so peers added during the tick wait for the next one.
        val entries = peersByNodeKeyHex.values.toList()
        if (entries.isEmpty()) return
        // If no peer has an active tunnel, the whole tick is skipped, probing included.
        if (!entries.any { it.peer.hasActiveTunnel }) return
        for (entry in entries) {
            try {
                startProbing(entry, entry.path)
                evaluateDirectPathQualityForPeer(entry, nowUptimeMillis())
                noteHandshakeProgressForPeer(entry, nowUptimeMillis())
                entry.peer.tick()
            } catch (e: Exception) {
                // 单个对端失败不影响其余对端。
            }
        }
    }

    private fun parseIPv4(ip: String): ByteArray? {
        return KLTailscaleIPv4.parse(ip)
    }

    private fun toV6Mapped(ip: String): ByteArray {
        val raw = parseIPv4(ip)
        return if (raw != null) {
            val mapped = ByteArray(16)
            mapped[10] = 0xFF.toByte()
            mapped[11] = 0xFF.toByte()
            System.arraycopy(raw, 0, mapped, 12, 4)
            mapped
        } else {
            ByteArray(16).also { out ->
                try {
                    // A non-IPv4 string goes through InetAddress.getByName, which may perform a
                    // DNS lookup for a hostname.
                    InetAddress.getByName(ip).address.copyInto(out)
                } catch (e: Exception) {
                    // 无法解析时返回全零地址。
                }
            }
        }
    }

    private fun txIDHex(txID: ByteArray): String {
        // Hex of bytes 8 through 19, the 12-byte transaction ID in a 20-byte STUN header. Shorter
        // input yields fewer bytes.
        return (8 until minOf(txID.size, 20)).joinToString(separator = "") { offset -> "%02x".format(txID[offset]) }
    }

    private fun wireGuardReceiverIndex(packet: ByteArray): Int? {
        if (packet.size < 8) return null
        val messageType = packet[0].toInt() and 0xff
        // WireGuard type 2 (handshake response) puts the receiver index after the sender index, at
        // offset 8. Types 3 (cookie reply) and 4 (transport data) put it at offset 4. Type 1 has
        // no receiver index and returns null.
        val receiverOffset = when (messageType) {
            2 -> 8
            3, 4 -> 4
            else -> return null
        }
        if (packet.size < receiverOffset + 4) return null
        // Little-endian. For example, bytes 01 00 00 00 give 1.
        return (packet[receiverOffset].toInt() and 0xff) or
            ((packet[receiverOffset + 1].toInt() and 0xff) shl 8) or
            ((packet[receiverOffset + 2].toInt() and 0xff) shl 16) or
            ((packet[receiverOffset + 3].toInt() and 0xff) shl 24)
    }

    fun addPeer(
        peer: KLTailscalePeerLike,
        forNodeKeyHex: String,
        discoKeyHex: String,
        endpoints: List<String>,
        derpRegionID: Int,
    ) {
        // Keys are lowercased so lookups are case-insensitive. Adding the same node key again
        // replaces the earlier entry.
        val entry = PeerEntry(
            peer = peer,
            nodeKeyHex = forNodeKeyHex.lowercase(),
            discoKeyHex = discoKeyHex.lowercase(),
            endpoints = endpoints,
            derpRegionID = derpRegionID,
        )
        peersByNodeKeyHex[forNodeKeyHex.lowercase()] = entry
        // The raw-key index is filled only when the hex decodes to exactly 32 bytes. Otherwise the
        // peer is reachable by its hex key alone.
        KLTailscaleKey.decodeHex(forNodeKeyHex)?.takeIf { it.size == 32 }?.let { raw ->
            peersByNodeKeyRaw[hexKey(raw)] = entry
        }
    }

    fun diagnosticsSnapshot(): KLTailscaleDERPDiagnostics {
        val d = derp
        return KLTailscaleDERPDiagnostics(
            connected = d?.isUsable == true,
            homeRegion = currentDERPRegion,
            receivedDERPFrames = d?.receivedPacketFrameCount ?: 0L,
            sentDERPFrames = d?.sentPacketFrameCount ?: 0L,
            receivedDERPPings = d?.receivedPingCount ?: 0L,
            receivedDERPPongs = d?.receivedPongCount ?: 0L,
            lastHomeDERPPongNanos = lastHomeDERPPongNanos,
            lastDERPHealth = lastDERPHealth,
            lastDERPPeerGoneNodeKeyHex = lastDERPPeerGoneNodeKeyHex,
            lastDERPPeerGoneReason = lastDERPPeerGoneReason,
            homeDERPRTTMillis = homeDERPRTTMillis,
            natClassV4 = natClassV4,
            natClassV6 = natClassV6,
        )
    }

    internal fun ensureHomeDERPForTesting(): KLTailscaleDERPTransport = ensureDERP()

    internal fun exitNodeKeyHexsForTesting(): Set<String> = exitNodeKeyHexs

    internal fun exitRegionsForTesting(): Set<Int> = exitRegions

    /**
     * Current peers set for testing and diagnostics.
     */
    internal fun peersForTesting(): List<PeerEntry> = peersByNodeKeyHex.values.toList()

    /**
     * The block is inlined, so a return inside it exits the caller, and finally still releases the
     * lock.
     */
    private inline fun <T> withLock(lock: ReentrantLock, block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /**
     * 每对端状态。
     */
    internal class PeerEntry(
        val peer: KLTailscalePeerLike,
        val nodeKeyHex: String,
        val discoKeyHex: String,
        var endpoints: List<String>,
        var derpRegionID: Int,
        var derpHomeDERPNodeID: Int = 0,
        var derpHomeDERPNodeRegionID: Int = derpRegionID,
        path: KLTailscalePeerPath = KLTailscalePeerPath.Unknown,
        var traffic: KLTailscaleTrafficSnapshot = KLTailscaleTrafficSnapshot(),
        var handshakeRetry: KLTailscaleHandshakeRetryState = KLTailscaleHandshakeRetryState(),
        var handshakeProgressSeen: Boolean = false,
        var directQualityGuard: KLTailscaleDirectQualityGuard = KLTailscaleDirectQualityGuard(),
        var lastSeenElapsedMillis: Long = 0,
        var exchangeKeepalive: KLTailscaleExchangeKeepaliveState = KLTailscaleExchangeKeepaliveState(),
        var probe: KLTailscaleProbeRunner = KLTailscaleProbeRunner(),
    ) {
        /**
         * Changes go only through selectPath, so the direct-path grace rule cannot be bypassed.
         */
        var path: KLTailscalePeerPath = path
            private set

        /**
         * Unknown is ignored while the path is Direct, direct sends lead DERP sends by at least
         * 128, and the last send is still within policy.derpActiveGraceNanos. For example, 300
         * direct against 100 DERP frames gives a lead of 200, which keeps Direct. Any other
         * selected value is always applied.
         */
        fun selectPath(selected: KLTailscalePeerPath, policy: KLTailscaleDirectPathPolicy) {
            // Keep the direct path while it is still inside the grace window, even if the
            // caller passes Unknown.
            if (
                selected == KLTailscalePeerPath.Unknown &&
                path is KLTailscalePeerPath.Direct &&
                (traffic.sendDirectFrameCount - traffic.sendDerpFrameCount) >= DERP_GRACE_SEND_DELTA_THRESHOLD &&
                System.currentTimeMillis() - traffic.lastSendNanos < policy.derpActiveGraceNanos
            ) return
            path = selected
        }
    }

    private companion object {
        const val DERP_GRACE_SEND_DELTA_THRESHOLD: Int = 128
    }
}
