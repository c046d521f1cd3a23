/*
 * Acts as the server side of a SOCKS5 handshake on an accepted TCP socket, then relays data for
 * it. tcpSocketDidRead runs a read state machine: each state asks the socket for exactly the byte
 * count of the next field, and the next callback parses that field. Method negotiation requires
 * username/password when authArray has entries and no authentication when it is empty, and the
 * request header then selects CONNECT or UDP ASSOCIATE. CONNECT builds a KLConnectSession for the
 * delegate and is answered later through respondTo or answerDialFailure. UDP ASSOCIATE registers
 * the client with the relay and replies with the relay's address, while tcpSocketDidWrite uses
 * writeStatus to decide what each finished write means.
 */
package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.ProxyServer.KLSocks5UDPRelay
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Record.KLProxySocketRecordType
import com.CalreZa.KLNEKit.Record.KLTunnelCloseReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.bytesArrayOf
import com.CalreZa.KLNEKit.Utils.toHex
import java.net.InetAddress

/**
 * Each authArray entry is split at its first colon into username and password. The handshake
 * accepts no anonymous clients whenever the list is non-empty.
 */
class KLSocks5ProxySocket(
    socket: KLTCPBaseSocket? = null,
    host: String,
    candidate_server_port: Int,
    private val udpRelay: KLSocks5UDPRelay? = null,
    record: KLProxySocketRecord = KLProxySocketRecord(KLProxySocketRecordType.SOCKS5),
    private val authArray: List<String> = emptyList()
): KLProxySocket(socket, host, candidate_server_port, record) {
    /**
     * SOCKS5 request command codes and the reply codes written into byte 1 of a refusal reply.
     */
    companion object{
        private const val SOCKS5_CMD_CONNECT = 1
        private const val SOCKS5_CMD_UDP_ASSOCIATE = 3
        private const val SOCKS5_REP_COMMAND_NOT_SUPPORTED = 7
        private const val SOCKS5_REP_ADDRESS_TYPE_NOT_SUPPORTED = 8
        private const val SOCKS5_REP_GENERAL_FAILURE = 1
    }

    /**
     * Each state names the field that the next tcpSocketDidRead call will parse. The state stays
     * Invalid until openSocket runs. UdpAssociated and Stopped have no branch, so bytes read in
     * those states are ignored.
     */
    enum class KLReadStatus {
        Invalid,
        ReadingVersionIdentifierAndNumberOfMethods,
        ReadingMethods,
        ReadingUsernamePasswordVersion,
        ReadingUsername,
        ReadingPasswordLength,
        ReadingPassword,
        ReadingConnectHeader,
        ReadingDomainLength,
        ReadingDomain,
        ReadingIPv4Address,
        ReadingIPv6Address,
        ReadingPort,
        Forwarding,
        UdpAssociated,
        Stopped
    }
    /**
     * The state read when a write completes. Disconnecting closes the socket once the pending
     * reply has been written.
     */
    enum class KLWriteStatus {
        Invalid,
        SendingResponse,
        Forwarding,
        Disconnecting,
        Stopped
    }
    private var readStatus = KLReadStatus.Invalid
    private var writeStatus = KLWriteStatus.Invalid
    /**
     * Stays empty with port -1 until the request address and port are parsed, and is then used for
     * routing and for the UDP association.
     */
    var destinationHost = ""
    var destinationPort = -1
    /**
     * Set as soon as the username arrives, before it is checked against authArray.
     */
    private var authUsername: String = ""
    /**
     * Holds 1 for CONNECT or 3 for UDP ASSOCIATE after the request header. answerDialFailure only
     * acts when it is CONNECT.
     */
    private var command = 0
    /**
     * Guards udpAssociationClientHost, so that registration, the activity query and the clearing
     * on close all see one consistent value.
     */
    private val associationLock = Any()
    /**
     * Non-null only from a successful UDP ASSOCIATE until unregisterUdpAssociation clears it.
     */
    private var udpAssociationClientHost: String? = null

    /**
     * Checks common loopback literals first and only then falls back to InetAddress. The fallback
     * may resolve a hostname, and any failure counts as not loopback.
     */
    private fun isLoopbackAddress(host: String): Boolean {
        if (host == "localhost") return true
        val canonicalHost = KLUDPFlowKey.canonicalHost(host)
        return when (canonicalHost) {
            "127.0.0.1", "::1", "0:0:0:0:0:0:0:1" -> true
            else -> runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)
        }
    }

    private fun isWildcardAddress(host: String): Boolean {
        return host.isEmpty() || host == "0.0.0.0" || host == "::" ||
            runCatching { InetAddress.getByName(host).isAnyLocalAddress }.getOrDefault(false)
    }

    /**
     * Sends a 10-byte reply: version 5, the given code, a reserved byte, IPv4 address type, a zero
     * address and a zero port. Stopped makes later reads fall through, and Disconnecting closes
     * the socket after this write completes.
     */
    private fun refuseRequest(rep: Int) {
        readStatus = KLReadStatus.Stopped
        writeStatus = KLWriteStatus.Disconnecting
        val responseBytes = bytesArrayOf(
            0x05,
            rep,
            0x00,
            0x01,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00
        )
        write(responseBytes, null)
    }

    /**
     * Completes UDP ASSOCIATE once the port has been read. The relay must already be listening
     * with a port, or the request is refused with general failure.
     */
    private fun respondToUdpAssociate() {
        val relay = udpRelay
        val port = relay?.port
        if (relay == null || port == null) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "SOCKS5 UDP relay is not ready" }, level)
            }
            refuseRequest(SOCKS5_REP_GENERAL_FAILURE)
            return
        }

        // The association is keyed by the TCP peer's host, not by the address in the request. That
        // requested address is passed only as declaredHost, and the requested port as clientPort.
        val clientHost = socket?.host?.takeIf { it.isNotEmpty() } ?: run {
            refuseRequest(SOCKS5_REP_GENERAL_FAILURE)
            return
        }
        // Stored before registering so that a close arriving at any later point can find and
        // unregister it.
        synchronized(associationLock) {
            udpAssociationClientHost = clientHost
        }
        // Starts local process lookup with a no-op callback. The reply below does not wait for it.
        resolveLocalProcessInfoIfNeeded {}
        relay.registerAssociation(
            clientHost = clientHost,
            clientPort = destinationPort,
            owner = this,
            declaredHost = destinationHost,
            inboundUser = authUsername.takeIf { it.isNotEmpty() },
            inboundPort = record.serverPort ?: 0
        )

        val observedBoundHost = socket?.sourceIPAddress?.takeIf { !isWildcardAddress(it) }
        val requestedHostIsIpv6 = clientHost.contains(':')
        val fallbackBoundHost = if (requestedHostIsIpv6) "::1" else "127.0.0.1"
        val boundHost = relay.boundHost?.takeIf { !isWildcardAddress(it) }
            ?: when {
                observedBoundHost == null -> fallbackBoundHost
                isLoopbackAddress(observedBoundHost) -> fallbackBoundHost
                observedBoundHost.contains(':') != requestedHostIsIpv6 -> fallbackBoundHost
                else -> observedBoundHost
            }
        // Version 5, success, reserved, followed by the header that KLNetworkUtils builds for the
        // bound host and relay port.
        val response = bytesArrayOf(0x05, 0x00, 0x00) +
            KLNetworkUtils.socks5PacketHeader(boundHost, port)

        // The TCP connection then only stays open to hold the association. Its close triggers
        // unregisterUdpAssociation. Forwarding is set before the write, so this reply counts
        // toward record.hasReceive.
        readStatus = KLReadStatus.UdpAssociated
        writeStatus = KLWriteStatus.Forwarding
        write(response, null)
    }

    /**
     * Fills the session from the parsed destination and the socket's peer, mirrors the destination
     * into record, and hands the session to the delegate. Nothing is sent to the client here.
     */
    private fun routeConnect(socket: KLTCPBaseSocket) {
        if (isCancelled) return

        val currentSession = KLConnectSession()
        session = currentSession
        currentSession.transport = KLSessionTransport.TCP
        currentSession.inboundType = "SOCKS5"
        if (authUsername.isNotEmpty()) {
            currentSession.inboundUser = authUsername
        }
        currentSession.proxyPort = record.serverPort
        currentSession.processName = knownProcessName
        currentSession.processPath = record.processPath
        currentSession.srcIP = socket.host
        currentSession.srcPort = socket.port
        currentSession.host = destinationHost
        currentSession.port = destinationPort
        // oriIsIP and dnsRecordType tell whether the client asked for a literal address or a name.
        currentSession.oriIsIP = KLUtils.isIP(destinationHost)
        currentSession.dnsRecordType = KLUtils.dnsRecordTypeForAddress(destinationHost)
        record.path = "${currentSession.host}:${currentSession.port}"
        record.host = currentSession.host
        record.port = currentSession.port
        delegate?.didReceive(currentSession, this)
    }

    /**
     * Null until knownProcessName has been resolved. The path may still be null when the name is
     * known.
     */
    internal val associationProcess: Pair<String, String?>?
        get() {
            knownProcessName?.let {
                return Pair(it, record.processPath)
            }
            return null
        }

    /**
     * Takes and clears the host in one locked step, so a second call finds null and unregisters
     * nothing.
     */
    private fun unregisterUdpAssociation() {
        val clientHost = synchronized(associationLock) {
            udpAssociationClientHost.also { udpAssociationClientHost = null }
        } ?: return
        udpRelay?.unregisterAssociation(clientHost, this)
    }

    /**
     * Null when no UDP association is held. Otherwise the relay reports the activity time for this
     * client and owner.
     */
    override val relayedActivityTime: Float?
        get() {
            val clientHost = synchronized(associationLock) { udpAssociationClientHost } ?: return null
            return udpRelay?.associationActiveTime(clientHost, this)
        }

    /**
     * Starts the handshake by asking for the 2-byte greeting: version and method count.
     */
    override fun openSocket() {
        super.openSocket()

        if (isCancelled) return
        readStatus = KLReadStatus.ReadingVersionIdentifierAndNumberOfMethods
        socket?.read(2)
    }

    /**
     * Sends the CONNECT success reply with a zero IPv4 bind address and port. SendingResponse
     * makes tcpSocketDidWrite call didBecomeReadyToForward once the reply is written.
     */
    override fun respondTo(adapterSocket: KLAdapterSocket) {
        super.respondTo(adapterSocket)

        if (isCancelled) return
        val responseBytes = bytesArrayOf(
            0x05,
            0x00,
            0x00,
            0x01,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00
        )
        writeStatus = KLWriteStatus.SendingResponse
        write(responseBytes, null)
    }

    /**
     * Unregisters before the base class handles the close, so the relay drops the association on
     * every close of this socket.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        unregisterUdpAssociation()
        super.tcpSocketDidClose(socket, e)
    }

    /**
     * Answers only for a fully parsed CONNECT whose reply has not started (writeStatus still
     * Invalid). It returns false in every other case so the caller handles the failure itself.
     */
    override fun answerDialFailure(error: Exception?, reason: KLTunnelCloseReason): Boolean {
        if (isCancelled ||
            command != SOCKS5_CMD_CONNECT ||
            readStatus != KLReadStatus.Forwarding ||
            writeStatus != KLWriteStatus.Invalid
        ) {
            return false
        }

        val responseCode = socks5ReplyForDialError(error, reason)
        val manager = KLLogManager
        val level = KLLogLevel.Developer
        if (level.priority <= manager.fileLogLevel.priority &&
            manager.logSection != KLLogSection.None.mask
        ) {
            manager.logFromCaller({
                "SOCKS5 inbound answers REP 0x${"%02x".format(responseCode)} for $destinationHost:$destinationPort: ${error?.message ?: reason.name}"
            }, level)
        }
        // Disconnecting closes the socket once the failure reply has been written.
        writeStatus = KLWriteStatus.Disconnecting
        val responseBytes = bytesArrayOf(
            0x05,
            responseCode,
            0x00,
            0x01,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00
        )
        write(responseBytes, null)
        return true
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        val manager = KLLogManager
        val level = KLLogLevel.Developing
        if (level.priority <= manager.fileLogLevel.priority &&
            manager.logSection != KLLogSection.None.mask
        ) {
            manager.logFromCaller({ "[REV] ${data.toHex()}" }, level)
        }

        when (readStatus) {
            KLReadStatus.ReadingVersionIdentifierAndNumberOfMethods -> {
                // Assumes the requested 2 bytes arrived together. toUByte makes counts 128 to 255
                // positive rather than negative.
                val version = data[0]
                val numberOfMethods = data[1].toUByte().toLong()
                if (version != 0x05.toByte() || numberOfMethods == 0.toLong()) {
                    // There should be at least 1 method.
                    disconnect()
                    return
                }
                readStatus = KLReadStatus.ReadingMethods
                socket.read(numberOfMethods)
            }
            // Method 0 means no authentication and method 2 means username/password. The client
            // may list them in any order.
            KLReadStatus.ReadingMethods -> {
                // Username/password when accounts are configured, otherwise no authentication.
                var anonymousSupported = false
                var usernamePasswordSupported = false
                for (methodRaw in data) {
                    val method = methodRaw.toInt()
                    if (method == 0) {
                        anonymousSupported = true
                        break
                    }
                }
                for (methodRaw in data){
                    val method = methodRaw.toInt()
                    if (method == 2) {
                        usernamePasswordSupported = true
                        break
                    }
                }
                // Configured accounts require method 2, and anonymous access is allowed only when
                // no accounts exist. Example: offered [0, 2] with accounts gives 05 02, and
                // offered [0] with accounts gives 05 FF.
                if (authArray.isNotEmpty() && usernamePasswordSupported) {
                    // [ version, method id ]
                    val responseBytes = bytesArrayOf(0x05,
                        0x02
                    )
                    write(responseBytes, null)

                    readStatus = KLReadStatus.ReadingUsernamePasswordVersion
                    socket.read(2)
                }else if (authArray.isEmpty() && anonymousSupported){
                    // [ version, method id ]
                    val responseBytes = bytesArrayOf(0x05,
                        0x00
                    )
                    write(responseBytes, null)

                    readStatus = KLReadStatus.ReadingConnectHeader
                    socket.read(4)
                }else {
                    // 0xFF means no acceptable method. The socket is closed after the write, and
                    // readStatus is left unchanged.
                    val responseBytes = bytesArrayOf(0x05,
                        0xff
                    )
                    write(responseBytes, null)
                    writeStatus = KLWriteStatus.Disconnecting
                    return
                }
            }
            // Username/password sub-negotiation begins with version 1 and the username length.
            KLReadStatus.ReadingUsernamePasswordVersion -> {
                val version = data[0]
                // If only one byte arrived, the length becomes 0 and the request fails below.
                val ulen = data.getOrNull(1)?.toUByte()?.toLong() ?: 0L
                if (version != 0x01.toByte() || ulen == 0.toLong()) {
                    // 01 FF is the sub-negotiation failure status, followed by a disconnect.
                    val responseBytes = bytesArrayOf(0x01,
                        0xff
                    )
                    write(responseBytes, null)
                    writeStatus = KLWriteStatus.Disconnecting
                    return
                }
                readStatus = KLReadStatus.ReadingUsername
                socket.read(ulen)
            }
            KLReadStatus.ReadingUsername -> {
                val user = String(data, Charsets.UTF_8)
                authUsername = user
                var hasUser = false
                for (up in authArray) {
                    // Matches on the part before the first colon, or the whole entry if it has
                    // none. Example: "alice:pw" matches user "alice".
                    if (up.substringBefore(':', up) == user) {
                        hasUser = true
                        break
                    }
                }
                if (!hasUser) {
                    val responseBytes = bytesArrayOf(0x01,
                        0xff
                    )
                    write(responseBytes, null)
                    writeStatus = KLWriteStatus.Disconnecting
                    return
                }
                readStatus = KLReadStatus.ReadingPasswordLength
                socket.read(1)
            }

            KLReadStatus.ReadingPasswordLength -> {
                val plen = data[0].toUByte().toLong()
                if (plen == 0.toLong()) {
                    val responseBytes = bytesArrayOf(0x01,
                        0xff
                    )
                    write(responseBytes, null)
                    writeStatus = KLWriteStatus.Disconnecting
                    return
                }
                readStatus = KLReadStatus.ReadingPassword
                socket.read(plen)
            }
            KLReadStatus.ReadingPassword -> {
                val pass = String(data, Charsets.UTF_8)
                var passOk = false
                for (up in authArray) {
                    // limit=2 lets passwords contain colons. Example: "bob:a:b" means user bob
                    // with password "a:b". An entry without a colon never matches.
                    val sp = up.split(":", limit=2)
                    if (sp.size==2 && sp[0] == authUsername && sp[1] == pass) {
                        passOk = true
                        break
                    }
                }
                if (!passOk) {
                    val responseBytes = bytesArrayOf(0x01,
                        0xff
                    )
                    write(responseBytes, null)
                    writeStatus = KLWriteStatus.Disconnecting
                    return
                }
                // Success status, then the 4-byte request header: version, command, reserved,
                // address type.
                val responseBytes = bytesArrayOf(0x01, 0x00)
                write(responseBytes, null)

                readStatus = KLReadStatus.ReadingConnectHeader
                socket.read(4)
            }

            // Byte 2, the reserved field, is not checked.
            KLReadStatus.ReadingConnectHeader -> {
                val version = data[0]
                val connCommand = data[1].toInt()
                val addressType = data[3]
                if (version != 0x05.toByte()) {
                    disconnect()
                    return
                }
                if (connCommand != SOCKS5_CMD_CONNECT && connCommand != SOCKS5_CMD_UDP_ASSOCIATE) {
                    refuseRequest(SOCKS5_REP_COMMAND_NOT_SUPPORTED)
                    return
                }
                command = connCommand
                // Address type 1 is followed by 4 address bytes, 3 by a one-byte name length, and
                // 4 by 16 address bytes. Any other type is refused.
                when (addressType.toInt()) {
                    0x01 -> {
                        readStatus = KLReadStatus.ReadingIPv4Address
                        socket.read(4)
                    }
                    0x03 -> {
                        readStatus = KLReadStatus.ReadingDomainLength
                        socket.read(1)
                    }
                    0x04 -> {
                        readStatus = KLReadStatus.ReadingIPv6Address
                        socket.read(16)
                    }
                    else -> {
                        refuseRequest(SOCKS5_REP_ADDRESS_TYPE_NOT_SUPPORTED)
                    }
                }
            }

            KLReadStatus.ReadingIPv4Address -> {
                destinationHost = KLNetworkUtils.formatIPv4(data)

                readStatus = KLReadStatus.ReadingPort
                socket.read(2)
            }

            KLReadStatus.ReadingIPv6Address -> {
                destinationHost = KLNetworkUtils.formatIPv6(data)

                readStatus = KLReadStatus.ReadingPort
                socket.read(2)
            }

            KLReadStatus.ReadingDomainLength -> {
                // Unsigned length of 1 to 255. Zero is refused.
                val domainLength = data[0].toUByte().toLong()

                if (domainLength == 0.toLong()) {
                    refuseRequest(SOCKS5_REP_GENERAL_FAILURE)
                    return
                }

                readStatus = KLReadStatus.ReadingDomain
                socket.read(domainLength)
            }

            KLReadStatus.ReadingDomain -> {
                destinationHost = String(data, Charsets.UTF_8)

                readStatus = KLReadStatus.ReadingPort
                socket.read(2)
            }

            KLReadStatus.ReadingPort -> {
                // For UDP ASSOCIATE this is the client's declared UDP port rather than a
                // destination.
                destinationPort = KLUtils.byteToUint16(data)
                if (command == SOCKS5_CMD_UDP_ASSOCIATE) {
                    respondToUdpAssociate()
                    return
                }

                // Route the connection once the local process info has been resolved
                readStatus = KLReadStatus.Forwarding
                resolveLocalProcessInfoIfNeeded {
                    routeConnect(socket)
                }
            }

            // After the handshake every read goes to the delegate. record.hasSend is set only when
            // dumping is enabled.
            KLReadStatus.Forwarding -> {
                delegate?.didRead(data, this)

                if (shouldDump && data.isNotEmpty()) {
                    record.hasSend = true
                }
            }
            else -> {}
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, bytesWritten, tag)

        when (writeStatus) {
            // SendingResponse is only set by respondTo, so this marks the completed CONNECT
            // success reply.
            KLWriteStatus.SendingResponse -> {
                writeStatus = KLWriteStatus.Forwarding
                delegate?.didBecomeReadyToForward(this)
            }
            KLWriteStatus.Forwarding -> {
                delegate?.didWrite(null, this)
            }
            // Covers every refusal and failure reply, closing the socket after it is fully
            // written.
            KLWriteStatus.Disconnecting -> {
                disconnect()
            }
            else -> {}
        }
    }

    /**
     * Logs every outgoing byte. Non-empty data written while forwarding marks record.hasReceive,
     * the counterpart of hasSend for client reads.
     */
    override fun write(data: ByteArray, tag: Int?) {
        super.write(data, tag)

        val manager = KLLogManager
        val level = KLLogLevel.Developing
        if (level.priority <= manager.fileLogLevel.priority &&
            manager.logSection != KLLogSection.None.mask
        ) {
            manager.logFromCaller({ "[SED] ${data.toHex()}" }, level)
        }

        if (writeStatus == KLWriteStatus.Forwarding && data.isNotEmpty()) {
            record.hasReceive = true
        }
    }
}
