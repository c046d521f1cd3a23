package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class KLTailscaleMagicSock() : KLNotificationDelegate {
    companion object {
        private const val DEFAULT_STUN_TIMEOUT_NS: Long = 5_000_000_000L
        private const val REGION_SWEEP_EVERY_MS: Long = 30_000L
    }

    @Volatile
    private var derp: KLTailscaleDERPTransport? = null
    @Volatile
    private var derpMapRef: KLTailscaleDERPMap? = null
    @Volatile
    private var derpPingPayload: ByteArray? = null
    @Volatile
    private var derpPingSentNanos: Long = 0L

    private var ourDiscoKey: KLTailscaleKeyPair? = null
    private var ourNodeKey: KLTailscaleKeyPair? = null

    private val lock = ReentrantLock()

    @Volatile
    private var rawUDP: KLTailscaleRawUDPTransport? = null

    private var scheduler: ScheduledExecutorService? = null

    @Volatile
    private var stunHost: String? = null
    @Volatile
    internal var stunHost6: String? = null
    @Volatile
    internal var stunPort: Int = 0
    @Volatile
    private var stunTxID: ByteArray? = null
    @Volatile
    private var stunTxID6: ByteArray? = null

    @Volatile
    private var stunGeneration: Int = 0
    @Volatile
    private var stunScheduleToken: Int = 0
    @Volatile
    private var stunTimeoutFuture: ScheduledFuture<*>? = null

    @Volatile
    private var regionSweepFuture: ScheduledFuture<*>? = null

    @Volatile
    private var latencyWaveIndex: Int = 0
    @Volatile
    private var latencyProbeToken: Int = 0
    @Volatile
    private var latencyWavesPending: Int = 0
    @Volatile
    private var latencyProbeInFlight: Boolean = false
    @Volatile
    private var latencySamplesSent: Int = 0
    @Volatile
    private var latencyV6SamplesSent: Int = 0
    private val latencyTxRegion: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    private val latencyTxSent: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    private val latencyTxFamily: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    private val mutableEndpoints: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()
    private val peersByNodeKeyHex: ConcurrentHashMap<String, PeerEntry> = ConcurrentHashMap()

    private fun sendHomeDERPLivenessPing(): Boolean {
        val c = derp ?: return false
        // An unusable client is handled as a disconnect before any send is tried.
        if (!c.isUsable) { handleDERPDisconnect(c, null); return false }
        val sent = c.sendPing(ByteArray(8).also { ThreadLocalRandom.current().nextBytes(it) })
        // A failed send counts as a disconnect only if the client has also become unusable.
        if (!sent && !c.isUsable) handleDERPDisconnect(c, null)
        return sent
    }

    private fun sendLatencyProbeWave(atWaveIndex: Int) {
        // This is a cheap check without the lock. It is repeated under the lock before a wave
        // index is consumed.
        if (atWaveIndex != latencyProbeToken || !latencyProbeInFlight) return
        val dm = derpMapRef ?: return
        val waveInd: Int
        // The token is checked again under the lock before a wave slot is taken.
        lock.withLock {
            if (atWaveIndex != latencyProbeToken || !latencyProbeInFlight) return
            // The pending count is decremented but never goes below zero.
            if (latencyWavesPending > 0) latencyWavesPending--
            waveInd = latencyWaveIndex++
        }
        for ((region, def) in dm.regions) {
            val node = def.stunNodeForWave(waveInd) ?: continue
            // 3478 is the standard STUN port, used when the node gives none.
            val port = if (node.stunPort > 0) node.stunPort else 3478
            val ipv4 = node.ipv4
            if (ipv4 != null) if (ipv4.isNotEmpty()) sendLatencySample(region, 4, ipv4, port)
            val ipv6 = node.ipv6
            if (ipv6 != null) if (ipv6.isNotEmpty()) sendLatencySample(region, 6, ipv6, port)
        }
    }

    private fun sendLatencySample(region: Int, family: Int, host: String, port: Int) {
        val c = rawUDP ?: return
        try {
            val req = KLTailscaleSTUNClient.buildBindingRequest()
            // The transaction ID keys all three maps, which hold the region, the send time and the
            // address family of the same sample.
            val id = txIDHex(req)
            latencyTxRegion[id] = region
            latencyTxSent[id] = System.nanoTime()
            latencyTxFamily[id] = family
            latencySamplesSent++
            if (family == 6) latencyV6SamplesSent++
            c.send(req, host, port)
        } catch (e: Exception) {
            // A failed sample is simply left out of the measurement.
        }
    }

    private fun startProbing(p: PeerEntry, st: KLTailscalePeerPath) {
        if (isPinnedToDERP(p.nodeKeyHex)) return
        val nowNs = System.nanoTime()
        val txID = st.tick(nowNs) { p.peer.forceHandshake() }
        // A peer already on a direct path only gets heartbeats, with no disco pings and no
        // call-me-maybe.
        if (st.state == KLTailscalePeerPath.State.Direct) {
            if (st.takeDirectHeartbeatDue(nowNs)) sendDirectHeartbeat(p, st)
            return
        }
        // A null transaction ID means no ping is due on this tick.
        if (txID == null) return
        refreshSTUNForCallMeMaybeIfNeeded(nowNs)
        val sk = ourNodeKey ?: return
        val pk = sk.publicRaw ?: return
        val dk = ourDiscoKey ?: return
        val dSK = dk.privateRaw ?: return
        val dPK = KLTailscaleKey.decodeHex(p.discoKeyHex) ?: return
        val ping = KLTailscaleDiscoPing(txID, pk)
        val boxed = KLTailscaleDisco.encode(ping, dSK, dPK)
        // Configured and discovered endpoints are merged and deduplicated, so each address gets
        // one ping.
        for (ep in (p.endpoints + p.discoveredEndpoints).distinct()) {
            val (host, port) = parseEndpoint(ep) ?: continue
            rawUDP?.send(boxed, host, port)
        }
        val eps = mutableEndpoints.mapNotNull { parseEndpoint(it) }
        // Addresses are advertised in IPv6-mapped form.
        val advertised = eps.map { KLTailscaleDiscoEndpoint(toV6Mapped(it.first), it.second) }
        if (advertised.isNotEmpty()) {
            val maybe = KLTailscaleDiscoCallMeMaybe(advertised)
            val encMaybe = KLTailscaleDisco.encode(maybe, dSK, dPK)
            // If the node key does not decode, the pings above have already gone out and only the
            // call-me-maybe is skipped.
            val relayPk = KLTailscaleKey.decodeHex(p.nodeKeyHex) ?: return
            val c = derpClientForPeer(p.homeDERP)
            val client = c as? KLTailscaleDERPClient
            val sent = if (client != null) client.trySendPacket(relayPk, encMaybe) else { c?.sendPacket(relayPk, encMaybe); true }
            val short = p.nodeKeyHex.take(12)
            val endpoint = client?.hostAndPort ?: "<relay>"
            if (sent) {
                val manager = KLLogManager
                val level = KLLogLevel.Verbose
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "disco_rx path=$short (probe) endpoints=${advertised.size} via=$endpoint" }, level)
                }
            } else {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "disco_rx path=$short could not send probe endpoints  via=$endpoint" }, level)
                }
            }
        }
    }

    private fun startRegionSweepIfNeeded() {
        lock.withLock {
            // The check is made under the lock, so only one sweep is ever scheduled.
            if (regionSweepFuture != null) return
            val s = scheduler ?: return
            // The first sweep runs after 30 s and then every 30 s.
            regionSweepFuture = s.scheduleAtFixedRate(
                { sweepIdleRegionClients() },
                REGION_SWEEP_EVERY_MS, REGION_SWEEP_EVERY_MS, TimeUnit.MILLISECONDS
            )
        }
    }

    @Volatile
    private var exitNodeKeyHexs: Set<String> = emptySet()

    private val exitNodePrewarmInFlight: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private fun prewarmExitNodeKey(key: String, expectedEntry: PeerEntry) {
        try {
            val live = peersByNodeKeyHex[key] ?: return
            // The identity check makes sure the entry was not replaced since the prewarm was
            // queued. It must also still be an exit node with no active tunnel.
            if (live === expectedEntry && key in exitNodeKeyHexs && !live.peer.hasActiveTunnel) {
                val manager = KLLogManager
                val level = KLLogLevel.Info
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "prewarm exit pk=${key.take(12)} disco=${live.discoKeyHex.take(10)}" }, level)
                }
                live.peer.prewarmTunnel()
            }
        } catch (e: Exception) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "prewarm dispatch failed pk=${key.take(12)} err=${e.message}" }, level)
            }
        } finally {
            // The in-flight marker is cleared on every exit path, including early returns and
            // failures.
            exitNodePrewarmInFlight.remove(key)
        }
    }

    @Volatile
    private var peerRelayEnabled: Boolean = false

    private val relayBinders: HashMap<String, KLTailscaleRelayBinder> = HashMap()
    private val relayPeerByVNI: HashMap<Int, String> = HashMap()

    private fun startRelayBindForPeerNodeKeyHex(pk: String, offer: KLTailscaleDiscoUDPRelayEndpoint) {
        if (!peerRelayEnabled) return
        if (pk.isEmpty()) return
        val peerEntry = peersByNodeKeyHex[pk] ?: return
        val peerDisco = KLTailscaleKey.decodeHex(peerEntry.discoKeyHex) ?: return
        val mySK = ourDiscoKey?.privateRaw ?: return
        if (peerDisco.size != 32) return
        relayBinders[pk]?.let {
            // The same VNI and server disco key mean this offer is already bound, so the binder is
            // kept.
            if (it.endpoint.vni == offer.vni && it.endpoint.serverDisco.contentEquals(offer.serverDisco)) return
            relayPeerByVNI.remove(it.endpoint.vni)
        }
        // An offer VNI of zero is replaced by 1 for the binder.
        val vni = if (offer.vni != 0) offer.vni else 1
        val b = KLTailscaleRelayBinder(offer, mySK, peerDisco, vni).apply {
            delegate = object : KLTailscaleRelayBinderDelegate {
                override fun didCompleteHandshake(binder: KLTailscaleRelayBinder, epDisco: String, epPort: Int) {
                    super.didCompleteHandshake(binder, epDisco, epPort)
                }

                override fun sendDatagram(binder: KLTailscaleRelayBinder, datagram: ByteArray, host: String, port: Int): Boolean {
                    val c = rawUDP ?: return false
                    c.send(datagram, host, port)
                    return true
                }

                override fun didFail(binder: KLTailscaleRelayBinder, reason: String) {
                    relayPeerByVNI[binder.endpoint.vni]?.let { dropRelayBinderForPeerNodeKeyHex(it) }
                }
            }
        }
        relayBinders[pk] = b
        relayPeerByVNI[offer.vni] = pk
        // The binder is registered before start, so a didFail raised during start can still find
        // it through the VNI map.
        b.start()
    }

    private fun startSTUNProbe() {
        val host = stunHost
        if (host.isNullOrEmpty() || stunPort <= 0) return
        // Stale endpoints are pruned and the remaining ones are published before the new probe
        // replaces the old transaction.
        pruneStaleSTUNEndpoints()
        publishLocalEndpoints()
        cancelSTUNTimeout()
        val req = KLTailscaleSTUNClient.buildBindingRequest()
        // A STUN binding request carries its 12-byte transaction ID at bytes 8 to 20, after the
        // 2-byte type, 2-byte length and 4-byte magic cookie. Replies are matched against this ID.
        stunTxID = req.copyOfRange(8, 20)
        val gen = stunGeneration
        // The generation, the fresh token and the transaction ID are captured now and handed to
        // the timeout handler, so it sees the values of this probe and not those of a later one.
        stunScheduleToken += 1
        val token = stunScheduleToken
        val tx = stunTxID!!
        // Without a scheduler the probe stops here, after stunTxID is set but before anything is
        // sent.
        val s = scheduler ?: return
        rawUDP?.send(req, host, stunPort)
        derp?.let { c ->
            if (c.isUsable) {
                val p = ByteArray(8).also { ThreadLocalRandom.current().nextBytes(it) }
                // The payload and send time are recorded only when the ping actually went out.
                if (c.sendPing(p)) { derpPingPayload = p; derpPingSentNanos = System.nanoTime() }
            }
        }
        // This is cleared on every probe and stays null when no IPv6 STUN host is set or its send
        // does not happen.
        stunTxID6 = null
        stunHost6?.takeIf { it.isNotEmpty() }?.let { h6 ->
            val req6 = KLTailscaleSTUNClient.buildBindingRequest()
            stunTxID6 = req6.copyOfRange(8, 20)
            // The IPv6 probe is dropped when there is no transport or the send fails.
            val sent = try {
                rawUDP?.send(req6, h6, stunPort)
                rawUDP != null
            } catch (e: Exception) {
                false
            }
            if (!sent) {
                val manager = KLLogManager
                val level = KLLogLevel.Verbose
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "stun6 send skipped host=$h6 port=$stunPort" }, level)
                }
                stunTxID6 = null
            }
        }
        stunTimeoutFuture = s.schedule(
            Runnable { stunTimeoutHandler(gen, token, tx) },
            DEFAULT_STUN_TIMEOUT_NS / 1_000_000_000L, TimeUnit.SECONDS
        )
    }
}
