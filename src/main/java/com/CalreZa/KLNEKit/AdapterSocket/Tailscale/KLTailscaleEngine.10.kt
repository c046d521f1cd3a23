package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

class KLTailscaleEngine private constructor(val controlServer: String, authKey: String) {
    @Volatile private var authKey: String = authKey

    @Volatile var state: KLTailscaleEngineState = KLTailscaleEngineState.Starting
        private set
    @Volatile var lastError: String? = null
        private set
    @Volatile private var started: Boolean = false
    @Volatile private var failedRestartAttempt: Int = 0
    @Volatile private var failedRestartNotBefore: Long = 0L
    private val lock: Any = Any()
    private val clientConfigs: ConcurrentHashMap<String, KLPolicyTransferOptions> = ConcurrentHashMap<String, KLPolicyTransferOptions>()

    val snapshot: AtomicReference<KLTailscaleNetmapSnapshot?> = AtomicReference()

    private val peers: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap<String, KLTailscalePeerLike>()

    private val tcpSockets: KLTailscaleWeakRegistry<KLTailscaleTCPSocket> = KLTailscaleWeakRegistry()

    private val derpPinByTCPSocket: MutableMap<KLTailscaleTCPSocket, String> = mutableMapOf<KLTailscaleTCPSocket, String>()

    private val udpAdapters: KLTailscaleWeakRegistry<KLTailscaleUDPAdapter> = KLTailscaleWeakRegistry()

    private val readyCallbacks: ConcurrentLinkedQueue<() -> Unit> = ConcurrentLinkedQueue<() -> Unit>()
    internal fun syncPeersFromSnapshotForTesting(snapshot: KLTailscaleNetmapSnapshot) = syncPeersFromSnapshot(snapshot)

    internal fun tcpPinBindingCountForTesting(): Int = synchronized(derpPinByTCPSocket) { derpPinByTCPSocket.size }

    fun transitionToFailed(error: String?) {
        var errorSnapshot: String? = null
        // Observers are taken and the error is captured under the lock, but callbacks run after it
        // is released so they can call back into the engine.
        val observers = synchronized(lock) {
            state = KLTailscaleEngineState.Failed
            // A null error keeps the previous lastError, which is what observers then receive.
            if (error != null) {
                lastError = error
            }
            val level: KLLogLevel = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "[Tailscale] engine failed (control=$controlServer): ${error ?: lastError ?: "unknown"}"
                }, level)
            }
            val drained = drainTerminalStateObserversLocked()
            errorSnapshot = lastError
            drained
        }
        // Queued ready callbacks are drained on failure as well as on success, so none are left
        // waiting.
        drainReadyQueue()
        notifyTerminalStateObservers(observers, KLTailscaleEngineState.Failed, errorSnapshot)
    }

    fun transitionToRunning() {
        val observers = synchronized(lock) {
            started = true
            state = KLTailscaleEngineState.Running
            // Reaching Running clears the restart backoff and any earlier error.
            failedRestartAttempt = 0
            failedRestartNotBefore = 0L
            lastError = null
            drainTerminalStateObserversLocked()
        }
        drainReadyQueue()
        notifyTerminalStateObservers(observers, KLTailscaleEngineState.Running, null)
    }

    fun unregisterPeer(nodeKeyHex: String) {
        // Peers are keyed by lowercase hex, so any case of the same key removes the same entry.
        val key: String = nodeKeyHex.lowercase()
        peers.remove(key)
    }

    fun unregisterTCPSocket(socket: KLTailscaleTCPSocket) {
        tcpSockets.remove(socket)
        val nodeKeyHex: String? = derpPinByTCPSocket.remove(socket)
        if (nodeKeyHex != null) {
            removeDERPPinForPeerNodeKeyHex(nodeKeyHex)
        }
    }

    fun unregisterUDPAdapter(adapter: KLTailscaleUDPAdapter) {
        udpAdapters.remove(adapter)
    }

    data class IpTuple(val src: ByteArray, val dst: ByteArray, val proto: Int, val dstPort: Int, val tcpFlags: Int) {

        // A TCP segment with SYN set and ACK clear.
        val isUnsolicitedTCPSyn: Boolean
            get() {
                if (proto != 6) return false
                val synSet: Boolean = (tcpFlags and 0x02) != 0
                val ackSet: Boolean = (tcpFlags and 0x10) != 0
                return synSet && !ackSet
            }
    }

    internal fun updateClientOptions(clientToken: String, options: KLPolicyTransferOptions) {
        // Blank tokens are ignored so they cannot become map keys.
        if (clientToken.isBlank()) {
            return
        }
        clientConfigs[clientToken] = options
        refreshClientAggregates()
    }

    internal fun updateExitNodeForClientToken(clientToken: String, exitNode: String?) {
        if (clientToken.isBlank()) return
        val current: KLPolicyTransferOptions = clientConfigs.get(clientToken) ?: return
        val normalized: String = exitNode?.trim() ?: ""
        // A fresh options object is built instead of changing the stored one, so holders of the
        // old object never see the exit node change; a null exit node is stored as an empty
        // string.
        val updated: KLPolicyTransferOptions = KLPolicyTransferOptions()
        updated.tailscaleAuthKey = current.tailscaleAuthKey
        updated.tailscaleControlServer = current.tailscaleControlServer
        updated.tailscaleExitNode = normalized
        updated.tailscaleAcceptRoutes = current.tailscaleAcceptRoutes
        updated.tailscaleHostname = current.tailscaleHostname
        updated.tailscaleForceDERP = current.tailscaleForceDERP
        updated.tailscaleDirectQualityGuard = current.tailscaleDirectQualityGuard
        updated.tailscalePeerRelay = current.tailscalePeerRelay
        updated.tailscaleExitDNS = current.tailscaleExitDNS
        clientConfigs[clientToken] = updated
        // Without a snapshot there are no exit nodes to prewarm yet.
        val snap: KLTailscaleNetmapSnapshot = snapshot.get() ?: return
        prewarmExitNodesFromSnapshot(snap)
    }

    fun updateSnapshot(snapshot: KLTailscaleNetmapSnapshot?) {
        if (snapshot == null) {
            return
        }
        // Diagnostics are reset before the new snapshot is published; a null snapshot keeps the
        // previous one.
        resetExitNodeDiagnostics()
        this.snapshot.set(snapshot)
    }

    fun whenReady(callback: () -> Unit) {
        // Runs at once when already Running; otherwise it waits for the next transition.
        if (state == KLTailscaleEngineState.Running) {
            callback.invoke()
            return
        }
        readyCallbacks.add(callback)
    }

    companion object {
        private val engines: ConcurrentHashMap<String, KLTailscaleEngine> = ConcurrentHashMap<String, KLTailscaleEngine>()
        fun engineForControlServer(controlServer: String, authKey: String): KLTailscaleEngine = engineForControlServer(controlServer, authKey, null)

        fun engineForControlServer(controlServer: String, authKey: String, clientToken: String?): KLTailscaleEngine {
            val key: String = KLTailscaleKey.canonicalControlServerIdentity(controlServer)
            // compute runs atomically per canonical key, so concurrent callers for equivalent
            // control server strings share one engine; the lambda never returns null, which keeps
            // the !! below from throwing.
            return engines.compute(key) { _: String, engine: KLTailscaleEngine? ->
                val resolvedEngine: KLTailscaleEngine = if (engine != null) {
                    // An empty auth key keeps the stored one; a different non-empty key replaces
                    // it and clears the restart backoff so the new key is tried without waiting.
                    if (authKey.isNotEmpty() && authKey != engine.authKey) {
                        engine.authKey = authKey
                        engine.failedRestartAttempt = 0
                        engine.failedRestartNotBefore = 0L
                    }
                    engine
                } else {
                    KLTailscaleEngine(controlServer = controlServer, authKey = authKey)
                }
                if (clientToken != null && clientToken.isNotBlank()) {
                    resolvedEngine.attachClientToken(clientToken)
                }
                resolvedEngine
            }!!
        }

        internal fun resetForTesting() {
            // Engines are copied before the map is cleared and disposed only after it is cleared.
            val engines: Set<KLTailscaleEngine> = this.engines.values.toSet()
            this.engines.clear()
            engines.forEach { it.dispose() }
        }

        // Rehome when there is no current value, or the new one is below 85% of it and at least 20 lower.
        private fun shouldRehome(cur: Long?, new: Long): Boolean = when (cur) {
            null -> true
            else -> {
                // Both conditions must hold. With cur=200 and new=160, 160 is below 170 and 40
                // lower, so it rehomes; with cur=100 and new=84, 84 is below 85 but only 16 lower,
                // so it does not.
                new < cur * 0.85 && (cur - new) >= 20L
            }
        }

        internal fun shouldRehomeForTesting(cur: Long?, new: Long): Boolean = shouldRehome(cur, new)

        fun networkChangedAll() = engines.values.toSet().forEach { it.networkChanged() }

        fun probeControlServer(controlServer: String, authKey: String, timeoutMs: Long = 15_000L, completion: (KLTailscaleProbeResult) -> Unit) {
            if (controlServer.isBlank()) {
                completion(KLTailscaleProbeResult.Failure(IllegalArgumentException("control server is empty")))
                return
            }
            val existing: KLTailscaleEngine = engineForControlServer(controlServer, authKey)
            // A running engine with a snapshot answers at once without starting a probe session.
            if (existing.state == KLTailscaleEngineState.Running && (existing.snapshot.get() != null)) {
                completion(KLTailscaleProbeResult.Success(existing.nodeSummaries()))
                return
            }
            KLTailscaleProductionDependencies.installIfMissing(existing)
            // A unique token keeps this probe's options apart from real clients on the shared
            // engine.
            val probeToken: String = "probe-" + UUID.randomUUID().toString()
            val engine: KLTailscaleEngine = engineForControlServer(controlServer, authKey, probeToken)
            val options: KLPolicyTransferOptions = KLPolicyTransferOptions()
            engine.updateClientOptions(probeToken, options)
            KLTailscaleProbeSession(engine, probeToken, timeoutMs, completion) { engine.start(options) }.begin()
        }
    }
}
