/*
 * Carries UDP datagrams through a SOCKS5 server by holding a TCP control connection and sending
 * each flow's datagrams to the relay endpoint the server advertises. startTCPConnect opens the
 * control link, and tcpSocketDidConnect sends the greeting. From then on, tcpSocketDidWrite arms a
 * read sized for the expected reply, and tcpSocketDidRead parses it and moves internalStatus on,
 * through method choice, optional username/password authentication and the ASSOCIATE reply, until
 * the relay host and port are stored. internalWrite then wraps each payload in a SOCKS5 UDP header
 * and sends it on a per-flow UDP socket kept in flowStore, and sessionBySocket maps each socket
 * back to its flow so replies can be routed. Every control close drops all flows and schedules a
 * backoff redial until the failure budget is used up or the server has refused.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUDPRelayBackoff
import com.CalreZa.KLNEKit.AdapterSocket.KLSocks5AdapterSocket
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.decodeHex
import com.CalreZa.KLNEKit.Utils.toHex
import datagram.ReceivedDatagram
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor starts the control connection at once through init, and upstream, when given,
 * carries both the TCP control socket and every per-flow UDP socket.
 */
class KLSocks5UDPAdapter(
    val host: String,
    val port: Int,
    val username: String?,
    val password: String?,
    val enableTLS: Boolean = false,
    val peerName: String? = null,
    val skipVerify: Boolean = false,
    val alpn: List<String> = emptyList(),
    val factoryDelegate: WeakReference<KLUDPAdapterFactoryDelegate>,
    private val upstream: KLAdapterFactory? = null
) : KLBaseUDPAdapter(), KLTCPSocketDelegate, KLTimerDelegate {


    /**
     * The states run in this order on a normal handshake, except that Consulting is used only when
     * the server picks username/password; Invalid marks both "not started" and "failed".
     */
    enum class KLSocks5UDPAdapterStatus {
        Invalid,
        Connecting,
        Consulting,
        ReadingMethodResponse,
        ReadingResponseFirstPart,
        ReadingResponseSecondLength,
        ReadingResponseSecondPart,
        Forwarding
    }

    /**
     * The control connection is replaced by a new socket on every redial, and its close is what
     * ends a whole association.
     */
    private var connectSocket: KLTCPBaseSocket? = null
    /**
     * Each call yields a new UDP socket for one flow; it is an internal var so the source of relay
     * sockets can be swapped.
     */
    internal var relaySocketFactory: () -> KLUDPSocket = { KLPolicyUDPSocket.socketThroughPolicy(upstream) }

    /**
     * Decides how the next control read is parsed, and only Forwarding lets UDP replies and closes
     * be handled.
     */
    private var internalStatus = KLSocks5UDPAdapterStatus.Invalid
    /**
     * Holds the reply's ATYP and domain length between the split reads of the ASSOCIATE reply, so
     * ReadingResponseSecondPart knows the layout.
     */
    private var relayAddressType = 0
    private var relayDomainLength = 0
    /**
     * Both stay null until the ASSOCIATE reply is parsed; while either is null flowSocket returns
     * null and writes are reported as unsent.
     */
    private var socksUDPHost: String? = null
    private var socksUDPPort: Int? = null
    /**
     * Counts control closes since the last completed association; only a successful ASSOCIATE
     * resets it to zero.
     */
    private var failCount = 0
    /**
     * Set when the server rejects methods or credentials; nothing in this class clears it, so once
     * set every later close stops retrying.
     */
    @Volatile
    private var refusedByServer = false
    /**
     * Read and written only under redialLock, so a redial already scheduled cannot start a new
     * connection after disconnect.
     */
    private var stopped = false
    private val redialLock = Any()
    /**
     * Flows idle for 60 seconds are removed, at most 256 are kept, and every removal disposes the
     * flow's socket through retireFlowSocket.
     */
    private val flowStore = KLUDPFlowStore("socks5.relay.udp", KLUDPResourceBudget.sharedBudget()).apply {
        idleTimeoutSec = KLSOCKS5UDP_FLOW_IDLE_TIMEOUT
        maximumSessions = KLSOCKS5UDP_MAXIMUM_FLOWS
        onRemoval = { session, _ -> this@KLSocks5UDPAdapter.retireFlowSocket(session) }
    }
    /**
     * Reverse index from relay socket to its flow, needed because UDP callbacks give only the
     * socket.
     */
    private val sessionBySocket = ConcurrentHashMap<KLUDPSocket, KLUDPFlowSession>()
    /**
     * Guards the lookup-then-insert in flowSocket so two writers for one key cannot both register
     * a socket.
     */
    private val flowLock = Any()

    /**
     * Holds the text of the most recent refusal so callers can see why the handshake stopped.
     */
    @Volatile
    internal var handshakeFailureReason: String? = null

    companion object {
        private const val KLSOCKS5UDP_FLOW_IDLE_TIMEOUT = 60L
        private const val KLSOCKS5UDP_MAXIMUM_FLOWS = 256
        private const val MAX_FAIL_COUNT = 5

        /**
         * getByName may resolve a name through DNS; any failure counts as "not loopback".
         */
        private fun isLoopbackHost(s: String): Boolean {
            return try {
                java.net.InetAddress.getByName(s).isLoopbackAddress
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Pick the host to send UDP datagrams to: the relay's advertised host, unless it is blank,
         * a wildcard placeholder (0.0.0.0 / ::), or a non-loopback address while the control host
         * is a loopback one. In those cases fall back to the control host.
         */
        internal fun effectiveRelayHost(controlHost: String, relayHost: String): String =
            if (relayHost.isBlank() || relayHost == "0.0.0.0" || relayHost == "::" ||
                (isLoopbackHost(controlHost) && !isLoopbackHost(relayHost))
            ) controlHost else relayHost

        /**
         * Builds VER 5, a method count and the methods: both credentials present offers no-auth
         * and username/password (4 bytes), otherwise only no-auth (3 bytes); a single null
         * credential offers no-auth only.
         */
        internal fun buildGreeting(username: String?, password: String?): ByteArray {
            if ((username != null) && (password != null)) {
                return byteArrayOf((5).toByte(), 0x02, 0x00, 0x02)
            }
            return byteArrayOf((5).toByte(), 0x01, 0x00)
        }

        /**
         * Builds the username/password subnegotiation: a version byte, then each UTF-8 field
         * preceded by its one-byte length; for example "ab" and "xyz" give 1 + 1 + 2 + 1 + 3 = 8
         * bytes.
         */
        internal fun buildUsernamePasswordAuth(username: String, password: String): ByteArray {
            val usernameData = username.toByteArray(Charsets.UTF_8)
            val passwordData = password.toByteArray(Charsets.UTF_8)

            var data = ByteArray(0)
            data = data + "01".decodeHex()
            data = data + KLUtils.byteFromUint8(usernameData.size)
            data = data + usernameData
            data = data + KLUtils.byteFromUint8(passwordData.size)
            data = data + passwordData

            return data
        }

        /**
         * nextOffset is the index just past the parsed field, so callers can keep reading from
         * there.
         */
        data class ParsedAddress(val host: String, val nextOffset: Int)
        data class ParsedAddressAndPort(val host: String, val port: Int, val nextOffset: Int)

        /**
         * Reads ATYP at offset and returns null for a truncated buffer or an unknown type; for
         * example at offset 3 an IPv4 address spans 4..7 and nextOffset is 8.
         */
        internal fun parseAddress(data: ByteArray, offset: Int): ParsedAddress? {
            if (data.size <= offset) return null
            val addressType = KLUtils.byteToUint8(data.copyOfRange(offset, offset + 1))

            return when (addressType) {
                0x01 -> {
                    if (data.size < (offset + 5)) return null
                    val hostData = data.copyOfRange(offset + 1, offset + 5)
                    ParsedAddress(KLNetworkUtils.formatIPv4(hostData), offset + 5)
                }
                0x03 -> {
                    // A domain needs at least its length byte; a zero length is accepted here and
                    // yields an empty host.
                    if (data.size <= (offset + 1)) return null
                    val domainLength = KLUtils.byteToUint8(data.copyOfRange(offset + 1, offset + 2))
                    if (data.size < (offset + 2 + domainLength)) return null
                    val hostData = data.copyOfRange(offset + 2, offset + 2 + domainLength)
                    ParsedAddress(hostData.toString(Charsets.UTF_8), offset + 2 + domainLength)
                }
                0x04 -> {
                    if (data.size < (offset + 17)) return null
                    val hostData = data.copyOfRange(offset + 1, offset + 17)
                    ParsedAddress(KLNetworkUtils.formatIPv6(hostData), offset + 17)
                }
                else -> null
            }
        }

        /**
         * Adds the two-byte port after the address; with an IPv4 address at offset 3 the port is
         * bytes 8..9 and nextOffset becomes 10.
         */
        internal fun parseAddressAndPort(data: ByteArray, offset: Int): ParsedAddressAndPort? {
            val parsed = parseAddress(data, offset) ?: return null
            if (data.size < parsed.nextOffset + 2) return null
            val port = KLUtils.byteToUint16(data.copyOfRange(parsed.nextOffset, parsed.nextOffset + 2))
            return ParsedAddressAndPort(parsed.host, port, parsed.nextOffset + 2)
        }

        /**
         * Parses the tail of the ASSOCIATE reply, which starts without ATYP because the first read
         * already consumed it; domainLength comes from the separate length read and must be
         * positive.
         */
        internal fun parseRelayAddressPart(atyp: Int, domainLength: Int, data: ByteArray): ParsedAddressAndPort? {
            when (atyp) {
                0x01 -> {
                    if (data.size < 6) return null
                    val hostData = data.copyOfRange(0, 4)
                    val port = KLUtils.byteToUint16(data.copyOfRange(4, 6))
                    return ParsedAddressAndPort(KLNetworkUtils.formatIPv4(hostData), port, 6)
                }
                0x03 -> {
                    if (domainLength <= 0) return null
                    if (data.size < domainLength + 2) return null
                    val host = data.copyOfRange(0, domainLength).toString(Charsets.UTF_8)
                    val port = KLUtils.byteToUint16(data.copyOfRange(domainLength, domainLength + 2))
                    return ParsedAddressAndPort(host, port, domainLength + 2)
                }
                0x04 -> {
                    if (data.size < 18) return null
                    val hostData = data.copyOfRange(0, 16)
                    val port = KLUtils.byteToUint16(data.copyOfRange(16, 18))
                    return ParsedAddressAndPort(KLNetworkUtils.formatIPv6(hostData), port, 18)
                }
                else -> return null
            }
        }

    }

    /**
     * Records the reason, marks the state Invalid, logs the server it came from and closes the
     * control connection; the returned Unit lets callers write "return refuse(...)".
     */
    private fun refuse(reason: String) {
        handshakeFailureReason = reason
        internalStatus = KLSocks5UDPAdapterStatus.Invalid
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[UDP]$reason server=${KLLogManager.boundedString(host, 253)}:$port" }, level)
        }
        connectSocket?.close()
    }

    /**
     * Runs as the store's removal callback; it clears the delegate before dispose so a retired
     * socket raises no more callbacks, and it nulls protocolState so a second removal does
     * nothing.
     */
    private fun retireFlowSocket(session: KLUDPFlowSession) {
        val socket = session.protocolState as? KLUDPSocket
        if (socket == null) return
        sessionBySocket.remove(socket)
        socket.delegate = null
        socket.dispose()
        session.protocolState = null
    }

    /**
     * Layout is three zero bytes (reserved and fragment fields), then the destination address and
     * port, then the payload unchanged.
     */
    private fun buildDataWithSockHeader(data: ByteArray, toHost: String, toPort: Int): ByteArray {
        return byteArrayOf() + udpHeaderData + KLNetworkUtils.socks5PacketHeader(toHost, toPort) + data
    }

    /**
     * Looks up the flow under the lock, but creates and connects a new socket outside it, then
     * checks again under the lock. A writer that loses the race, or a store that refuses a new
     * session, leaves the new socket unused, and it is disposed. It returns null before the relay
     * is known, on connect failure, or when the store admits no new session.
     */
    private fun flowSocket(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLUDPSocket? {
        val host = socksUDPHost ?: return null
        val port = socksUDPPort ?: return null
        // The same clock is used for touchSession in udpSocketDidReceiveData, so idle times are
        // measured on one scale.
        val now = KLTimerManager.getTime().toLong()
        val key = KLUDPFlowKey(fromHost, fromPort, toHost, toPort)
        synchronized(flowLock) {
            val existing = flowStore.existingSessionForKey(key)
            if (existing != null) {
                flowStore.touchSession(existing, now)
                return existing.protocolState as? KLUDPSocket
            }
        }
        val socket = relaySocketFactory()
        socket.delegate = this
        socket.connectTo(host, port)
        if (socket.connectFailure != null) {
            socket.delegate = null
            socket.dispose()
            return null
        }
        val selected = synchronized(flowLock) {
            val existing = flowStore.existingSessionForKey(key)
            if (existing != null) {
                flowStore.touchSession(existing, now)
                return@synchronized existing.protocolState as? KLUDPSocket
            }
            // sessionForKey can return null when the store refuses a new session, so the socket is
            // never registered.
            val session = flowStore.sessionForKey(key, 0, now) ?: return@synchronized null
            session.protocolState = socket
            sessionBySocket[socket] = session
            socket
        }
        // Reached when another thread registered the key first or the store refused; the socket
        // made here must not leak.
        if (selected !== socket) {
            socket.delegate = null
            socket.dispose()
        }
        return selected
    }

    /**
     * Connecting starts during construction, so delegate callbacks can arrive before the caller
     * has finished setting the adapter up.
     */
    init {
        underlyingProxyFactory = upstream
        startTCPConnect()
    }
    private val udpHeaderData = "000000".decodeHex()
    private fun sendSessionInfoData() {
        var data = byteArrayOf()
        data = data + "05030001".decodeHex()
        data = data + java.net.InetAddress.getByName("0.0.0.0").address
        data = data + "0000".decodeHex()
        connectSocket?.write(data, 102)
    }

    /**
     * Used both at construction and from redials; if the upstream factory yields no socket, a
     * direct TCP socket is used instead.
     */
    private fun startTCPConnect() {
        internalStatus = KLSocks5UDPAdapterStatus.Connecting
        val realUpstream = upstream
        var socks5Socket: KLTCPBaseSocket? = if (realUpstream != null) {
            KLPolicyTCPSocket.transportSocketWithFactory(realUpstream)
        } else {
            KLTCPSocket()
        }
        if (socks5Socket == null) socks5Socket = KLTCPSocket()
        connectSocket = socks5Socket
        connectSocket?.delegate = this
        connectSocket?.connect(host, port, enableTLS, peerName, skipVerify, alpn)
    }

    override
    /**
     * Marks the adapter stopped before anything else so a pending redial cannot reconnect, stops
     * idle sweeps and drops all flows, which disposes their sockets. The delegate is cleared
     * before close so the close is not treated as a failure to redial from.
     */
    fun disconnect() {
        synchronized(redialLock) { stopped = true }
        KLTimerManager.unregister(this)
        flowStore.removeAllFlows()
        sessionBySocket.clear()
        super.disconnect()
        connectSocket?.delegate = null
        connectSocket?.close()
    }

    override
    /**
     * The header is built before the flow lookup; when no relay socket is available, only positive
     * tags are reported as unsent.
     */
    fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, tag: Int) {
        val packetData = buildDataWithSockHeader(data, toHost, toPort)
        val socket = flowSocket(fromHost, fromPort, toHost, toPort)
        if (socket == null) {
            if (tag > 0) delegate.didNotSendUDPTag(tag)
        } else {
            socket.write(packetData, tag)
        }
    }

    override
    /**
     * The passed value is handed straight to the store as the time to measure idleness against.
     */
    fun onSecondPassed(secondElapsed: Float) {
        flowStore.removeIdleFlowsAsOf(secondElapsed.toLong())
    }

    override
    /**
     * Every close counts as a failure, makes the adapter not ready and drops all flows. A server
     * refusal jumps the count to MAX_FAIL_COUNT, and at 5 the factory delegate is told and no
     * redial is made. Otherwise the count sets the backoff; for example a third close with no
     * completed association between calls scheduleRedial(3).
     */
    fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[UDP]TCP disconnect and restart due to $error" }, level)
        }
        isReady = false
        flowStore.removeAllFlows()
        sessionBySocket.clear()
        failCount += 1

        if (refusedByServer) {
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "[UDP]SOCKS5 server refused the association's credentials or methods; not retrying server=${KLLogManager.boundedString(host, 253)}:$port"
                }, level)
            }
            // A refusal is not transient: use up the retry budget so no redial is scheduled.
            failCount = MAX_FAIL_COUNT
        }

        if (failCount >= MAX_FAIL_COUNT) {
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "[UDP]TCP fail to many times, stop try restart" }, level)
            }
            factoryDelegate.get()?.didDisconnect(this)
            return
        }

        // The redial runs later, so stopped is checked under the same lock disconnect uses.
        KLUDPRelayBackoff.scheduleRedial(failCount) {
            synchronized(redialLock) {
                if (!stopped) startTCPConnect()
            }
        }
    }

    override
    /**
     * Tag 101 tells tcpSocketDidWrite to wait for the 2-byte method reply.
     */
    fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        connectSocket?.write(buildGreeting(username, password), 101)
    }

    override
    /**
     * Each branch handles exactly the bytes the read armed by the previous step asked for, and
     * then arms the next read or write.
     */
    fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val developingLevel = KLLogLevel.Developing
        if (developingLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[UDP-REV] ${data.toHex()}" }, developingLevel)
        }

        when (internalStatus) {
            KLSocks5UDPAdapterStatus.ReadingMethodResponse -> run {
                // The method reply is VER and METHOD; anything shorter or with another version
                // ends the attempt.
                if (data.size < 2) return refuse("SOCKS5 method reply is ${data.size} bytes")
                val ver = KLUtils.byteToUint8(data.copyOfRange(0, 1))
                if (ver != 0x05) {
                    return refuse("SOCKS5 method reply VER=$ver, not 5")
                }
                val method = KLUtils.byteToUint8(data.copyOfRange(1, 2))
                when (method) {
                    // The server picked username/password; without both credentials this is a
                    // refusal, so no retries are spent on it.
                    0x02 -> run {
                        val user = username
                        val pass = password
                        if (user == null || pass == null) {
                            refusedByServer = true
                            return refuse("SOCKS5 server asked for username/password, which was not offered")
                        }
                        // The state changes before the write, because the write's tag 103 only
                        // arms the read and does not set the state.
                        internalStatus = KLSocks5UDPAdapterStatus.Consulting
                        connectSocket?.write(buildUsernamePasswordAuth(user, pass), 103)
                        return
                    }
                    // With no authentication the ASSOCIATE request goes out at once.
                    0x00 -> run {
                        sendSessionInfoData()
                        return
                    }
                    else -> {
                        refusedByServer = true
                        return refuse("SOCKS5 server accepted no offered method (method=$method)")
                    }
                }
            }
            KLSocks5UDPAdapterStatus.Consulting -> run {
                // The authentication reply is VER and STATUS; only STATUS is checked, and any
                // nonzero value is treated as a lasting refusal.
                if (data.size < 2) return refuse("SOCKS5 authentication reply is ${data.size} bytes")
                val status = KLUtils.byteToUint8(data.copyOfRange(1, 2))
                if (status != 0x00) {
                    // Auth failure is not transient; don't waste retries on bad credentials.
                    refusedByServer = true
                    return refuse("SOCKS5 authentication rejected (status=$status)")
                }
                sendSessionInfoData()
                return
            }
            KLSocks5UDPAdapterStatus.ReadingResponseFirstPart -> run {
                // The first part of the reply is VER, REP, RSV and ATYP; the rest of its length
                // depends on ATYP.
                if (data.size < 4) return refuse("SOCKS5 ASSOCIATE reply is ${data.size} bytes")
                val version = KLUtils.byteToUint8(data.copyOfRange(0, 1))
                if (version != 0x05) {
                    return refuse("SOCKS5 ASSOCIATE reply VER=$version, not 5")
                }
                val rep = KLUtils.byteToUint8(data.copyOfRange(1, 2))
                // A non-zero REP means the relay refused the UDP ASSOCIATE.
                if (rep != 0x00) {
                    return refuse("SOCKS5 ASSOCIATE refused: REP=$rep (${KLSocks5AdapterSocket.replyDescription(rep)})")
                }
                // The next read covers the address and two port bytes: 4 + 2 = 6 for IPv4, 16 + 2
                // = 18 for IPv6, while a domain first needs its length byte.
                relayAddressType = KLUtils.byteToUint8(data.copyOfRange(3, 4))
                relayDomainLength = 0
                when (relayAddressType) {
                    0x01 -> {
                        internalStatus = KLSocks5UDPAdapterStatus.ReadingResponseSecondPart
                        connectSocket?.read(6)
                        return
                    }
                    0x04 -> {
                        internalStatus = KLSocks5UDPAdapterStatus.ReadingResponseSecondPart
                        connectSocket?.read(18)
                        return
                    }
                    0x03 -> {
                        internalStatus = KLSocks5UDPAdapterStatus.ReadingResponseSecondLength
                        connectSocket?.read(1)
                        return
                    }
                    else -> return refuse("SOCKS5 ASSOCIATE reply has unknown ATYP=$relayAddressType")
                }
            }
            KLSocks5UDPAdapterStatus.ReadingResponseSecondLength -> run {
                // For example a length byte of 11 arms a read of 13 bytes.
                relayDomainLength = KLUtils.byteToUint8(data.copyOfRange(0, 1))
                internalStatus = KLSocks5UDPAdapterStatus.ReadingResponseSecondPart
                // Domain bytes followed by the two port bytes.
                connectSocket?.read(relayDomainLength + 2L)
                return
            }
            KLSocks5UDPAdapterStatus.ReadingResponseSecondPart -> run {
                // The state is set to Forwarding before parsing and set back to Invalid if the
                // tail cannot be parsed.
                internalStatus = KLSocks5UDPAdapterStatus.Forwarding
                val parsed =
                    parseRelayAddressPart(relayAddressType, relayDomainLength, data) ?: run {
                        internalStatus = KLSocks5UDPAdapterStatus.Invalid
                        connectSocket?.close()
                        return
                    }

                socksUDPHost = effectiveRelayHost(host, parsed.host)
                socksUDPPort = parsed.port
                val verboseLevel = KLLogLevel.Verbose
                if (verboseLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[UDP]Socks UDP Relay: ${socksUDPHost}:${socksUDPPort}" }, verboseLevel)
                }
                // Registering the timer starts idle sweeps; failCount is reset only here, so after
                // a success the next failure starts backoff at 1 again.
                KLTimerManager.register(this)
                failCount = 0
                connected()
                return
            }
            else -> {
                // Data arriving in any other state is logged and dropped.
                val warningLevel = KLLogLevel.Warning
                if (warningLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[UDP]Wrong TCP packet receive" }, warningLevel)
                }
            }
        }
    }

    override
    /**
     * The write tag selects the next read: 101 arms the 2-byte method reply, 102 the 4-byte
     * ASSOCIATE reply head, and 103 the 2-byte authentication reply with the state already set to
     * Consulting.
     */
    fun tcpSocketDidWrite(socket: KLTCPBaseSocket, count: Int, tag: Int?) {
        when (tag) {
            null -> return
            101 -> {
                internalStatus = KLSocks5UDPAdapterStatus.ReadingMethodResponse
                connectSocket?.read(2)
                return
            }
            102 -> {
                internalStatus = KLSocks5UDPAdapterStatus.ReadingResponseFirstPart
                connectSocket?.read(4)
                return
            }
            103 -> {
                connectSocket?.read(2)
                return
            }
            else -> return
        }
    }

    override
    /**
     * Outside Forwarding, socket closes are ignored; removing the session with Explicit runs the
     * store's removal callback, which disposes the socket.
     */
    fun udpSocketDidClose(socket: KLUDPSocket, error: Error?) {
        if (internalStatus == KLSocks5UDPAdapterStatus.Forwarding) {
            val session = sessionBySocket.remove(socket) ?: return
            sessionBySocket.remove(socket)
            flowStore.removeSession(session, KLUDPFlowRemovalReason.Explicit)
        }
    }

    override
    /**
     * A reply datagram has three header bytes, then ATYP at offset 3, the address, a two-byte port
     * and the payload; with IPv4 the payload starts at byte 10.
     */
    fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, address: ReceivedDatagram) {
        super.udpSocketDidReceiveData(socket, data, address)
        when (internalStatus) {
            KLSocks5UDPAdapterStatus.Forwarding -> {
                if (data == null) {
                    val warningLevel = KLLogLevel.Warning
                    if (warningLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[UDP]UDP receive nothing" }, warningLevel)
                    }
                    return
                }
                // Packets too short for the address and port are logged and dropped.
                val parsedAddress = parseAddress(data, 3)
                if (parsedAddress == null || data.size < parsedAddress.nextOffset + 2) {
                    val warningLevel = KLLogLevel.Warning
                    if (warningLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[UDP]Wrong UDP packet" }, warningLevel)
                    }
                    return
                }
                val parsedPort = KLUtils.byteToUint16(data.copyOfRange(parsedAddress.nextOffset, parsedAddress.nextOffset + 2))
                val theIP = data.copyOfRange(parsedAddress.nextOffset + 2, data.size)

                val developingLevel = KLLogLevel.Developing
                if (developingLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "[UDP-REV-REY] FROM: ${parsedAddress.host}:${parsedPort} | DATA: ${theIP.toHex()}"
                    }, developingLevel)
                }
                val verboseLevel = KLLogLevel.Verbose
                if (verboseLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[UDP]Receive data from ${parsedAddress.host}:${parsedPort}" }, verboseLevel)
                }

                // Replies are routed by socket, not by the address in the header; an unknown
                // socket drops the payload after logging.
                val session = sessionBySocket[socket] ?: run {
                    if (verboseLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[UDP]No forward direction found" }, verboseLevel)
                    }
                    null
                }
                if (session != null) {
                    // Touching the session on every reply keeps a flow alive while traffic comes
                    // back, even if nothing more is sent.
                    flowStore.touchSession(session, KLTimerManager.getTime().toLong())
                    val sourceKey = session.key
                    // The relay-reported source becomes the sender, and the flow key's source
                    // becomes the recipient.
                    delegate.didReceive(theIP, parsedAddress.host, parsedPort, sourceKey.sourceHost, sourceKey.sourcePort, this)
                }
            }
            else -> {
                val warningLevel = KLLogLevel.Warning
                if (warningLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[UDP]UDP receive data after closed" }, warningLevel)
                }
            }
        }
    }

    override
    fun udpSocketDidSendData(socket: KLUDPSocket, data: ByteArray?, tag: Int?) {
        // Tag -1 sends are not reported, and a null tag is reported as 0.
        if (tag != null && tag == -1) {
            return
        }
        delegate.didSendUDPTag(tag ?: 0)
    }
}
