package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessEncryptMethod
import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessProcessor
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLECHConfig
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
import com.CalreZa.KLNEKit.Utils.toHex
import java.security.SecureRandom

/**
 * UDP datagrams carried as VMess chunks over a single TCP-based transport chain (XHTTP, gRPC,
 * WebSocket, uTLS or REALITY). The stream is the delegate of the outermost layer and turns each
 * decrypted chunk into one datagram.
 */
class KLVMessUDPStream(
    private val host: String,
    private val port: Int,
    private val uuid: String,
    private val method: KLVMessEncryptMethod,
    private val enableTLS: Boolean,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    private val wsEnable: Boolean,
    private val wsPath: String,
    private val wsHeaders: Map<String, String>,
    private val grpcEnable: Boolean = false,
    private val grpcServiceName: String = "",
    private val grpcMultiMode: Boolean = false,
    private val tlsFingerprint: String = "",
    private val ech: Boolean = false,
    private val echConfig: String = "",
    private val echPublicName: String = "",
    private val xhttpConfig: KLXHTTPConfig? = null,
    private val reality: Boolean = false,
    private val realityServerName: String = "",
    private val realityShortId: String = "",
    private val realityPublicKey: String = "",
    private val realitySpiderX: String = "",
    private val fromHost: String,
    private val fromPort: Int,
    private val toHost: String,
    private val toPort: Int,
    private val socketFactory: (KLTCPSocketDelegate) -> KLTCPBaseSocket = { KLTCPSocket(it) },
    private val upstream: KLAdapterFactory? = null,
    private val secureRandom: SecureRandom = SecureRandom(),
    /**
     * Passed to [KLVMessProcessor] to choose whether the VMess
     * header uses the AEAD form.
     */
    private val useAEADHeader: Boolean = true,
) : KLStreamUDPStreamSocket, KLTCPSocketDelegate {
    private var delegate: KLStreamUDPStreamDelegate? = null

    // The interface is Java: its getters and the delegate setter are written out.
    override fun getFromHost(): String = fromHost
    override fun getFromPort(): Int = fromPort
    override fun getToHost(): String = toHost
    override fun getToPort(): Int = toPort
    override fun getDelegate(): KLStreamUDPStreamDelegate? = delegate
    override fun setDelegate(delegate: KLStreamUDPStreamDelegate?) { this.delegate = delegate }

    /// Latches once teardown has begun (callback path or
    /// [forceDisconnect]); socket callbacks check this flag so
    /// nothing runs after teardown, and the detach + delegate
    /// notification run only once so `streamDidClose` cannot fire twice.
    @Volatile private var disconnected: Boolean = false

    // Outermost layer of the chain built in start; null before start and after detach.
    private var socket: KLTCPBaseSocket? = null

    /// The processor may return several complete chunks per
    /// `decryptChunks` call; each one is delivered as its own datagram.
    private val processor: KLVMessProcessor =
        KLVMessProcessor(
            uuid = uuid,
            method = method,
            secureRandom = secureRandom,
            useAEADHeader = useAEADHeader,
        )

    /// Tears the socket chain down and clears the delegate. Only
    /// the first call does anything; `streamDidClose` is emitted
    /// only when [notifyDelegate] is set and a delegate was attached.
    private fun detach(notifyDelegate: Boolean, e: Exception?) {
        if (disconnected) return
        // Latch before closing so a tcpSocketDidClose fired by close() returns early instead of
        // tearing down again.
        disconnected = true
        // Capture the delegate and socket before clearing them, so anything reached during close()
        // already sees null fields.
        val wasDelegate = delegate
        delegate = null
        val s = socket
        socket = null
        // Unhook the socket's delegate first so no in-flight callback
        // reaches this stream, then close it.
        s?.delegate = null
        s?.close()
        if (!notifyDelegate) return
        if (wasDelegate != null) {
            wasDelegate.streamDidClose(this, e)
        }
    }

    private fun disconnect() {
        detach(notifyDelegate = true, e = null)
    }

    /// Resolves the manual `echConfig` into the `KLECHConfig?` that
    /// `KLuTLSSocket.socketWrapping` expects. Returns `null` when ECH
    /// is off, no config is given, or the config cannot be parsed;
    /// the unparseable case is logged as a warning.
    private fun echConfigFromPolicy(): KLECHConfig? {
        if (!ech) return null
        val rawEchConfig = echConfig.takeIf { it.isNotEmpty() } ?: return null
        return KLuTLSSocket.echConfigFromBase64(rawEchConfig)
            ?: run {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                // The message lambda is only built when the file log level and log sections allow
                // it.
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({
                        "uTLS: manual ech-config could not be parsed for $peerName; falling back to DNS discovery"
                    }, level)
                }
                null
            }
    }

    override fun forceDisconnect() {
        // Teardown requested by the owner, so streamDidClose is not sent back to it.
        detach(notifyDelegate = false, e = null)
    }

    override fun start() {
        // Sockets from an upstream factory are not created with this delegate, so it is assigned
        // on the next line for both paths.
        var currentSocket: KLTCPBaseSocket =
            upstream?.let { KLPolicyTCPSocket.transportSocketWithFactory(it) }
                ?: socketFactory(this)
        currentSocket.delegate = this

        // The caller's ALPN is only advertised on a plain TLS stream;
        // gRPC, XHTTP, WebSocket and REALITY transports advertise none here.
        val useQUIC = grpcEnable || xhttpConfig != null || wsEnable || reality
        val effectiveAlpn = if (useQUIC) emptyList() else alpn
        // Set once a uTLS or REALITY wrapper has taken over the TLS handshake.
        var tlsHandled = false
        val cfg = xhttpConfig
        if (cfg != null) {
            val xhttpSocket = KLXHTTPSocket(
                seedSocket = currentSocket,
                initConfig = cfg,
                fingerprint = tlsFingerprint.takeIf { it.isNotEmpty() },
                reality = reality,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.takeIf { it.isNotBlank() } ?: (peerName ?: host),
                realitySpiderX = realitySpiderX,
                socketFactory = upstream?.let { factory -> { KLPolicyTCPSocket.transportSocketWithFactory(factory) } },
                routeKey = if (upstream != null) {
                    "via:${KLAdapterFactory.routeSignature(upstream)}"
                } else {
                    null
                },
                underlyingProxyFactory = upstream,
            )
            currentSocket = xhttpSocket
            currentSocket.delegate = this
        } else if (!grpcEnable) {
            if (wsEnable) {
                // WebSocket over TLS carries its own uTLS wrap with HTTP/1.1 ALPN.
                if (enableTLS && tlsFingerprint.isNotEmpty()) {
                    val wrapped = KLuTLSSocket.socketWrapping(
                        socket = currentSocket,
                        peerName = peerName,
                        skipVerify = skipVerify,
                        fingerprint = tlsFingerprint,
                        alpn = listOf("http/1.1"),
                        echConfig = echConfigFromPolicy(),
                        echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                        echEnabled = ech,
                    )
                    // When uTLS wrapping returns null, the raw socket is kept and tlsHandled stays
                    // false, so connect performs the TLS instead.
                    if (wrapped != null) {
                        wrapped.delegate = this
                        currentSocket = wrapped
                        tlsHandled = true
                    }
                }
                // The path falls back to "/" when policy omits it.
                val safePath: String = wsPath.ifBlank { "/" }
                currentSocket = KLWebSocket(
                    socket = currentSocket,
                    path = safePath,
                    headers = wsHeaders,
                )
                currentSocket.delegate = this
            }
        } else {
            currentSocket = KLGRPCSocket(
                socket = currentSocket,
                serviceName = grpcServiceName,
                multiMode = grpcMultiMode,
                fingerprint = tlsFingerprint.takeIf { it.isNotEmpty() },
                reality = reality,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.takeIf { it.isNotBlank() } ?: (peerName ?: host),
                realitySpiderX = realitySpiderX,
            )
            currentSocket.delegate = this
        }
        // gRPC and XHTTP receive the REALITY settings themselves. Otherwise, with reality on, a
        // REALITY socket becomes the outermost layer, on top of a WebSocket if one was built.
        if (!reality || (grpcEnable) || (xhttpConfig != null)) {
            // Plain uTLS applies only to the bare TCP path. WebSocket already did its own wrap
            // above, and a null result leaves TLS to connect.
            if (!grpcEnable && xhttpConfig == null && !wsEnable && enableTLS && tlsFingerprint.isNotEmpty()) {
                val wrapped = KLuTLSSocket.socketWrapping(
                    socket = currentSocket,
                    peerName = peerName,
                    skipVerify = skipVerify,
                    fingerprint = tlsFingerprint,
                    alpn = effectiveAlpn,
                    echConfig = echConfigFromPolicy(),
                    echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                    echEnabled = ech,
                )
                if (wrapped != null) {
                    currentSocket = wrapped
                    currentSocket.delegate = this
                    tlsHandled = true
                }
            }
        } else {
            val wrapped = KLREALITYTLSSocket(
                socket = currentSocket,
                serverName = realityServerName.takeIf { it.isNotBlank() } ?: (peerName ?: host),
                shortId = realityShortId,
                publicKey = realityPublicKey,
                fingerprint = tlsFingerprint,
                spiderX = realitySpiderX,
            )
            currentSocket = wrapped
            currentSocket.delegate = this
            tlsHandled = true
        }
        socket = currentSocket
        // XHTTP connects with the caller's TLS flag and full ALPN; other
        // transports skip the connect-level TLS when a wrapper already
        // performs the handshake.
        if (this.xhttpConfig != null) {
            currentSocket.connect(host, port, enableTLS, peerName, skipVerify, alpn)
        } else {
            currentSocket.connect(host, port, enableTLS && !tlsHandled, peerName, skipVerify, effectiveAlpn)
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket)                                              {
        if (disconnected) return
        val d = delegate
        if (d != null) d.streamDidBecomeReady(this)
        // First read after the delegate hears the stream is ready; each later read is re-armed
        // from tcpSocketDidRead.
        socket.read(null)
    }
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        if (disconnected) return
        detach(notifyDelegate = true, e = e)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray)                          {
        if (disconnected) return
        val manager = KLLogManager
        val level = KLLogLevel.Developing
        if (level.priority <= manager.fileLogLevel.priority &&
            manager.logSection != KLLogSection.None.mask
        ) {
            manager.logFromCaller({ "[VMESS-REV] ${data.toHex()}" }, level)
        }
        // One TCP segment may yield zero, one or several complete chunks.
        val chunks = processor.decryptChunks(data)
        if (chunks == null) {
            // A fatal decrypt error leaves the stream unusable, so tear it down.
            if (processor.fatalError) {
                val warningLevel = KLLogLevel.Warning
                if (warningLevel.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({ "VMess decrypt fatal error, disconnecting" }, warningLevel)
                }
                disconnect()
                return
            }
        } else {
            for (plain in chunks) {
                // Empty chunks are dropped, so the delegate never receives a zero-length datagram.
                if (plain.isEmpty()) continue
                val d = delegate
                if (d != null) d.streamDidReceiveDatagram(this, plain)
            }
        }
        // Reading continues after a null result that is not fatal, so the next segment reaches the
        // processor.
        socket.read(null)
    }

    // Write completions need no handling here.
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, count: Int, tag: Int?)                    {}
    /// VMess `writeDatagram(data, tag)`. The `tag` is passed on to the
    /// socket write. Returns `false` when the stream is disconnected or
    /// the socket is not up yet.
    override fun writeDatagram(data: ByteArray, tag: Int): Boolean {
        // Returns false both before start has set the socket and after teardown; no data is
        // encrypted in either case.
        if (disconnected) return false
        val s = socket ?: return false
        // Every datagram is encrypted for the fixed toHost/toPort given at construction.
        val ciphertext = processor.encryptData(data, toHost, toPort, false)
        val manager = KLLogManager
        val level = KLLogLevel.Developing
        if (level.priority <= manager.fileLogLevel.priority &&
            manager.logSection != KLLogSection.None.mask
        ) {
            manager.logFromCaller({ "[VMESS-SED] ${ciphertext.toHex()}" }, level)
        }
        s.write(ciphertext, tag)
        return true
    }
}
