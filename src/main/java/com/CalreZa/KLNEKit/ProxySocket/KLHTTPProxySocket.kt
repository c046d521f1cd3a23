/*
 * Serves one client connection of an HTTP proxy. The first request header is parsed, checked
 * against Basic credentials and run through the pipeline's rewrite and script hooks. Request bytes
 * then go to the delegate, and origin bytes return through write, with bodies held for rewriting
 * when needed. A CONNECT becomes either a raw tunnel or, when the MITM manager intercepts the
 * host, a server TLS socket facing the client plus a TLS endpoint to the origin, with HTTP/1.1 or
 * HTTP/2 chosen by ALPN. Closing waits for client writes to drain or for a watchdog. Separate
 * locks guard the state machine, write status, upstream teardown and upstream backlog.
 */
package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLBodyRewriteManager
import com.CalreZa.KLNEKit.Manager.KLDumpManager
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogDeveloping
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Network.HTTPConnection
import com.CalreZa.KLNEKit.Network.HTTPTransferCoding
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLHTTPAnswer
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPMatchURL
import com.CalreZa.KLNEKit.Network.KLHTTPPipeline
import com.CalreZa.KLNEKit.Network.KLHTTPPipelineAction
import com.CalreZa.KLNEKit.Network.KLHTTPPipelineResult
import com.CalreZa.KLNEKit.Network.KLHTTPResponse
import com.CalreZa.KLNEKit.Network.KLHTTPResponseStatus
import com.CalreZa.KLNEKit.Network.KLHTTPStreamScanner
import com.CalreZa.KLNEKit.Network.KLHTTPStreamScannerReturnType
import com.CalreZa.KLNEKit.Network.KLServerTLSSocket
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketReadLimitException
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Record.KLProxySocketRecordType
import com.CalreZa.KLNEKit.Record.KLTunnelCloseReason
import com.CalreZa.KLNEKit.SSL.HTTP2Middler
import com.CalreZa.KLNEKit.SSL.KLHTTP2HeaderConverter
import com.CalreZa.KLNEKit.SSL.KLHTTP2MITMProcessor
import com.CalreZa.KLNEKit.SSL.KLHTTPBodyFramer
import com.CalreZa.KLNEKit.SSL.KLTLSClientEndpoint
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.findFirst
import com.CalreZa.KLNEKit.Utils.toHex
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLEngine

/**
 * The constructor hooks let the TLS wrapping be swapped. serverTlsSocketFactory wraps the raw
 * client socket with an SSLEngine. serverTlsSocketStarter starts the wrapped socket; the default
 * only starts a KLServerTLSSocket and does nothing for other types. upstreamTlsEndpointFactory
 * builds the origin-side TLS endpoint. authArray holds the accepted decoded Basic credentials, and
 * an empty list turns proxy authentication off.
 */
class KLHTTPProxySocket(
    socket: KLTCPBaseSocket? = null,
    host: String,
    port: Int,
    record: KLProxySocketRecord = KLProxySocketRecord(KLProxySocketRecordType.SOCKS5),
    private val serverTlsSocketFactory: (KLTCPBaseSocket, SSLEngine) -> KLTCPBaseSocket = { rawSocket, engine -> KLServerTLSSocket(rawSocket, engine) },
    private val serverTlsSocketStarter: (KLTCPBaseSocket) -> Unit = { starting -> (starting as? KLServerTLSSocket)?.start() },
    private val authArray: List<String> = listOf(),
    private val upstreamTlsEndpointFactory: KLTLSClientEndpoint.Factory = KLTLSClientEndpoint.defaultFactory(),
) : KLProxySocket(socket, host, port, record) {
    // The write status decides what the next completed client write means. SendingConnectResponse
    // leads to the MITM decision, Forwarding asks for more origin data, and Disconnecting or any
    // other status closes the connection.
    enum class KLWriteStatus { Invalid, SendingConnectResponse, Forwarding, Disconnecting, Stopped }
    // ReadingFirstHeader waits for the header. PendingFirstHeader has routed it and waits for
    // readData to start the body. ReadingContent streams or holds the body. Stopped means no more
    // request bytes are parsed.
    enum class KLReadStatus { Invalid, ReadingFirstHeader, PendingFirstHeader, ReadingContent, Stopped }
    // Outcome of sendRequestHeader. Aborted means a script stopped or answered the request.
    // Replaced means a script supplied the whole body, so the client's own body is no longer
    // needed. Forwarded means only the header went out and the body still follows.
    enum class RequestHeaderSent { Aborted, Replaced, Forwarded }
    // Snapshot returned by consumeCompletedWriteState; shouldUpgradeMITM can be true only together
    // with SendingConnectResponse.
    data class CompletedWriteState(val status: KLWriteStatus, val shouldUpgradeMITM: Boolean)
    // Upstream objects are detached together so they can be closed outside lifecycleLock.
    data class UpstreamResources(
        val middler: HTTP2Middler?,
        val processor: KLHTTP2MITMProcessor?,
        val endpoint: KLTLSClientEndpoint?
    )

    // Filled from the request header by syncRequestStateFromHeader; an absent host becomes an
    // empty string and an absent port becomes -1.
    var destinationHost: String = ""

    var destinationPort: Int = -1

    // True for a CONNECT request until beginMITM clears it, after which decrypted traffic is
    // parsed as ordinary requests.
    var isConnectCommand: Boolean = false

    private var readStatus: KLReadStatus = KLReadStatus.Invalid
    // Replaced by a fresh scanner when MITM starts, so parsing of the decrypted request begins
    // from a clean state.
    private var scanner: KLHTTPStreamScanner = KLHTTPStreamScanner()
    // Collects the origin's response head. The head is inspected once, when headDataEnd first
    // turns true, and later bytes are written through.
    private var response: KLHTTPResponse? = null
    private var requestHeader: KLHTTPHeader? = null
    private var requestFramer: KLHTTPBodyFramer? = null
    private var responseFramer: KLHTTPBodyFramer? = null
    private var responseAnsweredLocally: Boolean = false
    // Non-null while the request body is held for a rule or script; null means body bytes are
    // forwarded as they arrive.
    private var heldRequestBody: ByteArrayOutputStream? = null
    private var heldRequestBodyLimit: Int = 0
    private var heldResponseBodyLimit: Int = 0
    // Each held response kind keeps its header and the body bytes received so far.
    // receiveRemotePlaintextLocked checks chunked first, then Content-Length, then
    // close-delimited.
    private var pendingChunkedResponseHeader: KLHTTPHeader? = null
    private var pendingChunkedResponseBody: ByteArray = ByteArray(0)
    private var pendingContentLengthResponseHeader: KLHTTPHeader? = null
    private var pendingContentLengthResponseBody: ByteArray = ByteArray(0)
    private var pendingCloseDelimitedResponseHeader: KLHTTPHeader? = null
    private var pendingCloseDelimitedResponseBody: ByteArray = ByteArray(0)
    // True after the request header has been routed but not yet sent upstream. For a held body,
    // forwardHeldRequestBody sends the header; local answers clear the flag so nothing is sent.
    private var pendingRequestHeaderForward: Boolean = false
    // scriptAborted and closingAfterResponse both stop request and response handling while the
    // client socket drains before closing.
    private var scriptAborted: Boolean = false
    private var closingAfterResponse: Boolean = false
    // Set after a 101 response; from then on bytes pass both ways without parsing.
    private var upgradedToTunnel: Boolean = false
    // Keeps remoteDidDisconnectBeforeTunnelClose from scheduling a second drain.
    private var remoteCloseDrainScheduled: Boolean = false
    private var disconnectHandlingStarted: Boolean = false
    // Non-null while the ClientHello is being collected after beginMITM. It starts as an empty
    // array; startClientTLS sets it back to null after replaying the bytes into the TLS socket.
    private var mitmClientBytes: ByteArray? = null
    // True when the client's ALPN offer includes h2. The client handshake then waits until the
    // upstream handshake reports its chosen protocol.
    private var awaitingUpstreamProtocol: Boolean = false
    private var pendingMitmUpgrade: Boolean = false
    private var mitmActive: Boolean = false
    private var clientDrainPending: Boolean = false
    // Counts completed client writes. The drain watchdog compares this count with the value taken
    // when it was armed, to tell progress from a stall.
    private var clientWritesCompleted: Long = 0L
    // originReadAsked allows only one MITM request for origin data to be outstanding until write
    // feeds the next encrypted bytes. originDataOwed marks a request that was skipped because the
    // client write queue was full.
    private val originDataOwed = AtomicBoolean(false)
    private val originReadAsked = AtomicBoolean(false)
    // Bytes passed to the remote side for the upstream TLS endpoint but not yet acknowledged.
    // upstreamWritesInFlight keeps each write's size in order, and each MITM readData call retires
    // the oldest one.
    private var upstreamBacklogBytes: Long = 0L
    private val upstreamBacklogLock = Any()
    private val upstreamWritesInFlight = ArrayDeque<Int>()
    // Volatile because the TLS callbacks and forwardRequestData read these outside
    // processStateLock; the fields are assigned and cleared under lifecycleLock.
    @Volatile
    private var upstreamTlsEndpoint: KLTLSClientEndpoint? = null
    @Volatile
    private var http2Middler: HTTP2Middler? = null
    @Volatile
    private var http2Processor: KLHTTP2MITMProcessor? = null
    // Protocols agreed by ALPN with the client and with the origin. Each is null until its
    // handshake reports, and the two must match.
    private var mitmClientProtocol: String? = null
    private var mitmUpstreamProtocol: String? = null
    private var upstreamTeardownStarted: Boolean = false
    private var firstRequestRead: Boolean = false
    // Origin plaintext from an h2 upstream that arrives before the HTTP/2 middler exists;
    // startHTTP2Route replays it in order.
    private val pendingUpstreamPlaintext: MutableList<ByteArray> = mutableListOf<ByteArray>()
    private val processStateLock: Any = Any()
    private val lifecycleLock: Any = Any()
    private val writeStateLock: Any = Any()

    // Read through writeStateLock so the status stays consistent with pendingMitmUpgrade.
    private val writeStatus: KLWriteStatus
        get() = synchronized(writeStateLock) { writeStatusState }

    private var writeStatusState: KLWriteStatus = KLWriteStatus.Invalid

    private val isUpstreamTeardownStarted: Boolean
        get() = synchronized(lifecycleLock) { upstreamTeardownStarted }

    // Called when the client may be read again. In MITM mode each call first retires one upstream
    // write from the backlog. Tunnels, plain CONNECT and HTTP/2 simply read raw bytes. A request
    // whose header has been routed starts its body here.
    override fun readData() {
        synchronized(processStateLock) {
            if (isCancelled) return
            if (mitmActive) upstreamWriteDidComplete()
            if (upgradedToTunnel) {
                socket?.read()
                return
            }
            if (scriptAborted || closingAfterResponse || firstRequestRead) return
            if (isConnectCommand && !mitmActive) {
                socket?.read()
                return
            }

            if (mitmActive && mitmClientProtocol == "h2") {
                socket?.read()
                return
            }
            // startClientTLS has already issued the read for the decrypted header, so reading
            // again here would duplicate it.
            if (mitmActive && readStatus == KLReadStatus.ReadingFirstHeader) return
            KLLogDeveloping { "READ DATA ACT $readStatus" }
            when (readStatus) {
                KLReadStatus.PendingFirstHeader -> startReadingRequestBody()
                KLReadStatus.ReadingContent -> socket?.read()
                else -> {}
            }
        }
    }

    override fun respondTo(adapterSocket: KLAdapterSocket) {
        synchronized(processStateLock) {
            respondToLocked(adapterSocket)
        }
    }

    // A CONNECT gets the success line, and its write completion continues in
    // tcpSocketDidWriteLocked, where pendingMitmUpgrade decides whether to intercept. Other
    // requests switch to Forwarding at once, get a fresh response parser, and are reported ready
    // to forward.
    private fun respondToLocked(adapterSocket: KLAdapterSocket) {
        super.respondTo(adapterSocket)
        if (isCancelled) return
        if (isConnectCommand) {
            // The decision is made now but acted on only after the success response has been
            // written, so the client sees the 200 before TLS starts.
            val shouldUpgradeMITM = KLMITMManager.shouldIntercept(destinationHost, destinationPort)
            synchronized(writeStateLock) {
                pendingMitmUpgrade = shouldUpgradeMITM
                writeStatusState = KLWriteStatus.SendingConnectResponse
            }
            this.writeLocalResponse(KLNetworkUtils.HTTPHeaderConnectSuccessResponse)
        } else {
            this.setWriteStatus(KLWriteStatus.Forwarding)
            this.response = KLHTTPResponse()
            this.delegate?.didBecomeReadyToForward(this)
        }
    }

    // Upstream resources are detached first, so callbacks see teardown as started, and they are
    // closed only after the base disconnect.
    override fun disconnect() {
        val resources = detachUpstreamResources()
        super.disconnect()
        closeUpstreamResources(resources)
    }

    // The first read waits for a blank line, so the scanner is given a whole header.
    override fun openSocket() {
        synchronized(processStateLock) {
            super.openSocket()
            if (isCancelled) return
            KLLogDeveloper { "Open HTTP Socket From: ${socket?.host}:${socket?.port}" }
            this.readStatus = KLReadStatus.ReadingFirstHeader
            socket?.read(KLNetworkUtils.HTTPDataDoubleCRLF)
        }
    }

    // Answers a failed dial with 504 for a timeout and 502 otherwise. This happens only while
    // nothing has been written to the client, a request header exists and MITM is off; otherwise
    // it returns false and leaves the failure to the caller. Disconnecting makes the write
    // completion close the socket.
    override fun answerDialFailure(e: Exception?, reason: KLTunnelCloseReason): Boolean {
        synchronized(processStateLock) {
            if (isCancelled || requestHeader == null || mitmActive || writeStatus != KLWriteStatus.Invalid) return false
            val dialErrorIsTimeout = KLProxySocket.dialErrorIsTimeout(e)
            KLLogDeveloper {
                "Answer dial failure for $destinationHost:$destinationPort with ${if (dialErrorIsTimeout) "504" else "502"}: ${e?.message} ($reason)"
            }
            this.setWriteStatus(KLWriteStatus.Disconnecting)
            this.writeLocalResponse(if (dialErrorIsTimeout) HTTP_504_GATEWAY_TIMEOUT else HTTP_502_BAD_GATEWAY)
        }
        return true
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        synchronized(processStateLock) {
            tcpSocketDidReadLocked(socket, data)
        }
    }

    // Client bytes take the first matching path: ClientHello buffering, dropping after an abort or
    // close, tunnel, dropping after the first request, raw CONNECT, HTTP/2 frames, request body,
    // and finally header parsing.
    private fun tcpSocketDidReadLocked(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        KLLogDeveloping { "RECEIVE CLIENT DATA:\n${data.toHex()}" }

        if (mitmClientBytes != null) {
            receiveClientHelloLocked(data)
            return
        }
        if (scriptAborted || closingAfterResponse) {
            socket.read()
            return
        }
        if (upgradedToTunnel) {
            forwardRequestData(data)
            return
        }
        if (firstRequestRead) {
            socket.read()
            return
        }
        if (isConnectCommand && !mitmActive) {
            forwardRequestData(data)
            return
        }
        if (mitmActive && mitmClientProtocol == "h2") {
            val h2 = http2Middler
            if (h2 == null || !h2.feedClientData(data)) {
                KLLogWarning { "MITM HTTP/2 rejected client frame data for $destinationHost:$destinationPort" }
                disconnect()
                return
            }
            socket.read()
            return
        }
        if (readStatus == KLReadStatus.ReadingContent) {
            receiveRequestBody(data)
            return
        }

        // A null scan result closes the connection; any result other than a header in
        // ReadingFirstHeader gets no action here.
        val type = scanner.input(data)
        if (type == null) {
            this.disconnect()
            return
        }
        if (readStatus == KLReadStatus.ReadingFirstHeader &&
            type.first == KLHTTPStreamScannerReturnType.Header) {
            this.requestHeader = type.second as? KLHTTPHeader
            // Outside MITM an invalid header is answered with 400, and the write completion then
            // disconnects; under MITM routing continues.
            if ((requestHeader?.isValid != true) && !mitmActive) {
                this.setWriteStatus(KLWriteStatus.Disconnecting)
                this.writeLocalResponse(KLNetworkUtils.HTTP400BadRequest)
                return
            }
            var proxyAuth: String? = null
            // Credentials are checked only on the outer proxy request, never on decrypted MITM
            // requests. A missing or wrong Proxy-Authorization header gets a 407.
            if (authArray.isNotEmpty() && !mitmActive) {
                val authHeader: String? = requestHeader?.headerFor("Proxy-Authorization")
                proxyAuth = authHeader?.let { validateProxyAuth(it) }
                if (proxyAuth == null) {
                    send407ProxyAuthRequired()
                    return
                }
            }
            // Proxy headers are removed and the target is rewritten to a relative path before the
            // request goes upstream.
            this.requestHeader?.removeProxyHeader()
            requestHeader?.rewriteToRelativePath()
            this.isConnectCommand = requestHeader?.isConnect ?: false
            // Decrypted requests take their target from the CONNECT. The port is always the
            // tunnel's port, and a blank Host falls back to the tunnel's host.
            if (mitmActive) {
                requestHeader?.isSSL = true
                val requestHost = requestHeader?.host
                if (requestHost == null || requestHost.isBlank()) {
                    requestHeader?.host = destinationHost
                }
                requestHeader?.port = destinationPort
            }
            KLLogVerbose { "Receive request header ${KLLogManager.boundedString(this.requestHeader?.path?.let { it.substringBefore('?') }, 253)}" }
            // Routing runs in the callback of the local process lookup, which may run later, so
            // the lock is taken again inside it.
            resolveLocalProcessInfoIfNeeded {
                synchronized(processStateLock) {
                    this.routeFirstRequestLocked(socket, proxyAuth)
                }
            }
        }
    }

    // Data from the remote side. It is plaintext in normal mode and TLS records for the upstream
    // endpoint in MITM mode. Feeding new encrypted bytes clears originReadAsked, so the endpoint
    // can ask for more.
    override fun write(data: ByteArray, tag: Int?) {
        synchronized(processStateLock) {
            if (!mitmActive) {
                receiveRemotePlaintextLocked(data)
                return
            }
            val endpoint = activeUpstreamTlsEndpoint()
            if (endpoint == null) {
                KLLogWarning { "MITM upstream TLS endpoint is unavailable for $destinationHost:$destinationPort" }
                disconnect()
                return
            }
            originReadAsked.set(false)
            endpoint.feedEncryptedData(data)
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        synchronized(processStateLock) {
            tcpSocketDidWriteLocked(socket, length, tag)
        }
    }

    // Each completed client write bumps the counter used by the drain watchdog; then the write tag
    // or the write status decides the next step.
    private fun tcpSocketDidWriteLocked(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        KLLogDeveloping { "DID WRITE TO CLIENT" }
        clientWritesCompleted++

        if (tag == CLIENT_DRAIN_WRITE_TAG) {
            clientDrainPending = false
            this.setWriteStatus(KLWriteStatus.Disconnecting)
            this.disconnect()
            return
        }
        if (tag == FINAL_BODY_REWRITE_WRITE_TAG) {
            this.setWriteStatus(KLWriteStatus.Disconnecting)
            this.disconnect()
            return
        }

        // Consuming moves SendingConnectResponse to Forwarding in one locked step, so a later
        // write completion sees Forwarding and does not repeat the upgrade.
        val completedWrite = consumeCompletedWriteState()
        when (completedWrite.status) {
            KLWriteStatus.SendingConnectResponse -> {
                if (completedWrite.shouldUpgradeMITM) {
                    if (!beginMITM()) {
                        disconnect()
                        return
                    }
                    delegate?.didBecomeReadyToForward(this)
                } else {
                    delegate?.didBecomeReadyToForward(this)
                }
            }

            // A completed response closes the connection; otherwise the finished write is followed
            // by a request for more origin data.
            KLWriteStatus.Forwarding -> {
                if (response?.status == KLHTTPResponseStatus.Completed) this.disconnect()
                else askForOriginData(ByteArray(0))
            }

            KLWriteStatus.Disconnecting -> this.disconnect()
            else -> this.disconnect()
        }
    }

    // A read-limit error while the header is still being read, before any response, is answered
    // with 431. Close handling then runs once: a held close-delimited response is processed and
    // written, and upstream resources are detached and closed around the base close.
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        synchronized(processStateLock) {
            // This is for long client headers.
            if (e is KLTCPSocketReadLimitException &&
                readStatus == KLReadStatus.ReadingFirstHeader &&
                writeStatus == KLWriteStatus.Invalid
            ) {
                KLLogWarning { "Receive request header Too Long ${socket.host}, ${socket.port}" }
                this.setWriteStatus(KLWriteStatus.Disconnecting)
                this.writeLocalResponse(HTTP_431_REQUEST_HEADER_FIELDS_TOO_LARGE)
            }
        }
        if (!beginDisconnectHandling()) return
        synchronized(processStateLock) {
            flushCloseDelimitedResponseLocked()
        }
        val resources = detachUpstreamResources()
        super.tcpSocketDidClose(socket, e)
        closeUpstreamResources(resources)
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        synchronized(processStateLock) {
            tcpSocketDidConnectLocked(socket)
        }
    }

    // Sends a locally built answer that closes the connection, records it, drops any request
    // forwarding still pending, then drains and closes. Does nothing after an abort or when
    // already closing.
    private fun answerLocally(data: ByteArray, contentModified: Boolean = false) {
        if (scriptAborted || closingAfterResponse) return
        val answer = KLHTTPAnswer.closingConnection(data)
        recordLocalAnswer(answer, contentModified)
        responseAnsweredLocally = true
        pendingRequestHeaderForward = false
        requestFramer = null
        heldRequestBody = null
        super.write(answer, null)
        closeAfterResponse()
    }

    // Outside MITM this only reports to the delegate through didWrite. In MITM it allows one
    // outstanding request and skips it while the client socket has 131072 or more queued bytes,
    // marking it owed. The queue is checked a second time, so a drain that races with the first
    // check still lets the request through.
    private fun askForOriginData(data: ByteArray?) {
        if (mitmActive) {
            if (originReadAsked.get()) return
            val socket = socket
            if (socket != null && socket.queuedWriteBytes() >= MITM_CLIENT_PIPELINE_BYTES) {
                originDataOwed.set(true)
                if (socket.queuedWriteBytes() >= MITM_CLIENT_PIPELINE_BYTES) return
                if (!originDataOwed.compareAndSet(true, false)) return
            } else {
                originDataOwed.set(false)
            }
            if (!originReadAsked.compareAndSet(false, true)) return
        }
        delegate?.didWrite(data, this)
    }

    // Returns true only for the first caller, so close handling runs once.
    private fun beginDisconnectHandling(): Boolean = synchronized(lifecycleLock) {
        if (disconnectHandlingStarted) return false
        disconnectHandlingStarted = true
        true
    }

    // Switches a CONNECT connection to interception after its 200 has been written. Parsing is
    // reset for a new decrypted request, the record gets the SSL host, and client bytes start
    // being buffered as a ClientHello. Returns false if the socket is gone or the host is no
    // longer intercepted.
    private fun beginMITM(): Boolean {
        val socket = socket ?: return false
        if (!KLMITMManager.shouldIntercept(destinationHost, destinationPort)) return false
        mitmActive = true
        markMitmActive()
        isConnectCommand = false
        requestHeader = null
        scanner = KLHTTPStreamScanner()
        response = null
        readStatus = KLReadStatus.ReadingFirstHeader
        this.setWriteStatus(KLWriteStatus.Forwarding)
        record.SSLHost = destinationHost
        mitmClientBytes = ByteArray(0)
        socket.read()
        return true
    }


    // Turns a body pipeline result into bytes to forward. It returns null after answering the
    // client locally, with the forbidden response when the result has no data, or after aborting;
    // callers stop on null.
    private fun bodyDataOrDisconnect(result: KLHTTPPipelineResult): ByteArray? {
        return when (result.action) {
            KLHTTPPipelineAction.Continue -> result.data ?: byteArrayOf()

            KLHTTPPipelineAction.Return,
            KLHTTPPipelineAction.Reject -> {
                val answer = result.data ?: KLNetworkUtils.HTTPHeaderConnectForbidden
                answerLocally(answer, contentModified = result.scriptResponse)
                null
            }

            KLHTTPPipelineAction.Abort -> {
                abortForScript()
                null
            }
        }
    }

    // Stops parsing and queues a drain write, so the connection closes once the response is out.
    // The extra read keeps client bytes flowing; tcpSocketDidReadLocked drops them while closing.
    private fun closeAfterResponse() {
        if (closingAfterResponse || scriptAborted) return
        closingAfterResponse = true
        readStatus = KLReadStatus.Stopped
        disconnectAfterClientWritesDrain()
        socket?.read()
    }

    // Closes only when the response framer reports the body end; with no framer nothing happens.
    private fun closeAfterResponseIfComplete() {
        if (responseFramer?.isComplete == true) closeAfterResponse()
    }

    // Called when the origin closes, to decide whether the client should get a draining close;
    // true means a drain write is pending or has been scheduled. MITM without a client protocol
    // returns false. A held close-delimited body is complete now and goes out as a forced final
    // write. A cut-short Content-Length or chunked body is sent unmodified. Otherwise a drain is
    // scheduled only if response data was received.
    fun remoteDidDisconnectBeforeTunnelClose() : Boolean = synchronized(processStateLock) {
        if (mitmActive && mitmClientProtocol == null) return false
        if (scriptAborted) return clientDrainPending && !isCancelled
        // While already closing, the drain is already queued. Only the flag is set, which lets the
        // stall watchdog warn.
        if (closingAfterResponse) {
            remoteCloseDrainScheduled = true
            return clientDrainPending && !isCancelled
        }
        if (remoteCloseDrainScheduled) return false
        if (flushCloseDelimitedResponseLocked(forceComplete = true)) {
            remoteCloseDrainScheduled = true
            return true
        }
        if (flushCutShortResponseLocked()) {
            remoteCloseDrainScheduled = true
            return true
        }
        if (!record.hasReceive || isCancelled) return false
        remoteCloseDrainScheduled = true
        disconnectAfterClientWritesDrain()
        true
    }

    // Reads and advances the write status in one locked step: SendingConnectResponse becomes
    // Forwarding, and the pending MITM flag is taken and cleared.
    private fun consumeCompletedWriteState(): CompletedWriteState = synchronized(writeStateLock) {
        val status = writeStatusState
        val shouldUpgradeMITM = status == KLWriteStatus.SendingConnectResponse && pendingMitmUpgrade
        if (status == KLWriteStatus.SendingConnectResponse) {
            writeStatusState = KLWriteStatus.Forwarding
            pendingMitmUpgrade = false
        }
        CompletedWriteState(status, shouldUpgradeMITM)
    }

    // Only the first caller gets the resources; later callers get null, so each object is closed
    // once. The MITM fields and the upstream backlog are cleared under the same lock, so callbacks
    // stop using them.
    private fun detachUpstreamResources(): UpstreamResources? = synchronized(lifecycleLock) {
        if (upstreamTeardownStarted) return null
        upstreamTeardownStarted = true
        UpstreamResources(http2Middler, http2Processor, upstreamTlsEndpoint).also {
            http2Middler = null
            http2Processor = null
            upstreamTlsEndpoint = null
            mitmClientProtocol = null
            mitmUpstreamProtocol = null
            mitmActive = false
            synchronized(upstreamBacklogLock) {
                upstreamWritesInFlight.clear()
                upstreamBacklogBytes = 0L
            }
        }
    }

    // Returns null once teardown has started, so late callbacks cannot write to a closing
    // endpoint.
    private fun activeUpstreamTlsEndpoint(): KLTLSClientEndpoint? = synchronized(lifecycleLock) {
        if (upstreamTeardownStarted) null else upstreamTlsEndpoint
    }

    private fun closeUpstreamResources(resources: UpstreamResources?) {
        resources ?: return
        resources.middler?.close()
        resources.processor?.close()
        resources.endpoint?.close()
    }

    private fun closeUpstreamTlsEndpoint() {
        closeUpstreamResources(detachUpstreamResources())
    }

    // Runs the request header through the pipeline. It returns true when the request has been
    // handled here: aborted, answered locally or redirected. Otherwise the possibly modified
    // header becomes the current request, the record notes any difference from the received header
    // text, and session and destination are synced again.
    private fun applyRewriteForRequestHeader(origHeader: KLHTTPHeader, includePhase: Boolean): Boolean {
        val result = KLHTTPPipeline.processRequestHeader(
            origHeader,
            record,
            session,
        )
        when (result.action) {
            KLHTTPPipelineAction.Abort -> {
                abortForScript()
                return true
            }
            KLHTTPPipelineAction.Return, KLHTTPPipelineAction.Reject -> {
                val answer = KLHTTPAnswer.closingConnection(result.data ?: KLNetworkUtils.HTTPHeaderConnectForbidden)
                // Only script answers are recorded as a local answer before writing; other Return
                // or Reject answers are just written.
                if (result.scriptResponse) recordLocalAnswer(answer, true)
                this.setWriteStatus(KLWriteStatus.Disconnecting)
                this.writeLocalResponse(answer)
                return true
            }
            KLHTTPPipelineAction.Continue -> {}
        }
        val header = result.modifiedHeader ?: origHeader
        // A header whose destination changed goes through Map Remote handling, which returns false
        // once the client has been redirected or disconnected.
        if (header.destinationChanged) {
            if (!followMapRemoteTarget(header, result.rewrite, includePhase, result.mapRemoteLocation)) {
                return true
            }
        }
        this.requestHeader = header
        if (header.toString() != record.headerString) {
            record.headerModified = true
            record.modifiedHeaderString = header.toString()
        }
        if (result.rewrite != null) record.headerModified = true
        syncRequestStateFromHeader(header)
        if (record.headerModified == true) {
            KLLogDeveloper { "MODIFIED HEADER:\n$header" }
        }
        return false
    }

    // Queues an empty write with the drain tag behind all queued client data, and arms the
    // watchdog in case that write never completes.
    private fun disconnectAfterClientWritesDrain() {
        val socket = socket
        if (isCancelled || socket == null) return
        clientDrainPending = true
        socket.write(ByteArray(0), CLIENT_DRAIN_WRITE_TAG)
        watchClientWritesDrain(clientWritesCompleted)
    }

    // Runs on the scheduler thread. If writes completed since arming, it re-arms with the new
    // count; if none did, it drops the drain and disconnects. It warns except after a script abort
    // or a closing-after-response drain that the origin's close did not schedule. Example: armed
    // at 4 completions and still at 4 after the timeout, it disconnects; at 6, it waits another
    // period.
    private fun clientWritesDrainCheck(completedAtEnqueue: Long) {
        val shouldWarn: Boolean
        synchronized(processStateLock) {
        if (!clientDrainPending || isCancelled) return
        if (clientWritesCompleted != completedAtEnqueue) {
            watchClientWritesDrain(clientWritesCompleted)
            return
        }
        clientDrainPending = false
        shouldWarn = !scriptAborted && (!closingAfterResponse || remoteCloseDrainScheduled)
        }
        if (shouldWarn) {
            val side = if (mitmActive) "TLS middler" else "HTTP proxy"
            KLLogWarning { "$side client writes did not drain for $destinationHost:$destinationPort; disconnecting" }
        }
        this.disconnect()
    }

    // Processes a held close-delimited body through the response pipeline and writes header plus
    // body. It returns true whenever a body was held, even when the pipeline answered or aborted
    // instead. forceComplete turns the write into a tagged final write that disconnects.
    private fun flushCloseDelimitedResponseLocked(forceComplete: Boolean = false): Boolean {
        val header = pendingCloseDelimitedResponseHeader ?: return false
        val bodyData = processResponseContent(header, pendingCloseDelimitedResponseBody) ?: run {
            pendingCloseDelimitedResponseHeader = null
            pendingCloseDelimitedResponseBody = ByteArray(0)
            return true
        }
        val data = header.toData() + bodyData
        pendingCloseDelimitedResponseHeader = null
        pendingCloseDelimitedResponseBody = ByteArray(0)
        writeBufferedResponseData(data, forceComplete)
        return true
    }

    // Flushes a held Content-Length or chunked response whose body the server cut short.
    private fun flushCutShortResponseLocked(): Boolean {
        // A held Content-Length response takes precedence over a chunked one. The body skips the
        // response pipeline and is written as a forced final write, so the connection closes after
        // it.
        val header: KLHTTPHeader
        val body: ByteArray
        val contentLength = pendingContentLengthResponseHeader
        if (contentLength != null) {
            header = contentLength
            body = pendingContentLengthResponseBody
        } else {
            header = pendingChunkedResponseHeader ?: return false
            body = pendingChunkedResponseBody
        }
        pendingContentLengthResponseHeader = null
        pendingContentLengthResponseBody = ByteArray(0)
        pendingChunkedResponseHeader = null
        pendingChunkedResponseBody = ByteArray(0)
        syncResponseRecord(header)
        writeBufferedResponseData(header.toData() + body, forceComplete = true)
        return true
    }

    // Returns true when the request may go on to the new target; otherwise the client is answered
    // with the rule's redirect (or disconnected) and false is returned.
    private fun followMapRemoteTarget(
        header: KLHTTPHeader,
        rewrite: KLURLRewrite?,
        includePhase: Boolean,
        mapRemoteLocation: String? = null,
    ): Boolean {
        // During the first plain-HTTP routing the upstream has not been dialed yet, so an http
        // target is followed by just updating the destination. In every other case the client gets
        // a 307 toward the new target, and the reason is logged.
        if (includePhase && !header.isSSL) {
            KLLogNotify {
                "Map Remote ${KLLogManager.boundedString(destinationHost, 253)}:$destinationPort -> ${KLLogManager.boundedString(header.host, 253)}:${header.port ?: -1}"
            }
            return true
        }
        val reason = when {
            mitmActive -> "the decrypted session is bound to the original host"
            header.isSSL -> "the replacement is https and this connection is plaintext"
            else -> "the upstream connection is already established"
        }
        val message = "Map Remote ${KLLogManager.boundedString(destinationHost, 253)} -> ${KLLogManager.boundedString(header.host, 253)} answered with a 307: $reason"
        if (mitmActive) {
            if (KLLogManager.shouldLog(KLLogLevel.Notify, KLLogSection.SSL)) {
                KLLogManager.log(message, KLLogLevel.Notify, KLLogSection.SSL)
            }
            record.SSLResponseModified = true
        } else {
            KLLogNotify { message }
            record.responseModified = true
        }
        // Target preference is the rule's location, then the header's absolute URL, then its path,
        // then "/".
        val target = mapRemoteLocation ?: header.absoluteURL() ?: header.path ?: "/"
        val redirect = rewrite?.handleHTTP307WithLocation(target)
        if (redirect == null) {
            KLLogWarning { "Map Remote redirect has no rule to answer with for $destinationHost:$destinationPort" }
            disconnect()
            return false
        }
        this.setWriteStatus(KLWriteStatus.Disconnecting)
        this.writeLocalResponse(KLHTTPAnswer.closingConnection(redirect))
        return false
    }

    // Sends a fully held request body. A chunked body is decoded and the header switched to
    // Content-Length. The body goes through the pipeline, and the header is sent first if it is
    // still pending. Returns false when there is no header or the pipeline answered or aborted.
    // Example: "5\r\nhello\r\n0\r\n\r\n" is sent as "hello" with Content-Length 5.
    private fun forwardHeldRequestBody(originalBody: ByteArray): Boolean {
        val header = requestHeader ?: return false
        val body = if (header.transferCoding == HTTPTransferCoding.Chunked) {
            val decodedBody = decodeChunkedBody(originalBody)
            header.removeHeader("Transfer-Encoding")
            header.contentLength = decodedBody.size
            decodedBody
        } else {
            originalBody
        }
        val data = processRequestContent(body) ?: return false
        if (pendingRequestHeaderForward) {
            forwardRequestData(requestHeader!!.toData())
            pendingRequestHeaderForward = false
        }
        forwardRequestData(data)
        return true
    }

    private fun forwardInterimResponse(info: KLHTTPHeader, rest: ByteArray) {
        // Forward the 1xx response and keep waiting for the final response.
        response = KLHTTPResponse()
        super.write(info.toData(), null)
        // Bytes after the 1xx head are replayed through the normal path, so a final response that
        // arrived in the same read is not lost.
        if (rest.isNotEmpty()) receiveRemotePlaintextLocked(rest, replayed = true)
    }

    // Request bytes go to the upstream TLS endpoint as plaintext in MITM mode and to the delegate
    // for the remote side otherwise; empty data is dropped.
    private fun forwardRequestData(data: ByteArray) {
        if (data.isEmpty()) return
        if (mitmActive) {
            val endpoint = upstreamTlsEndpoint
            if (endpoint == null) {
                KLLogWarning { "MITM cannot forward plaintext without upstream TLS for $destinationHost:$destinationPort" }
                disconnect()
                return
            }
            recordMitmSend(data)
            endpoint.writePlaintext(data)
            return
        }
        delegate?.didRead(data, this)
    }

    private fun recordHTTP2Message(message: HTTP2Middler.HTTP2Message, serverToClient: Boolean) {
        // Dumps the HTTP/2 message as an HTTP/1 header followed by its body.
        if (!isMitmActive || !shouldDump) return
        // Dumping needs both MITM and dumping turned on, and a message whose pseudo-headers do not
        // convert is skipped.
        val header = KLHTTP2HeaderConverter.http1Header(message.pseudoHeaders, message.headerFields, serverToClient)
            ?: return
        val data = header.toData() + message.body
        // Dumps are keyed by the tunnel id when there is one, else by the record id.
        val id = tunnelId ?: record.id
        if (serverToClient) KLDumpManager.appendReceiveData(data, id) else KLDumpManager.appendSendData(data, id)
    }

    // A processed HTTP/2 request can yield both an outgoing request and a local response, and each
    // is dumped in its own direction.
    private fun recordHTTP2Request(result: HTTP2Middler.HTTP2RequestProcessingResult) {
        result.requestToRemote?.let { recordHTTP2Message(it, false) }
        result.responseToLocal?.let { recordHTTP2Message(it, true) }
    }

    // Script changes to a response are flagged on the SSL fields in MITM mode and on the plain
    // fields otherwise.
    private fun markScriptResponse() {
        if (mitmActive) record.SSLResponseModified = true else record.responseModified = true
    }

    // Runs only until the client protocol is set, and only for the TLS client socket in MITM mode.
    // The ALPN result must equal the origin's when that is known, and must not be h2 when it is
    // not. Example: client h2 with origin http/1.1 disconnects; client http/1.1 with no origin
    // result is accepted. An h2 client then starts the HTTP/2 route.
    private fun tcpSocketDidConnectLocked(socket: KLTCPBaseSocket) {
        super.tcpSocketDidConnect(socket)
        if (!mitmActive || socket !== this.socket || mitmClientProtocol != null) return
        val negotiated = if (socket.negotiatedApplicationProtocol == "h2") "h2" else "http/1.1"
        val upstreamProtocol = mitmUpstreamProtocol
        if (upstreamProtocol?.let { negotiated != it } ?: (negotiated == "h2")) {
            KLLogWarning { "MITM ALPN mismatch for $destinationHost:$destinationPort client=$negotiated upstream=${upstreamProtocol ?: "none"}" }
            disconnect()
            return
        }
        mitmClientProtocol = negotiated
        if (negotiated == "h2" && !startHTTP2Route()) {
            disconnect()
        }
    }

    // Copies host, port and path from the header into the destination fields, the session and the
    // record. The absolute match URL is built only outside MITM and never for CONNECT.
    private fun syncRequestStateFromHeader(header: KLHTTPHeader) {
        destinationHost = header.host ?: ""; destinationPort = header.port ?: -1
        session?.host = destinationHost; session?.port = destinationPort; session?.httpHeader = header
        session?.url = header.path
        if (!mitmActive) {
            session?.matchURL = if (header.isConnect) null else KLHTTPMatchURL.absoluteMatchURL(header, "http")
        }
        session?.oriIsIP = KLUtils.isIP(destinationHost)
        session?.dnsRecordType = KLUtils.dnsRecordTypeForAddress(destinationHost)
        session?.mitm = mitmActive; record.host = header.host; record.port = header.port; record.path = header.path
    }

    // Records the response header text and status code; a null header leaves the record unchanged.
    private fun syncResponseRecord(header: KLHTTPHeader?) {
        header ?: return
        record.responseHeader = header.toString()
        record.responseCode = header.code?.toString()
    }

    // Keeps only the bytes that belong to the current response.
    private fun ownResponseBytes(framer: KLHTTPBodyFramer, data: ByteArray): ByteArray {
        // The framer counts how many bytes belong to the current response, and anything after that
        // is cut off. Example: a 100-byte read with 60 body bytes left keeps the first 60.
        val consumed = framer.consume(data, 0)
        if (consumed >= data.size) return data
        return data.copyOfRange(0, consumed)
    }

    // Returns the index of the CR of the first CRLF at or after start, or null. The loop stops one
    // byte early so that index + 1 stays in range.
    private fun findCrlf(data: ByteArray, start: Int): Int? {
        for (index in start until data.size - 1) {
            if (data[index] == 13.toByte() && data[index + 1] == 10.toByte()) return index
        }
        return null
    }

    // Concatenates chunk data in order, ignoring chunk extensions after ';'. Parsing stops at the
    // zero chunk, at a bad size line, or at a chunk longer than the remaining bytes, and returns
    // what has been decoded so far; trailers are dropped. Example:
    // "3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n" gives "abcde".
    private fun decodeChunkedBody(data: ByteArray): ByteArray {
        var decoded = ByteArray(0)
        var offset = 0
        while (offset < data.size) {
            val lineEnd = findCrlf(data, offset) ?: break
            val chunkSize = String(data.copyOfRange(offset, lineEnd), Charsets.US_ASCII)
                .split(";")[0].trim().toIntOrNull(16)?.takeIf { it >= 0 } ?: break
            val chunkStart = lineEnd + 2
            if (chunkSize == 0) break
            if (chunkSize > data.size - chunkStart) break
            val chunkEnd = chunkStart + chunkSize
            decoded += data.copyOfRange(chunkStart, chunkEnd)
            // The two bytes after each chunk's data are skipped as its CRLF without being checked.
            offset = chunkEnd + 2
        }
        return decoded
    }

    // True once the terminating zero-size chunk has arrived, optionally followed by the final CRLF.
    private fun isCompleteChunkedBody(data: ByteArray): Boolean {
        var offset = 0
        while (offset < data.size) {
            val lineEnd = findCrlf(data, offset) ?: break
            val chunkSize = String(data.copyOfRange(offset, lineEnd), Charsets.US_ASCII)
                .split(";")[0].trim().toIntOrNull(16)?.takeIf { it >= 0 } ?: break
            val chunkStart = lineEnd + 2
            if (chunkSize == 0) {
                // After the zero chunk, only nothing or exactly one CRLF may follow, so a body
                // with trailers counts as incomplete.
                val remaining = data.size - chunkStart
                if (remaining != 0) {
                    if (remaining != 2 || data[chunkStart] != 13.toByte()) return false
                    if (data[chunkStart + 1] != 10.toByte()) return false
                }
                return true
            }
            if (chunkSize > data.size - chunkStart) break
            val chunkEnd = chunkStart + chunkSize
            offset = chunkEnd + 2
            // Each chunk must be followed by a full CRLF. Example: "2\r\nhi\r\n0\r" is incomplete,
            // because no CRLF ends the last size line.
            if (offset > data.size || data[chunkEnd] != 13.toByte()) break
            if (data[chunkEnd + 1] != 10.toByte()) break
        }
        return false
    }

    // True if any Expect value contains 100-continue, compared case-insensitively.
    private fun headerHasExpectContinue(header: KLHTTPHeader): Boolean {
        val values = header.headersFor("Expect") ?: emptyList()
        return values.any { it.lowercase(Locale.ROOT).contains("100-continue") }
    }

    // Runs a held request body through the pipeline; with no header the data passes unchanged. On
    // success, a modified header from the pipeline replaces the current one.
    private fun processRequestContent(data: ByteArray): ByteArray? {
        val header = requestHeader ?: return data
        val result = KLHTTPPipeline.processRequestContent(header, data, record, session, false)
        return bodyDataOrDisconnect(result)?.also {
            requestHeader = result.modifiedHeader ?: header
        }
    }

    // Runs a held response body through the pipeline against the current request; null means the
    // client was answered or the connection aborted.
    private fun processResponseContent(header: KLHTTPHeader, data: ByteArray): ByteArray? {
        val origRequest = requestHeader ?: return data
        return bodyDataOrDisconnect(KLHTTPPipeline.processResponseContent(origRequest, header, data, record, session, false))
    }

    // Collects client bytes until the MITM manager can read an ALPN offer from them, then starts
    // the origin TLS connection with that offer. If h2 is offered, the client handshake waits for
    // the origin's choice in upstreamDidConnect; otherwise it starts at once. Bytes arriving after
    // the endpoint exists are only added to the buffer that startClientTLS replays.
    private fun receiveClientHelloLocked(data: ByteArray) {
        val clientBytes = mitmClientBytes ?: return
        val updatedBytes = clientBytes + data
        mitmClientBytes = updatedBytes
        if (isCancelled || isUpstreamTeardownStarted) return
        if (activeUpstreamTlsEndpoint() != null) {
            return
        }
        // A null offer means the ClientHello is not yet readable, so another read is issued.
        val offer = KLMITMManager.upstreamALPNOffer(updatedBytes)
        if (offer == null) {
            socket?.read()
            return
        }
        awaitingUpstreamProtocol = offer.contains("h2")
        if (!startMITMUpstream(offer)) {
            disconnect()
            return
        }
        if (!awaitingUpstreamProtocol &&
            !startClientTLS(KLMITMManager.clientALPNFollowing(null))
        ) {
            disconnect()
        }
    }

    // Entry point for origin plaintext from the TLS listener, which arrives outside the state
    // lock.
    private fun receiveRemotePlaintext(data: ByteArray) = synchronized(processStateLock) {
        receiveRemotePlaintextLocked(data)
    }

    // Replayed bytes, the rest after an interim response, were already recorded when they arrived.
    private fun receiveRemotePlaintextLocked(data: ByteArray, replayed: Boolean = false) {
        // Origin plaintext passes gates in order: an HTTP/2 upstream feeds the middler, a tunnel
        // passes bytes through, an aborted or closing connection drops them, and a local answer
        // discards them while still reading the origin. Outside Forwarding bytes pass through. In
        // Forwarding the first response head is inspected once for interim codes, pipeline hooks
        // and body holding.
        KLLogDeveloping { "RECEIVE REMOTE DATA:\n${data.toHex()}" }
        // With an HTTP/2 upstream, data is dumped per message by recordHTTP2Message instead of as
        // raw bytes.
        if (mitmUpstreamProtocol != "h2" && !replayed) recordMitmReceive(data)
        if (writeStatus == KLWriteStatus.Forwarding && data.isNotEmpty()) {
            record.hasReceive = true
        }
        if (mitmUpstreamProtocol == "h2") {
            val middler = http2Middler
            if (middler == null) {
                // A copy is buffered until startHTTP2Route creates the middler and replays it, and
                // reading goes on meanwhile.
                pendingUpstreamPlaintext.add(data.copyOf())
                requestMoreResponseData()
                return
            }
            if (!middler.feedServerData(data)) {
                KLLogWarning { "MITM HTTP/2 rejected upstream frame data for $destinationHost:$destinationPort" }
                disconnect()
                return
            }
            requestMoreResponseData()
            return
        }
        if (upgradedToTunnel) {
            super.write(data, null)
            return
        }
        if (scriptAborted || closingAfterResponse) {
            return
        }
        if (responseAnsweredLocally) {
            requestMoreResponseData()
            return
        }
        if (writeStatus != KLWriteStatus.Forwarding) {
            super.write(data, null)
            closeAfterResponseIfComplete()
            return
        }

        // Bytes past the end of the current response are dropped; if the framer accepts none of a
        // non-empty read, the whole read is ignored.
        val payload = responseFramer?.let { ownResponseBytes(it, data) } ?: data
        if (payload.isEmpty() && data.isNotEmpty()) return
        pendingChunkedResponseHeader?.let { header ->
            pendingChunkedResponseBody += payload
            // Once the held chunked body passes the hold limit, the header and everything so far
            // are sent unmodified, and later bytes stream through. Example: with a limit of 1000,
            // a held body reaching 1200 bytes is flushed as is.
            if (pendingChunkedResponseBody.size > heldResponseBodyLimit) {
                syncResponseRecord(header)
                val heldData = header.toData() + pendingChunkedResponseBody
                pendingChunkedResponseHeader = null
                pendingChunkedResponseBody = ByteArray(0)
                super.write(heldData, null)
                closeAfterResponseIfComplete()
                return
            }
            // The body is processed only after the zero-size chunk arrives, and the pipeline
            // receives it still chunk-encoded.
            if (!isCompleteChunkedBody(pendingChunkedResponseBody)) {
                requestMoreResponseData()
                return
            }
            val bodyData = processResponseContent(header, pendingChunkedResponseBody) ?: return
            syncResponseRecord(header)
            var responseData = header.toData()
            KLLogDeveloping { "SEND RESPONSE:\n${responseData.toHex()}" }
            responseData += bodyData
            pendingChunkedResponseHeader = null
            pendingChunkedResponseBody = ByteArray(0)
            super.write(responseData, null)
            closeAfterResponseIfComplete()
            return
        }
        pendingContentLengthResponseHeader?.let { header ->
            pendingContentLengthResponseBody += payload
            // Holding was allowed only when the declared length fit the hold limit, so no size
            // check is needed here. Only the first contentLength bytes go to the pipeline.
            // Example: with Content-Length 10, 6 held bytes wait for more.
            val contentLength = header.contentLength ?: 0
            if (pendingContentLengthResponseBody.size < contentLength) {
                requestMoreResponseData()
                return
            }
            val bodyData = processResponseContent(
                header,
                pendingContentLengthResponseBody.copyOfRange(0, contentLength)
            ) ?: return
            syncResponseRecord(header)
            var responseData = header.toData()
            KLLogDeveloping { "SEND RESPONSE:\n${responseData.toHex()}" }
            responseData += bodyData
            pendingContentLengthResponseHeader = null
            pendingContentLengthResponseBody = ByteArray(0)
            super.write(responseData, null)
            closeAfterResponseIfComplete()
            return
        }
        pendingCloseDelimitedResponseHeader?.let { header ->
            pendingCloseDelimitedResponseBody += payload
            // A close-delimited body has no end marker, so it is held until the origin closes,
            // unless it outgrows the limit and is sent unmodified.
            if (pendingCloseDelimitedResponseBody.size > heldResponseBodyLimit) {
                syncResponseRecord(header)
                val heldData = header.toData() + pendingCloseDelimitedResponseBody
                pendingCloseDelimitedResponseHeader = null
                pendingCloseDelimitedResponseBody = ByteArray(0)
                super.write(heldData, null)
                return
            }
            requestMoreResponseData()
            return
        }

        // The response parser collects the head, and an invalid head closes the tunnel.
        response?.add(payload)
        response?.header?.let { header ->
            if (!header.isValid) {
                KLLogWarning { "Invalid HTTP response header from $destinationHost:$destinationPort; closing tunnel" }
                disconnect()
                return
            }
        }
        // Without MITM, an SSL request or a missing request header means the bytes are written
        // straight to the client unparsed.
        if (requestHeader?.isSSL != false && !mitmActive) {
            super.write(payload, null)
            closeAfterResponseIfComplete()
            return
        }
        // Until the head is complete nothing is written to the client; the bytes stay in the
        // parser, and more origin data is requested.
        if (response?.headDataEnd != true) {
            askForOriginData(payload)
            return
        }

        // The head is handled once; headShown marks it, so later reads take the plain body path.
        if (response?.headShown != true) {
            response?.headShown = true
            response?.header?.let { KLLogDeveloper { "RECEIVE RESPONSE HEADER:\n$it" } }
            val initialHeader = response?.header
            val responseCode = initialHeader?.code ?: 0
            // Codes 100 to 199 other than 101 are interim responses. 101 switches protocols and is
            // handled as the final response.
            if (responseCode in 100..199 && responseCode != 101) {
                forwardInterimResponse(initialHeader!!, response?.bytesAfterHeader ?: byteArrayOf())
                return
            }

            val currentRequest = requestHeader
            // No framer is made for 101, so completion checks never close the upgraded connection.
            responseFramer = if (initialHeader != null && currentRequest != null && responseCode != 101) {
                KLHTTPBodyFramer.forResponse(initialHeader, currentRequest)
            } else {
                null
            }

            if (responseCode >= 200) initialHeader?.pipeliningModify()
            val responseResult = initialHeader?.let { header ->
                requestHeader?.let { origRequest ->
                    KLHTTPPipeline.processResponseHeader(
                        header,
                        origRequest,
                        record,
                        session,
                    )
                }
            }
            if (responseResult?.scriptModified == true) markScriptResponse()
            // A Return action replaces the whole response with the script's mock data and closes
            // the connection.
            if (responseResult != null && responseResult.action == KLHTTPPipelineAction.Return) {
                KLLogVerbose { "Return mock data for ${requestHeader?.path}" }
                val mockData = responseResult.data!!
                answerLocally(mockData); return
            }
            val bodyData = responseResult?.scriptBody
            var responseHeader = initialHeader
            // A Continue with a script body sends the script's header and body in place of the
            // origin's response. That body also goes through the body pipeline, unless the script
            // drops the body or no hold rule applies. The connection closes afterwards.
            if (responseResult != null && responseResult.action == KLHTTPPipelineAction.Continue && bodyData != null) {
                responseHeader = responseResult.modifiedHeader ?: responseHeader!!
                markScriptResponse()
                val scriptData = if (responseResult.scriptDropsBody || responseBodyHoldLimit(responseHeader) == null) {
                    bodyData
                } else {
                    processResponseContent(responseHeader, bodyData) ?: return
                }
                syncResponseRecord(responseHeader)
                responseAnsweredLocally = true
                super.write(responseHeader.toData() + scriptData, null)
                closeAfterResponse()
                return
            }
            if (responseResult?.action == KLHTTPPipelineAction.Abort) {
                abortForScript(); return
            }
            responseHeader = responseResult?.modifiedHeader ?: responseHeader
            // A finished response, whether the whole body is already here or the code is 101, is
            // never held.
            val isResponseFinished = responseFramer?.isComplete == true || responseCode == 101
            var responseBody = response?.bytesAfterHeader ?: byteArrayOf()
            responseFramer?.let { responseBody = ownResponseBytes(it, responseBody) }
            val contentLength = responseHeader?.contentLength
            // A null hold limit means the body is forwarded as it arrives; otherwise its value
            // caps how much a growing held body may reach.
            val holdLimit = if (isResponseFinished) null else responseHeader?.let { responseBodyHoldLimit(it) }
            val shouldHoldResponse = holdLimit != null
            heldResponseBodyLimit = holdLimit ?: 0
            // A close-delimited body (Connection: close, no Content-Length, not chunked) is held
            // until the origin closes.
            if (shouldHoldResponse &&
                responseHeader != null &&
                requestHeader != null &&
                responseHeader.transferCoding != HTTPTransferCoding.Chunked &&
                responseHeader.connection == HTTPConnection.Close &&
                contentLength == null
            ) {
                pendingCloseDelimitedResponseHeader = responseHeader
                pendingCloseDelimitedResponseBody = responseBody
                syncResponseRecord(responseHeader)
                requestMoreResponseData()
                return
            }
            // A chunked body is held until its zero chunk arrives, unless the head's read already
            // contained the complete body.
            if (shouldHoldResponse && responseHeader?.transferCoding == HTTPTransferCoding.Chunked &&
                !isCompleteChunkedBody(responseBody)) {
                pendingChunkedResponseHeader = responseHeader
                pendingChunkedResponseBody = responseBody
                syncResponseRecord(responseHeader)
                requestMoreResponseData()
                return
            }
            // A Content-Length body is held while fewer bytes than declared have arrived.
            if (shouldHoldResponse &&
                responseHeader != null &&
                requestHeader != null &&
                contentLength != null &&
                contentLength > responseBody.size
            ) {
                pendingContentLengthResponseHeader = responseHeader
                pendingContentLengthResponseBody = responseBody
                syncResponseRecord(responseHeader)
                requestMoreResponseData()
                return
            }
            // A held response whose body arrived whole together with the head is processed in one
            // step.
            if (shouldHoldResponse && responseBody.isNotEmpty()) {
                responseBody = processResponseContent(responseHeader!!, responseBody) ?: return
            }
            syncResponseRecord(responseHeader)
            var responseData = responseHeader?.toData() ?: byteArrayOf()
            KLLogDeveloping { "SEND RESPONSE:\n${responseData.toHex()}" }
            responseData += responseBody
            super.write(responseData, null)
            // The 101 head is written before switching, so later bytes in both directions pass
            // unparsed.
            if (responseCode == 101) upgradeToTunnel()
            closeAfterResponseIfComplete()
        } else {
            // After the head, body bytes go straight to the client, and completion is checked on
            // each read.
            super.write(payload, null)
            closeAfterResponseIfComplete()
        }
    }

    // Takes only the bytes the framer assigns to the body. While holding, bytes pile up until the
    // limit is passed; then the header goes out and the held bytes follow unmodified. Without
    // holding, bytes are forwarded as they come. Example: with a limit of 1000 and 800 held, a
    // 300-byte read makes 1100, so holding stops and all 1100 bytes are forwarded.
    private fun receiveRequestBody(data: ByteArray) {
        val framer = requestFramer ?: return
        val consumed = framer.consume(data, 0)
        val consumedData = if (consumed < data.size) data.copyOfRange(0, consumed) else data
        heldRequestBody?.let { held ->
            held.write(consumedData)
            if (held.size() > heldRequestBodyLimit) {
                heldRequestBody = null
                when (sendRequestHeader()) {
                    RequestHeaderSent.Aborted -> return
                    RequestHeaderSent.Replaced -> { finishReadingRequests(); return }
                    RequestHeaderSent.Forwarded -> forwardRequestData(held.toByteArray())
                }
            }
        } ?: forwardRequestData(consumedData)
        if (framer.isComplete) {
            heldRequestBody?.let { held ->
                heldRequestBody = null
                if (!forwardHeldRequestBody(held.toByteArray())) return
            }
            finishReadingRequests()
        } else if (heldRequestBody != null || consumedData.isEmpty()) {
            socket?.read()
        }
    }

    // Counts and dumps raw plaintext as received only in MITM mode; empty data is ignored.
    private fun recordMitmReceive(data: ByteArray) {
        if (!isMitmActive) return; if (data.isEmpty()) return
        record.hasReceive = true
        if (shouldDump) { val id = tunnelId ?: record.id; KLDumpManager.appendReceiveData(data, id) }
    }

    // Counts and dumps raw plaintext as sent only in MITM mode; empty data is ignored.
    private fun recordMitmSend(data: ByteArray) {
        if (!isMitmActive) return; if (data.isEmpty()) return
        record.hasSend = true
        if (shouldDump) { val id = tunnelId ?: record.id; KLDumpManager.appendSendData(data, id) }
    }

    // A streamed HTTP/2 request body is only dumped.
    private fun recordStreamedRequestBody(data: ByteArray) {
        // Unlike recordMitmSend, this does not set hasSend.
        if (!isMitmActive) return
        if (data.isEmpty()) return
        if (shouldDump) {
            val id = tunnelId ?: record.id
            KLDumpManager.appendSendData(data, id)
        }
    }

    // Marks the record as modified. If the answer has a complete head, its header text and status
    // code are recorded, parsing the head up to and including the blank line.
    private fun recordLocalAnswer(data: ByteArray, contentModified: Boolean) {
        if (contentModified) markScriptResponse() else record.responseModified = true
        val headerEnd = data.findFirst(KLNetworkUtils.HTTPDataDoubleCRLF) ?: return
        val header = KLHTTPHeader(data.copyOfRange(0, headerEnd + 4), true)
        record.responseHeader = header.toString(); record.responseCode = header.code?.toString()
    }

    // Returns the byte limit for holding a request body, or null to stream it. A script limit wins
    // when the declared length fits in it; otherwise a body rewrite rule allows holding up to the
    // rewrite manager's max size. Example: script limit 1000 with Content-Length 500 gives 1000;
    // with Content-Length 2000 it warns and falls back to any rewrite rule.
    private fun requestBodyHoldLimit(header: KLHTTPHeader): Int? {
        val contentLength = header.contentLength
        val scriptLimit = KLHTTPPipeline.requestBodyScriptHoldLimit(header, session)
        if (scriptLimit > 0) {
            if (contentLength != null && contentLength > scriptLimit) {
                warnBodyTooLargeForScript(contentLength, header)
            } else {
                return scriptLimit
            }
        }
        val rewriteManager = KLBodyRewriteManager
        if (rewriteManager.getRequestBodyRewriteFor(header) == null) return null
        if (contentLength != null && contentLength > rewriteManager.maxSize) {
            warnBodyTooLargeToHold(contentLength, header)
            return null
        }
        return rewriteManager.maxSize
    }

    private fun requestMoreResponseData() {
        askForOriginData(null)
    }

    // Makes the same choice as requestBodyHoldLimit, but rules are looked up by the request
    // header, and with no request header the result is null.
    private fun responseBodyHoldLimit(header: KLHTTPHeader): Int? {
        val requestHeader = requestHeader ?: return null
        val contentLength = header.contentLength
        val scriptLimit = KLHTTPPipeline.responseBodyScriptHoldLimit(requestHeader, header, session)
        if (scriptLimit > 0) {
            if (contentLength != null && contentLength > scriptLimit) {
                warnBodyTooLargeForScript(contentLength, requestHeader)
            } else {
                return scriptLimit
            }
        }
        val rewriteManager = KLBodyRewriteManager
        if (rewriteManager.getResponseBodyRewriteFor(requestHeader) == null) return null
        if (contentLength != null && contentLength > rewriteManager.maxSize) {
            warnBodyTooLargeToHold(contentLength, requestHeader)
            return null
        }
        return rewriteManager.maxSize
    }

    // A new session is made unless a MITM request already has one, so decrypted requests keep the
    // tunnel's session. After header rewriting, plain requests are passed to the delegate with
    // didReceive; MITM requests reuse the open upstream and go straight to reading their body.
    private fun routeFirstRequestLocked(socket: KLTCPBaseSocket, authString: String?) {
        if (isCancelled) return
        if (!mitmActive || session == null) {
            session = KLConnectSession()
        }
        session?.transport = KLSessionTransport.TCP
        session?.inboundType = "HTTP"
        authString?.let{
            session?.inboundUser = it
        }
        if (!isConnectCommand) session?.detectedProtocol = "http"
        session?.processName = knownProcessName
        session?.processPath = record.processPath
        session?.srcIP = socket.host
        session?.srcPort = socket.port
        session?.proxyPort = record.serverPort
        session?.httpHeader = requestHeader
        session?.url = requestHeader?.path
        if (!mitmActive) {
            session?.matchURL = if (isConnectCommand) null else requestHeader?.let { KLHTTPMatchURL.absoluteMatchURL(it, "http") }
        }
        record.headerString = requestHeader.toString()
        syncRequestStateFromHeader(requestHeader!!)
        KLLogDeveloper { "RECEIVE HEADER:\n${record.headerString}" }
        KLLogDeveloping { "SEND HEADER:\n${requestHeader.toString().toByteArray().toHex()}" }
        // A plain CONNECT skips header rewriting. Map Remote may follow a new target only for
        // plain HTTP before any write status is set.
        if (!isConnectCommand || mitmActive) {
            val includePhase = !mitmActive && writeStatus == KLWriteStatus.Invalid
            if (applyRewriteForRequestHeader(requestHeader!!, includePhase)) return
        }
        record.type = if (mitmActive || isConnectCommand || requestHeader?.isSSL == true) {
            KLProxySocketRecordType.HTTPS
        } else {
            KLProxySocketRecordType.HTTP
        }
        if (!mitmActive) session?.let { delegate?.didReceive(it, this) }
        // A plain CONNECT streams raw bytes next; other requests wait in PendingFirstHeader until
        // the body reading decides when the header is sent.
        readStatus = if (isConnectCommand && !mitmActive) KLReadStatus.ReadingContent else {
            pendingRequestHeaderForward = true
            KLReadStatus.PendingFirstHeader
        }
        if (mitmActive) {
            response = KLHTTPResponse()
            // Calling readData starts the body at once, as the upstream for a MITM request is
            // already open.
            readData()
        }
    }

    // Answers with 407 and a Basic challenge; the Disconnecting status closes the connection after
    // the write.
    private fun send407ProxyAuthRequired() {
        val body = "Proxy Authentication Required".toByteArray()
        val header = (
            "HTTP/1.1 407 Proxy Authentication Required\r\n" +
            "Proxy-Authenticate: Basic realm=\"KLNEKit\"\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Connection: close\r\n" +
            "Keep-Alive: max=1\r\n\r\n"
        ).toByteArray()
        this.setWriteStatus(KLWriteStatus.Disconnecting)
        this.writeLocalResponse(KLHTTPAnswer.forRequest(header + body, requestHeader?.method))
    }

    // Runs the before-send hook, then sends the header. A result other than Continue is answered
    // or aborted through bodyDataOrDisconnect. When the script changed the body, the header is
    // prepared for that body and both are sent.
    private fun sendRequestHeader(): RequestHeaderSent {
        var header = requestHeader ?: return RequestHeaderSent.Aborted
        pendingRequestHeaderForward = false
        val beforeSendResult = KLHTTPPipeline.processRequestBeforeSend(header, byteArrayOf(), session)
        if (beforeSendResult.action != KLHTTPPipelineAction.Continue) {
            bodyDataOrDisconnect(beforeSendResult)
            return RequestHeaderSent.Aborted
        }
        KLHTTPPipeline.noteScriptBodyChange(beforeSendResult, record)
        header = beforeSendResult.modifiedHeader ?: header
        requestHeader = header
        return if (beforeSendResult.bodyModified) {
            val body = beforeSendResult.data ?: byteArrayOf()
            KLHTTPPipeline.prepareHeaderForBodyData(header, body)
            forwardRequestData(header.toData()); forwardRequestData(body); RequestHeaderSent.Replaced
        } else { forwardRequestData(header.toData()); RequestHeaderSent.Forwarded }
    }

    private fun setWriteStatus(status: KLWriteStatus) {
        synchronized(writeStateLock) {
        writeStatusState = status
        }
    }

    // Drops all held request and response state, stops parsing, and closes after queued client
    // writes drain; a second call does nothing.
    private fun abortForScript() {
        if (scriptAborted) return
        scriptAborted = true; responseAnsweredLocally = true; readStatus = KLReadStatus.Stopped
        pendingRequestHeaderForward = false; requestFramer = null; heldRequestBody = null
        pendingChunkedResponseHeader = null; pendingChunkedResponseBody = ByteArray(0)
        pendingContentLengthResponseHeader = null; pendingContentLengthResponseBody = ByteArray(0)
        pendingCloseDelimitedResponseHeader = null; pendingCloseDelimitedResponseBody = ByteArray(0)
        disconnectAfterClientWritesDrain(); socket?.read()
    }

    // Swaps the client socket for a server TLS socket built from the MITM manager's engine for the
    // destination. The buffered ClientHello is then replayed into it, and reading continues up to
    // the first blank line of the request. Returns false with no buffered bytes, no engine, or
    // when starting fails.
    private fun startClientTLS(offeredProtocols: List<String>): Boolean {
        val raw = socket ?: return false
        val bufferedClientBytes = mitmClientBytes
        if (bufferedClientBytes == null) {
            return false
        }
        val engine = KLMITMManager.serverEngine(destinationHost, destinationPort, offeredProtocols)
        if (engine == null) {
            KLLogInfo { "MITM for ${KLLogManager.boundedString(destinationHost, 253)}:$destinationPort ended before its handshake with the client: no certificate for it under the current MITM configuration" }
            return false
        }
        val tlsSocket = serverTlsSocketFactory(raw, engine)
        socket = tlsSocket
        // From here the TLS socket's callbacks arrive in this object, so later client reads and
        // writes go through TLS.
        tlsSocket.delegate = this
        mitmClientBytes = null
        KLLogVerbose { "MITM TLS handshake starts for $destinationHost:$destinationPort" }
        return runCatching {
            serverTlsSocketStarter(tlsSocket)
            // Bytes read before the swap are fed in as if they came from the raw socket, so the
            // handshake gets the whole ClientHello.
            if (bufferedClientBytes.isNotEmpty()) {
                (tlsSocket as? KLTCPSocketDelegate)?.tcpSocketDidRead(raw, bufferedClientBytes)
            }
            tlsSocket.read(KLNetworkUtils.HTTPDataDoubleCRLF)
            true
        }.getOrElse { error ->
            KLLogWarning { "MITM TLS upgrade failed for $destinationHost:$destinationPort: ${error::class.java.simpleName}: ${error.message ?: ""}" }
            false
        }
    }

    // Creates the HTTP/2 processor and middler under lifecycleLock unless teardown has begun. The
    // middler sends to the origin through the active upstream TLS endpoint, sends to the client as
    // local writes, and can read the upstream backlog. Buffered origin plaintext is then fed in
    // order, and any rejected chunk returns false.
    private fun startHTTP2Route(): Boolean {
        val processor = KLHTTP2MITMProcessor(destinationHost, destinationPort, session, record)
        val middler = runCatching {
            synchronized(lifecycleLock) {
                if (upstreamTeardownStarted) return@synchronized null
                http2Processor = processor
                HTTP2Middler(object : HTTP2Middler.Delegate {
                override fun wantsSendToRemote(data: ByteArray) {
                    activeUpstreamTlsEndpoint()?.writePlaintext(data)
                }
                override fun wantsSendToLocal(data: ByteArray) {
                    this@KLHTTPProxySocket.writeLocalResponse(data)
                }
                override fun remoteBacklogBytes(): Long = synchronized(upstreamBacklogLock) { upstreamBacklogBytes }
                override fun processRequestHead(message: HTTP2Middler.HTTP2Message) =
                    processor.processRequestHead(message)?.also { decision -> decision.result?.let { recordHTTP2Request(it) } }
                override fun processRequestResult(message: HTTP2Middler.HTTP2Message) =
                    processor.processRequest(message).also { recordHTTP2Request(it) }
                override fun processOverflowedRequest(message: HTTP2Middler.HTTP2Message) =
                    processor.processOverflowedRequest(message).also { recordHTTP2Request(it) }
                override fun processResponseHead(message: HTTP2Middler.HTTP2Message) =
                    processor.processResponseHead(message)
                override fun processOverflowedResponseHead(message: HTTP2Middler.HTTP2Message) =
                    processor.processOverflowedResponseHead(message)
                override fun processResponseResult(message: HTTP2Middler.HTTP2Message) = processor.processResponseResult(message)
                override fun didStreamRequestBody(streamId: Int, data: ByteArray) = recordStreamedRequestBody(data)
                override fun didResetStream(streamId: Int) = processor.resetStream(streamId)
            }).also { http2Middler = it }
            }
        }.getOrElse { error ->
            KLLogWarning { "MITM upstream TLS installation failed for $destinationHost:$destinationPort: ${error::class.java.simpleName}: ${error.message ?: ""}" }
            null
        } ?: return false
        val buffered = pendingUpstreamPlaintext.toList()
        pendingUpstreamPlaintext.clear()
        buffered.forEach { chunk -> if (!middler.feedServerData(chunk)) {
            KLLogWarning { "MITM HTTP/2 rejected upstream frame data for $destinationHost:$destinationPort" }
            return false
        } }
        return true
    }

    // Builds the origin TLS endpoint, installs it only if teardown has not started, and starts it
    // only if it is still the installed endpoint. Each check runs under lifecycleLock, so a
    // concurrent disconnect either takes the endpoint and closes it or leaves this path to close
    // it. Failures after creation close the endpoint and return false.
    private fun startMITMUpstream(offeredProtocols: List<String>): Boolean {
        if (isCancelled || isUpstreamTeardownStarted) return false
        val endpoint = runCatching {
            upstreamTlsEndpointFactory.create(
                KLTLSClientEndpoint.Parameters(
                    destinationHost,
                    destinationPort,
                    KLMITMManager.skipServerCertVerify,
                    offeredProtocols,
                    object : KLTLSClientEndpoint.Transport {
                        // A request from the endpoint for encrypted input becomes a request for
                        // origin data.
                        override fun readEncrypted() {
                            if (!isCancelled && !isUpstreamTeardownStarted) askForOriginData(null)
                        }

                        // Encrypted output is added to the backlog before it is handed to the
                        // delegate for the remote side, and is retired as readData reports
                        // completions.
                        override fun writeEncrypted(data: ByteArray) {
                            if (isCancelled || isUpstreamTeardownStarted || data.isEmpty()) return
                            synchronized(upstreamBacklogLock) {
                                upstreamWritesInFlight.addLast(data.size)
                                upstreamBacklogBytes += data.size
                            }
                            delegate?.didRead(data, this@KLHTTPProxySocket)
                        }
                    },
                    object : KLTLSClientEndpoint.Listener {
                        // Reads the ALPN result under the lock, so a torn-down endpoint's connect
                        // is ignored.
                        override fun didConnect() {
                            val negotiated = synchronized(lifecycleLock) {
                                if (upstreamTeardownStarted) return
                                upstreamTlsEndpoint?.negotiatedApplicationProtocol
                            }
                            upstreamDidConnect(negotiated)
                        }

                        override fun didReadPlaintext(data: ByteArray) {
                            if (!isUpstreamTeardownStarted) receiveRemotePlaintext(data)
                        }

                        override fun didClose(error: Exception?) {
                            if (isCancelled || isUpstreamTeardownStarted) return
                            val suffix = error?.let { ": ${it::class.java.simpleName}: ${it.message ?: ""}" } ?: ""
                            KLLogWarning { "MITM upstream TLS closed for $destinationHost:$destinationPort$suffix" }
                            disconnect()
                        }
                    },
                )
            )
        }.getOrElse { error ->
            KLLogWarning { "MITM upstream TLS creation failed for $destinationHost:$destinationPort: ${error::class.java.simpleName}: ${error.message ?: ""}" }
            return false
        }
        val installed = runCatching {
            synchronized(lifecycleLock) {
                if (upstreamTeardownStarted) return@synchronized false
                upstreamTlsEndpoint = endpoint
                true
            }
        }.getOrElse { error ->
            KLLogWarning { "MITM upstream TLS installation failed for $destinationHost:$destinationPort: ${error::class.java.simpleName}: ${error.message ?: ""}" }
            closeUpstreamTlsEndpoint()
            return false
        }
        if (!installed) {
            endpoint.close()
            return false
        }
        val started = runCatching {
            synchronized(lifecycleLock) {
                if (!upstreamTeardownStarted && upstreamTlsEndpoint === endpoint) {
                    endpoint.start()
                    true
                } else {
                    false
                }
            }
        }.getOrElse { error ->
            KLLogWarning { "MITM upstream TLS start failed for $destinationHost:$destinationPort: ${error::class.java.simpleName}: ${error.message ?: ""}" }
            closeUpstreamTlsEndpoint()
            false
        }
        if (!started && !isUpstreamTeardownStarted) closeUpstreamTlsEndpoint()
        return started
    }

    // A request with no body sends its header and ends reading. With a hold limit the body is
    // held, and an Expect: 100-continue is answered locally. Without a limit the header is sent
    // first and the body streams behind it.
    private fun startReadingRequestBody() {
        val header = requestHeader ?: return
        val framer = KLHTTPBodyFramer.forRequest(header)
        if (framer.isComplete) {
            if (sendRequestHeader() != RequestHeaderSent.Aborted) {
                finishReadingRequests()
            }
            return
        }
        requestFramer = framer
        readStatus = KLReadStatus.ReadingContent
        requestBodyHoldLimit(header)?.let { limit ->
            heldRequestBody = ByteArrayOutputStream()
            heldRequestBodyLimit = limit
            if (headerHasExpectContinue(header)) {
                // The proxy answers 100-continue itself, so Expect is not forwarded.
                header.removeHeader("Expect")
                writeLocalResponse(HTTP_CONTINUE)
            }
        } ?: when (sendRequestHeader()) {
            RequestHeaderSent.Aborted -> return
            RequestHeaderSent.Replaced -> { finishReadingRequests(); return }
            RequestHeaderSent.Forwarded -> {}
        }
        socket?.read()
    }

    // Marks the request as read; later client bytes are read and dropped, and a second call does
    // nothing.
    private fun finishReadingRequests() {
        if (firstRequestRead) return; firstRequestRead = true; readStatus = KLReadStatus.Stopped
        pendingRequestHeaderForward = false; requestFramer = null; heldRequestBody = null; socket?.read()
    }

    private fun upgradeToTunnel() {
        upgradedToTunnel = true
        readStatus = KLReadStatus.Stopped
    }

    // Anything other than h2 counts as http/1.1. If the client handshake is waiting, it starts now
    // with protocols following the origin's choice. Otherwise the client was not offered h2, so an
    // h2 origin is a mismatch even before the client protocol is known. Example: a known client
    // http/1.1 with an h2 origin disconnects.
    private fun upstreamDidConnect(negotiatedProtocol: String?) {
        synchronized(processStateLock) {
            if (isCancelled || isUpstreamTeardownStarted) return
            val negotiated = negotiatedProtocol?.takeIf { it == "h2" } ?: "http/1.1"
            mitmUpstreamProtocol = negotiated
            KLLogVerbose { "MITM upstream TLS connected for $destinationHost:$destinationPort ALPN=${negotiatedProtocol ?: negotiated}" }
            if (awaitingUpstreamProtocol) {
                awaitingUpstreamProtocol = false
                if (!startClientTLS(KLMITMManager.clientALPNFollowing(negotiated))) disconnect()
            } else {
                val client = mitmClientProtocol ?: if (negotiated == "h2") "http/1.1" else return
                if (client != negotiated) {
                    KLLogWarning { "MITM ALPN mismatch for $destinationHost:$destinationPort client=$client upstream=${negotiatedProtocol ?: "none"}" }
                    disconnect()
                }
            }
        }
    }

    // Retires the oldest in-flight upstream write from the backlog, never going below zero, and
    // tells the middler that remote output drained. With nothing in flight it does nothing.
    private fun upstreamWriteDidComplete() {
        synchronized(upstreamBacklogLock) {
            val completed = upstreamWritesInFlight.removeFirstOrNull() ?: return
            upstreamBacklogBytes = (upstreamBacklogBytes - completed).coerceAtLeast(0L)
        }
        http2Middler?.remoteOutputDidDrain()
    }

    // The scheduled check holds the socket only weakly, so a dropped socket is not kept alive; the
    // delay is ClientDrain.stallTimeoutMillis.
    private fun watchClientWritesDrain(completedAtEnqueue: Long) {
        val weakSelf = WeakReference(this)
        finalWriteDisconnectScheduler.schedule(Runnable {
            weakSelf.get()?.clientWritesDrainCheck(completedAtEnqueue)
        }, ClientDrain.stallTimeoutMillis, TimeUnit.MILLISECONDS)
    }

    // A forced final write disconnects once written, or after a second without write progress.
    private fun writeBufferedResponseData(data: ByteArray, forceComplete: Boolean) {
        if (!forceComplete) {
            super.write(data, null)
            return
        }
        // A forced final write is tagged, so its completion disconnects. A check every second
        // disconnects once the queued bytes stop shrinking, covering a write that never completes.
        val socket = socket
        if (isCancelled || socket == null) return
        socket.write(data, FINAL_BODY_REWRITE_WRITE_TAG)
        watchFinalWrite(socket.queuedWriteBytes().toLong())
    }

    // Checks once a second. While queued bytes are above zero and shrinking, it re-arms with the
    // new count; otherwise it disconnects. Example: 5000 queued, then 3000 re-arms, then still
    // 3000 disconnects; reaching 0 also disconnects.
    private fun watchFinalWrite(queuedBefore: Long) {
        val weakSelf = WeakReference(this)
        finalWriteDisconnectScheduler.schedule(Runnable {
            val self = weakSelf.get() ?: return@Runnable
            val queued = self.socket?.queuedWriteBytes()?.toLong()
            if (queued != null && queued > 0 && queued < queuedBefore) self.watchFinalWrite(queued)
            else self.disconnect()
        }, 1, TimeUnit.SECONDS)
    }

    // Accepts only the Basic scheme, matched case-insensitively. The Base64 part is decoded with
    // the platform charset and must equal an authArray entry exactly. It returns the text before
    // the first colon, or null for no match or bad Base64, which leads to a 407. Example: an entry
    // "name:pass" returns "name".
    private fun validateProxyAuth(header: String): String? {
        if (!header.startsWith("Basic ", ignoreCase = true)) return null
        val base64Part = header.substring(6).trim()
        val decoded = try { String(Base64.getDecoder().decode(base64Part)) } catch (_: Exception) { return null }
        for (userPass in authArray) { if (userPass == decoded) return userPass.substringBefore(':') }
        return null
    }

    // Under MITM the warning leaves out the size and path.
    private fun warnBodyTooLargeForScript(contentLength: Int, header: KLHTTPHeader) {
        if (mitmActive) {
            KLLogWarning { "Body too large for the script; passing it through unmodified" }
        } else {
            KLLogWarning { "Body of $contentLength bytes is too large for the script on ${header.path}; passing it through unmodified" }
        }
    }

    // Under MITM the warning leaves out the size and path.
    private fun warnBodyTooLargeToHold(contentLength: Int, header: KLHTTPHeader) {
        if (mitmActive) {
            KLLogWarning { "Body too large to hold for rewrite; passing it through unmodified" }
        } else {
            KLLogWarning { "Body of $contentLength bytes is too large to hold for rewrite on ${header.path}; passing it through unmodified" }
        }
    }

    // In MITM mode local answers are also dumped as received data.
    private fun writeLocalResponse(data: ByteArray) {
        if (mitmActive) recordMitmReceive(data)
        super.write(data, null)
    }

    // The two tags are distinct values matched in tcpSocketDidWriteLocked to recognize the drain
    // write and the forced final write. A single daemon thread runs the drain and final-write
    // watchdogs for all instances, so it does not keep the process alive.
    private companion object {
        const val CLIENT_DRAIN_WRITE_TAG = 1263289426
        const val FINAL_BODY_REWRITE_WRITE_TAG = 1263288914
        /**
         * Queued client bytes at or above this stop MITM requests for origin data.
         */
        const val MITM_CLIENT_PIPELINE_BYTES = 131072
        val HTTP_CONTINUE: ByteArray = "HTTP/1.1 100 Continue\r\n\r\n".toByteArray()
        val finalWriteDisconnectScheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KLHTTPProxySocket-final-write").apply { isDaemon = true }
            }
    }

    // Stall timeout for the client drain watchdog, shared by all instances; it is volatile, so
    // each new arming reads the current value.
    object ClientDrain {
        @Volatile var stallTimeoutMillis: Long = 10_000
    }
}
