/*
 * Relays app UDP flows through a ShadowsocksR server. Each outgoing datagram gets a SOCKS5 address
 * header, goes through the SSR protocol pre-encrypt step and the cipher, and is sent on a per-flow
 * socket that flowSocket finds or creates in a KLUDPFlowStore. Replies arrive on that socket and
 * are decrypted and post-processed. They are then stripped of their SOCKS5 header and passed to
 * the delegate, addressed to the flow's original source. Cipher work runs on a shared serial
 * queue, and flow bookkeeping is guarded by flowLock. A timer sweep drops idle flows, and repeated
 * socket closes with no reply cause the relay to be replaced.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR.KLSSRProcessor
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Shadowsocks.KLSSEncrypt
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.toHex
import datagram.ReceivedDatagram
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * SSR UDP adapter. One `KLUDPSocket` per app UDP flow, keyed by
 * (appSrc, appDst); the SOCKS5 address for the datagram's destination is
 * embedded in every datagram payload.
 */
class KLSSRUDPAdapter internal constructor(
    private val host: String,
    private val port: Int,
    private val method: String,
    private val password: String?,
    protocol: String = "origin",
    protocolParam: String = "",
    private val socketFactory: () -> KLUDPSocket = { KLUDPSocket() },
    private val factoryDelegate: WeakReference<KLUDPAdapterFactoryDelegate>? = null
) : KLBaseUDPAdapter(), KLTimerDelegate {
    companion object {
        /**
         * Counts socket closes with no reply in between. Any received datagram resets the counter
         * to zero.
         */
        const val MAXIMUM_FAILURES = 5

        /**
         * Flows idle this many seconds are swept, and at most this many flows are kept. Both are
         * set in the store's apply block and again in init.
         */
        private const val KLSSRUDP_FLOW_IDLE_TIMEOUT = 60L
        private const val KLSSRUDP_MAXIMUM_FLOWS = 256

        /**
         * Method and protocol are lowercased, and a blank protocol counts as origin. For AEAD
         * methods only the cipher is checked, so protocol and obfs are ignored. This matches the
         * constructor forcing origin for them. Other methods also need a supported protocol and an
         * obfs that is either supported or simple.
         */
        fun isSupported(method: String, protocol: String, obfs: String): Boolean {
            val p = protocol.lowercase().ifBlank { "origin" }
            val m = method.lowercase()
            if (m in KLSSRProcessor.AEAD_METHODS) return KLSSEncrypt.isCipherExisted(m)
            return p in KLSSRUDPProtocol.SUPPORTED_PROTOCOLS &&
                (KLSSRProcessor.isSupportedObfs(obfs) ||
                    KLSSRProcessor.isSimpleObfs(obfs)) &&
                KLSSEncrypt.isCipherExisted(m)
        }

        /**
         * nextOffset is the index of the first payload byte after the address header.
         */
        internal data class ParsedPacket(
            val host: String,
            val port: Int,
            val nextOffset: Int
        )

        /**
         * The first byte is the address type. Type 1 needs 1+4+2 = 7 bytes. Type 4 needs 1+16+2 =
         * 19 bytes. Type 3 needs a length byte, then the name and a port. For example, hostLength
         * 11 puts the name at 2..12, the port at 13..14 and nextOffset at 15. Short packets and
         * other types return null.
         */
        internal fun parseSocks5AddressPacket(packet: ByteArray): ParsedPacket? {
            if (packet.size <= 0) return null
            return when (KLUtils.byteToUint8(packet.copyOfRange(0, 1))) {
                1 -> {
                    if (packet.size < 7) return null
                    ParsedPacket(
                        host = KLNetworkUtils.formatIPv4(packet.copyOfRange(1, 5)),
                        port = KLUtils.byteToUint16(packet.copyOfRange(5, 7)),
                        nextOffset = 7
                    )
                }
                3 -> {
                    if (packet.size <= 1) return null
                    val hostLength =
                        KLUtils.byteToUint8(packet.copyOfRange(1, 2))
                    if (packet.size < hostLength + 4) return null
                    ParsedPacket(
                        host = String(packet.copyOfRange(2, hostLength + 2), Charsets.UTF_8),
                        port = KLUtils.byteToUint16(
                            packet.copyOfRange(
                                hostLength + 2,
                                hostLength + 4
                            )
                        ),
                        nextOffset = hostLength + 4
                    )
                }
                4 -> {
                    if (packet.size < 19) return null
                    ParsedPacket(
                        host = KLNetworkUtils.formatIPv6(packet.copyOfRange(1, 17)),
                        port = KLUtils.byteToUint16(packet.copyOfRange(17, 19)),
                        nextOffset = 19
                    )
                }
                else -> null
            }
        }
    }

    // Returns a snapshot of the sockets currently mapped to live sessions.
    internal val flowSocketsForTesting: List<KLUDPSocket>
        get() = sessionBySocket.keys.toList()

    internal val liveFlowCount: Int
        get() = flowStore.count

    // If this is null, every write is reported as not sent and every reply is dropped as a decode
    // error, because both paths use safe calls.
    private val encrypt = KLSSEncrypt.get(method, password)
    // AEAD methods always use origin here, the same rule that isSupported applies.
    private val protocolProcessor = KLSSRUDPProtocol(
        method = method,
        password = password.orEmpty(),
        protocol = if (method.lowercase() in KLSSRProcessor.AEAD_METHODS) {
            "origin"
        } else {
            protocol
        },
        protocolParam = protocolParam
    )
    // Created on the first dispatch, or by the shutdown call in disconnect.
    private val ssrQueue by lazy { KLSharedSerialQueue("KLSSRUDPAdapter") }

    private val flowStore = KLUDPFlowStore(
        label = "ssr.udp",
        budget = KLUDPResourceBudget.sharedBudget()
    ).apply {
        idleTimeoutSec = KLSSRUDP_FLOW_IDLE_TIMEOUT
        maximumSessions = KLSSRUDP_MAXIMUM_FLOWS
        // Sessions removed by the store are passed to retireFlowSocket, so sweeps and explicit
        // removals both detach and dispose the flow's socket.
        onRemoval = { session, _ -> retireFlowSocket(session) }
    }
    // Reverse index used by socket callbacks to find their flow. Entries are added only after
    // connectTo succeeds and are removed in retireFlowSocket.
    private val sessionBySocket = ConcurrentHashMap<KLUDPSocket, KLUDPFlowSession>()
    private val flowLock = Any()
    @Volatile
    private var nextSweep = Float.POSITIVE_INFINITY
    @Volatile
    private var failCount = 0
    // Read and written only inside flowLock.
    private var closed = false

    init {
        flowStore.idleTimeoutSec = KLSSRUDP_FLOW_IDLE_TIMEOUT
        flowStore.maximumSessions = KLSSRUDP_MAXIMUM_FLOWS
        // The adapter counts as connected at construction. Relay sockets are opened lazily, per
        // flow, on the first write.
        connected()
    }

    // region miscellaneous

    /** Get or create the socket dedicated to (appSrc, appDst). */
    private fun flowSocket(
        appSrcHost: String,
        appSrcPort: Int,
        appDstHost: String,
        appDstPort: Int
    ): KLUDPSocket? {
        // Timer time is truncated to whole seconds for the store.
        val now = KLTimerManager.time.toLong()
        val key = KLUDPFlowKey(
            sourceHost = appSrcHost,
            sourcePort = appSrcPort,
            destinationHost = appDstHost,
            destinationPort = appDstPort
        )
        synchronized(flowLock) {
            if (closed) return null
            // An existing flow is refreshed and its socket reused. The cast yields null if the
            // session has no socket attached.
            flowStore.existingSessionForKey(key)?.let { session ->
                flowStore.touchSession(session, now)
                return session.protocolState as? KLUDPSocket
            }
            // If the store declines to create a session, null is returned and the write is
            // reported as not sent. Otherwise the socket goes through underlyingProxyFactory when
            // one is set, or comes from socketFactory.
            flowStore.sessionForKey(key, 0, now)?.let { session ->
                val socket = underlyingProxyFactory?.let { factory ->
                    KLPolicyUDPSocket.socketThroughPolicy(factory)
                } ?: socketFactory()
                // The delegate is set before connecting so the socket's callbacks reach this
                // adapter.
                socket.delegate = this
                socket.connectTo(host, port)
                // On a connect failure, the new session is removed so the key is not left holding
                // a session with no socket.
                if (socket.connectFailure != null) {
                    socket.delegate = null
                    socket.dispose()
                    flowStore.removeSession(session, KLUDPFlowRemovalReason.Explicit)
                    return null
                }
                session.protocolState = socket
                sessionBySocket[socket] = session
                // A new session can move the earliest expiry, so the sweep time is recomputed and
                // the timer registered.
                nextSweep = flowStore.nextIdleExpirySeconds()?.toFloat()
                    ?: Float.POSITIVE_INFINITY
                KLTimerManager.register(this)
                return socket
            }
            return null
        }
    }

    // Removing the map entry first makes pending receive tasks for this socket drop their data.
    // Clearing the delegate stops later callbacks from the disposed socket reaching the adapter.
    private fun retireFlowSocket(session: KLUDPFlowSession) {
        val socket = session.protocolState as? KLUDPSocket ?: return
        sessionBySocket.remove(socket)
        socket.delegate = null
        socket.dispose()
        session.protocolState = null
    }
    // endregion

    override fun disconnect() {
        // The closed flag makes repeated calls return early. The queue is shut down outside the
        // lock.
        synchronized(flowLock) {
            if (closed) return
            closed = true
            KLTimerManager.unregister(this)
            flowStore.removeAllFlows()
            sessionBySocket.clear()
            nextSweep = Float.POSITIVE_INFINITY
            super.disconnect()
        }
        ssrQueue.shutdown()
    }

    // A lookup only: it neither creates a flow nor refreshes its idle time.
    internal fun flowAssociationFor(
        fromHost: String,
        appSrcPort: Int,
        toHost: String,
        appDstPort: Int
    ): Long? {
        val key = KLUDPFlowKey(
            sourceHost = fromHost,
            sourcePort = appSrcPort,
            destinationHost = toHost,
            destinationPort = appDstPort
        )
        return flowStore.existingSessionForKey(key)?.associationID
    }

    override fun internalWrite(
        data: ByteArray,
        fromHost: String,
        appSrcPort: Int,
        toHost: String,
        appDstPort: Int,
        tag: Int
    ) {
        // The header is prepended to the app payload, so an IPv4 destination adds 7 bytes in front
        // of data.
        val dst = KLNetworkUtils.socks5PacketHeader(toHost, appDstPort)
        val packet = dst + data

        val forwardSocket = flowSocket(fromHost, appSrcPort, toHost, appDstPort)
        if (forwardSocket == null) {
            // Only positive tags are reported back to the delegate.
            if (tag > 0) delegate.didNotSendUDPTag(tag)
            return
        }

        // closed is checked again because disconnect may run between queuing and execution.
        ssrQueue.dispatch {
            if (synchronized(flowLock) { closed }) {
                if (tag > 0) delegate.didNotSendUDPTag(tag)
                return@dispatch
            }
            // Exceptions from preEncrypt or encryptAll are logged and turn into a not-sent report.
            val encrypted = try {
                encrypt?.encryptAll(protocolProcessor.preEncrypt(packet))
            } catch (e: Exception) {
                val warning = KLLogLevel.Warning
                if (warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[UDP]SSR encrypt failed: ${e.javaClass.simpleName}" }, warning)
                }
                null
            }
            val developing = KLLogLevel.Developing
            if (developing.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[UDP][SSR-WRITE-ENC] ${encrypted?.toHex()}" }, developing)
            }
            if (encrypted == null) {
                if (tag > 0) delegate.didNotSendUDPTag(tag)
            } else {
                forwardSocket.write(encrypted, tag)
            }
        }
    }

    // Cheap comparison first, so most ticks skip the lock. When no flows remain, the timer is
    // unregistered, and flowSocket registers it again for the next new flow.
    override fun onSecondPassed(seconds: Float) {
        if (seconds < nextSweep) return
        synchronized(flowLock) {
            flowStore.removeIdleFlowsAsOf(seconds.toLong())
            nextSweep = flowStore.nextIdleExpirySeconds()?.toFloat()
                ?: Float.POSITIVE_INFINITY
            if (flowStore.count == 0) KLTimerManager.unregister(this)
        }
    }

    // Closes from sockets not in the map are ignored. Each counted close below the limit removes
    // that flow. Example: on the fifth consecutive close, failCount becomes 5, which is not below
    // 5. The session is left in place, and after the lock is released the factory delegate is
    // told, or the adapter disconnects itself.
    override fun udpSocketDidClose(socket: KLUDPSocket, withError: Error?) {
        var replaceRelay = false
        synchronized(flowLock) {
            if (closed) return
            val session = sessionBySocket[socket] ?: return
            failCount += 1
            if (failCount < MAXIMUM_FAILURES) {
                flowStore.removeSession(session, KLUDPFlowRemovalReason.Explicit)
                nextSweep = flowStore.nextIdleExpirySeconds()?.toFloat()
                    ?: Float.POSITIVE_INFINITY
            } else {
                replaceRelay = true
            }
        }
        if (!replaceRelay) return
        val warning = KLLogLevel.Warning
        if (warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[UDP]SSR relay sockets closed $MAXIMUM_FAILURES times in a row with no reply; the relay is replaced" },
                warning
            )
        }
        val controller = factoryDelegate?.get()
        if (controller != null) controller.didDisconnect(this) else disconnect()
    }

    override fun udpSocketDidReceiveData(
        socket: KLUDPSocket,
        data: ByteArray?,
        fromAddress: ReceivedDatagram
    ) {
        // Base handling runs before the null check.
        super.udpSocketDidReceiveData(socket, data, fromAddress)
        data ?: return

        // A reply proves the previous relay is alive.
        if (failCount != 0) failCount = 0

        // The session is captured now. The queued task compares it again so that it drops replies
        // for a socket retired or remapped in the meantime.
        val session = sessionBySocket[socket]
        ssrQueue.dispatch {
            if (session == null || sessionBySocket[socket] !== session) return@dispatch
            // Decrypt exceptions are swallowed. A null or empty body is then logged as a decode
            // error.
            val decrypted = try { encrypt?.decryptAll(data) } catch (e: Exception) { null }
            val body = decrypted?.let { protocolProcessor.postDecrypt(it) }
            if (body == null || body.size <= 0) {
                val warning = KLLogLevel.Warning
                if (warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[UDP]SSR decode error" }, warning)
                }
                return@dispatch
            }
            // The body starts with the remote sender's SOCKS5 address. That address is reported as
            // the reply's source, while the reply is delivered to the flow key's source.
            val parsed = parseSocks5AddressPacket(body)
            if (parsed == null) {
                val warning = KLLogLevel.Warning
                if (warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[UDP]Wrong SSR UDP packet" }, warning)
                }
                return@dispatch
            }
            val payload = body.copyOfRange(parsed.nextOffset, body.size)
            val originalSource = session.key
            val developing = KLLogLevel.Developing
            if (developing.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[UDP-SSR-REV-REY] FROM: ${parsed.host}:${parsed.port} | DATA: ${payload.toHex()}" },
                    developing
                )
            }
            if (originalSource == null) {
                val warning = KLLogLevel.Warning
                if (warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[UDP]SSR UDP reply on an unknown flow" }, warning)
                }
                return@dispatch
            }
            // Replies also refresh the flow's idle time, so one-way inbound traffic keeps a flow
            // alive.
            flowStore.touchSession(session, KLTimerManager.time.toLong())
            delegate.didReceive(payload, parsed.host, parsed.port, originalSource.sourceHost, originalSource.sourcePort, this)
        }
    }

    override fun udpSocketDidSendData(socket: KLUDPSocket, data: ByteArray?, tag: Int?) {
        super.udpSocketDidSendData(socket, data, tag)
        // Null and -1 tags are not reported as sent.
        if (tag != null && tag != -1) delegate.didSendUDPTag(tag)
    }
}
