package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLReportManager
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

public class KLTailscaleEngine(val controlServer: String) {
    private val lock: Any = Any()

    @Volatile private var started: Boolean = false

    @Volatile private var credentialStore: KLTailscaleCredentialStore? = null
    private val clientConfigs: ConcurrentHashMap<String, KLPolicyTransferOptions> =
        ConcurrentHashMap()

    @Volatile private var anyAcceptsRoutes: Boolean = false
    @Volatile private var nodeKey: KLTailscaleKeyPair? = null
    @Volatile private var pendingOldNodeKeyHex: String? = null
    @Volatile private var keyPersistenceFailed: Boolean = false
    @Volatile private var lastKeyRotationNanos: Long = 0L
    @Volatile private var pendingDataPlaneRebuild: Boolean = false
    @Volatile private var keyRotationRetryFuture: ScheduledFuture<*>? = null
    @Volatile private var reconnectGeneration: Int = 0
    private val controlExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()
    @Volatile private var magicSock: KLTailscaleMagicSock? = null
    private val magicDNSHosts: LinkedHashMap<String, KLHost> = LinkedHashMap()
    private val magicDNSHostsV6: LinkedHashMap<String, KLHost> = LinkedHashMap()

    // Peers keyed by lowercased NodeKey hex.
    private val peers: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap()
    private val peerInfos: ConcurrentHashMap<String, KLTailscalePeerInfo> = ConcurrentHashMap()
    private val boundPeersByIPv4: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap()

    // Exit node target used when no client config names one.
    @Volatile private var exitNodePeerHex: String? = null
    private val loggedExitDiagnostics: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()

    @Volatile private var lastExitNodeDiagnostic: KLTailscaleExitNodeDiagnostic? = null

    @Volatile private var lastServerKeyPinResult: KLTailscaleServerKeyPinResult? = null

    // Pin counts per DERP peer; guarded by the map itself.
    private val derpPinCounts: MutableMap<String, Int> = Collections.synchronizedMap(LinkedHashMap())

    /**
     * Resolves the configured exit node targets against the snapshot and hands the NodeKeys
     * of the matching known peers to the magic socket.
     */
    private fun prewarmExitNodesFromSnapshot(snap: KLTailscaleNetmapSnapshot) {
        val ms = magicSock ?: return
        var exitTargets = clientConfigs.values
            .mapNotNull { cfg -> cfg.tailscaleExitNode?.trim()?.takeIf { it.isNotEmpty() } }
            .toSet()
        // exitNodePeerHex is used only when there are no client configs at all. A config that
        // simply names no exit node does not fall back to it.
        if (clientConfigs.isEmpty()) {
            exitTargets = exitTargets + listOfNotNull(exitNodePeerHex?.trim()?.takeIf { it.isNotEmpty() })
        }
        if (exitTargets.isEmpty()) {
            // An empty set is still pushed, so exit nodes from an earlier snapshot are cleared.
            ms.setExitNodeKeyHexs(emptySet())
            return
        }

        val resolvedKeys = LinkedHashSet<String>()
        for (target in exitTargets) {
            // The lookup is retried with the third argument true only when the first lookup finds
            // nothing.
            val exitPeerInfo = exitPeerInfoForTarget(target, snap, false)
                ?: exitPeerInfoForTarget(target, snap, true)
            val exitNodeKey = exitPeerInfo?.nodeKeyHex
                ?.lowercase()
                ?.takeIf { peers.containsKey(it) }
            if (exitNodeKey != null) {
                resolvedKeys += exitNodeKey
            }
        }
        ms.setExitNodeKeyHexs(resolvedKeys)
    }

    /**
     * Rotates the NodeKey before it expires, after stopping the control client.
     */
    private fun proactivelyRenewNodeKey() {
        if (!started) return
        val level = KLLogLevel.Warning
        // The message lambda runs only when Warning passes the file log level and logging sections
        // are not None.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[Tailscale] NodeKey approaching expiry; rotating proactively (control=$controlServer)"
            }, level)
        }
        // The control client is stopped before the key changes. rotateNodeKey then schedules the
        // reconnect that brings it back.
        stopControlClientForNodeKeyRotation()
        rotateNodeKey(force = false)
    }

    /**
     * Pins the control server's 32-byte machine key per control server and reports whether
     * it was recorded, unchanged, changed, or could not be read or persisted.
     */
    private fun processServerMachineKey(serverKey: ByteArray?): KLTailscaleServerKeyPinResult {
        // A null key or any length other than 32 bytes is reported as Invalid, and nothing is read
        // or saved.
        if (serverKey == null || serverKey.size != 32) {
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.Invalid,
                    null,
                    false
                )
            )
        }
        val hex = KLTailscaleKey.encodeHex(serverKey)
        val store = credentialStore
        if (store == null) {
            val warning =
                "[Tailscale] control server key pin could not be persisted; impersonation detection is unavailable for this session (control=$controlServer)"
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ warning }, level)
            }
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.PersistenceFailed,
                    hex,
                    false,
                    warning
                )
            )
        }
        // If the saved pin cannot be read, no comparison is possible. The key is reported but not
        // adopted.
        val savedHex = runCatching {
            store.loadPinnedServerKeyHex(controlServer)
        }.getOrElse {
            val warning =
                "[Tailscale] control server key pin could not be read; impersonation detection is unavailable for this session (control=$controlServer)"
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ warning }, level)
            }
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.PersistenceFailed,
                    hex,
                    false,
                    warning
                )
            )
        }

        // First sighting for this control server: the key is trusted and stored. A save that
        // throws counts as not saved.
        if (savedHex == null) {
            val saved = runCatching {
                store.savePinnedServerKeyHex(hex, controlServer)
            }.getOrDefault(false)
            if (saved) {
                return recordServerKeyPinResult(
                    KLTailscaleServerKeyPinResult(
                        KLTailscaleServerKeyPinStatus.Recorded,
                        hex,
                        true
                    )
                )
            }
            val warning =
                "[Tailscale] control server key pin could not be persisted; impersonation detection is unavailable for this session (control=$controlServer)"
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ warning }, level)
            }
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.PersistenceFailed,
                    hex,
                    false,
                    warning
                )
            )
        }

        // Hex case may differ between stored and fresh values, so the comparison ignores case.
        if (savedHex.equals(hex, ignoreCase = true)) {
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.Unchanged,
                    hex,
                    true
                )
            )
        }

        // The server key changed since we last saw it. That's a red flag (possible MITM
        // impersonating the control server, or a legitimate re-key) — warn, then adopt the
        // new key so subsequent logins aren't permanently broken (we keep pinning).
        val isHttps = controlServer.trim().startsWith("https:", ignoreCase = true)
        val threatNote = if (isHttps) {
            "TLS still authenticates this endpoint, so this is most likely a legitimate server re-key."
        } else {
            // http:// has no transport authentication, so endpoint impersonation (MITM)
            // is possible; surface it.
            "This http:// control server has no TLS authentication; an unexpected change may be endpoint impersonation (MITM). Verify the configured control server."
        }
        // The new key replaces the pin even though it changed, so the next check compares against
        // it.
        val replacementPersisted = runCatching {
            store.savePinnedServerKeyHex(hex, controlServer)
        }.getOrDefault(false)
        val persistenceNote = if (replacementPersisted) {
            ""
        } else {
            " The replacement pin could not be persisted."
        }
        // Only the first 8 hex characters of each key are logged.
        val warning = "[Tailscale] control server machine key changed " +
            "(control=$controlServer, was=${savedHex.take(8)}..., now=${hex.take(8)}...). " +
            "$threatNote$persistenceNote"
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ warning }, level)
        }
        return recordServerKeyPinResult(
            KLTailscaleServerKeyPinResult(
                KLTailscaleServerKeyPinStatus.Changed,
                hex,
                replacementPersisted,
                warning
            )
        )
    }

    /** Hands the currently pinned DERP peers to the magic socket. */
    private fun pushDERPPinsToMagicSock() {
        // Iterating a synchronizedMap's key view needs the map's own monitor, so the keys are
        // copied under it and handed over outside it.
        val peersCopy = synchronized(derpPinCounts) { derpPinCounts.keys.toSet() }
        magicSock?.setDerpPinnedPeers(peersCopy)
    }

    private fun recordServerKeyPinResult(
        result: KLTailscaleServerKeyPinResult
    ): KLTailscaleServerKeyPinResult {
        lastServerKeyPinResult = result
        return result
    }

    /** True when any live client config opted into route acceptance. */
    private fun refreshClientAggregates() {
        val configs = clientConfigs.values
        var accepts = false
        for (config in configs) {
            if (config.tailscaleAcceptRoutes) {
                accepts = true
                break
            }
        }
        // With no client configs this is false.
        anyAcceptsRoutes = accepts
    }

    private fun removeAllMagicDNSHostsLocked() {
        // Both families are gathered before the maps are cleared, so KLDNSManager removes them in
        // one call.
        val allHosts = ArrayList<KLHost>(magicDNSHosts.size + magicDNSHostsV6.size)
        allHosts.addAll(magicDNSHosts.values)
        allHosts.addAll(magicDNSHostsV6.values)
        magicDNSHosts.clear()
        magicDNSHostsV6.clear()
        KLDNSManager.removeHosts(allHosts)
    }

    /** Releases and forgets every known peer. */
    private fun removeAllPeers() {
        for (peer in peers.values) {
            // A release that throws is ignored, so the remaining peers are still released and all
            // three maps are still cleared.
            runCatching { peer.release() }
        }
        peers.clear()
        peerInfos.clear()
        boundPeersByIPv4.clear()
    }

    private fun reportTailscaleRegistrationFailure(statusCode: Int, bodySummary: String) {
        // Status codes with no report mapping record nothing.
        val report = tailscaleAuthFailureReportForCode(statusCode) ?: return
        KLReportManager.recordTailscaleEvent(
            report.subType,
            report.summary,
            bodySummary,
            controlServer
        )
    }

    private fun resetExitNodeDiagnostics() {
        loggedExitDiagnostics.clear()
        lastExitNodeDiagnostic = null
    }

    /**
     * Rotates the NodeKey and schedules a reconnect. Without [force], rotation is deferred and
     * retried when the old key marker or the new key cannot be persisted.
     */
    private fun rotateNodeKey(force: Boolean) {
        // Both pending timers are cancelled before nodeKey is checked. A null nodeKey yields
        // false, so no reconnect is scheduled and no retry is armed.
        val rotated = synchronized(lock) {
            cancelKeyRenewalTimer()
            cancelKeyRotationRetry()

            val old = nodeKey ?: return@synchronized false
            val firstRotation = pendingOldNodeKeyHex == null
            // A second rotation before pendingOldNodeKeyHex is cleared keeps the first old key
            // hex, not the intermediate key, and does not save the marker again.
            val oldHex = if (firstRotation) old.publicHex else pendingOldNodeKeyHex
            val oldKeySaved = if (firstRotation && !oldHex.isNullOrEmpty()) {
                // With no credential store, the marker counts as saved, so rotation is never
                // deferred for lack of storage.
                credentialStore?.saveOldNodeKeyHex(oldHex, controlServer) ?: true
            } else {
                true
            }
            val fresh = runCatching {
                KLTailscaleKey.generate(KLTailscaleKeyType.Node)
            }.getOrNull()
            // Without force, the fresh key is saved only after the old key marker was saved. A
            // failed marker leaves persisted false, and the rotation is deferred.
            val persisted = if (fresh != null && (force || oldKeySaved)) {
                credentialStore?.save(fresh, KLTailscaleKeyType.Node, controlServer) ?: true
            } else {
                false
            }

            // A deferred rotation keeps the current nodeKey but still yields true, so a reconnect
            // is scheduled with the old key.
            if (!force && (!oldKeySaved || !persisted || fresh == null)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "[Tailscale] NodeKey rotation deferred (oldKeySaved=$oldKeySaved, " +
                            "control=$controlServer); retrying later"
                    }, level)
                }
                scheduleKeyRotationRetry()
            } else if (fresh != null) {
                if (firstRotation && !oldHex.isNullOrEmpty()) {
                    pendingOldNodeKeyHex = oldHex
                    if (!oldKeySaved) {
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "[Tailscale] could not persist the rotation's OldNodeKey marker " +
                                    "(control=$controlServer); a restart before control confirms may " +
                                    "be unable to re-register with a one-time auth key"
                            }, level)
                        }
                    }
                }

                if (!persisted) {
                    keyPersistenceFailed = true
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "[Tailscale] rotated NodeKey could NOT be persisted (control=$controlServer); " +
                                "node identity will be lost on restart and a one-time auth key may fail " +
                                "to re-register"
                        }, level)
                    }
                }

                nodeKey = fresh
                lastKeyRotationNanos = System.nanoTime()
                // A new key means the data plane must be rebuilt. The flag marks that for later
                // work.
                pendingDataPlaneRebuild = true
            }
            true
        }
        if (rotated) scheduleReconnect()
    }

    private fun scheduleKeyRotationRetry() {
        cancelKeyRotationRetry()
        // Runs on the single control thread 60 seconds later. started is checked when it fires, so
        // a stop in between turns the retry into a no-op.
        keyRotationRetryFuture = controlExecutor.schedule(
            Runnable {
                if (started) proactivelyRenewNodeKey()
            },
            60L,
            TimeUnit.SECONDS
        )
    }

}
