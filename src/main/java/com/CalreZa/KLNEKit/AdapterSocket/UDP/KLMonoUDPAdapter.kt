/*
 * Sends UDP datagrams from local sources to one node, and for each source flow picks either
 * encrypted native datagrams or a shared HTTP session. It falls back to HTTP when native traffic
 * goes unanswered. Writes arrive through internalWrite and are serialized on the queue, where
 * sendPayload finds or creates a Flow in the flow store and routes it to sendNative or sendHTTP.
 * Replies come back through receiveNative or the HTTP session callbacks and reach the delegate
 * with the flow's source address. A once-a-second tick gathers evidence from silent native flows
 * and can mark native Broken for a hold period, after which a single probe flow retries native; a
 * global path generation resets that verdict after a network change.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUDPRelayBackoff
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLMonoConfig
import com.CalreZa.KLNEKit.Network.KLMonoMangoReplayWindow
import com.CalreZa.KLNEKit.Network.KLMonoMangoUDPCodec
import com.CalreZa.KLNEKit.Network.KLMonoMangoUDPKeys
import com.CalreZa.KLNEKit.Network.KLMonoMangoUDPPacket
import com.CalreZa.KLNEKit.Network.KLMonoMangoWire
import com.CalreZa.KLNEKit.Network.KLMonoUDPHTTPSession
import com.CalreZa.KLNEKit.Network.KLMonoUDPHTTPSessionDelegate
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocketRouteChange
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import datagram.ReceivedDatagram
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The constructor is private; instances come from create, and init registers the adapter with the
 * timer before reporting it connected.
 */
class KLMonoUDPAdapter private constructor(
    private val host: String,
    private val port: Int,
    private val mangoConfig: KLMonoConfig,
    private val keys: KLMonoMangoUDPKeys,
    private val nativeAllowed: Boolean,
    factory: KLAdapterFactory?,
    delegate: KLUDPAdapterFactoryDelegate?,
    private val queue: KLSerialQueue
) : KLBaseUDPAdapter(), KLMonoUDPHTTPSessionDelegate, KLTimerDelegate {
    /**
     * Per-source state used by both transports. The client IDs and subkey are set by makeNative,
     * the server IDs come from the first accepted opening reply, and httpSession with httpFlowID
     * binds the flow to one HTTP session.
     */
    class Flow(val flowSession: KLUDPFlowSession) {
        var transport: KLMonoUDPTransport = KLMonoUDPTransport.Native
        var clientSessionID: ByteArray? = null
        var clientKey: String? = null
        var serverSessionID: ByteArray? = null
        var serverKey: String? = null
        var serverSubkey: ByteArray? = null
        var subkey: ByteArray? = null
        /**
         * Incremented inside the packet builder before sealing, so an ID is used up even when the
         * sealed datagram is then dropped or sent over HTTP.
         */
        var nextPacketID = 0L
        /**
         * One replay window per server session, keyed by hex server session ID, holding at most
         * WINDOWS_PER_FLOW entries in insertion order.
         */
        val windows = LinkedHashMap<String, KLMonoMangoReplayWindow>()
        /**
         * Time of the last authenticated native reply; sendNative marks a packet as opening once
         * more than SILENCE_SECONDS have passed since it.
         */
        var lastAuthenticatedAt = 0.0
        /**
         * Zero means nothing has been written natively yet; tickAt skips such flows when looking
         * for silence.
         */
        var firstSentAt = 0.0
        var firstDestination = ""
        var firstPort = 0
        var answered = false
        /**
         * Set once the flow has been turned into evidence, so each silent flow is counted at most
         * once.
         */
        var counted = false
        var probe = false
        var httpSession: KLMonoUDPHTTPSession? = null
        var httpFlowID = 0L
        /**
         * Set when the node or the session ended the flow, so flowRemoved does not send closeFlow
         * back for it.
         */
        var closedByNode = false
    }
    /**
     * weight is 1, or 2 for port 53; at is the clock time the evidence was recorded, used to age
     * it out.
     */
    class Evidence(val weight: Int, val at: Double)
    private var native: KLUDPSocket? = null
    /**
     * When true, udpSocketDidClose leaves the socket alone.
     */
    private var nativeInjected = false
    private val flows: KLUDPFlowStore
    private val byClientSID = HashMap<String, Flow>()
    private val byServerSID = HashMap<String, Flow>()
    private var http: KLMonoUDPHTTPSession? = null
    /**
     * Maps flow IDs of the current HTTP session only; it is cleared whenever a new session starts
     * or the current one ends.
     */
    private val byHTTPFlowID = HashMap<Long, Flow>()
    private var httpAnswered = false
    private var httpIdleSince = 0.0
    private var httpFailStreak = 0
    /**
     * Clock time before which httpSessionAt refuses to build a new session after failed attempts.
     */
    private var httpHeldOffUntil = 0.0
    private var state: KLMonoUDPNativeState
    /**
     * Used as a set of native flows that have been written to or created but not yet answered.
     */
    private val unanswered = IdentityHashMap<Flow, Unit>()
    private var nativeFailures = 0
    private var brokenUntil = 0.0
    private val evidence = HashMap<String, Evidence>()
    private var probeOutstanding = false
    /**
     * Subkeys derived for server session IDs seen in opening packets; the whole cache is cleared
     * once it reaches SUBKEY_CACHE_LIMIT entries.
     */
    private val serverSubkeys = HashMap<String, ByteArray>()
    /**
     * Snapshot of globalPathGeneration; a mismatch means the network path changed since the native
     * verdict was formed.
     */
    private var pathGeneration: Long
    private var closed = false

    @Volatile
    internal var httpSessionFactory: (() -> KLMonoUDPHTTPSession)? = null

    @Volatile
    internal var clock: () -> Double = { KLTimerManager.time.toDouble() }

    /**
     * Wall-clock seconds, used for packet timestamps and the skew check on opening replies.
     */
    @Volatile
    internal var unixClock: () -> Long = { System.currentTimeMillis() / 1000 }

    init {
        this.flows = KLUDPFlowStore("mono.udp", KLUDPResourceBudget.sharedBudget())
        this.flows.idleTimeoutSec = FLOW_IDLE_TIMEOUT_SECONDS
        this.flows.maximumSessions = MAXIMUM_FLOWS
        this.state = KLMonoUDPNativeState.Usable
        this.pathGeneration = globalPathGeneration.get()
        this.underlyingProxyFactory = factory
        // Any removal from the store, whether idle, explicit or removeAll, runs flowRemoved so the
        // side indexes never keep a dead flow.
        this.flows.onRemoval = { session, _ ->
            flowRemoved(session.protocolState as? Flow)
        }

        KLTimerManager.register(this)
        connected()
    }

    // Inline so that the log manager sees the adapter method as the caller.
    private inline fun log(level: KLLogLevel, noinline message: () -> String) {
        // Formats the message only when the level passes the file log level and logging is not
        // switched off.
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    private fun answerTag(tag: Int, sent: Boolean) {
        // A tag of -1 means the caller expects no sent or not-sent callback.
        if (tag == -1) {
            return
        }

        if (sent) {
            delegate.didSendUDPTag(tag)
        } else {
            delegate.didNotSendUDPTag(tag)
        }
    }

    /**
     * networkPathChanged only bumps a counter; each adapter resets here on its next send or tick,
     * returning native to Usable and dropping evidence, the probe and the failure count.
     */
    private fun checkPathGeneration() {
        val current = globalPathGeneration.get()
        if (current == pathGeneration) {
            return
        }

        pathGeneration = current
        state = KLMonoUDPNativeState.Usable
        probeOutstanding = false
        evidence.clear()
        nativeFailures = 0
    }

    private fun existingFlow(host: String, port: Int): Flow? {
        val session = flows.existingSessionForKey(keyFor(host, port))
        return session?.protocolState as? Flow
    }

    /**
     * Keys are built only from the local source, so all destinations written by one source share
     * one flow; firstDestination and firstPort record only the first of them.
     */
    private fun flowFor(host: String, port: Int, destination: String, destinationPort: Int, now: Double): Flow? {
        val key = keyFor(host, port)
        // A reused flow has its idle timer refreshed and keeps whichever transport it already has.
        flows.existingSessionForKey(key)?.let { existing ->
            flows.touchSession(existing, now.toLong())
            (existing.protocolState as? Flow)?.let {
                return it
            }
        }

        // The log treats a null session as an exhausted flow budget.
        val session = flows.sessionForKey(key, 0, now.toLong())
        if (session == null) {
            log(KLLogLevel.Warning) { "mono UDP: the flow budget is exhausted" }
            return null
        }

        val flow = Flow(session)
        flow.firstDestination = destination
        flow.firstPort = destinationPort
        val (transport, asProbe) = transportForNewFlow(now)
        flow.transport = transport
        flow.probe = asProbe
        // Only native flows get a client session ID and subkey; HTTP flows never enter
        // byClientSID.
        if (transport == KLMonoUDPTransport.Native) {
            makeNative(flow)
        }
        session.protocolState = flow
        return flow
    }

    /**
     * The identity checks stop the removal of an index entry that now belongs to another flow.
     */
    private fun flowRemoved(flow: Flow?) {
        flow ?: return
        flow.clientKey?.let { if (byClientSID[it] === flow) byClientSID.remove(it) }
        flow.serverKey?.let { if (byServerSID[it] === flow) byServerSID.remove(it) }
        unanswered.remove(flow)
        // An unanswered probe that goes away frees the probe slot, so the next new flow in Probing
        // can try native again.
        if (flow.probe && !flow.answered) {
            probeOutstanding = false
        }

        val session = flow.httpSession
        if (flow.transport == KLMonoUDPTransport.HTTP && session != null) {
            if (byHTTPFlowID[flow.httpFlowID] === flow) {
                byHTTPFlowID.remove(flow.httpFlowID)
            }
            // The flow is closed on the node only when the node did not close it first and it
            // belongs to the current, live session.
            if (!flow.closedByNode && session === http && http?.ended == false) {
                http?.closeFlow(flow.httpFlowID)
            }
        }
    }

    /**
     * Returns the live session, returns null during a backoff hold, or else builds and starts a
     * new one.
     */
    private fun httpSessionAt(now: Double): KLMonoUDPHTTPSession? {
        http?.let { current ->
            if (!current.ended) {
                return current
            }
            http = null
        }

        if (now < httpHeldOffUntil) {
            return null
        }

        val session = httpSessionFactory?.invoke() ?: KLMonoUDPHTTPSession(mangoConfig, host, port, queue).apply {
            // With an upstream factory, the session's TCP connections go through it and its route
            // key carries the factory's route signature.
            underlyingProxyFactory?.let { factory ->
                socketFactory = {
                    KLPolicyTCPSocket.transportSocketWithFactory(factory, 1)
                }
                routeKey = "via:" + KLAdapterFactory.routeSignature(factory)
            }
        }
        session.delegate = this
        http = session
        httpAnswered = false
        httpIdleSince = 0.0
        // Flows still bound to an older session see httpSession !== session on their next send and
        // open a fresh flow ID.
        byHTTPFlowID.clear()
        session.start()
        return session
    }

    private fun keyFor(host: String, port: Int): KLUDPFlowKey {
        return KLUDPFlowKey(host, port, "", 0, "mono-client")
    }

    /**
     * Each call draws a new 8-byte client session ID, so replies addressed to an earlier ID no
     * longer match this flow.
     */
    private fun makeNative(flow: Flow) {
        val clientSessionID = KLSS2022Crypto.randomData(8)
        flow.clientSessionID = clientSessionID
        flow.clientKey = hex(clientSessionID)
        flow.subkey = keys.sessionSubkeyForSessionID(clientSessionID)
        flow.windows.clear()
        byClientSID[flow.clientKey!!] = flow
        // The flow stays unanswered until receiveNative accepts an authenticated reply for it.
        unanswered[flow] = Unit
    }

    /**
     * Example: at now 1000 the hold lasts until 1180. Every still-unanswered native flow moves to
     * HTTP, while answered native flows keep native.
     */
    private fun markNativeBroken(now: Double, reason: String) {
        state = KLMonoUDPNativeState.Broken
        brokenUntil = now + NATIVE_HOLD_SECONDS
        probeOutstanding = false
        evidence.clear()
        log(KLLogLevel.Info) { "mono UDP: native datagrams to ${KLLogManager.boundedString(host, 253)}:$port get no answer ($reason); new flows go over HTTP for 180 s" }
        for (flow in unanswered.keys.toList()) {
            moveToHTTP(flow)
        }
    }

    /**
     * Removing the native indexes makes receiveNative ignore any late native reply for this flow.
     */
    private fun moveToHTTP(flow: Flow) {
        if (flow.transport == KLMonoUDPTransport.HTTP) {
            return
        }

        flow.transport = KLMonoUDPTransport.HTTP
        flow.clientKey?.let { byClientSID.remove(it) }
        flow.serverKey?.let { if (byServerSID[it] === flow) byServerSID.remove(it) }
        unanswered.remove(flow)
        if (flow.probe) {
            flow.probe = false
            probeOutstanding = false
        }
    }

    /**
     * Created lazily on the first native send, and created again after udpSocketDidClose clears
     * it.
     */
    private fun nativeSocket(): KLUDPSocket {
        native?.let { return it }
        val socket = KLPolicyUDPSocket.socketThroughPolicy(
            underlyingProxyFactory,
            KLPolicyUDPSocketRouteChange.Rebind
        )
        socket.delegate = this
        native = socket
        socket.connectTo(host, port)
        return socket
    }

    /**
     * Runs the block through queue.sync and returns its result; the accessors and test hooks use
     * it to read state.
     */
    private fun <T> onQueue(block: () -> T): T {
        return queue.sync(block)
    }

    /**
     * Opening replies are matched by the client session ID they carry and must pass a timestamp
     * check. Other replies are matched by a server session ID already learned from an opening
     * reply.
     */
    private fun receiveNative(payload: ByteArray) {
        if (closed) {
            return
        }

        val header = KLMonoMangoUDPCodec.openServerHeader(payload, keys) ?: return
        val serverKey = hex(header.sessionID)
        val flow: Flow
        val packet: KLMonoMangoUDPPacket
        val subkey: ByteArray?
        if (header.opening) {
            subkey = serverSubkeys[serverKey] ?: keys.sessionSubkeyForSessionID(header.sessionID).also {
                if (serverSubkeys.size >= SUBKEY_CACHE_LIMIT) {
                    serverSubkeys.clear()
                }
                serverSubkeys[serverKey] = it
            }
            packet = KLMonoMangoUDPCodec.openServerPacket(payload, header, subkey) ?: return
            // Example: unixClock 1_000_040 and timestamp 1_000_000 give a skew of 40, which is
            // beyond 30, so the packet is dropped.
            val skew = unixClock() - packet.timestamp
            if (skew > CLOCK_SKEW_SECONDS || skew < -CLOCK_SKEW_SECONDS) {
                return
            }

            val clientSessionID = packet.clientSessionID ?: return
            // Flows that moved to HTTP have left byClientSID, and the transport check also rejects
            // them.
            flow = byClientSID[hex(clientSessionID)]?.takeIf { it.transport == KLMonoUDPTransport.Native } ?: return
        } else {
            flow = byServerSID[serverKey] ?: return
            subkey = flow.serverSubkey
            if (flow.transport != KLMonoUDPTransport.Native || subkey == null) {
                return
            }

            packet = KLMonoMangoUDPCodec.openServerPacket(payload, header, subkey) ?: return
        }

        val window = flow.windows[serverKey] ?: KLMonoMangoReplayWindow().also {
            // When full, the oldest window is evicted, but never the one for the flow's current
            // server session.
            if (flow.windows.size >= WINDOWS_PER_FLOW) {
                flow.windows.keys.firstOrNull { key -> key != flow.serverKey }?.let { key -> flow.windows.remove(key) }
            }
            flow.windows[serverKey] = it
        }
        // Packet IDs already seen or too old for this server session's window are dropped before
        // anything else changes.
        if (!window.canAccept(packet.packetID)) {
            return
        }

        window.accept(packet.packetID)
        // A new server session is adopted only from an opening packet; the old index entry is
        // dropped only if it still points here.
        if (header.opening && flow.serverKey != serverKey) {
            flow.serverKey?.let { if (byServerSID[it] === flow) byServerSID.remove(it) }
            flow.serverSessionID = header.sessionID
            flow.serverKey = serverKey
            flow.serverSubkey = subkey
            byServerSID[serverKey] = flow
        }

        val now = clock()
        flow.lastAuthenticatedAt = now
        if (!flow.answered) {
            flow.answered = true
            unanswered.remove(flow)
        }

        flow.probe = false
        // Any authenticated native reply, from any flow, makes native Usable again and clears the
        // probe and all evidence.
        if (state != KLMonoUDPNativeState.Usable) {
            log(KLLogLevel.Info) { "mono UDP: native datagrams to ${KLLogManager.boundedString(host, 253)}:$port are answered again; new flows go native" }
        }
        state = KLMonoUDPNativeState.Usable
        probeOutstanding = false
        evidence.clear()

        val flowSession = flow.flowSession
        flows.touchSession(flowSession, now.toLong())
        // Delivered as coming from the packet's host and port to the flow's local source.
        delegate.didReceive(
            packet.payload,
            packet.host,
            packet.port,
            flowSession.key.sourceHost,
            flowSession.key.sourcePort,
            this
        )
    }

    /**
     * Binds the flow to the current session on first use, or after a session change, by opening a
     * new flow ID there.
     */
    private fun sendHTTP(payload: ByteArray, flow: Flow, host: String, port: Int, tag: Int, now: Double) {
        val session = httpSessionAt(now) ?: run {
            answerTag(tag, false)
            return
        }

        if (flow.httpSession !== session) {
            flow.httpSession = session
            flow.httpFlowID = session.openFlow()
            byHTTPFlowID[flow.httpFlowID] = flow
        }
        httpIdleSince = 0.0
        // The tag is answered with whatever sendDatagram returns.
        answerTag(tag, session.sendDatagram(payload, host, port, flow.httpFlowID))
    }

    private fun sendNative(payload: ByteArray, flow: Flow, host: String, port: Int, tag: Int, now: Double) {
        // An address that cannot be encoded fails the write straight away.
        val encodedAddress = KLMonoMangoWire.encodeAddress(host, port)
        if (encodedAddress == null) {
            answerTag(tag, false)
            return
        }

        val packet = KLMonoMangoUDPPacket().apply {
            sessionID = flow.clientSessionID!!
            packetID = flow.nextPacketID
            flow.nextPacketID += 1
            // Example: with the last authenticated reply at 100 and now at 103.5, the gap of 3.5
            // exceeds 3, so an opening packet is sent.
            opening = flow.serverSessionID == null || now - flow.lastAuthenticatedAt > SILENCE_SECONDS
            timestamp = unixClock()
            this.host = host
            this.port = port
            this.payload = payload
            paddingLength = KLMonoMangoUDPCodec.clientPadding(opening, port, encodedAddress.size, payload.size)
        }

        var datagram = KLMonoMangoUDPCodec.sealClientPacket(packet, keys, flow.subkey!!)
        // Sealed datagrams over 1472 bytes move the whole flow to HTTP when a session is available
        // and are dropped otherwise.
        if (datagram != null && datagram.size > 1472) {
            if (httpSessionAt(now) != null) {
                log(KLLogLevel.Info) { "mono UDP: a ${payload.size}-byte datagram to ${KLLogManager.boundedString(host, 253)}:$port does not fit a native packet; its flow moves to HTTP" }
                moveToHTTP(flow)
                sendHTTP(payload, flow, host, port, tag, now)
                return
            }
            datagram = null
        }

        if (datagram == null) {
            log(KLLogLevel.Developing) { "mono UDP: a ${payload.size}-byte datagram to ${KLLogManager.boundedString(host, 253)}:$port cannot be sent natively; dropped" }
            answerTag(tag, false)
            return
        }

        // Starts the silence clock that tickAt checks against SILENCE_SECONDS.
        if (flow.firstSentAt == 0.0) {
            flow.firstSentAt = now
        }
        // The tag is reported later by udpSocketDidSendData once the socket sends it.
        nativeSocket().write(datagram, tag)
    }

    /**
     * host and port are the local source that keys the flow, and toHost and toPort are the
     * datagram's destination.
     */
    private fun sendPayload(payload: ByteArray, host: String, port: Int, toHost: String, toPort: Int, tag: Int) {
        if (closed) {
            answerTag(tag, false)
            return
        }

        val now = clock()
        checkPathGeneration()
        val flow = flowFor(host, port, toHost, toPort, now) ?: run {
            answerTag(tag, false)
            return
        }
        if (flow.transport == KLMonoUDPTransport.Native) {
            sendNative(payload, flow, toHost, toPort, tag, now)
            return
        }

        sendHTTP(payload, flow, toHost, toPort, tag, now)
    }

    private fun tickAt(now: Double) {
        if (closed) {
            return
        }

        checkPathGeneration()
        // Drops flows idle past FLOW_IDLE_TIMEOUT_SECONDS; onRemoval then unindexes each one.
        flows.removeIdleFlowsAsOf(now.toLong())

        for (flow in unanswered.keys.toList()) {
            // Only flows silent for at least SILENCE_SECONDS since their first native send, and
            // not yet counted, become evidence.
            if (flow.counted || flow.firstSentAt == 0.0 || now - flow.firstSentAt < SILENCE_SECONDS) {
                continue
            }

            // A probe that stays silent sends native straight back to Broken, and the loop stops
            // because every other unanswered flow has just moved to HTTP.
            if (flow.probe) {
                markNativeBroken(now, "the retry was not answered")
                break
            }

            // Keyed by first destination and port, so many silent flows to one destination count
            // only once, at the highest weight seen.
            val key = "${flow.firstDestination}|${flow.firstPort}"
            // An unanswered DNS flow counts double.
            val weight = if (flow.firstPort == 53) 2 else 1
            val existing = evidence[key]
            if (existing == null || existing.weight < weight) {
                evidence[key] = Evidence(weight, now)
            }
            flow.counted = true
        }

        // Example: two silent flows to different destinations give a total of 2, and a single
        // silent port 53 flow alone gives 2; either reaches EVIDENCE_THRESHOLD. Entries older than
        // 30 s are pruned as the total is summed.
        if (state == KLMonoUDPNativeState.Usable && evidence.isNotEmpty()) {
            var total = 0
            val iterator = evidence.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (now - entry.value.at > EVIDENCE_WINDOW_SECONDS) {
                    iterator.remove()
                } else {
                    total += entry.value.weight
                }
            }

            if (total >= EVIDENCE_THRESHOLD) {
                markNativeBroken(now, "flows to several destinations went unanswered")
            }
        }

        val session = http ?: return
        if (session.ended) {
            return
        }

        // Example: with no bound flows from 200, the tick at 260 or later shuts the session down;
        // any bound flow restarts the idle count.
        if (byHTTPFlowID.isEmpty()) {
            if (httpIdleSince == 0.0) {
                httpIdleSince = now
            } else if (now - httpIdleSince >= HTTP_IDLE_SECONDS) {
                session.shutdown()
                http = null
                httpIdleSince = 0.0
            }
        } else {
            httpIdleSince = 0.0
        }
    }

    /**
     * Returns the transport and whether the flow is the probe. Once the hold has expired, Broken
     * turns into Probing, where exactly one new flow tries native and the rest use HTTP until that
     * probe is answered or lost.
     */
    private fun transportForNewFlow(now: Double): Pair<KLMonoUDPTransport, Boolean> {
        if (!nativeAllowed) {
            return KLMonoUDPTransport.HTTP to false
        }

        if (state == KLMonoUDPNativeState.Broken && now >= brokenUntil) {
            state = KLMonoUDPNativeState.Probing
            probeOutstanding = false
        }

        return when (state) {
            KLMonoUDPNativeState.Usable -> KLMonoUDPTransport.Native to false
            KLMonoUDPNativeState.Broken -> KLMonoUDPTransport.HTTP to false
            KLMonoUDPNativeState.Probing -> if (probeOutstanding) {
                KLMonoUDPTransport.HTTP to false
            } else {
                probeOutstanding = true
                KLMonoUDPTransport.Native to true
            }
        }
    }

    /**
     * Returns null for sources that have no flow or whose flow uses HTTP.
     */
    internal fun clientSessionIDForSourceHost(host: String, port: Int): ByteArray? = onQueue {
        val flow = existingFlow(host, port)?.takeIf { it.transport == KLMonoUDPTransport.Native }
        flow?.clientSessionID
    }

    /**
     * Unregistering first stops further ticks. Because http is cleared before removeAllFlows runs,
     * flowRemoved sends no closeFlow for the remaining flows.
     */
    override fun disconnect() {
        KLTimerManager.unregister(this)
        onQueue {
            if (closed) {
                return@onQueue
            }

            closed = true
            http?.shutdown()
            http = null
            native?.let {
                it.delegate = null
                it.dispose()
            }
            native = null
            flows.removeAllFlows()
            byClientSID.clear()
            byServerSID.clear()
            byHTTPFlowID.clear()
            unanswered.clear()
        }
        super.disconnect()
        queue.shutdown()
    }

    internal fun drainForTesting() {
        // Runs an empty block through queue.sync.
        onQueue {}
    }

    internal val currentHTTPSession: KLMonoUDPHTTPSession?
        get() = onQueue { http }

    internal val nativeState: KLMonoUDPNativeState
        get() = onQueue { state }

    override fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, tag: Int) {
        // The copy keeps the queued send independent of later changes to the caller's array.
        val payload = data.copyOf()
        queue.dispatch {
            sendPayload(payload, fromHost, fromPort, toHost, toPort, tag)
        }
    }

    /**
     * Ignored for sessions other than the current one. Reasons 2 and 3 are logged as busy (rate
     * limited per node key) and revoked, and in every case the flow leaves the store marked
     * closedByNode.
     */
    override fun monoUDPSessionDidCloseFlow(session: KLMonoUDPHTTPSession, flowID: Long, reason: Int) {
        if (session !== http) {
            return
        }

        val flow = byHTTPFlowID[flowID] ?: return
        if (reason == 2) {
            if (KLLogManager.shouldLogWarningForKey("mono-udp-busy-$host:$port", 10.0)) {
                log(KLLogLevel.Warning) { "mono UDP: node ${KLLogManager.boundedString(host, 253)}:$port closed a flow: busy -- this user's UDP sessions are at the node's limit" }
            }
        } else if (reason == 3) {
            log(KLLogLevel.Fatal) { "mono UDP: node ${KLLogManager.boundedString(host, 253)}:$port closed a flow: revoked -- the credentials were removed or changed; refresh the configuration" }
        }

        flow.closedByNode = true
        flows.removeSession(flow.flowSession, KLUDPFlowRemovalReason.Explicit)
        if (byHTTPFlowID[flowID] === flow) {
            byHTTPFlowID.remove(flowID)
        }
    }

    /**
     * Removes every flow bound to the ended session. The backoff grows only when the session never
     * carried a datagram and never became established; otherwise the streak resets.
     */
    override fun monoUDPSessionDidEnd(session: KLMonoUDPHTTPSession, error: Exception?) {
        if (session !== http) {
            return
        }

        http = null
        val flows = byHTTPFlowID.values.toList()
        byHTTPFlowID.clear()
        for (flow in flows) {
            flow.closedByNode = true
            this.flows.removeSession(flow.flowSession, KLUDPFlowRemovalReason.Explicit)
        }

        if (closed) {
            return
        }

        if (httpAnswered || session.established) {
            httpFailStreak = 0
            return
        }

        httpFailStreak += 1
        // Converts nanoseconds to seconds on the clock's scale; for example, 4_000_000_000 ns
        // gives a hold of 4.0.
        val delay = KLUDPRelayBackoff.retryDelayNanosForStreak(httpFailStreak).toDouble() / 1_000_000_000.0
        httpHeldOffUntil = clock() + delay
        log(KLLogLevel.Info) { "mono UDP: the HTTP session to ${KLLogManager.boundedString(host, 253)}:$port ended before it carried anything (${error?.message ?: "closed"}); the next in ${delay.toLong()} s" }
    }

    override fun monoUDPSessionDidReceiveDatagram(
        session: KLMonoUDPHTTPSession,
        payload: ByteArray,
        fromHost: String,
        port: Int,
        flowID: Long
    ) {
        if (session !== http || closed) {
            return
        }

        // Any datagram on the current session counts as proof the HTTP path works, even one for an
        // unknown flow ID.
        httpAnswered = true
        httpFailStreak = 0
        val flow = byHTTPFlowID[flowID] ?: return
        val flowSession = flow.flowSession
        flows.touchSession(flowSession, clock().toLong())
        delegate.didReceive(
            payload,
            fromHost,
            port,
            flowSession.key.sourceHost,
            flowSession.key.sourcePort,
            this
        )
    }

    /**
     * Runs the tick on the queue with the current clock.
     */
    override fun onSecondPassed(elapsed: Float) {
        queue.dispatch {
            tickAt(clock())
        }
    }

    internal fun receiveNativeDatagramForTesting(datagram: ByteArray) {
        onQueue {
            receiveNative(datagram)
        }
    }

    internal fun replaceNativeSocketForTesting(socket: KLUDPSocket) {
        onQueue {
            native = socket
            // Marks the socket as injected so udpSocketDidClose ignores it.
            nativeInjected = true
        }
    }

    internal fun tickForTesting(now: Double) {
        onQueue {
            tickAt(now)
        }
    }

    internal fun transportForSourceHost(host: String, port: Int): KLMonoUDPTransport? = onQueue {
        existingFlow(host, port)?.transport
    }

    /**
     * Each close of the current socket adds one failure and forces a fresh socket on the next
     * send. Five closes without a received datagram in between mark native Broken, but only while
     * it is Usable.
     */
    override fun udpSocketDidClose(socket: KLUDPSocket, error: Error?) {
        queue.dispatch {
            if (socket !== native || nativeInjected) {
                return@dispatch
            }

            socket.delegate = null
            socket.dispose()
            native = null
            nativeFailures += 1
            if (nativeFailures >= MAX_FAIL_COUNT && state == KLMonoUDPNativeState.Usable) {
                markNativeBroken(clock(), "its socket keeps closing")
            }
        }
    }

    override fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, address: ReceivedDatagram) {
        data ?: return
        val payload = data.copyOf()
        queue.dispatch {
            if (socket !== native) {
                return@dispatch
            }

            // Any datagram on the current socket resets the failure count, before its
            // authentication is checked.
            nativeFailures = 0
            receiveNative(payload)
        }
    }

    /**
     * Runs without the queue, reporting only real tags and never touching adapter state.
     */
    override fun udpSocketDidSendData(socket: KLUDPSocket, data: ByteArray?, tag: Int?) {
        if (tag != null && tag != -1) {
            delegate.didSendUDPTag(tag)
        }
    }

    companion object {
        /**
         * Durations are in seconds of clock, except CLOCK_SKEW_SECONDS, which is compared against
         * unixClock.
         */
        private const val NATIVE_HOLD_SECONDS = 180.0
        private const val HTTP_IDLE_SECONDS = 60.0
        private const val SILENCE_SECONDS = 3.0
        private const val CLOCK_SKEW_SECONDS = 30L
        private const val EVIDENCE_WINDOW_SECONDS = 30.0
        private const val EVIDENCE_THRESHOLD = 2
        private const val MAX_FAIL_COUNT = 5
        private const val FLOW_IDLE_TIMEOUT_SECONDS = 120L
        private const val MAXIMUM_FLOWS = 512
        private const val WINDOWS_PER_FLOW = 4
        private const val SUBKEY_CACHE_LIMIT = 64
        /**
         * Shared by every adapter in the process; each one compares it with its own
         * pathGeneration.
         */
        private val globalPathGeneration = AtomicLong(0)

        /**
         * Returns null when the UDP keys cannot be built from the server and user PSKs or when the
         * config has no mango variant.
         */
        fun create(
            host: String,
            port: Int,
            config: KLMonoConfig,
            nativeAllowed: Boolean,
            factory: KLAdapterFactory?,
            delegate: KLUDPAdapterFactoryDelegate?,
            queue: KLSerialQueue
        ): KLMonoUDPAdapter? {
            val keys = KLMonoMangoUDPKeys.create(
                config.keys?.serverPSK,
                config.keys?.userPSK
            ) ?: return null
            val mangoConfig = config.mangoVariant() ?: return null
            return KLMonoUDPAdapter(
                host,
                port,
                mangoConfig,
                keys,
                nativeAllowed,
                factory,
                delegate,
                queue
            )
        }

        @JvmStatic
        fun networkPathChanged() {
            // Takes effect for each adapter at its next send or tick through checkPathGeneration.
            globalPathGeneration.incrementAndGet()
        }

        private fun hex(bytes: ByteArray): String {
            // Lowercase, two digits per byte; for example, bytes 0x0a and 0xff give "0aff".
            return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }

}
