package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessEncryptMethod
import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessProcessor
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
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import com.CalreZa.KLNEKit.Utils.toHex
import java.io.IOException

/**
 * VMess adapter socket that contains AEAD communication logic
 *
 * Note that this adapter only opens TCP connection to actual host,
 * it pre-process data being written to socket to encrypted VMess message.
 *
 * @property host VMess server host
 * @property port VMess server port
 * @property uuid VMess user identifier
 * @property method VMess encryption method
 */
class KLVMessAdapterSocket(
    private val host: String,
    private val port: Int,
    private val uuid: String,
    private val method: KLVMessEncryptMethod,
    private val enableTLS: Boolean,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String> = emptyList(),
    // vmess+ws. Leaving [wsEnable] false (the default) keeps plain vmess+tcp:
    // none of the WebSocket branches below run.
    private val wsEnable: Boolean = false,
    private val wsPath: String = "",
    private val wsHeaders: Map<String, String> = emptyMap(),
    // vmess+gRPC. Takes precedence over [wsEnable]; [xhttpConfig] takes precedence over gRPC.
    private val grpcEnable: Boolean = false,
    private val grpcServiceName: String = "",
    private val grpcMultiMode: Boolean = false,
    // uTLS fingerprint for the TLS ClientHello ("" = normal TLS).
    private val tlsFingerprint: String = "",
    // ECH (TLS Encrypted Client Hello) for the uTLS leg (vmess+tcp/ws).
    // Off by default; REALITY ignores it.
    private val ech: Boolean = false,
    private val echConfig: String = "",
    private val echPublicName: String = "",
    // vmess+xhttp. When non-null this policy uses the XHTTP transport;
    // null keeps the tcp/ws/grpc path.
    private val xhttpConfig: KLXHTTPConfig? = null,
    // REALITY. When true the TLS leg is built by KLREALITYTLSSocket; it cannot be
    // combined with WebSocket.
    private val reality: Boolean = false,
    private val realityServerName: String = "",
    private val realityShortId: String = "",
    private val realityPublicKey: String = "",
    private val realitySpiderX: String = "",
): KLAdapterSocket() {
    enum class KLVMessAdapterStatus{
        Invalid,
        Forwarding
    }

    private companion object{
        /**
         * Delay (ms) before sending a VMess request on this socket's behalf once the
         * client is detected to be silent.
         */
        @Deprecated("Override `silentClientRequestDelayMillis()` to adjust kickoff timing, or call `sendRequestForSilentClient()` to trigger it immediately.")
        const val SILENT_CLIENT_REQUEST_DELAY_MILLIS = 100L
    }

    private var ownerWroteBehindSilentRequest = false
    private var silentRequestCompleting = false
    private var internalStatus = KLVMessAdapterStatus.Invalid
    private val silentRequestLock = Any()
    internal var processor = KLVMessProcessor(uuid, method)

    private fun echConfigFromPolicy(): KLECHConfig? {
        // ECH config is used only when ech is on and a config string is given. Otherwise null is
        // returned without a log.
        val c = if (ech && echConfig.isNotEmpty()) echConfig else null
        c ?: return null
        val parsed = KLuTLSSocket.echConfigFromBase64(c)
        // An unparsable config is logged and treated like no config. The ech flag still goes to
        // socketWrapping separately.
        if (parsed != null) return parsed
        val level = KLLogLevel.Warning
        // The message lambda is only evaluated when this level and logging sections are enabled.
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "uTLS: manual ech-config could not be parsed for $peerName; falling back to DNS discovery"
            }, level)
        }
        return null
    }

    /**
     * Shared serial queue that serialises processor access across this VMess
     * tunnel's TCP read and outbound write callbacks.
     */
    private val vmessQueue: KLSharedSerialQueue by lazy {
        KLSharedSerialQueue("KLVMessAdapterSocket")
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)

        if (isCancelled()) {
            return
        }

        // Reset on every open so a silent request cannot fire before startAdapter marks this
        // adapter as forwarding.
        internalStatus = KLVMessAdapterStatus.Invalid
        // Only refused when WebSocket is the effective transport; with gRPC or XHTTP set, those
        // take precedence and carry REALITY themselves.
        if (reality && wsEnable && !grpcEnable && xhttpConfig == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "VMess policy ${KLLogManager.boundedString(name ?: "", 64)}: REALITY does not run over WebSocket; the " +
                            "connection is refused server=${KLLogManager.boundedString(host, 253)}:$port"
                }, level)
            }
            socket?.let { socketSafe ->
                tcpSocketDidClose(socketSafe, IOException("REALITY does not run over WebSocket"))
            }
            return
        }
        // Only the plain TLS-over-TCP path (no transport wrapper) passes the configured
        // [alpn] here; gRPC / WebSocket / REALITY get an empty list, XHTTP connects
        // with [alpn] below.
        var effectiveAlpn: List<String> = if (grpcEnable || xhttpConfig != null || wsEnable || reality) {
            emptyList()
        } else {
            alpn
        }
        // Set once a TLS layer is wrapped around the socket, so connect() does not add plain TLS as well.
        var tlsWrapped = false
        if (xhttpConfig != null && socket != null) {
            socket = KLXHTTPSocket(socket!!, xhttpConfig,
                tlsFingerprint.ifEmpty { null }, reality,
                realityShortId, realityPublicKey,
                realityServerName.ifBlank { peerName ?: host }, realitySpiderX,
                transportSocketFactory,
                xhttpRouteKey(), underlyingProxyFactory)
            socket?.delegate = this
        } else if (grpcEnable && socket != null) {
            socket = KLGRPCSocket(socket!!, grpcServiceName, grpcMultiMode,
                tlsFingerprint.ifEmpty { null }, reality,
                realityShortId, realityPublicKey,
                realityServerName.ifBlank { peerName ?: host }, realitySpiderX)
            socket?.delegate = this
        } else if (wsEnable && socket != null) {
            var socketToUseWebsocket = socket!!
            // uTLS layer under the WebSocket layer, only when a fingerprint is set.
            if (enableTLS && tlsFingerprint.isNotEmpty()) {
                // The WebSocket upgrade is HTTP/1.1, so this leg offers only "http/1.1" whatever
                // [alpn] holds. If wrapping returns null, the WebSocket sits on the unwrapped
                // socket and connect adds plain TLS.
                KLuTLSSocket.socketWrapping(
                    socketToUseWebsocket, peerName, skipVerify, tlsFingerprint,
                    listOf("http/1.1"), echConfigFromPolicy(),
                    echPublicName.ifEmpty { null }, ech
                )?.let {
                    it.delegate = this
                    socketToUseWebsocket = it
                    tlsWrapped = true
                }
            }
            // A blank path is sent as "/".
            socket = KLWebSocket(socketToUseWebsocket, wsPath.ifBlank { "/" }, wsHeaders)
            socket?.delegate = this
        }
        // REALITY layers on the socket when there is no gRPC/XHTTP transport wrapper.
        if (reality && !grpcEnable && xhttpConfig == null && socket != null) {
            socket = KLREALITYTLSSocket(socket!!,
                realityServerName.ifBlank { peerName ?: host }, realityShortId,
                realityPublicKey, tlsFingerprint, realitySpiderX)
            socket?.delegate = this
            tlsWrapped = true
        } else if (!grpcEnable && xhttpConfig == null && !wsEnable && enableTLS && tlsFingerprint.isNotEmpty() && socket != null) {
            // uTLS-wrap the plain vmess+TCP TLS leg only when a fingerprint is set.
            KLuTLSSocket.socketWrapping(
                socket!!, peerName, skipVerify, tlsFingerprint,
                alpn, echConfigFromPolicy(),
                echPublicName.ifEmpty { null }, ech
            )?.let { it.delegate = this; socket = it; tlsWrapped = true }
        }
        // XHTTP gets the raw enableTLS and alpn, because tlsWrapped and effectiveAlpn only
        // describe the tcp/ws/REALITY legs.
        if (xhttpConfig != null) {
            socket?.connect(host, port, enableTLS, peerName, skipVerify, alpn)
        } else {
            // Passing enableTLS only when no layer added TLS avoids a second TLS handshake on top
            // of uTLS or REALITY.
            socket?.connect(host, port, enableTLS && !tlsWrapped, peerName, skipVerify, effectiveAlpn)
        }
    }

    /**
     * Sends the VMess request header on its own for a client that stays silent.
     */
    private fun sendRequestOnQueue() {
        val socket = socket
        if (!this.isCancelled() && socket != null) {
            // Before startAdapter sets Forwarding, the session target is not validated, so no
            // header is sent.
            if(internalStatus != KLVMessAdapterStatus.Forwarding) {
                return
            }
            val sessionHost = session?.host ?: return
            val sessionPort = session?.port ?: return

            // A null header means nothing is written and the flags stay untouched.
            val data = processor.requestHeader(sessionHost, sessionPort, true) ?: return
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "VMess: the client is silent; the request goes out alone server=${
                        KLLogManager.boundedString(
                            host,
                            253
                        )
                    }:$port"
                }, level)
            }
            // The flags are set before the write so the completion callback always sees them, even
            // if it fires before socket.write returns.
            synchronized(silentRequestLock) {
                silentRequestCompleting = true
                ownerWroteBehindSilentRequest = false
            }
            socket.write(data, null)
        }
    }

    /**
     * Decrypts data read from the server and hands it to the delegate.
     */
    private fun handleTcpReadOnQueue(data: ByteArray) {
        val decryptedData = processor.decryptData(data)
        if (decryptedData != null) {
            val level = KLLogLevel.Developing
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "[VMESS-REV] ${decryptedData.toHex()}" }, level)
            }
            delegate?.recordDataLength(decryptedData.size.toLong(), false)
            delegate?.didRead(decryptedData, this)
        }  else if (processor.fatalError) {
            // A record that cannot be decrypted is unrecoverable, so cancel the tunnel.
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "VMess decrypt fatal error, disconnecting" }, level)
            }
            disconnect()
        } else if (!this.isCancelled()) {
            this.readData()
        }
    }

    override fun sendRequestForSilentClient() {
        // Sent through the shared serial queue so it is ordered with the
        // TCP-read and write callbacks.
        vmessQueue.dispatch { sendRequestOnQueue() }
    }

    /**
     * The millisecond delay before
     * [sendRequestForSilentClient] fires for this adapter.
     */
    override fun silentClientRequestDelayMillis(): Long = SILENT_CLIENT_REQUEST_DELAY_MILLIS

    override fun startAdapter() {
        // Writes use session host and port with !!, so an empty host or a port of zero or below
        // disconnects here before forwarding starts.
        if(session?.host.isNullOrEmpty() || session?.port == null || (session?.port ?: 0) <= 0) {
            val level = KLLogLevel.Fatal
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "Illegal session" }, level)
            }
            disconnect()
            return
        }

        internalStatus = KLVMessAdapterStatus.Forwarding
        delegate?.didBecomeReadyToForward(this)
    }

    override val supportsUnderlyingProxy: Boolean
        get() = true

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        vmessQueue.dispatch { handleTcpReadOnQueue(data) }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        // The first write completion after a silent header belongs to the header, not to the
        // owner, so it is always swallowed; a queued owner write reports its own. The flag is
        // cleared on that first completion, so only one completion is ever consumed.
        val clientWriteAfterHeader = synchronized(silentRequestLock) {
            if (silentRequestCompleting) {
                silentRequestCompleting = false
                true
            } else {
                false
            }
        }
        if (!clientWriteAfterHeader && internalStatus == KLVMessAdapterStatus.Forwarding) {
            delegate?.didWrite(null, this)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        // Send through the shared serial queue so the encryptData() call
        // is serialized against the inbound decryptData() path.
        vmessQueue.dispatch { writeOnQueue(data, tag) }
    }

    /**
     * The actual serialized body of [write]. Runs on [vmessQueue].
     */
    private fun writeOnQueue(data: ByteArray, tag: Int?) {
        val socket = this.socket
        if (!this.isCancelled() && socket != null) {
            // Runs on the same queue as decryptData, because the processor is not shared across
            // threads.
            val encryptedData = processor.encryptData(
                data,
                session?.host!!,
                session?.port!!,
                true
            )
            val level = KLLogLevel.Developing
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "[VMESS-SED] ${encryptedData.toHex()}" }, level)
            }
            // The plaintext size is recorded, not the encrypted size.
            delegate?.recordDataLength(data.size.toLong(), true)
            synchronized(silentRequestLock) {
                // Marks that this owner write follows the silent header; the header's
                // completion is still swallowed and this write reports its own didWrite.
                if (silentRequestCompleting) {
                    ownerWroteBehindSilentRequest = true
                }
            }
            socket.write(encryptedData, tag)
        }
    }

}
