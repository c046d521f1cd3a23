package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.net.URI
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Drives one control server's node: it chooses the home DERP region, keeps MagicDNS entries in
 * step with the netmap and schedules node-key renewal. Most fields are volatile because the
 * executor and the DERP factory read them on other threads.
 */
class KLTailscaleEngine(
    private val controlServer: String,
    @Volatile private var hostname: String? = null,
    @Volatile private var derpFactory: (() -> KLTailscaleDERPTransport)? = null,
    @Volatile private var derpEndpointFactory: ((String, Int, Boolean, KLTailscaleKeyPair) -> KLTailscaleDERPTransport?)? = null,
    @Volatile private var controlClient: KLTailscaleControlClient? = null,
    @Volatile private var credentialStore: KLTailscaleCredentialStore? = null,
    private val controlExecutor: ScheduledExecutorService
) {

    @Volatile private var state: KLTailscaleEngineState = KLTailscaleEngineState.Stopped
    @Volatile private var started = false
    private val lock = Any()

    // ── 核心子系统 ──

    @Volatile private var nodeKey: KLTailscaleKeyPair? = null
    @Volatile private var magicSock: KLTailscaleMagicSock? = null
    private val snapshot = AtomicReference<KLTailscaleNetmapSnapshot?>(null)
    @Volatile private var currentHomeRegion: Int = 0
    @Volatile private var lastAppliedHomeDERPHost: String? = null
    @Volatile private var lastAppliedHomeDERPPort: Int = 0
    @Volatile private var reconnectAttempt: Int = 0
    @Volatile private var pendingDataPlaneRebuild: Boolean = false
    @Volatile private var pendingOldNodeKeyHex: String? = null
    @Volatile private var lastKeyRotationNanos: Long = 0L
    @Volatile private var keyRenewalFuture: ScheduledFuture<*>? = null

    // MagicDNS: 追踪当前已注入 DNS 的 host 列表，在 applyNetmapSnapshot 中增量同步
    private val magicDNSHosts = LinkedHashMap<String, KLHost>()
    private val magicDNSHostsV6 = LinkedHashMap<String, KLHost>()

    @Volatile private var lastDNSUnsupportedSummary: String? = null

    @Volatile private var lastTailnetDomains: List<String>? = null

    @Volatile private var lastAdvertisedSubnetRoutes: List<String>? = null

    private fun applyHomeDERPRegion(
        snapshot: KLTailscaleNetmapSnapshot,
        explicitRegion: Int? = null,
        allowMove: Boolean = true
    ) {
        val magic = magicSock ?: return
        val derpMap = snapshot.derpMap ?: return
        val previousPreferredRegion = currentHomeRegion
        // An explicit region always wins. Otherwise the current home region is kept while its
        // preferred node still exists, so a new netmap does not move the node for no reason.
        var targetRegion = explicitRegion ?: snapshot.selfHomeDERP

        if (explicitRegion == null) {
            val currentRegion = if (currentHomeRegion > 0) derpMap.regions[currentHomeRegion] else null
            val currentRegionPreferredNodeExists = currentRegion?.preferredDERPNode() != null
            if (currentHomeRegion > 0 && currentRegionPreferredNodeExists) {
                targetRegion = currentHomeRegion
            }
        }

        // Falls back to the lowest regionID that is selectable as home. If no region qualifies,
        // the region is 0 and the method returns without changing anything.
        if (targetRegion <= 0 || derpMap.regions[targetRegion]?.preferredDERPNode() == null) {
            targetRegion = derpMap.regions.values
                .filter { it.selectableAsHome() }
                .minByOrNull { it.regionID }
                ?.regionID
                ?: 0
        }

        if (targetRegion <= 0) return
        val region = derpMap.regions[targetRegion] ?: return
        val node = region.preferredDERPNode() ?: region.nodes.firstOrNull()
            ?: return

        // The scheme prefix is compared case-insensitively. Only a non-HTTPS control URL supplies
        // a fallback host and port.
        val isHTTPSControlAuthority = controlServer.lowercase().startsWith("https")
        val fallbackHost = if (!isHTTPSControlAuthority) {
            val uri = runCatching { URI(controlServer) }.getOrNull()
            uri?.host?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        val fallbackPort = if (!isHTTPSControlAuthority) {
            val uri = runCatching { URI(controlServer) }.getOrNull()
            uri?.port?.takeIf { it > 0 } ?: 80
        } else {
            0
        }

        val resolvedHost: String
        val resolvedPort: Int
        val useTLS: Boolean
        val resolvedIPv4: String?
        val resolvedIPv6: String?
        val embeddedDERPIsControlHost: Boolean

        if (node.insecureForTests) {
            resolvedHost = node.hostName
            resolvedPort = if (node.derpPort > 0) node.derpPort else 80
            useTLS = false
            resolvedIPv4 = node.ipv4
            resolvedIPv6 = node.ipv6
            embeddedDERPIsControlHost = false
        } else if (isHTTPSControlAuthority || !derpNodeIsControlEmbedded(node.hostName, controlServer)) {
            resolvedHost = node.hostName
            resolvedPort = if (node.derpPort > 0) node.derpPort else 443
            useTLS = true
            resolvedIPv4 = node.ipv4
            resolvedIPv6 = node.ipv6
            embeddedDERPIsControlHost = false
        } else {
            // DERP is served by the control server itself: dial its host and port without TLS
            resolvedHost = fallbackHost ?: node.hostName
            resolvedPort = if (fallbackPort > 0) fallbackPort else 80
            useTLS = false
            resolvedIPv4 = null
            resolvedIPv6 = null
            embeddedDERPIsControlHost = true
        }

        val dialHost = fallbackHost
        val dialPort = fallbackPort
        val hostChanged = previousPreferredRegion != targetRegion
        // isReconnect is true only when the region is unchanged, a host was applied before, and
        // the host or port now differs. Example: region 2 first applied as a:443, now b:443.
        val hostUpdated = lastAppliedHomeDERPHost.isNullOrEmpty() ||
            (lastAppliedHomeDERPHost == resolvedHost && lastAppliedHomeDERPPort == resolvedPort)
        // Same region but a different host or port: the DERP connection must be rebuilt
        val isReconnect = !hostChanged && !lastAppliedHomeDERPHost.isNullOrEmpty() && !hostUpdated

        // These are recorded before the factory is installed, so the next call compares against
        // this result.
        currentHomeRegion = targetRegion
        lastAppliedHomeDERPHost = resolvedHost
        lastAppliedHomeDERPPort = resolvedPort

        magic.homeDERPUseTLS = useTLS
        magic.embeddedDERPDialHost = dialHost
        magic.embeddedDERPDialPort = dialPort
        magic.setCurrentDERPRegion(targetRegion)

        // Values are copied into locals so the factory dials with this call's choices even if the
        // fields change later. nodeKey is still read at dial time, so a rotated key is picked up.
        val cachedThunk = derpFactory
        val cachedEndpointFactory = derpEndpointFactory
        val derpHost = resolvedHost
        val derpPort = resolvedPort
        val derpUseTLS = useTLS
        val derpResolvedIPv4 = resolvedIPv4
        val derpResolvedIPv6 = resolvedIPv6
        val derpIsControlEmbedded = embeddedDERPIsControlHost
        magic.setHomeDERPFactory(targetRegion) {
            val currentNodeKey = nodeKey ?: throw IllegalStateException("NodeKey unavailable for DERP")
            var endpointTransport: KLTailscaleDERPTransport? = null
            // The endpoint factory is tried first. If it is absent or returns null, the
            // no-argument factory is used. If both are absent, dialing throws.
            if (cachedEndpointFactory != null) {
                endpointTransport = cachedEndpointFactory(
                    derpHost, derpPort, derpUseTLS, currentNodeKey
                )
            }
            var transport: KLTailscaleDERPTransport
            if (endpointTransport != null) {
                transport = endpointTransport
            } else if (cachedThunk != null) {
                val thunkTransport = cachedThunk()
                transport = thunkTransport
            } else {
                throw IllegalStateException("DERP factory unavailable")
            }
            if (transport is KLTailscaleDERPClient) {
                transport.setDialCandidates(
                    buildKLTailscaleDERPDialCandidates(
                        derpHost, derpResolvedIPv4, derpResolvedIPv6, derpPort,
                        if (derpIsControlEmbedded) null else region, derpUseTLS
                    )
                )
            }
            transport
        }

        val stunNode = region.preferredSTUNNode()
        // Prefers the STUN node's IPv4, then its IPv6, then the DERP host. The port defaults to
        // 3478.
        val stunHost = stunNode?.let { it.ipv4 ?: it.ipv6 ?: resolvedHost }
        val stunPort = if (stunNode != null && stunNode.stunPort > 0) stunNode.stunPort else 3478
        // Only literal IP addresses are handed on. A hostname yields null and port 0.
        val safeStunIPv4 = if (stunHost == null || (!isLiteralIPv4(stunHost) && !isLiteralIPv6(stunHost))) {
            null
        } else {
            stunHost
        }
        val safeStunIPv6 = if (safeStunIPv4 != null && safeStunIPv4 != stunNode?.ipv6)
            stunNode?.ipv6?.takeIf { it.isNotEmpty() && isLiteralIPv6(it) }
        else null
        magic.setSTUNServer(
            safeStunIPv4,
            if (safeStunIPv4 != null) stunPort else 0,
            safeStunIPv6
        )

        // A host change inside the same region always reconnects. A move to another region
        // reconnects only when allowMove is true.
        if (isReconnect) {
            val level = KLLogLevel.Warning
            // The level and section are checked first, so the message lambda is not evaluated when
            // logging is off.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[KLTailscaleEngine] DERP region $targetRegion host changed to $derpHost:$derpPort — rebuild required" },
                    level
                )
            }
            magic.reconnectDERPToHome()
        } else if (hostChanged && allowMove) {
            val level = KLLogLevel.Info
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[KLTailscaleEngine] applyHomeDERPRegion $previousPreferredRegion -> $targetRegion — reconnecting" },
                    level
                )
            }
            magic.reconnectDERPToHome()
        }

        // Region changes are reported even when allowMove suppressed the reconnect.
        if (previousPreferredRegion != targetRegion) {
            KLReportManager.recordTailscaleHomeDERPChange(
                previousPreferredRegion,
                targetRegion,
                controlServer
            )
        }

        controlClient?.setNetInfoMeasurements(magic.netInfoMeasurements)
        controlClient?.updateNetInfo(targetRegion, magic.endpoints, hostname)
    }

    private fun applyMagicDNSFromSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        synchronized(lock) {
            // After the engine stops, no MagicDNS hosts are injected or removed.
            if (!started) return@synchronized
            val toAdd = mutableListOf<KLHost>()
            val toRemove = mutableListOf<KLHost>()
            syncMagicDNSTable(magicDNSHosts, snapshot.magicDNS, toRemove, toAdd)
            syncMagicDNSTable(magicDNSHostsV6, snapshot.magicDNSV6, toRemove, toAdd)
            // Both tables feed shared lists, and all removals are applied before any additions.
            KLDNSManager.removeHosts(toRemove)
            KLDNSManager.addHosts(toAdd)
        }
    }

    private fun applyNetmapSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        resetExitNodeDiagnostics()
        this@KLTailscaleEngine.snapshot.set(snapshot)

        // A received netmap counts as a successful connection, so the retry counter starts over.
        reconnectAttempt = 0

        // The old node key is discarded only once control reports the current public key as this
        // node's key. The hex strings are compared case-insensitively.
        if (pendingOldNodeKeyHex != null && snapshot.selfNodeKeyHex.isNotEmpty()) {
            val currentPublicHex = nodeKey?.publicHex
            if (currentPublicHex != null &&
                currentPublicHex.equals(snapshot.selfNodeKeyHex, ignoreCase = true)
            ) {
                pendingOldNodeKeyHex = null
                credentialStore?.deleteOldNodeKeyHex(controlServer)
            }
        }

        applyMagicDNSFromSnapshot(snapshot)

        configureMagicSockFromSnapshot(snapshot)

        syncPeersFromSnapshot(snapshot)

        pendingDataPlaneRebuild = false

        snapshot.dnsConfigUnsupportedSummary?.let { summary ->
            if (summary.isNotEmpty() && summary != lastDNSUnsupportedSummary) {
                lastDNSUnsupportedSummary = summary
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[KLTailscaleEngine] $summary" },
                        level
                    )
                }
            }
        }

        // List equality compares contents, so subscribers are notified only when the domains
        // actually change.
        if (snapshot.tailnetDomains != lastTailnetDomains) {
            lastTailnetDomains = snapshot.tailnetDomains
            KLNotificationCenter.post(
                "KLTailscaleDNSDomainsDidChangeNotification",
                mapOf<String, Any?>(
                    "domains" to snapshot.tailnetDomains,
                    "controlServer" to controlServer
                )
            )
        }

        if (snapshot.advertisedSubnetRoutes != lastAdvertisedSubnetRoutes) {
            lastAdvertisedSubnetRoutes = snapshot.advertisedSubnetRoutes
            KLNotificationCenter.post(
                "KLTailscaleSubnetRoutesDidChangeNotification",
                mapOf<String, Any?>(
                    "routes" to snapshot.advertisedSubnetRoutes,
                    "controlServer" to controlServer
                )
            )
        }

        armKeyRenewalFromSnapshot(snapshot)

        // The transition happens only on the first netmap after leaving Running.
        if (state != KLTailscaleEngineState.Running) {
            transitionToRunning()
        }
    }

    private fun armKeyRenewalFromSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        val selfNodeKeyFromSnapshot = snapshot.selfNodeKeyHex
        val currentPublicHex = nodeKey?.publicHex

        // When control still reports a different key, rotation is in progress and any existing
        // timer is left in place.
        val needsRotation = selfNodeKeyFromSnapshot.isNotEmpty() &&
            currentPublicHex != null &&
            currentPublicHex.isNotEmpty() &&
            !selfNodeKeyFromSnapshot.equals(currentPublicHex, ignoreCase = true)

        if (!needsRotation) {
            cancelKeyRenewalTimer()
            val keyExpiry = snapshot.selfKeyExpiry
            if (keyExpiry > 0) {
                // Control time is preferred over the local clock. Both values are in seconds.
                val nowSeconds = if (snapshot.controlTime > 0) snapshot.controlTime else (System.currentTimeMillis() / 1000)
                // Renewal starts 45 s before expiry. Example: expiry 1000, now 900, so the delay
                // is 55 s.
                var delaySeconds = keyExpiry - nowSeconds - 45

                // Keeps at least 60 s between rotations. Example: if the last rotation was 20 s
                // ago, the delay is at least 40 s.
                if (lastKeyRotationNanos > 0) {
                    val elapsedSeconds = (System.nanoTime() - lastKeyRotationNanos) / 1_000_000_000L
                    if (elapsedSeconds < 60) {
                        delaySeconds = maxOf(delaySeconds, 60 - elapsedSeconds)
                    }
                }

                // An already-expired key still gets a delay of 1 s rather than a negative one.
                if (delaySeconds < 1) delaySeconds = 1

                keyRenewalFuture = controlExecutor.schedule(
                    Runnable { proactivelyRenewNodeKey() },
                    delaySeconds, TimeUnit.SECONDS
                )
            }
        }
    }

}
