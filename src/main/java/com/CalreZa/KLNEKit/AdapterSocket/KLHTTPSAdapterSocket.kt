package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLH2ConnectEndpoint
import com.CalreZa.KLNEKit.Network.KLH2ConnectSocket
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.findFirst
import com.CalreZa.KLNEKit.Utils.toHex
import java.util.Base64

/*
 * KLHTTPSAdapterSocket: CONNECT through an HTTP proxy, directly or over a shared h2 endpoint.
 *
 *   Handshake: send CONNECT + Proxy-Authorization + Host + Content-Length:0, read the reply
 *   status + headers; Forwarding on 2xx else Stopped.
 */
class KLHTTPSAdapterSocket(
    val host: String,
    val port: Int,
    private val username: String?,
    private val password: String?,
    private val enabledTLS: Boolean = false,
    private val peerName: String?,
    private val skipVerify: Boolean = false,
    private val alpn: List<String> = emptyList()
) : KLAdapterSocket() {
    enum class KLHTTPSAdapterStatusEnum {
        Invalid,
        Connecting,
        ReadingResponse,
        Forwarding,
        Stopped
    }

    @Volatile
    private var internalStatus: KLHTTPSAdapterStatusEnum = KLHTTPSAdapterStatusEnum.Invalid

    /** Bytes accumulated across reads while waiting for the CONNECT reply (it may arrive split). */
    private var replyBuffer: ByteArray = EMPTY

    private val auth: String
        get() = "Basic ${Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))}"

    internal var http2Endpoint: KLH2ConnectEndpoint? = null

    /** Why the proxy connection was refused, if it was; null while healthy. */
    @Volatile
    internal var handshakeFailureReason: String? = null

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        if (isCancelled()) {
            return
        }
        internalStatus = KLHTTPSAdapterStatusEnum.Connecting
        val h2Endpoint = http2Endpoint
        if (h2Endpoint != null) {
            // Go through the shared h2 connection.
            val host = session.host
            val port = session.port
            // The h2 path needs a concrete target. A missing host, or a port of zero or below,
            // disconnects before any stream is opened.
            if (host.isNullOrEmpty() || null == port || port <= 0) {
                val level = KLLogLevel.Fatal
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Illegal session" }, level)
                }
                disconnect()
                return
            }
            val socketFactory = this.underlyingProxyFactory
            // Pin the route through which this factory's transports hop, one chain level deeper than this adapter.
            val depth = chainDepth + 1
            h2Endpoint.routeThrough(
                KLAdapterFactory.routeSignature(socketFactory),
                if (socketFactory != null) {
                    { KLPolicyTCPSocket.transportSocketWithFactory(socketFactory, depth) }
                } else {
                    null
                }
            )
            // The current socket is passed into KLH2ConnectSocket before this.socket is replaced
            // by it.
            val s =
                KLH2ConnectSocket(h2Endpoint, host, port, this.socket)
            s.delegate = this
            this.socket = s
            s.connect(this.host, this.port, enabledTLS, peerName, skipVerify, alpn)
            return
        }
        this.socket?.connect(this.host, this.port, enabledTLS, peerName, skipVerify, alpn)
    }

    override fun startAdapter() {
        chosen = true
        val ch2 = this.socket as? KLH2ConnectSocket
        if (ch2 != null) {
            // Surface the ALPN the proxy negotiated on the actual connection.
            this.negotiatedProxyProtocol = ch2.negotiatedProtocol
            // When the tunnel is not yet open, control falls through and the HTTP/1.1 CONNECT
            // below is written through this same socket.
            if (ch2.tunnelIsOpen) {
                // The KLH2ConnectSocket already opened its CONNECT stream during connect,
                // so no second CONNECT is written here.
                internalStatus = KLHTTPSAdapterStatusEnum.Forwarding
                this.delegate?.didBecomeReadyToForward(this)
                return
            }
        }
        // Without a negotiated protocol the proxy is spoken to over plain HTTP/1.1.
        val negotiated = this.negotiatedProxyProtocol
        if (negotiated.isNullOrEmpty()) {
            this.negotiatedProxyProtocol = "http/1.1"
        }
        val session = this.session
        val targetHost = session?.host
        val targetPort = session?.port
        // Target host and port come from the session, while this.host and this.port name the proxy
        // itself.
        if (session == null || targetHost == null || null == targetPort) {
            val level = KLLogLevel.Fatal
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Illegal session" }, level)
            }
            disconnect()
            return
        }
        val targetStr = "$targetHost:$targetPort"
        val header = KLHTTPHeader()
        header.method = "CONNECT"
        header.path = targetStr
        header.httpVersion = "HTTP/1.1"
        // Proxy-Authorization only when credentials are configured
        if (!username.isNullOrEmpty()) {
            header.add(auth, "Proxy-Authorization")
        }
        header.add(targetStr, "Host")
        // A Content-Length of 0 declares that the CONNECT request carries no body.
        header.add("0", "Content-Length")
        val data = header.toData()
        // An empty serialisation ends the adapter rather than sending nothing and waiting for a
        // reply.
        if (data.isEmpty()) {
            val level = KLLogLevel.Fatal
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Illegal header" }, level)
            }
            disconnect()
            return
        }
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            // CONNECT headers carry the proxy credentials; keep them out of the log.
            KLLogManager.logFromCaller({
                "Connect Proxy with header:\n" + header.toString().replace(auth, "Basic <redacted>")
            }, level)
        }
        // Read up to \r\n\r\n then switch to tunnel
        this.internalStatus = KLHTTPSAdapterStatusEnum.ReadingResponse
        // The state is set before the write so that a reply arriving at once is routed to
        // handleConnectReply.
        write(data, null)
        // Only one read is issued here. handleConnectReply issues further reads until the header
        // block ends or the reply is refused.
        this.socket?.read()
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[REV] ${data.toHex()}" }, level)
        }
        when (this.internalStatus) {
            KLHTTPSAdapterStatusEnum.ReadingResponse -> {
                // TCP may split the CONNECT reply across reads; it is accumulated until complete.
                this.handleConnectReply(data)
            }

            KLHTTPSAdapterStatusEnum.Forwarding -> {
                this.delegate?.didRead(data, this)
            }

            else -> {
            }
        }
    }

    private fun handleConnectReply(data: ByteArray) {
        // Each read is appended, so the status line and the header block are always searched from
        // the first byte of the reply.
        replyBuffer += data
        val statusEnd = replyBuffer.findFirst(CRLF)
        if (statusEnd == null) {
            // Keep reading while the status line is incomplete, but only up to the cap.
            if (replyBuffer.size > MAX_REPLY_HEADER_BYTES) {
                refuse("HTTP proxy CONNECT reply has no status line within $MAX_REPLY_HEADER_BYTES bytes")
                return
            }
            this.socket?.read()
            return
        }
        // Refuse unless the status line carries a 2xx code.
        val statusCode = statusCodeOf(String(replyBuffer.copyOfRange(0, statusEnd), Charsets.ISO_8859_1))
        // Null means the line lacks an "HTTP/" prefix or its code is not exactly three digits. The
        // line is decoded as ISO-8859-1, so each byte maps to one char and decoding cannot fail.
        if (null == statusCode) {
            refuse("HTTP proxy CONNECT reply is not HTTP: \"${KLLogManager.boundedString(String(replyBuffer.copyOfRange(0, statusEnd), Charsets.ISO_8859_1), 128)}\"")
            return
        }
        if (!(200..299).contains(statusCode)) {
            refuse("HTTP proxy returned non-2xx for CONNECT: \"${KLLogManager.boundedString(String(replyBuffer.copyOfRange(0, statusEnd), Charsets.ISO_8859_1), 128)}\"")
            return
        }
        // Status line in hand: consume the whole header block before forwarding anything,
        // reading more while it is still partial.
        val blockEnd = replyBuffer.findFirst(KLNetworkUtils.HTTPDataDoubleCRLF)
        if (blockEnd == null) {
            if (replyBuffer.size > MAX_REPLY_HEADER_BYTES) {
                refuse("HTTP proxy CONNECT reply headers exceed $MAX_REPLY_HEADER_BYTES bytes")
                return
            }
            this.socket?.read()
            return
        }
        // For that 19-byte reply blockEnd is 15 and bodyStart is 19, which equals the size, so
        // extra stays null.
        val bodyStart = blockEnd + KLNetworkUtils.HTTPDataDoubleCRLF.size
        // Tunnel up. Bytes that arrived together with the header block are forwarded.
        val extra =
            if (bodyStart < replyBuffer.size) {
                replyBuffer.copyOfRange(
                    bodyStart,
                    replyBuffer.size
                )
            } else {
                null
            }
        replyBuffer = EMPTY
        this.internalStatus = KLHTTPSAdapterStatusEnum.Forwarding
        // The delegate learns the tunnel is ready before it is handed any payload that arrived
        // with the reply.
        this.delegate?.didBecomeReadyToForward(this)
        if (extra != null) {
            this.delegate?.didRead(extra, this)
        }
    }

    /**
     * Reject the connection with a reason and stop the adapter.
     */
    private fun refuse(reason: String) {
        handshakeFailureReason = reason
        internalStatus = KLHTTPSAdapterStatusEnum.Stopped
        replyBuffer = EMPTY
        if (KLLogManager.shouldLog(
                KLLogLevel.Warning,
                KLLogSection.HTTPProxy
            )
        ) {
            KLLogManager.log(
                "$reason server=${KLLogManager.boundedString(host, 253)}:$port",
                KLLogLevel.Warning,
                KLLogSection.HTTPProxy
            )
        }
        disconnect()
    }

    /**
     * Only an h2 CONNECT socket can report reaching the server; any other socket yields false.
     */
    override fun serverWasReached(): Boolean = (this.socket as? KLH2ConnectSocket)?.serverWasReached ?: false

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        // A close while the CONNECT reply is still being read is a failed proxy handshake.
        if (internalStatus == KLHTTPSAdapterStatusEnum.ReadingResponse &&
            handshakeFailureReason == null
        ) {
            // refuse() already sets Stopped and a reason, so this branch runs only for a close
            // that no reply check caught, and an earlier reason is never overwritten.
            val statusEnd = replyBuffer.findFirst(CRLF)
            val reason =
                if (statusEnd != null) {
                    "HTTP proxy closed before the CONNECT reply headers ended: \"${KLLogManager.boundedString(String(replyBuffer.copyOfRange(0, statusEnd), Charsets.ISO_8859_1), 128)}\""
                } else {
                    "HTTP proxy closed before the CONNECT reply status line (${replyBuffer.size} bytes received)"
                }
            handshakeFailureReason = reason
            internalStatus = KLHTTPSAdapterStatusEnum.Stopped
            replyBuffer = EMPTY
            if (KLLogManager.shouldLog(
                    KLLogLevel.Warning,
                    KLLogSection.HTTPProxy
                )
            ) {
                KLLogManager.log(
                    "$reason server=${KLLogManager.boundedString(host, 253)}:$port",
                    KLLogLevel.Warning,
                    KLLogSection.HTTPProxy
                )
            }
        }
        // Base close handling runs in every state, after any reason has been recorded.
        super.tcpSocketDidClose(socket, e)
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, count: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, count, tag)
        // Completion of the CONNECT write is not reported to the delegate; only writes made once
        // the tunnel is up are.
        if (internalStatus == KLHTTPSAdapterStatusEnum.Forwarding) {
            this.delegate?.didWrite(null, this)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[SED] ${data.toHex()}" }, level)
        }
        super.write(data, tag)
    }

    companion object {
        /**
         * The cap is 16 * 1024 = 16384 accumulated bytes. It is checked only while a delimiter is
         * still missing, so a reply whose header block is already complete is never refused for
         * size.
         */
        private const val MAX_REPLY_HEADER_BYTES = 16 * 1024

        /**
         * The numeric status code of an HTTP/1.x status line, or null when the line is not HTTP at all.
         */
        internal fun statusCodeOf(
            statusLine: String
        ): Int? {
            // limit = 3 keeps a reason phrase with spaces in one part, so "HTTP/1.1 407 Proxy
            // Authentication Required" gives 407.
            val parts = statusLine.split(' ', limit = 3)
            if (parts.size < 2) {
                return null
            }
            if (!parts[0].startsWith("HTTP/")) {
                return null
            }
            val code = parts[1]
            // The code must be exactly three ASCII digits: "20" and "2000" both yield null.
            if (code.length != 3 || !code.all { it in '0'..'9' }) {
                return null
            }
            return code.toInt()
        }

        private val EMPTY = ByteArray(0)
        private val CRLF = byteArrayOf(0x0d, 0x0a)
    }
}
