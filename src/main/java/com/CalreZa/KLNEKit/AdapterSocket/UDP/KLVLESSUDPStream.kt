/*
 * Carries UDP datagrams for one source and destination pair over a single VLESS TCP connection.
 * start() stacks transport layers on a base socket, stores the outermost one in socket and
 * connects it. The stacking is gRPC, XHTTP or WebSocket first, then REALITY, XTLS or uTLS. This
 * object is the TCP delegate of every layer it builds. writeDatagram length-prefixes each outgoing
 * datagram and puts the VLESS request header in front of the first one. Incoming bytes collect in
 * readBuffer, where the response header is stripped once and drainDatagrams passes complete frames
 * to the stream delegate. detach tears down at most once, guarded by the disconnected flag.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLVLESSAdapterSocket
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLECHConfig
import com.CalreZa.KLNEKit.Network.KLEXTLSSocket
import com.CalreZa.KLNEKit.Network.KLGRPCSocket
import com.CalreZa.KLNEKit.Network.KLREALITYTLSSocket
import com.CalreZa.KLNEKit.Network.KLWebSocket
import com.CalreZa.KLNEKit.Network.KLXHTTPConfig
import com.CalreZa.KLNEKit.Network.KLXHTTPSocket
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.toHex

/**
 * VLESS UDP stream: carries datagrams over a VLESS connection, each framed with a 16-bit length prefix.
 */
class KLVLESSUDPStream(

    private val host: String,

    private val port: Int,

    private val uuid: String,

    tlsRequested: Boolean,

    xtlsRequested: Boolean,

    private val peerName: String?,

    private val skipVerify: Boolean,

    private val alpn: List<String>,

    private val wsEnable: Boolean,

    private val wsPath: String,

    private val wsHeaders: Map<String, String>,

    private val flow: String,

    private val reality: Boolean = false,

    private val realityShortId: String = "",

    private val realityPublicKey: String = "",

    private val realityServerName: String = "",

    private val realityFingerprint: String = "",

    private val realitySpiderX: String = "",

    private val grpcEnable: Boolean = false,

    private val grpcServiceName: String = "",

    private val grpcMultiMode: Boolean = false,

    private val xhttpConfig: KLXHTTPConfig? = null,

    private val xhttpFingerprint: String = "",

    private val tlsFingerprint: String = "",

    private val ech: Boolean = false,

    private val echConfig: String = "",

    private val echPublicName: String = "",

    private val fromHost: String,

    private val fromPort: Int,

    private val toHost: String,

    private val toPort: Int,

    // Creates the raw TCP socket when no upstream socket is available.
    private val socketFactory: (KLTCPSocketDelegate) -> KLTCPBaseSocket = { KLTCPSocket(it) },

    // When non-null, the underlying TCP is routed through this upstream chain via KLPolicyTCPSocket.
    private val upstream: KLAdapterFactory? = null,

) : KLStreamUDPStreamSocket, KLTCPSocketDelegate {

    // Cleared by detach, so no stream callback is made after teardown; callers read it into a
    // local before use.
    private var delegate: KLStreamUDPStreamDelegate? = null


    // The interface is Java: its getters and the delegate setter are written out.

    override fun getFromHost(): String = fromHost

    override fun getFromPort(): Int = fromPort

    override fun getToHost(): String = toHost

    override fun getToPort(): Int = toPort

    override fun getDelegate(): KLStreamUDPStreamDelegate? = delegate

    override fun setDelegate(delegate: KLStreamUDPStreamDelegate?) { this.delegate = delegate }

    // Set only by detach. Each TCP callback and writeDatagram check it first, so events arriving
    // after teardown are ignored; volatile makes the flag visible across threads.
    @Volatile private var disconnected = false

    // Holds the outermost layer built by start(); it is null before start() and after detach, and
    // writeDatagram returns false in both cases.
    private var socket: KLTCPBaseSocket? = null

    // The request header travels only with the first written datagram; the flag is set before that
    // write, so later datagrams go out framed alone.
    private var headerSent = false

    // Stays false until parseResponseData accepts the buffered bytes; until then nothing is
    // treated as a datagram frame.
    private var responseHeaderParsed = false

    // True when visionWireFlow recognises flow; this changes how TLS is chosen below and what flow
    // goes into the header.
    private val visionAccount: Boolean =
        KLVLESSAdapterSocket.visionWireFlow(flow) != null

    // A vision account never gets XTLS framing, even when XTLS was requested; example:
    // xtlsRequested with a vision flow gives enableXTLS false.
    private val enableXTLS: Boolean =
        xtlsRequested && !visionAccount

    // For a vision account that requested XTLS, the same example gives enableTLS true, so it is
    // carried over TLS instead.
    private val enableTLS: Boolean =
        tlsRequested || (xtlsRequested && visionAccount)

    // Built once at construction from the destination (toHost, toPort), not from the proxy server
    // address.
    private val requestHeader: ByteArray =
        KLVLESSAdapterSocket.encodeRequestHeader(
            uuid,
            toHost,
            toPort,
            // Vision accounts send an empty flow in the request header.
            if (visionAccount) "" else flow,
            2 // udp = 2
        )

    // Holds received bytes not yet consumed: first the response header, then partial datagram
    // frames.
    private var readBuffer = ByteArray(0)

    override fun start() {

        // Route the underlying TCP through the upstream chain when one is set; otherwise use socketFactory.
        val upstreamCopy = upstream

        // With an upstream set, socketFactory is not used at all.
        val baseSocket: KLTCPBaseSocket =
            upstreamCopy?.let { KLPolicyTCPSocket.transportSocketWithFactory(it) } ?: socketFactory(this)

        baseSocket.delegate = this

        // Set when an inner layer already performs the TLS handshake, so connect() must not add TLS again.
        var alpnUsed = false

        // ALPN is only advertised on a plain TLS connection; layered transports get none.
        val alpnList: List<String> =
            if (reality || grpcEnable || wsEnable || xhttpConfig != null || enableXTLS) emptyList() else alpn

        // Tracks the outermost layer built so far; the second stage below may wrap it again.
        var currentSocket: KLTCPBaseSocket = baseSocket

        // At most one of gRPC, XHTTP or WebSocket applies, in that order of precedence; gRPC and
        // XHTTP take the REALITY settings themselves.
        if (grpcEnable) {

            val g = KLGRPCSocket(
                socket = baseSocket,
                serviceName = grpcServiceName,
                multiMode = grpcMultiMode,
                // REALITY transports use the REALITY fingerprint, others the general TLS fingerprint.
                fingerprint = if (reality) realityFingerprint else tlsFingerprint,
                reality = reality,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.ifBlank { peerName ?: host },
                realitySpiderX = realitySpiderX
            )

            g.delegate = this

            currentSocket = g

        } else if (xhttpConfig != null) {

            // With an upstream, XHTTP also opens its further connections through it; the route key
            // prefixes the route signature with "via:".
            val x = KLXHTTPSocket(
                seedSocket = baseSocket,
                initConfig = xhttpConfig,
                fingerprint = xhttpFingerprint,
                reality = reality,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.ifBlank { peerName ?: host },
                realitySpiderX = realitySpiderX,
                socketFactory = upstreamCopy?.let { factory ->
                    { KLPolicyTCPSocket.transportSocketWithFactory(factory) }
                },
                routeKey = upstreamCopy?.let { "via:" + KLAdapterFactory.routeSignature(it) },
                underlyingProxyFactory = upstreamCopy
            )

            x.delegate = this

            currentSocket = x

        } else if (wsEnable) {

            // uTLS goes under the WebSocket only for plain TLS with a fingerprint. ALPN is fixed
            // to http/1.1 because the WebSocket upgrade is an HTTP/1.1 request.
            if (enableTLS && !reality && !enableXTLS && tlsFingerprint.isNotEmpty()) {

                val gigliRan = KLuTLSSocket.socketWrapping(
                    socket = currentSocket,
                    peerName = peerName,
                    skipVerify = skipVerify,
                    fingerprint = tlsFingerprint,
                    alpn = listOf("http/1.1"),
                    echConfig = echConfigFromPolicy(),
                    echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                    echEnabled = ech
                )

                // socketWrapping may return null; alpnUsed then stays false and connect() is asked
                // to do TLS itself.
                if (gigliRan != null) {

                    gigliRan.delegate = this

                    currentSocket = gigliRan

                    alpnUsed = true

                }

            }

            val path = wsPath.ifBlank { "/" }

            val w = KLWebSocket(
                socket = currentSocket,
                path = path,
                headers = wsHeaders
            )

            w.delegate = this

            currentSocket = w

        }

        // Second stage: gRPC and XHTTP are used as built. Otherwise REALITY, XTLS or TLS may wrap
        // currentSocket, which may already be the WebSocket layer.
        val socketToSet: KLTCPBaseSocket = if (grpcEnable) {

            currentSocket

        } else if (xhttpConfig != null) {

            currentSocket

        } else if (reality) {

            // SNI falls back from realityServerName to peerName, then to host.
            val targetReality = realityServerName.ifBlank { peerName ?: host }

            val fingerprint = realityFingerprint

            val r = KLREALITYTLSSocket(
                socket = currentSocket,
                serverName = targetReality,
                shortId = realityShortId,
                publicKey = realityPublicKey,
                fingerprint = fingerprint,
                spiderX = realitySpiderX
            )

            r.delegate = this

            r

        } else if (enableXTLS) {

            // The two functions give KLEXTLSSocket the lengths to pass through unchanged when
            // writing and reading.
            val x = KLEXTLSSocket(
                currentSocket,
                { KLVLESSAdapterSocket.xtlsWriteJumpLength(it) },
                { KLVLESSAdapterSocket.xtlsReadJumpLength(it) }
            )

            x.delegate = this

            x

        } else if (enableTLS && !wsEnable && (tlsFingerprint.isNotEmpty() || visionAccount)) {

            // Reached only with TLS on, no WebSocket, and a fingerprint or vision account.
            // Example: vision with no fingerprint gives null here and takes the KLEXTLSSocket
            // branch.
            val pinnedClient = if (tlsFingerprint.isNotEmpty()) {

                KLuTLSSocket.socketWrapping(
                    socket = currentSocket,
                    peerName = peerName,
                    skipVerify = skipVerify,
                    fingerprint = tlsFingerprint,
                    alpn = alpnList,
                    echConfig = echConfigFromPolicy(),
                    echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                    echEnabled = ech
                )

            } else {

                null

            }

            if (pinnedClient != null) {

                pinnedClient.delegate = this

                alpnUsed = true

                pinnedClient

            } else if (visionAccount) {

                // Vision accounts without a uTLS socket get their TLS from KLEXTLSSocket.
                val v = KLEXTLSSocket(
                    socket = currentSocket,
                    directCopy = false
                )

                v.delegate = this

                alpnUsed = true

                v

            } else {

                // A fingerprint whose uTLS wrapping failed lands here; alpnUsed is false, so
                // connect() performs TLS.
                currentSocket
            }

        } else {

            currentSocket
        }

        // Assigned before connect so writeDatagram and detach find the layer as soon as connection
        // callbacks begin.
        socket = socketToSet

        if (xhttpConfig != null) {

            // XHTTP gets the unfiltered ALPN list and the TLS flag as is, because it manages its
            // own connections.
            socketToSet.connect(
                host = host,
                port = port,
                useTLS = enableTLS,
                tlsServerName = peerName,
                skipCertVerification = skipVerify,
                alpn = alpn
            )

        } else {

            // Example: plain TLS, no transport, no fingerprint, not vision gives useTLS true. With
            // uTLS under a WebSocket, alpnUsed is true, so useTLS is false and TLS is not layered
            // twice.
            socketToSet.connect(
                host = host,
                port = port,
                useTLS = enableTLS && !enableXTLS && !reality && !grpcEnable && !alpnUsed,
                tlsServerName = peerName,
                skipCertVerification = skipVerify,
                alpn = alpnList
            )
        }

    }

    // Manual teardown: the delegate is not told of the close.
    override fun forceDisconnect() {

        detach(false, null)

    }

    // Teardown that notifies the delegate; used when the response header is invalid.
    private fun disconnect(e: Exception? = null) {

        detach(true, e)

    }

    // Returns null when ECH is off, no config string is set, or the base64 config fails to parse;
    // the parse failure is logged as a warning.
    private fun echConfigFromPolicy(): KLECHConfig? {

        if (!ech) {
            return null
        }

        val raw = echConfig.takeIf { it.isNotEmpty() } ?: return null

        val parsed = KLuTLSSocket.echConfigFromBase64(raw)

        if (parsed == null) {

            val shared = KLLogManager

            val level = KLLogLevel.Warning

            // Same gate as the other log calls: the level must fall within fileLogLevel and
            // logging must not be set to no sections.
            if (level.priority <= shared.fileLogLevel.priority && shared.logSection != KLLogSection.None.mask) {

                shared.logFromCaller(
                    { "uTLS: manual ech-config could not be parsed for " + peerName + "; falling back to DNS discovery" },
                    level
                )
            }

            return null
        }

        return parsed

    }

    /** @param notify when true, notify the delegate of close (sourced teardowns); when false, tear down silently (manual [forceDisconnect]). */
    private fun detach(notify: Boolean, e: Exception?) {

        // Idempotent: the second and later calls return here, so the delegate hears of a close at
        // most once.
        if (disconnected) {
            return
        }

        disconnected = true

        // The delegate is captured before being cleared so it can still be told of the close after
        // teardown.
        val delegate = this.delegate

        this.delegate = null

        val socket = this.socket

        this.socket = null

        // The socket's delegate is cleared before close so the socket has no way back into this
        // object while closing.
        socket?.delegate = null

        socket?.close()

        if (notify && delegate != null) {

            delegate.streamDidClose(this, e)

        }

    }

    // Prefixes the datagram with its length as two bytes; example: a 5-byte datagram becomes 7
    // bytes. Anything over 65535 bytes is logged and dropped, returning null.
    private fun frame(data: ByteArray): ByteArray? {

        if (data.size > MAX_DATAGRAM_LENGTH) {

            val shared = KLLogManager

            val level = KLLogLevel.Warning

            if (level.priority <= shared.fileLogLevel.priority && shared.logSection != KLLogSection.None.mask) {

                shared.logFromCaller(
                    { "VLESS UDP datagram of " + data.size.toString() + " bytes exceeds the 16-bit length prefix and was dropped" },
                    level
                )

            }

            return null

        }

        return KLUtils.byteFromUint16(data.size) + data

    }

    // Delivers every complete frame in readBuffer. Example: a 3-byte frame (5 bytes total) plus 4
    // bytes announcing length 10 delivers the 3 bytes. Offset becomes 5, then 4 < 12 stops the
    // loop and the 4 bytes are kept.
    private fun drainDatagrams() {

        var offset = 0

        while (readBuffer.size - offset >= 2) {

            val length = KLUtils.byteToUint16(readBuffer.copyOfRange(offset, offset + 2))

            if (readBuffer.size - offset < 2 + length) {

                break

            }

            // Zero-length frames are consumed but not delivered; with no delegate, payloads are
            // consumed and dropped.
            if (length > 0) {

                val delegate = this.delegate

                if (delegate != null) {

                    val payload = readBuffer.copyOfRange(offset + 2, offset + 2 + length)

                    delegate.streamDidReceiveDatagram(this, payload)

                }

            }

            offset += 2 + length

        }

        // Unconsumed bytes move to the front of a new buffer, ready for the next read to complete
        // them.
        readBuffer = if (offset < readBuffer.size) {

            readBuffer.copyOfRange(offset, readBuffer.size)

        } else {

            ByteArray(0)

        }

    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {

        if (disconnected) {
            return
        }

        val shared = KLLogManager

        val level = KLLogLevel.Developing

        if (level.priority <= shared.fileLogLevel.priority && shared.logSection != KLLogSection.None.mask) {

            shared.logFromCaller(
                { "[REV][ENC] " + data.toHex() },
                level
            )

        }

        // New bytes are appended first, so a response header or frame split across reads is
        // joined.
        readBuffer = readBuffer + data

        if (!responseHeaderParsed) {

            val parsed = KLVLESSAdapterSocket.parseResponseData(readBuffer)

            // A null result means the header is not complete yet; another read is requested and
            // the bytes stay buffered.
            if (parsed == null) {

                socket.read(null)

                return

            }

            if (!parsed.valid) {

                // Disconnects with no exception, so the delegate's close callback receives null.
                disconnect()

                return

            }

            responseHeaderParsed = true

            // Bytes after the header are the first datagram frames and stay for drainDatagrams.
            readBuffer = parsed.body

        }

        drainDatagrams()

        // Only one read is issued per callback, so the next read is requested after each batch is
        // handled.
        socket.read(null)

    }

    // Writes need no follow-up, since framing and header are done before write.
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        /* no-op */
    }

    // The delegate is told the stream is ready before the first read is issued.
    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {

        if (disconnected) {
            return
        }

        delegate?.streamDidBecomeReady(this)

        socket.read(null)
    }

    // A close from the socket is passed on to the delegate with its exception.
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {

        if (disconnected) {
            return
        }

        detach(true, e)

    }

    // Returns false before start(), after teardown, or for an oversized datagram; true only means
    // the bytes were handed to socket.write.
    override fun writeDatagram(data: ByteArray, tag: Int): Boolean {

        val socket = this.socket

        if (socket == null) {
            return false
        }

        if (disconnected) {
            return false
        }

        val framed = frame(data) ?: return false

        val payload = if (!headerSent) {

            headerSent = true

            requestHeader + framed

        } else {

            framed
        }

        val shared = KLLogManager

        val level = KLLogLevel.Developing

        if (level.priority <= shared.fileLogLevel.priority && shared.logSection != KLLogSection.None.mask) {

            // Only the framed datagram is logged; the request header carries the account UUID.
            shared.logFromCaller(
                { "[SED][ENC] " + framed.toHex() },
                level
            )

        }

        // The caller's tag goes to the socket, but tcpSocketDidWrite ignores it.
        socket.write(payload, tag)

        return true
    }

    private companion object {

        /**
         * Largest length that fits the 16-bit prefix used by frame.
         */
        const val MAX_DATAGRAM_LENGTH =
            65535
    }
}
