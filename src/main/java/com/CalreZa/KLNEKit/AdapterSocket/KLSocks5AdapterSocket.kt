package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.decodeHex
import com.CalreZa.KLNEKit.Utils.toHex
import kotlin.math.min

/**
 * Client side of RFC 1928 / RFC 1929. Sends, in order:
 *
 * ```
 * VER NMETHODS METHODS...   // method negotiation
 * VER SUB...                // username/password sub-negotiation (RFC 1929) when 0x02 won
 * VER CMD RSV ATYP ADDR PORT   // CONNECT
 * ```
 *
 * The destination is sent as [KLNetworkUtils.socks5PacketHeader].
 */
class KLSocks5AdapterSocket(
    val host: String,
    val port: Int,
    private val username: String?,
    private val password: String?,
    private val enabledTLS: Boolean = false,
    private val peerName: String?,
    private val skipVerify: Boolean = false,
    private val alpn: List<String> = emptyList(),
) : KLAdapterSocket() {

    /**
     * Handshake states in order: Connecting, ReadingMethodResponse, Consulting (only when 0x02 is
     * chosen), ReadingResponseFirstPart, ReadingResponseSecondLength (only for a DOMAIN reply),
     * ResponseSecondPart, Forwarding. Invalid means not started or refused, and reads in that
     * state are ignored.
     */
    enum class KLSocks5AdapterStatus {
        Invalid,
        Connecting,
        Consulting,
        ReadingMethodResponse,
        ReadingResponseFirstPart,
        ReadingResponseSecondLength,
        ResponseSecondPart,
        Forwarding,
    }

    private var internalStatus: KLSocks5AdapterStatus = KLSocks5AdapterStatus.Invalid
    private var pendingResponseSecondPartLength = 0
    /**
     * VER CMD RSV head of the CONNECT request; sendSessionInfoData appends the destination after
     * it.
     */
    private val helloData = "050100".decodeHex()

    /** Set when the SOCKS5 handshake fails. */
    @Volatile
    internal var handshakeFailureReason: String? = null

    /** Record the failure, log it with the bounded server address, and disconnect. */
    private fun refuse(reason: String) {
        // Recorded before disconnect() so the reason is already set when the disconnect runs.
        handshakeFailureReason = reason
        internalStatus = KLSocks5AdapterStatus.Invalid
        val section = KLLogSection.Socks5Proxy
        val level = KLLogLevel.Warning
        if (KLLogManager.shouldLog(level, section)) {
            // The host is cut to 253 characters, the longest DNS name, so an overlong host cannot
            // bloat the log line.
            val msg = reason + " server=" + KLLogManager.boundedString(host, 253) + ":" + port
            KLLogManager.log(msg, level, section)
        }
        disconnect()
    }

    /** Write the CONNECT request for the session target. */
    private fun sendSessionInfoData() {
        var data = ByteArray(0)
        data += helloData
        session?.let { session ->
            data += KLNetworkUtils.socks5PacketHeader(session.host!!, session.port!!)
        }
        // Tag 101 makes tcpSocketDidWrite start reading the 4-byte reply head once this request is
        // written.
        write(data, 101)
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        if (!isCancelled()) {
            internalStatus = KLSocks5AdapterStatus.Connecting
            socket?.connect(host, port, enabledTLS, peerName, skipVerify, alpn)
        }
    }

    override fun startAdapter() {
        chosen = true
        val greeting = buildGreeting(username, password)
        // Untagged write: the 2-byte method reply read is issued right here, not from
        // tcpSocketDidWrite.
        write(greeting, null)
        internalStatus = KLSocks5AdapterStatus.ReadingMethodResponse
        socket?.read(2.toLong())
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[REV] ${data.toHex()}" }, level)
        }
        when (internalStatus) {
            KLSocks5AdapterStatus.ReadingMethodResponse -> {
                // VER METHOD — fixed 2 bytes.
                if (data.size < 2) return refuse("SOCKS5 method reply is ${data.size} bytes")
                val version = data[0].toInt() and 0xff
                val method = data[1].toInt() and 0xff
                if (version != 5) return refuse("SOCKS5 method reply VER=$version, not 5")
                when (method) {
                    // NO AUTHENTICATION REQUIRED — go straight to CONNECT.
                    0 -> sendSessionInfoData()
                    // USERNAME/PASSWORD — only legal when we offered it, i.e. when we have creds.
                    2 -> {
                        // Without a username the greeting offered only 0x00, so a server choosing
                        // 0x02 has broken the negotiation.
                        if (username.isNullOrEmpty()) {
                            return refuse("SOCKS5 server asked for username/password, which was not offered")
                        }
                        // The state moves before the write. The 2-byte status read starts from
                        // tcpSocketDidWrite on tag 102, and the same tag keeps the credentials out
                        // of the send log.
                        internalStatus = KLSocks5AdapterStatus.Consulting
                        write(buildUsernamePasswordAuth(username, password), 102)
                    }
                    // We only ever advertised 0x00 and 0x02, so 0xFF (or anything else) is a refusal.
                    else -> return refuse("SOCKS5 server accepted no offered method (method=$method)")
                }
            }

            KLSocks5AdapterStatus.Consulting -> {
                // VER STATUS, RFC 1929.
                if (data.size < 2) return refuse("SOCKS5 authentication reply is ${data.size} bytes")
                val version = data[0].toInt() and 0xff
                if (version != 1) return refuse("SOCKS5 authentication reply version=$version, not 1")
                val status = data[1].toInt() and 0xff
                if (status != 0) return refuse("SOCKS5 authentication rejected (status=$status)")
                sendSessionInfoData()
            }

            KLSocks5AdapterStatus.ReadingResponseFirstPart -> {
                // VER REP RSV ATYP — the fixed 4-byte head of the CONNECT reply.
                if (data.size < 4) return refuse("SOCKS5 CONNECT reply is ${data.size} bytes")
                val version = data[0].toInt() and 0xff
                if (version != 5) return refuse("SOCKS5 CONNECT reply VER=$version, not 5")
                val replyCode = data[1].toInt() and 0xff
                // RFC 1928 reply codes, described in the log line.
                if (replyCode != 0) {
                    return refuse("SOCKS5 CONNECT refused: REP=$replyCode (${replyDescription(replyCode)})")
                }
                val atyp = data[3].toInt() and 0xff
                val remaining: Long = when (atyp) {
                    // IPv4 ADDR (4) + PORT (2)
                    1 -> 6
                    // IPv6 ADDR (16) + PORT (2)
                    4 -> 18
                    // DOMAIN has a length octet first, so read that before we know how much to read.
                    3 -> {
                        internalStatus = KLSocks5AdapterStatus.ReadingResponseSecondLength
                        return socket.read(1.toLong())
                    }
                    else -> return refuse("SOCKS5 CONNECT reply has unknown ATYP=$atyp")
                }
                // Remembered so that bytes past the reply address in the same read can be handed
                // on as payload.
                pendingResponseSecondPartLength = remaining.toInt()
                internalStatus = KLSocks5AdapterStatus.ResponseSecondPart
                socket.read(remaining)
            }

            KLSocks5AdapterStatus.ReadingResponseSecondLength -> {
                // DOMAIN reply: ONE length octet L, then L bytes of name, then the 2-byte PORT.
                if (data.isEmpty()) return refuse("SOCKS5 CONNECT reply ended before its address length")
                // L plus the 2-byte port, with L read as unsigned: L=11 reads 13 bytes, and the
                // most is 257.
                val remaining = KLUtils.byteToUint8(byteArrayOf(data[0])).toLong() + 2
                pendingResponseSecondPartLength = remaining.toInt()
                internalStatus = KLSocks5AdapterStatus.ResponseSecondPart
                socket.read(remaining)
            }

            KLSocks5AdapterStatus.ResponseSecondPart -> {
                // Bytes beyond the reply belong to the tunnel: with 6 pending and a 10-byte read,
                // the last 4 go to didRead.
                val remain = min(pendingResponseSecondPartLength, data.size)
                pendingResponseSecondPartLength = 0
                internalStatus = KLSocks5AdapterStatus.Forwarding
                // Readiness is signalled before any leftover payload is delivered.
                delegate?.didBecomeReadyToForward(this)
                if (remain < data.size) {
                    delegate?.didRead(data.copyOfRange(remain, data.size), this)
                }
            }

            KLSocks5AdapterStatus.Forwarding -> delegate?.didRead(data, this)
            else -> {}
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, count: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, count, tag)
        // Once forwarding, every write completion is passed on; during the handshake only tags 101
        // and 102 trigger the next read.
        if (internalStatus == KLSocks5AdapterStatus.Forwarding) {
            delegate?.didWrite(null, this)
        } else {
            if (tag != null) {
                if (tag == 101) {
                    // The state changes before the read so the 4 bytes land in the CONNECT reply
                    // branch.
                    internalStatus = KLSocks5AdapterStatus.ReadingResponseFirstPart
                    socket.read(4.toLong())
                } else if (tag == 102) {
                    socket.read(2.toLong())
                }
            }
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            // The username/password sub-negotiation is not dumped, so credentials stay out of the log.
            KLLogManager.logFromCaller(
                { if (tag == 102) "[SED] (${data.size} bytes of credentials)" else "[SED] ${data.toHex()}" },
                level,
            )
        }
        super.write(data, tag)
    }

    companion object {
        /**
         * RFC 1928 method-negotiation request. Offers `0x02` (user/pass) whenever a username is
         * configured, and `0x00` always.
         */
        internal fun buildGreeting(username: String?, password: String?): ByteArray =
            if (username.isNullOrEmpty()) {
                byteArrayOf(0x05, 0x01, 0x00)
            } else {
                // NMETHODS is 2, followed by methods 0x00 and 0x02.
                byteArrayOf(0x05, 0x02, 0x00, 0x02)
            }

        /**
         * RFC 1929 username/password sub-negotiation request:
         * `VER(0x01) ULEN UNAME PLEN PASSWD`, each length a single octet.
         */
        internal fun buildUsernamePasswordAuth(username: String, password: String?): ByteArray {
            // ULEN and PLEN count UTF-8 bytes, not characters: user "ab" with password "x" gives
            // 01 02 61 62 01 78.
            val user = username.toByteArray(Charsets.UTF_8)
            val pass = password?.toByteArray(Charsets.UTF_8)
            var data = ByteArray(0)
            // The sub-negotiation version is 1, not the SOCKS version 5.
            data += "01".decodeHex()
            data += KLUtils.byteFromUint8(user.size)
            data += user
            // PLEN 0 when no password is set.
            if (pass != null) {
                data += KLUtils.byteFromUint8(pass.size)
                data += pass
            } else {
                data += KLUtils.byteFromUint8(0)
            }
            return data
        }

        /** Human-oriented names for RFC 1928 reply codes, for log lines. */
        internal fun replyDescription(code: Int): String = when (code) {
            1 -> "general SOCKS server failure"
            2 -> "connection not allowed by ruleset"
            3 -> "network unreachable"
            4 -> "host unreachable"
            5 -> "connection refused"
            6 -> "TTL expired"
            7 -> "command not supported"
            8 -> "address type not supported"
            else -> "unassigned"
        }
    }
}
