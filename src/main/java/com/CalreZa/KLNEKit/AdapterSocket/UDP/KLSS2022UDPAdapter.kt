/*
 * Relays UDP flows through a Shadowsocks 2022 server. Each local flow, keyed by its source
 * "host:port", gets a session with a random 8-byte client session ID and a rising packet ID.
 * Writes are encrypted on ssQueue and sent either on the relay port's socket or, when hopping is
 * active, on a per-port hop socket. Replies come in through the socket callbacks, are decrypted,
 * and are matched back to their flow by the client session ID in the reply. They are then checked
 * against the server session ID, the replay window and the hop session before reaching the
 * delegate. A once-per-second tick retires idle flows and closes unused hop sockets. With hopping
 * and a host name, the main socket connects only after settlePin fixes the address, either from
 * DNS or by the deadline.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import datagram.ReceivedDatagram

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUDPRelayBackoff
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022KeySet
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Method
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopPortHealth
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopSession
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopping
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocketRouteChange
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Shadowsocks 2022 UDP relay client: every datagram carries the flow's real target
 * (a SOCKS5 address) inside its encrypted body.
 */
class KLSS2022UDPAdapter(
    val host: String,
    val port: Int,
    private val methodName: String,
    private val password: String?,
    private val upstream: KLAdapterFactory? = null,
    keyContext: String? = null,
    keyExtra: String? = null,
    hopping: KLSS2022UDPHopping? = null,
) : KLBaseUDPAdapter(), KLTimerDelegate {
    /**
     * Null for a method name this library does not know. Together with a null keySet this only
     * logs at init, but every later write reports its tag unsent and every read is dropped.
     */
    private val method = KLSS2022Method.methodWithName(methodName)
    /**
     * Derived from the password, the method and the optional context and extra strings. A null
     * result has the same effect as a null method.
     */
    private val keySet = KLSS2022KeySet.keySetWithPassword(password, method, keyContext, keyExtra)
    /**
     * Blocks dispatched here run one after another in dispatch order. The session maps, the hop
     * sockets, failCount and the pin are changed inside these blocks.
     */
    private val ssQueue by lazy { KLSerialQueue("KLSS2022UDPAdapter") }

    /** Null unless the hopping range's base port is this relay's port. */
    private val hopping = hopping?.takeIf { it.basePort == port }
    /**
     * One health record shared by every flow's hop session through its constructor.
     * hopSocketClosed marks ports failed here, and sessions consult it when choosing ports.
     */
    private val hopHealth = KLSS2022UDPHopPortHealth()

    /** One open UDP socket per hop port in use; the relay's own port uses [udpSocket]. */
    private val hopSockets = mutableMapOf<Int, KLUDPSocket>()
    /**
     * Reverse of hopSockets, keyed by socket identity, so portOfSocket can tell which hop port a
     * callback's socket dials. A socket missing from it maps to port 0.
     */
    private val hopSocketPorts = java.util.IdentityHashMap<KLUDPSocket, Int>()

    /** The host every socket dials: pinned once to an IP address by [pinServerAddress]. */
    @Volatile private var connectHost: String = host

    /** Sessions keyed by the flow's local "host:port". */
    private val clientSessions = mutableMapOf<String, KLSS2022UDPSession>()
    /**
     * Hex client session ID to clientKey. Replies carry only the client session ID, so this is how
     * a decrypted reply finds its flow.
     */
    private val sessionsByClientSessionID = mutableMapOf<String, String>()
    /**
     * Send tag, as a string, to the clientKey that wrote it. An entry is removed when the socket
     * reports the send or when the flow is retired. Tag -1 is never recorded.
     */
    private val tagToClientKey = mutableMapOf<String, String>()

    /** Seconds without traffic after which a flow's session is retired. */
    private val flowIdleTimeoutSec = 120L
    /**
     * When this many sessions exist, the least recently active flow is retired before a new one is
     * created.
     */
    private val maxClientSessions = 256
    /**
     * Last activity per flow in KLTimerManager.time seconds. It is stamped on every write and on
     * every reply that resolves to the flow, and compared with the tick in onSecondPassed.
     */
    private val lastActiveByClientKey = mutableMapOf<String, Long>()
    private var udpSocket: KLUDPSocket? = null
    /**
     * Consecutive closes of the main socket, which pace the redial backoff. Any received datagram
     * resets it to 0.
     */
    private var failCount = 0
    /**
     * Set by the first settlePin call, whether it comes from the DNS answer or the deadline. Every
     * later call returns at once.
     */
    private var pinSettled = false

    init {
        // Construction continues with a bad method or key; only a fatal line is logged.
        if (method == null || keySet == null) {
            val level = KLLogLevel.Fatal
            // The message lambda is built only when the level passes the file log level and some
            // log section is enabled; the same guard recurs below.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "SS2022 UDP init failed: invalid method or key" }, level)
            }
        }
        // Hands the upstream factory to the base adapter. newServerSocket routes sockets through
        // the same factory.
        underlyingProxyFactory = upstream
        // Compares the constructor argument with the filtered property, so the warning appears
        // only when a range was given but dropped.
        if (hopping != null && this.hopping == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "SS2022 UDP hopping ignored: its base port is not the relay's port $port" },
                    level
                )
            }
        }
        // The main socket exists from the start, but on the pinning path it is connected later by
        // settlePin.
        udpSocket = newServerSocket()
        // Pinning applies only with active hopping, no upstream and a host that is not a literal
        // IP. Otherwise the main socket connects by name and connected() is called at once.
        if (this.hopping != null && upstream == null && !KLUtils.isIP(host)) {
            // Hop ports dial one fixed address instead of resolving the name each.
            pinServerAddress()
        } else {
            udpSocket?.connectTo(host, port)
            connected()
        }
        // Starts the onSecondPassed ticks; disconnect unregisters first.
        KLTimerManager.register(this)
    }

    override fun udpSocketDidReceiveData(
        socket: KLUDPSocket,
        data: ByteArray?,
        remoteAddress: ReceivedDatagram,
    ) {
        super.udpSocketDidReceiveData(socket, data, remoteAddress)
        val bytes = data ?: return
        // The sender's port tells which hop port answered.
        val fromPort = remoteAddress.port.takeIf { it >= 0 }
        // The socket callback returns at once; the reset and the decryption run in order with
        // writes on the queue.
        ssQueue.dispatch {
            failCount = 0
            processReadPacket(bytes, nodePortOfAnswer(socket, fromPort))
        }
    }

    override fun udpSocketDidSendData(socket: KLUDPSocket, data: ByteArray?, tag: Int?) {
        super.udpSocketDidSendData(socket, data, tag)
        // Sends without a tag are neither reported nor tracked. The delegate hears of a send
        // before its tag mapping is dropped on the queue.
        if (tag != null) {
            delegate.didSendUDPTag(tag)
            ssQueue.dispatch { tagToClientKey.remove(tag.toString()) }
        }
    }

    override fun udpSocketDidClose(socket: KLUDPSocket, error: Error?) {
        ssQueue.dispatch {
            // Runs for every closed socket while hopping is active, including the main one. The
            // port is marked failed before a redial is considered.
            if (hopping != null && !isTerminated) {
                hopSocketClosed(socket)
            }
            // Only the current main socket triggers a redial. The backoff receives the running
            // failure count, and redialServerSocket ignores the request if the socket was replaced
            // meanwhile.
            if (socket === udpSocket && !isTerminated) {
                isReady = false
                failCount += 1
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "SS2022 UDP socket closed" +
                                (error?.message?.let { ": $it" } ?: "") +
                                "; dialling another"
                        },
                        level
                    )
                }
                KLUDPRelayBackoff.scheduleRedial(failCount) {
                    ssQueue.dispatch { redialServerSocket(socket) }
                }
            }
        }
    }

    override fun internalWrite(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        // Queued so that encryption, packet-ID use and session changes never overlap with reads or
        // ticks.
        ssQueue.dispatch {
            processWriteUDPData(
                data,
                fromHost,
                fromPort,
                toHost,
                toPort,
                tag
            )
        }
    }

    override fun disconnect() {
        KLTimerManager.unregister(this)
        // Hop sockets lose their delegate before dispose, so this adapter no longer receives their
        // callbacks.
        ssQueue.dispatch {
            clientSessions.clear()
            sessionsByClientSessionID.clear()
            lastActiveByClientKey.clear()
            tagToClientKey.clear()
            for (socket in hopSockets.values) {
                socket.delegate = null
                socket.dispose()
            }
            hopSockets.clear()
            hopSocketPorts.clear()
        }
        // The main socket is disposed on the queue, after super.disconnect.
        super.disconnect()
        // Queued after the clearing block, so it runs after it, and after super.disconnect has
        // returned.
        ssQueue.dispatch {
            udpSocket?.delegate = null
            udpSocket?.dispose()
        }
    }

    override fun onSecondPassed(tick: Float) {
        // The tick is truncated to whole seconds. For example, a flow last active at 100 is
        // retired at tick 221 (121 > 120) but kept at tick 220.
        val now = tick.toLong()
        ssQueue.dispatch {
            lastActiveByClientKey.entries
                .filter { now - it.value > flowIdleTimeoutSec }
                .map { it.key }
                .forEach { retireClientKey(it) }
            // Runs after retiring, so ports used only by retired flows can close in the same tick.
            closeHopSocketsNoLongerInUse()
        }
    }

    /** The hopping state of every session plus the adapter's own, read on the adapter's queue. */
    fun hoppingSnapshot(): List<Map<String, Any?>> {
        // Read with sync so the caller sees a consistent state. Sessions without hopping are
        // skipped, and the last entry describes the adapter rather than a session.
        val ssQueue = ssQueue
        return ssQueue.sync {
            val list = ArrayList<Map<String, Any?>>()
            for ((clientKey, session) in clientSessions) {
                val hop = session.hop ?: continue
                list.add(
                    mapOf(
                        "sessionID" to hexOf(session.clientSessionID),
                        "clientKey" to clientKey,
                        "currentPort" to hop.currentPort,
                        "hops" to hop.hops,
                        "fallbacks" to hop.fallbacks,
                        "portsUsed" to hop.portsUsed,
                        "nextPacketID" to session.packetID,
                    )
                )
            }
            list.add(
                mapOf(
                    "openHopSockets" to hopSockets.size,
                    "connectHost" to connectHost,
                    "pinSettled" to pinSettled,
                )
            )
            list
        } as List<Map<String, Any?>>
    }

    private fun newServerSocket(): KLUDPSocket {
        // Main and hop sockets alike go through the upstream policy with the Rebind route-change
        // mode and report back to this adapter.
        val socket = KLPolicyUDPSocket.socketThroughPolicy(
            upstream,
            KLPolicyUDPSocketRouteChange.Rebind
        )
        socket.delegate = this
        return socket
    }

    /**
     * The sender's port is trusted only when positive and inside the hop range. For example, an
     * answer from 20001 on the main socket counts as 20001 if the range holds it. Otherwise the
     * port the socket dials is used, which is 0 for an unknown socket.
     */
    private fun nodePortOfAnswer(socket: KLUDPSocket, fromPort: Int?): Int {
        val hopping = hopping
        if (hopping != null && fromPort != null && fromPort > 0 && hopping.contains(fromPort)) {
            return fromPort
        }
        return portOfSocket(socket)
    }

    /**
     * Resolves the server name once and pins the result as the address every port dials.
     */
    private fun pinServerAddress() {
        // For a range of 10 ports, all 10 are listed and each is registered for every resolved
        // address. A range above 64 gives an empty list and skips per-port registration.
        val host = host
        // Hop ports are registered with the redactor one by one only for small ranges.
        val ports = hopping?.takeIf { it.count <= PER_PORT_REGISTRATION_LIMIT }
            ?.let { spec -> (0 until spec.count).map { spec.portAt(it) } }
            ?: emptyList()
        val unregisterOnNodeMapping = (hopping?.count ?: 0) > PER_PORT_REGISTRATION_LIMIT

        // Picks the preferred server IP, or the first one. Even when resolution fails, settlePin
        // is queued so the main socket still connects.
        KLAdapterFactory.dnsQuery(host) { succeeded, _, ips, onChosen ->
            val resolved = if (succeeded && ips.isNotEmpty())
                KLNetworkUtils.preferredServerIPFromIPs(ips) ?: ips.first()
            else null
            if (resolved != null) {
                KLServerInfoRedactor.registerResolvedAddresses(host, ips)
                if (!unregisterOnNodeMapping) {
                    for (address in ips) {
                        for (port in ports) {
                            KLServerInfoRedactor.registerHost(address, port)
                        }
                    }
                }
                onChosen?.invoke(resolved)
            }
            ssQueue.dispatch { settlePin(resolved) }
        }
        // Past the deadline the server is dialled by name.
        pinTimer.schedule(Runnable { ssQueue.dispatch { settlePin(null) } }, PIN_DEADLINE_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * Hop sockets already closed and removed from the maps also map to 0.
     */
    private fun portOfSocket(socket: KLUDPSocket): Int = when {
        socket === udpSocket -> port
        else -> hopSocketPorts[socket] ?: 0
    }

    /**
     * Monotonic seconds for hop timing, separate from the KLTimerManager.time clock used for idle
     * tracking.
     */
    private fun nowSeconds(): Double = System.nanoTime() / 1e9

    /**
     * Parses a SOCKS5 address (IPv4, domain or IPv6) at [start]; returns the host and the
     * offset just past it.
     */
    private fun parseHostFromBody(bytes: ByteArray, start: Int): Pair<String, Int>? {
        // For example, a domain "ab" at start 40, encoded as 0x03, 0x02, 'a', 'b', yields ("ab",
        // 44). IPv4 ends at start+5, IPv6 at start+17, and any other type byte gives null.
        if (start >= bytes.size) return null
        return when (bytes[start].toInt() and 0xFF) {
            0x01 -> {
                if (bytes.size < start + 5) null else Pair(
                    KLNetworkUtils.formatIPv4(bytes.copyOfRange(start + 1, start + 5)),
                    start + 5
                )
            }
            0x03 -> {
                if (bytes.size < start + 2) null else {
                    val len = bytes[start + 1].toInt() and 0xFF
                    if (bytes.size < start + 2 + len) null else Pair(
                        String(
                            bytes.copyOfRange(
                                start + 2,
                                start + 2 + len
                            ), Charsets.UTF_8
                        ), start + 2 + len
                    )
                }
            }
            0x04 -> {
                if (bytes.size < start + 17) null else Pair(
                    KLNetworkUtils.formatIPv6(
                        bytes.copyOfRange(
                            start + 1,
                            start + 17
                        )
                    ), start + 17
                )
            }
            else -> null
        }
    }

    /** Lowercase hex of the bytes, used as a map key and in logs. */
    private fun hexOf(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun resolveClientBySessionID(clientSessionID: ByteArray): Pair<String, KLSS2022UDPSession>? {
        // A reply that resolves refreshes the flow's activity, so flows that only receive are not
        // retired as idle.
        val clientKey = sessionsByClientSessionID[hexOf(clientSessionID)] ?: return null
        val session = clientSessions[clientKey] ?: return null
        lastActiveByClientKey[clientKey] = KLTimerManager.time.toLong()
        return Pair(clientKey, session)
    }

    /**
     * Whether an answer decrypted on [fromPort] may be handed back to the flow; without
     * hopping every answer is accepted.
     */
    private fun acceptsReply(session: KLSS2022UDPSession, fromPort: Int): Boolean {
        // Without hopping every answer passes. With hopping an unknown port 0 is refused, and
        // otherwise the hop session decides by port and time.
        val hop = session.hop ?: return true
        if (fromPort == 0) return false
        return hop.acceptsReplyFromPort(fromPort, nowSeconds())
    }

    /**
     * Decrypts a datagram from the relay and hands its payload to the flow whose session it answers.
     */
    private fun processReadPacket(data: ByteArray, fromPort: Int) {
        // A null method or key drops every reply.
        val method = method ?: return
        val keySet = keySet ?: return
        if (method.isChacha20Poly1305) {
            // The packet must hold the nonce plus more than the 16-byte tag. The plaintext holds,
            // in order: server session ID at 0, packet ID at 8, type at 16, timestamp at 17,
            // client session ID at 25 and padding length at 33. The padding comes next, and the
            // address follows it at offset 35 + padding.
            if (data.size <= method.udpNonceLength + 16) return
            val nonce = data.copyOfRange(0, method.udpNonceLength)
            val ciphertext = data.copyOfRange(method.udpNonceLength, data.size)
            val plaintext =
                KLSS2022Crypto.aeadDecryptCiphertext(ciphertext, keySet.userKey, nonce, method)
                    ?: return
            if (plaintext.size < 35) return
            val serverSessionID = plaintext.copyOfRange(0, 8)
            val packetID = KLSS2022Crypto.readUInt64BE(plaintext, 8)
            // Only type 1 is accepted; outgoing datagrams use type 0.
            if (plaintext[16] != 1.toByte()) return
            val timestamp = KLSS2022Crypto.readUInt64BE(plaintext, 17)
            if (!KLSS2022Crypto.isTimestampValid(timestamp)) return
            val clientSessionID = plaintext.copyOfRange(25, 33)
            // Replies for flows that were retired or never existed are dropped.
            val resolved = resolveClientBySessionID(clientSessionID) ?: return
            val (clientKey, session) = resolved
            if (!acceptsReply(session, fromPort)) return
            val knownServerSessionID = session.serverSessionID
            // The first authenticated reply fixes the session's server session ID; later replies
            // from another server session are dropped.
            if (knownServerSessionID != null && !knownServerSessionID.contentEquals(serverSessionID)) return
            if (knownServerSessionID == null) {
                session.serverSessionID = serverSessionID
            }
            // The hop session learns of a port's reply only after the replay check passes.
            if (!session.replayWindow.validatePacketID(packetID)) return
            session.hop?.noteAuthenticatedReplyFromPort(fromPort, nowSeconds())
            val paddingLength = KLSS2022Crypto.readUInt16BE(plaintext, 33)
            val hostStart = paddingLength + 35
            // Beyond the padding, at least an address type byte and a 2-byte port must follow.
            // With padding 0 the plaintext needs 38 bytes.
            if (plaintext.size < paddingLength + 38) return
            val (targetHost, hostEnd) = parseHostFromBody(plaintext, hostStart) ?: return
            if (plaintext.size < hostEnd + 2) return
            val targetPort = KLSS2022Crypto.readUInt16BE(plaintext, hostEnd)
            val actual = plaintext.copyOfRange(hostEnd + 2, plaintext.size)
            // Splitting at the last colon keeps IPv6 colons in the host, so "::1:5353" gives host
            // "::1" and port 5353. A non-numeric port becomes 0.
            val splitIndex = clientKey.lastIndexOf(':')
            val clientHost = if (splitIndex >= 0) clientKey.substring(
                0,
                splitIndex
            ) else clientKey
            val clientPort = if (splitIndex >= 0) clientKey.substring(splitIndex + 1).toIntOrNull()
                ?: 0 else 0
            // Passes the payload with the address carried in the reply body and the flow's own
            // host and port.
            delegate.didReceive(actual, targetHost, targetPort, clientHost, clientPort, this)
        } else {
            // The first 16 bytes are the separately encrypted header, holding the server session
            // ID and packet ID. The rest must exceed a 16-byte tag.
            if (data.size <= 32) return
            val separateHeader = data.copyOfRange(0, 16)
            val decrypted = KLSS2022Crypto.decryptSeparateHeader(separateHeader, keySet) ?: return
            val serverSessionID = decrypted.copyOfRange(0, 8)
            val packetID = KLSS2022Crypto.readUInt64BE(decrypted, 8)
            // The per-session key comes from the user key and the server's session ID, truncated
            // to the method's key length.
            val subkey = KLSS2022Crypto.sessionSubkeyWithKey(
                keySet.userKey,
                serverSessionID,
                keySet.sessionSubkeyContext
            ).copyOf(method.keyLength)
            // Header bytes 4 to 16, 12 in all, go where the ChaCha branch passes its nonce.
            val headerForAD = decrypted.copyOfRange(4, 16)
            val payload = data.copyOfRange(16, data.size)
            val plaintext =
                KLSS2022Crypto.aeadDecryptCiphertext(payload, subkey, headerForAD, method) ?: return
            // Plaintext layout: type at 0, timestamp at 1, client session ID at 9, padding length
            // at 17, address at 19 + padding.
            if (plaintext.size < 22) return
            if (plaintext[0] != 1.toByte()) return
            val timestamp = KLSS2022Crypto.readUInt64BE(plaintext, 1)
            if (!KLSS2022Crypto.isTimestampValid(timestamp)) return
            val clientSessionID = plaintext.copyOfRange(9, 17)
            val resolved = resolveClientBySessionID(clientSessionID) ?: return
            val (clientKey, session) = resolved
            if (!acceptsReply(session, fromPort)) return
            val knownServerSessionID = session.serverSessionID
            if (knownServerSessionID != null && !knownServerSessionID.contentEquals(serverSessionID)) return
            if (knownServerSessionID == null) {
                session.serverSessionID = serverSessionID
            }
            if (!session.replayWindow.validatePacketID(packetID)) return
            session.hop?.noteAuthenticatedReplyFromPort(fromPort, nowSeconds())
            val paddingLength = KLSS2022Crypto.readUInt16BE(plaintext, 17)
            val hostStart = paddingLength + 19
            // With padding 0, at least 22 bytes are needed, covering the address type and the
            // 2-byte port.
            if (plaintext.size < paddingLength + 22) return
            val (targetHost, hostEnd) = parseHostFromBody(plaintext, hostStart) ?: return
            if (plaintext.size < hostEnd + 2) return
            val targetPort = KLSS2022Crypto.readUInt16BE(plaintext, hostEnd)
            val actual = plaintext.copyOfRange(hostEnd + 2, plaintext.size)
            val splitIndex = clientKey.lastIndexOf(':')
            val clientHost = if (splitIndex >= 0) clientKey.substring(
                0,
                splitIndex
            ) else clientKey
            val clientPort = if (splitIndex >= 0) clientKey.substring(splitIndex + 1).toIntOrNull()
                ?: 0 else 0
            delegate.didReceive(actual, targetHost, targetPort, clientHost, clientPort, this)
        }
    }

    private fun processWriteUDPData(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        // Without a method or key the write fails at once and the tag is reported unsent.
        val method = method ?: run { reportEncryptFailureTag(tag); return }
        val keySet = keySet ?: run { reportEncryptFailureTag(tag); return }
        val clientKey = "$fromHost:$fromPort"
        // Creates or refreshes the flow's session, which may retire the least active flow.
        val session = sessionForClientKey(clientKey)

        if (method.isChacha20Poly1305) {
            // A fresh random nonce per datagram; the packet ID is read, then advanced.
            val nonce = KLSS2022Crypto.randomData(method.udpNonceLength)
            val packetID = session.packetID
            session.packetID += 1
            val plaintext = java.io.ByteArrayOutputStream()
            plaintext.write(session.clientSessionID)
            plaintext.write(KLSS2022Crypto.uint64BE(packetID))
            // Type 0 and a padding length of 0, so no padding bytes follow before the target
            // address.
            plaintext.write(byteArrayOf(0))
            plaintext.write(KLSS2022Crypto.uint64BE(KLSS2022Crypto.currentSeconds()))
            plaintext.write(KLSS2022Crypto.uint16BE(0))
            plaintext.write(KLNetworkUtils.socks5PacketHeader(toHost, toPort))
            plaintext.write(data)
            val plaintextBytes = plaintext.toByteArray()
            val ciphertext = KLSS2022Crypto.aeadEncryptPlaintext(
                plaintextBytes,
                keySet.userKey,
                nonce,
                method
            )
            if (ciphertext == null) {
                val level = KLLogLevel.Fatal
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "SS2022 UDP encrypt failed" }, level)
                }
                reportEncryptFailureTag(tag)
                return
            }
            val packet = nonce + ciphertext
            // The tag is recorded before choosing the socket, so the send callback can find the
            // flow.
            if (tag != -1) tagToClientKey[tag.toString()] = clientKey
            // May open a hop socket. A null socket reports the tag unsent.
            val socket = socketForSession(session)
            if (socket == null) {
                reportEncryptFailureTag(tag)
                return
            }
            socket.write(packet, tag)
        } else {
            // The 16-byte plain header is the client session ID followed by the packet ID,
            // encrypted as one block.
            val separateHeader = session.clientSessionID
            val packetID = session.packetID
            session.packetID += 1
            val headerIV = KLSS2022Crypto.uint64BE(packetID)
            val encryptedHeader0 = KLSS2022Crypto.encryptSeparateHeader(separateHeader + headerIV, keySet)
            // Built by KLSS2022Crypto from the key set and the same 16-byte header; it sits
            // between the encrypted header and the body.
            val udpIdentityHeaders =
                KLSS2022Crypto.udpIdentityHeadersWithKeySet(keySet, separateHeader + headerIV)

            val plaintext = java.io.ByteArrayOutputStream()
            plaintext.write(byteArrayOf(0))
            plaintext.write(KLSS2022Crypto.uint64BE(KLSS2022Crypto.currentSeconds()))
            plaintext.write(KLSS2022Crypto.uint16BE(0))
            plaintext.write(KLNetworkUtils.socks5PacketHeader(toHost, toPort))
            plaintext.write(data)

            // Outgoing bodies use a key from the client session ID; replies use the server session
            // ID.
            val sessionSubkey = KLSS2022Crypto.sessionSubkeyWithKey(
                keySet.userKey,
                session.clientSessionID,
                keySet.sessionSubkeyContext
            ).copyOf(method.keyLength)
            // The last 4 bytes of the session ID plus the 8 packet-ID bytes, mirroring the read
            // side.
            val headerForAD = (separateHeader + headerIV).copyOfRange(4, 16)
            val plaintextBytes = plaintext.toByteArray()
            val ciphertext =
                KLSS2022Crypto.aeadEncryptPlaintext(plaintextBytes, sessionSubkey, headerForAD, method)

            // Any of the three steps failing gives one fatal line and the tag reported unsent.
            if (encryptedHeader0 == null || udpIdentityHeaders == null || ciphertext == null) {
                val level = KLLogLevel.Fatal
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "SS2022 UDP encrypt failed" }, level)
                }
                reportEncryptFailureTag(tag)
                return
            }

            val iPHeader = udpIdentityHeaders
            // Wire order: encrypted header, then identity headers, then the AEAD body.
            val packet = encryptedHeader0 + iPHeader + ciphertext
            if (tag != -1) tagToClientKey[tag.toString()] = clientKey
            val socket = socketForSession(session)
            if (socket == null) {
                reportEncryptFailureTag(tag)
                return
            }
            socket.write(packet, tag)
        }
    }

    /**
     * Reports only positive tags; -1 and other non-positive values are never reported.
     */
    private fun reportEncryptFailureTag(tag: Int) {
        if (tag != -1 && tag > 0) delegate.didNotSendUDPTag(tag)
    }

    /**
     * Removes the flow from every map. Each tag mapped to it is dropped without telling the
     * delegate. Its hop ports close on a later tick once no session uses them.
     */
    private fun retireClientKey(clientKey: String) {
        val session = clientSessions.remove(clientKey) ?: return
        val hex = hexOf(session.clientSessionID)
        sessionsByClientSessionID.remove(hex)
        lastActiveByClientKey.remove(clientKey)
        tagToClientKey.values.removeAll(listOf(clientKey))
    }

    /**
     * The flow's session, created on first use; at the session limit the least recently
     * active one is retired first.
     */
    private fun sessionForClientKey(clientKey: String): KLSS2022UDPSession {
        // Stamped before the lookup, so existing and new flows both count as active now.
        val now = KLTimerManager.time.toLong()
        lastActiveByClientKey[clientKey] = now

        val existing = clientSessions[clientKey]
        if (existing != null) {
            return existing
        }

        // The new key was just stamped with the newest time, and ties go to the earliest entry in
        // insertion order. So an older flow is chosen. For example, the 257th flow retires the
        // oldest and the count returns to 256.
        if (clientSessions.size >= maxClientSessions) {
            lastActiveByClientKey.entries
                .minByOrNull { it.value }
                ?.key
                ?.let { retireClientKey(it) }
        }

        val clientSessionID = KLSS2022Crypto.randomData(8)
        val session = KLSS2022UDPSession()
        session.clientSessionID = clientSessionID
        sessionsByClientSessionID[hexOf(clientSessionID)] = clientKey
        // Each flow gets its own hop session over the shared range and health. The openPorts
        // callback lets it learn, at the socket limit, which ports are already open.
        session.hop = hopping?.let { 
            KLSS2022UDPHopSession(
                it,
                hopHealth,
                nowSeconds(),
            )
        }?.apply {
            openPorts = { openPortsAtLimit() }
        }
        clientSessions[clientKey] = session

        return session
    }

    /** Fixes, once, the address every port dials; null keeps dialling the server by name. */
    private fun settlePin(host: String?) {
        // Ignored after termination, so a late DNS answer or deadline does not connect a
        // disconnected adapter.
        if (pinSettled) return
        if (isTerminated) return
        pinSettled = true
        if (host != null) {
            connectHost = host
        } else {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "SS2022 UDP hopping: the server's name did not resolve; each port resolves it on its own" },
                    level
                )
            }
        }
        // Connects the main socket to the pinned IP, or to the name when host is null. Hop sockets
        // opened later also dial connectHost.
        udpSocket?.connectTo(connectHost, port)
        connected()
    }

    /** The socket that dials [nodePort], opened on first use. */
    private fun socketForPort(nodePort: Int): KLUDPSocket? {
        // The relay's own port always uses the main socket. Other ports reuse their socket or open
        // one, recorded in both maps.
        if (nodePort == port) return udpSocket
        hopSockets[nodePort]?.let { return it }
        val socket = newServerSocket()
        hopSockets[nodePort] = socket
        hopSocketPorts[socket] = nodePort
        socket.connectTo(connectHost, nodePort)
        return socket
    }

    /**
     * The socket a session's next datagram leaves on.
     */
    private fun socketForSession(session: KLSS2022UDPSession): KLUDPSocket? {
        // Sessions without hopping always use the main socket.
        val hop = session.hop ?: return udpSocket
        val now = nowSeconds()
        val previousPort = hop.currentPort
        val previousHops = hop.hops
        // Counters are snapshotted before portForSendAt so a change can be detected. A step that
        // changes fallbacks logs once, as a fallback, even if hops changed too.
        val previousFallbacks = hop.fallbacks
        val port = hop.portForSendAt(now)
        val socket = socketForPort(port)
        when {
            hop.fallbacks != previousFallbacks -> {
                val level = KLLogLevel.Info
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "SS2022 UDP session ${hexOf(session.clientSessionID)}: port $previousPort failed, back to $port"
                        },
                        level
                    )
                }
            }
            hop.hops != previousHops -> {
                val level = KLLogLevel.Developing
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "SS2022 UDP session ${hexOf(session.clientSessionID)} hops $previousPort -> $port"
                        },
                        level
                    )
                }
            }
        }
        return socket
    }

    private fun closeHopSocket(port: Int) {
        // Unknown ports are ignored. Clearing the delegate first means this adapter stops
        // receiving the socket's callbacks.
        val socket = hopSockets.remove(port) ?: return
        hopSocketPorts.remove(socket)
        socket.delegate = null
        socket.dispose()
    }

    /** Closes the hop sockets no session uses at the moment. */
    private fun closeHopSocketsNoLongerInUse() {
        // The main socket is not in hopSockets and is never closed here.
        if (hopSockets.isEmpty()) return
        val now = nowSeconds()
        val inUse = mutableSetOf<Int>()
        // The union of ports each session reports in use now; every other hop port closes.
        clientSessions.values.forEach { session ->
            session.hop?.let { inUse.addAll(it.portsInUseAt(now)) }
        }
        hopSockets.keys.filter { it !in inUse }.forEach(::closeHopSocket)
    }

    /**
     * The open hop ports when [HOP_SOCKET_LIMIT] is still reached after unused sockets
     * are closed; null while another socket may be opened.
     */
    private fun openPortsAtLimit(): Set<Int>? {
        // Pruning runs only at the limit. If 16 sockets are still open after it, the session is
        // told to stay on those ports.
        if (hopSockets.size < HOP_SOCKET_LIMIT) return null
        closeHopSocketsNoLongerInUse()
        return if (hopSockets.size < HOP_SOCKET_LIMIT) null else hopSockets.keys.toSet()
    }

    /**
     * A redial for a socket already replaced or after termination does nothing. Otherwise a new
     * main socket dials connectHost and the adapter reports connected again.
     */
    private fun redialServerSocket(socket: KLUDPSocket) {
        if (isTerminated) return
        if (udpSocket !== socket) return
        socket.delegate = null
        socket.dispose()
        udpSocket = newServerSocket().also {
            it.connectTo(connectHost, port)
        }
        connected()
    }

    /**
     * A socket of a hop port closed: closes it unless it is the relay's own port and marks
     * the port failed.
     */
    private fun hopSocketClosed(socket: KLUDPSocket) {
        // Port 0 means the socket is no longer known. The main port's socket is not removed here,
        // since udpSocketDidClose redials it.
        val port = portOfSocket(socket)
        if (port == 0) return
        if (port != this.port) closeHopSocket(port)
        val now = nowSeconds()
        // Logs only when the port is not already within its failure cooldown, but marks it failed
        // every time.
        if (!hopHealth.isPortFailed(port, now)) {
            val level = KLLogLevel.Info
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "SS2022 UDP hopping: port $port closed; skipped until its cooldown ends" },
                    level
                )
            }
        }
        hopHealth.markPortFailed(port, now)
    }

    companion object {
        /** Open hop sockets at which unused ones are closed before another port is offered. */
        const val HOP_SOCKET_LIMIT = 16

        /** Seconds to wait for the server name to resolve before dialling it by name. */
        const val PIN_DEADLINE_SECONDS = 5L

        /** Hop ranges with more ports than this are not registered port by port with the redactor. */
        private const val PER_PORT_REGISTRATION_LIMIT = 64

        /**
         * One daemon thread shared by all adapters, used only to fire the pin deadline; the
         * deadline's work itself runs on each adapter's queue.
         */
        private val pinTimer: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "KLSS2022UDPAdapter-pin").apply { isDaemon = true } }
    }
}
