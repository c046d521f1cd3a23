package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.WireGuardConstants
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class KLTailscaleMagicSock : KLNotificationDelegate {
    private val lock = ReentrantLock()
    @Volatile private var rawUDP: KLTailscaleRawUDPTransport? = null
    @Volatile private var rawUDPFactory: (() -> KLTailscaleRawUDPTransport)? = null
    @Volatile private var egressNotificationRegistered = false
    @Volatile private var exitNodePrewarmExecutor: ExecutorService? = null
    private var scheduler: ScheduledExecutorService? = null
    @Volatile private var derp: KLTailscaleDERPTransport? = null
    @Volatile private var derpMapRef: KLTailscaleDERPMap? = null
    @Volatile private var derpPingPayload: ByteArray? = null
    @Volatile private var derpPingSentNanos: Long = 0
    private var homeReconnectAttempt = 0
    private var homeReconnectStreak = 0
    private val failedHomeRegions = LinkedHashSet<Int>()
    @Volatile private var lastHomeDERPPongNanos = 0L
    @Volatile private var lastDERPHealth: String? = null
    @Volatile private var lastDERPPeerGoneNodeKeyHex: String? = null
    @Volatile private var lastDERPPeerGoneReason: Int? = null
    @Volatile var homeDERPUseTLS: Boolean = false
    @Volatile var forceDERP: Boolean = false
    @Volatile var peerRelayEnabled: Boolean = false
    @Volatile var latencyResultHandler: ((Map<Int, Long>) -> Unit)? = null
    @Volatile var regionDerpFactory: ((Int) -> KLTailscaleDERPTransport)? = null
    @Volatile var homeRegionChangedHandler: ((Int) -> Unit)? = null

    @Volatile private var stunHost: String? = null
    @Volatile private var stunPort: Int = 0
    @Volatile private var stunHost6: String? = null
    @Volatile private var stunTxID: ByteArray? = null
    @Volatile private var stunTxID6: ByteArray? = null
    @Volatile private var stunRetryAttempt = 0
    @Volatile private var stunGeneration = 0
    // 最近一次 STUN 确认的时刻（纳秒）
    @Volatile private var lastSTUNConfirmNanos = 0L
    @Volatile private var stunScheduleToken = 0
    private val stunEndpointSeenNanos = HashMap<String, Long>()
    internal var stunEndpointMaxAgeMillisForTesting: Long? = null
    internal var stunFreshForCMMMillisForTesting: Long? = null

    private val latencyTxRegion = ConcurrentHashMap<String, Int>()
    private val latencyTxSent = ConcurrentHashMap<String, Long>()
    private val latencyTxFamily = ConcurrentHashMap<String, Int>()
    @Volatile private var latencyProbeToken = 0
    @Volatile private var latencyProbeInFlight = false
    @Volatile private var latencyTimerFuture: ScheduledFuture<*>? = null
    @Volatile private var latencyWavesPending = 0
    @Volatile private var latencyWaveIndex = 0
    internal var latencyProbeWindowMillisForTesting: Long? = null
    internal var latencyProbeSampleGapMillisForTesting: Long? = null
    internal var latencyProbeSamplesForTesting: Int? = null
    internal var latencyReprobeIntervalMillisForTesting: Long? = null
    internal var tcpLatencyProbeForTesting: ((String, Int, Long) -> Long?)? = null
    internal var uptimeMillisForTesting: (() -> Long)? = null
    @Volatile private var latencyReprobeFuture: ScheduledFuture<*>? = null
    private val regionRTT = ConcurrentHashMap<Int, Long>()
    // 最近一轮的 region-RTT 快照
    @Volatile private var lastCycleRegionRTT: Map<Int, Long> = emptyMap()
    internal fun setLastCycleRegionRTTForTesting(rtts: Map<Int, Long>) { lastCycleRegionRTT = rtts.toMap() }
    private val latencyMapped4 = ConcurrentHashMap<Int, String>()
    private val latencyMapped6 = ConcurrentHashMap<Int, String>()

    // 区域 ID → 该区域的 DERP 客户端连接
    private val regionClients = ConcurrentHashMap<Int, KLTailscaleDERPTransport>()
    // 区域 ID → 该区域连接最近一次使用的时刻
    private val regionClientLastUsed = ConcurrentHashMap<Int, Long>()
    // 出口节点的 node key（hex）集合
    @Volatile private var exitNodeKeyHexs: Set<String> = emptySet()
    // 出口节点的 home region 集合
    @Volatile private var exitRegions: Set<Int> = emptySet()
    // 正在预热的出口节点，防止重复提交
    private val exitNodePrewarmInFlight = ConcurrentHashMap.newKeySet<String>()

    private val mutableEndpoints = CopyOnWriteArrayList<String>()
    private val stunEndpointOrder = mutableListOf<String>()
    @Volatile private var relayCandidates: List<KLTailscaleRelayCandidate>? = null

    private val peersByNodeKeyHex = ConcurrentHashMap<String, PeerEntry>()
    private val peersByNodeKeyRaw = ConcurrentHashMap<String, PeerEntry>()

    /** 设置出口节点集合，刷新出口区域，并预热尚无隧道的出口节点。 */
    fun setExitNodeKeyHexs(set: Set<String>?) {
        // Null clears the exit set; keys are trimmed and lowercased to match peer table keys, and
        // blank ones are dropped.
        val normalized = (set ?: emptySet()).map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        lock.withLock {
            exitNodeKeyHexs = normalized
            // 出口节点的 home region 集，整体覆写（空集表示没有出口区域）。
            val regs = LinkedHashSet<Int>()
            for (hex in normalized) {
                // Nodes not yet in the peer table, or whose homeDERP is 0, add no region, and
                // updatePeer does not recompute this set later.
                val ep = peersByNodeKeyHex[hex] ?: continue
                if (ep.homeDERP > 0) regs.add(ep.homeDERP)
            }
            exitRegions = regs
            // 立即把已建区域连接的保活间隔同步到新集（出口区域 30 秒，其余关闭）。
            for ((region, client) in regionClients) {
                client.setPersistentKeepAliveInterval(if (region in regs) 30.0 else 0.0)
            }
        }
        // 在后台预热尚无隧道的出口节点；在途集合防止重复提交。
        val ex = exitNodePrewarmExecutor ?: return
        for (hex in normalized) {
            val entry = peersByNodeKeyHex[hex] ?: continue
            if (entry.peer.hasActiveTunnel) continue
            // A false return means a prewarm for this node is already queued or running.
            if (!exitNodePrewarmInFlight.add(hex)) continue
            try {
                ex.execute {
                    try {
                        val disco = entry.discoKeyHex
                        // Only a 64-hex-character disco key with known endpoints gets a direct
                        // STUN ping; any other peer triggers a latency reprobe instead.
                        if (disco.length == 64 && entry.endpoints.isNotEmpty()) {
                            stunPingExplicit(entry.endpoints)
                        } else {
                            engageLatencyReprobe()
                        }
                        // Interrupts from shutdownNow in stop are swallowed here, which cuts the
                        // pauses short without skipping the cleanup below.
                        try { Thread.sleep(200) } catch (_: InterruptedException) {}
                    } finally {
                        // The in-flight key is released only after a further 1.8 s pause, so a
                        // node is prewarmed at most once per roughly 2 s, even if the work throws.
                        try { Thread.sleep(1800) } catch (_: InterruptedException) {}
                        exitNodePrewarmInFlight.remove(hex)
                    }
                }
            } catch (_: RejectedExecutionException) {
                // When the executor refuses the task, for example after stop shut it down, the key
                // is released so a later call can try again.
                exitNodePrewarmInFlight.remove(hex)
            }
        }
    }

    internal fun setLastSTUNConfirmAgeForTesting(ageMillis: Long) {
        // This backdates the last confirmation, e.g. an age of 5000 gives nanoTime minus
        // 5,000,000,000; negative ages count as 0.
        lastSTUNConfirmNanos = System.nanoTime() - maxOf(0L, ageMillis) * 1_000_000L
        // 清掉在途的 STUN 事务和超时
        stunTxID = null
        cancelSTUNTimeout()
    }

    internal fun setRegionClientLastUsedForTesting(regionID: Int, nanos: Long) {
        lock.withLock {
            // A timestamp is recorded only for regions that already have a client.
            if (regionClients.containsKey(regionID)) {
                regionClientLastUsed[regionID] = nanos
            }
        }
    }

    fun setRawUDPTransport(transport: KLTailscaleRawUDPTransport) {
        // The factory is cleared first so an egress change cannot rebuild the transport from a
        // stale factory.
        rawUDPFactory = null  // 显式给定 transport 时不再使用工厂
        // Latency probing is skipped when the transport was not replaced, and it needs a DERP map
        // to run.
        if (!replaceRawUDPTransport(transport)) return
        if (derpMapRef != null) {
            probeDERPLatencies()
        }
    }

    /** 设置 raw UDP transport 工厂，并登记物理出口变化通知，以便按工厂重建 transport。 */
    fun setRawUDPTransportFactory(factory: () -> KLTailscaleRawUDPTransport) {
        rawUDPFactory = factory
        registerForEgressChanges()
        // The factory is called only when no transport exists yet; an existing transport is kept,
        // and the factory serves later rebuilds.
        val created = rawUDP == null && replaceRawUDPTransport(createRawUDPTransport(factory))
        if (created && derpMapRef != null) {
            probeDERPLatencies()
        }
    }

    fun setRelayCandidates(value: List<KLTailscaleRelayCandidate>) {
        relayCandidates = value
        lock.withLock { applyRelayCandidates(value) }
    }

    /**
     * 配置 STUN 服务器。端口非正时默认 3478。
     * host 非空时开始 STUN 探测；host6 为可选的 IPv6 STUN 服务器。
     */
    fun setSTUNServer(host: String?, port: Int, host6: String?) {
        this.stunHost = host
        // Zero or negative ports fall back to 3478, the standard STUN port.
        this.stunPort = if (port <= 0) 3478 else port
        this.stunHost6 = host6
        // A null or empty host still stores the settings but starts no probe; host6 alone never
        // starts one.
        if (!host.isNullOrEmpty()) startSTUNProbe()
    }

    fun stop() {
        // The registration flag is read and reset under the lock, but unregistering happens after
        // the lock is released.
        val shouldUnregisterEgress = lock.withLock {
            val should = egressNotificationRegistered
            egressNotificationRegistered = false
            // 作废在途的 STUN 定时任务与事务
            stunGeneration++
            stunScheduleToken++
            stunTxID = null
            stunTxID6 = null
            stunRetryAttempt = 0
            cancelSTUNTimeout()
            // 取消延迟探测与重探测定时任务
            latencyTimerFuture?.let { runCatching { it.cancel(false) } }
            latencyTimerFuture = null
            latencyReprobeFuture?.let { runCatching { it.cancel(false) } }
            latencyReprobeFuture = null
            cancelTCPLatencyFallbackLocked()
            latencyProbeToken++
            latencyProbeInFlight = false
            latencyWavesPending = 0
            latencyWaveIndex = 0
            latencyTxRegion.clear(); latencyTxSent.clear(); latencyTxFamily.clear(); regionRTT.clear()
            latencyMapped4.clear(); latencyMapped6.clear()
            lastCycleRegionRTT = emptyMap()
            lastSTUNConfirmNanos = 0L
            // 清空 STUN 映射端点的时间戳
            stunEndpointSeenNanos.clear()
            derpPingPayload = null
            derpPingSentNanos = 0
            cancelHomeDERPReconnectLocked()
            // 停止区域回收定时任务、清空出口预热状态并关闭所有区域连接。
            cancelRegionSweep()
            exitNodeKeyHexs = emptySet()
            exitRegions = emptySet()
            exitNodePrewarmInFlight.clear()
            exitNodePrewarmExecutor?.shutdownNow()
            exitNodePrewarmExecutor = null
            // This walks a snapshot of the keys, so closing a client does not disturb the
            // iteration.
            for (regionID in ArrayList(regionClients.keys)) {
                closeRegionClient(regionID, "stop")
            }
            scheduler?.shutdownNow(); scheduler = null
            derp?.let {
                detachDERPHandlers(it)
                it.close()
            }
            derp = null
            homeReconnectAttempt = 0
            homeReconnectStreak = 0
            failedHomeRegions.clear()
            lastHomeDERPPongNanos = 0L
            lastDERPHealth = null
            lastDERPPeerGoneNodeKeyHex = null
            lastDERPPeerGoneReason = null
            should
        }
        if (shouldUnregisterEgress) {
            KLNotificationCenter.unregister("KLPhysicalEgressChangedNotification", this)
        }
        // The transport is closed outside the lock, and the factory is cleared afterwards, so
        // nothing recreates it.
        rawUDP?.close(); rawUDP = null
        rawUDPFactory = null
        peersByNodeKeyHex.clear()
        peersByNodeKeyRaw.clear()
        mutableEndpoints.clear()
        // The endpoint order list is only touched under the lock, so it is cleared in a separate
        // locked step.
        lock.withLock {
            stunEndpointOrder.clear()
            stunEndpointSeenNanos.clear()
        }
    }

    internal fun sweepIdleRegionClientsForTesting(now: Long) {
        sweepIdleRegionClients(now)
    }

    internal fun tickForTesting() {
        tickAll()
    }

    fun updatePeer(forNodeKeyHex: String, discoKeyHex: String?, endpoints: List<String>?, homeDERP: Int?) {
        // Updates for unknown nodes are ignored; null arguments leave the matching field
        // unchanged.
        val entry = peersByNodeKeyHex[forNodeKeyHex.lowercase()] ?: return
        discoKeyHex?.let { entry.discoKeyHex = it.lowercase() }
        endpoints?.let { entry.endpoints = it }
        homeDERP?.let { entry.homeDERP = it }
    }

    /**
     * The volatile fields are rewritten by updatePeer without the lock, so readers may see each
     * field change on its own.
     */
    inner class PeerEntry(
        val peer: KLTailscalePeerLike,
        val nodeKeyHex: String,
        @Volatile var discoKeyHex: String,
        @Volatile var endpoints: List<String>,
        @Volatile var homeDERP: Int = 0,
        val discoveredEndpoints: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet()),
        val path: KLTailscalePeerPath = KLTailscalePeerPath()
    )

    companion object {
        // 取 WireGuard 索引中的 peer 部分
        private fun peerIndexOf(index: Int): Int =
            (WireGuardConstants.peerIndexMask and index.toUInt()).toInt()
    }

}
