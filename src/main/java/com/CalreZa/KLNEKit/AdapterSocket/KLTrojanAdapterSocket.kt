/*
 * Opens a Trojan outbound connection by stacking an optional transport (XHTTP, gRPC or WebSocket,
 * the last possibly over uTLS) and then REALITY or uTLS onto the socket left by the base class,
 * and finally connecting it. Once started, the adapter writes the Trojan handshake and then relays
 * data. internalStatus moves from Invalid to Connecting in openSocket, then to Forwarding, and
 * only in Forwarding are reads and write completions passed to the delegate. For gRPC and XHTTP,
 * Forwarding begins right after the handshake write is issued. For the other transports it begins
 * when that write completes.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLECHConfig
import com.CalreZa.KLNEKit.Network.KLGRPCSocket
import com.CalreZa.KLNEKit.Network.KLREALITYTLSSocket
import com.CalreZa.KLNEKit.Network.KLWebSocket
import com.CalreZa.KLNEKit.Network.KLXHTTPConfig
import com.CalreZa.KLNEKit.Network.KLXHTTPSocket
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.toHex
import java.io.IOException

/**
 * Trojan adapter socket — sends password-hash + SOCKS5-style request header over TLS/WS/gRPC
 */
class KLTrojanAdapterSocket(
    private val host: String,
    private val port: Int,
    private val passwordHash: String,
    private val enableTLS: Boolean,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String> = emptyList(),
    private val wsEnable: Boolean = false,
    private val wsPath: String = "",
    private val wsHeaders: Map<String, String> = emptyMap(),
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
    private val realitySpiderX: String = ""
) : KLAdapterSocket() {
    override val supportsUnderlyingProxy: Boolean
        get() = true

    /**
     * Chooses the handshake command byte (0x03 when true, 0x01 otherwise), so it must be set
     * before startAdapter builds the handshake.
     */
    var udpMode: Boolean = false
    /**
     * Gates data flow: bytes read before Forwarding are logged but never passed to the delegate.
     */
    private var internalStatus: KLTrojanAdapterStatus = KLTrojanAdapterStatus.Invalid

    enum class KLTrojanAdapterStatus {
        Invalid,
        Connecting,
        Forwarding
    }

    /**
     * Yields a parsed ECH config only when ECH is on and a config string is present. A string that
     * fails to parse is logged and turned into null, while callers still pass echEnabled = ech to
     * uTLS.
     */
    private fun echConfigFromPolicy(): KLECHConfig? {
        if (!ech) return null
        // ifEmpty maps an empty string to null, so an empty config is treated the same as no
        // config.
        val config = echConfig.ifEmpty { null } ?: return null
        return KLuTLSSocket.echConfigFromBase64(config) ?: run {
            val level = KLLogLevel.Warning
            // Every log call in this class is guarded this way: the message lambda runs only if
            // the level passes fileLogLevel and logging is not switched off.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "uTLS: manual ech-config could not be parsed for $peerName; falling back to DNS discovery"
                }, level)
            }
            null
        }
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        // A cancelled open returns before any status change, leaving internalStatus at Invalid.
        if (isCancelled()) return
        internalStatus = KLTrojanAdapterStatus.Connecting

        // REALITY combined with WebSocket alone is refused by closing through tcpSocketDidClose.
        // Because of this return, later code that sees reality without gRPC or XHTTP also never
        // sees wsEnable.
        if (reality && wsEnable && !grpcEnable && xhttpConfig == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Trojan policy ${KLLogManager.boundedString(name.orEmpty(), 64)}: REALITY does not run over WebSocket; the connection is refused server=${KLLogManager.boundedString(host, 253)}:$port"
                }, level)
            }
            socket?.let { tcpSocketDidClose(it, IOException("REALITY does not run over WebSocket")) }
            return
        }

        // Configured ALPN is used only when no transport or REALITY is in play. For example, alpn
        // ["h2"] with wsEnable gives an empty list here.
        val defaultALPN = if (grpcEnable || xhttpConfig != null || wsEnable || reality) emptyList() else alpn
        var didSetupTLS = false

        // Wrap the raw socket in the configured transport
        if (xhttpConfig != null && socket != null) {
            // XHTTP wins over gRPC and WebSocket and takes the REALITY settings itself, so the
            // later REALITY wrap is skipped by its xhttpConfig check.
            socket = KLXHTTPSocket(
                seedSocket = socket!!,
                initConfig = xhttpConfig,
                fingerprint = tlsFingerprint.takeIf { it.isNotEmpty() },
                reality = reality,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.ifBlank { peerName ?: host },
                realitySpiderX = realitySpiderX,
                socketFactory = transportSocketFactory,
                routeKey = xhttpRouteKey(),
                underlyingProxyFactory = underlyingProxyFactory
            )
            socket?.delegate = this
        } else if (grpcEnable && socket != null) {
            // gRPC also carries REALITY internally, which is why the REALITY branch below excludes
            // grpcEnable.
            socket = KLGRPCSocket(
                socket = socket!!,
                serviceName = grpcServiceName,
                multiMode = grpcMultiMode,
                fingerprint = tlsFingerprint.takeIf { it.isNotEmpty() },
                reality = reality,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.ifBlank { peerName ?: host },
                realitySpiderX = realitySpiderX
            )
            socket?.delegate = this
        } else if (wsEnable && socket != null) {
            var wsRaw: KLTCPBaseSocket = socket!!
            // uTLS goes under the WebSocket only with TLS on and a fingerprint given, with ALPN
            // pinned to http/1.1. If wrapping returns null, the WebSocket sits on the raw socket
            // and didSetupTLS stays false, so connect is asked to do TLS.
            if (enableTLS && tlsFingerprint.isNotEmpty()) {
                val uTLS = KLuTLSSocket.socketWrapping(
                    socket!!, peerName, skipVerify, tlsFingerprint,
                    listOf("http/1.1"),
                    echConfig = echConfigFromPolicy(),
                    echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                    echEnabled = ech
                )
                if (uTLS != null) {
                    uTLS.delegate = this
                    wsRaw = uTLS
                    didSetupTLS = true
                }
            }
            socket = KLWebSocket(
                socket = wsRaw,
                path = wsPath.ifBlank { "/" },
                headers = wsHeaders
            )
            socket?.delegate = this
        }

        if (reality && !grpcEnable && xhttpConfig == null && socket != null) {
            // Reached only without WebSocket, gRPC or XHTTP, so REALITY wraps the base socket
            // directly.
            socket = KLREALITYTLSSocket(
                socket = socket!!,
                serverName = realityServerName.ifBlank { peerName ?: host },
                shortId = realityShortId,
                publicKey = realityPublicKey,
                fingerprint = tlsFingerprint,
                spiderX = realitySpiderX
            )
            socket?.delegate = this
            didSetupTLS = true
        } else if (!grpcEnable && xhttpConfig == null && !wsEnable && enableTLS && tlsFingerprint.isNotEmpty() && socket != null) {
            val uTLS = KLuTLSSocket.socketWrapping(
                socket!!, peerName, skipVerify, tlsFingerprint, defaultALPN,
                echConfig = echConfigFromPolicy(),
                echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                echEnabled = ech
            )
            if (uTLS != null) {
                uTLS.delegate = this
                socket = uTLS
                didSetupTLS = true
            }
        }

        if (xhttpConfig != null && socket != null) {
            // XHTTP gets the raw enableTLS flag and the full alpn list, not defaultALPN, and
            // returns before the generic connect.
            socket?.connect(host, port, enableTLS, peerName, skipVerify, alpn)
            return
        }
        // TLS is requested here only if no uTLS or REALITY layer was built. For example, enableTLS
        // true with an empty fingerprint gives true here, with defaultALPN.
        socket?.connect(host, port, enableTLS && !didSetupTLS, peerName, skipVerify, defaultALPN)
    }

    override fun startAdapter() {
        chosen = true
        val s = session
        // The handshake needs a session with a non-empty host and a positive port. Otherwise the
        // adapter logs and disconnects without writing anything.
        if (s == null || s.host.isNullOrEmpty() || s.port == null || s.port!! <= 0) {
            val level = KLLogLevel.Fatal
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Illegal session" }, level)
            }
            disconnect()
            return
        }
        // Send: <password-hash>\r\n<command><socks5-address>\r\n
        // Bypasses the hex dump in write(): the handshake carries the password hash.
        super.write(handshakeData(), null)
        // gRPC and XHTTP transports become ready to forward right after the handshake is written;
        // the others wait for the write to complete in tcpSocketDidWrite.
        if ((grpcEnable || xhttpConfig != null) && internalStatus == KLTrojanAdapterStatus.Connecting) {
            internalStatus = KLTrojanAdapterStatus.Forwarding
            delegate?.didBecomeReadyToForward(this)
        }
    }

    /**
     * Every read is hex-logged at Developing level, but only reads in Forwarding reach the
     * delegate.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[REV] ${data.toHex()}" }, level)
        }
        if (internalStatus == KLTrojanAdapterStatus.Forwarding) {
            delegate?.didRead(data, this)
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        // In Connecting, a write completion is taken as the handshake having gone out. That is
        // where non-gRPC, non-XHTTP transports become ready.
        when (internalStatus) {
            KLTrojanAdapterStatus.Connecting -> {
                if (!grpcEnable && xhttpConfig == null) {
                    internalStatus = KLTrojanAdapterStatus.Forwarding
                    delegate?.didBecomeReadyToForward(this)
                }
            }
            // Completions in Forwarding are reported with a null tag, so the tag passed to write
            // is not handed back.
            KLTrojanAdapterStatus.Forwarding -> delegate?.didWrite(null, this)
            KLTrojanAdapterStatus.Invalid -> {}
        }
    }

    /**
     * Logs outgoing payload as hex, then writes. startAdapter calls super.write directly so the
     * handshake bypasses this log.
     */
    override fun write(data: ByteArray, tag: Int?) {
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[SED] ${data.toHex()}" }, level)
        }
        super.write(data, tag)
    }

    /**
     * Builds hash bytes + CRLF + command + SOCKS5 address header + CRLF. For TCP that is hash
     * bytes, 0D 0A, 01, the header, then 0D 0A, totalling hash length + header length + 5 bytes.
     * It relies on startAdapter having checked session host and port.
     */
    private fun handshakeData(): ByteArray {
        val command = if (udpMode) 0x03.toByte() else 0x01.toByte()
        val result = byteArrayOf()
            .plus(passwordHash.toByteArray())
            .plus(CRLF)
            .plus(byteArrayOf(command))
            .plus(KLNetworkUtils.socks5PacketHeader(session!!.host!!, session!!.port!!))
            .plus(CRLF)
        return result
    }

    companion object {
        /**
         * Carriage return and line feed, which separate the hash line from the request line and
         * end the request.
         */
        private val CRLF = byteArrayOf(0x0d.toByte(), 0x0a.toByte())
    }
}
