/*
 * Carries an XHTTP-style tunnel over HTTP/3, using one client connection for upload and a second
 * one for download when the download host or port differs. start builds the clients and connects
 * them. Once every needed connection reports success, it opens the download stream and then any
 * upstream stream requested in the meantime. Upload bytes go to a dedicated upstream stream if one
 * was opened, otherwise onto the download stream, while each upload packet gets its own short
 * request stream. All state is guarded by sharedLock, every callback re-takes it and returns once
 * closed, and the first failure tears both clients down and reports to the delegate once.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3ClientFace
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import java.util.Locale
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * clientFactory receives host, port, server name and the skip-verify flag; the default builds a
 * KLHTTP3Client that dials through underlyingProxyFactory. downloadHost and downloadPort are
 * compared in start against the host and port passed to start, which shadow the fields of the same
 * name.
 */
class KLXHTTPH3Transport(
    private val sharedLock: Any,
    private val host: String,
    private val port: Int,
    private val downloadHost: String?,
    private val downloadPort: Int,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val underlyingProxyFactory: KLAdapterFactory? = null,
    private val clientFactory: (String, Int, String?, Boolean) -> KLHTTP3ClientFace = KLXHTTPClientFactoryCallback@{ lambdaHost, lambdaPort, lambdaServerName, lambdaSkipVerify ->
        KLHTTP3Client(lambdaHost, lambdaPort, lambdaServerName, lambdaSkipVerify, underlyingProxyFactory)
    },
) : KLXHTTPTransport {
    override var delegate: KLXHTTPTransportDelegate? = null
    // No raw TCP socket is exposed, and no upload bytes are buffered here, so both report empty
    // values.
    override val addressSocket: KLTCPBaseSocket?
        get() = null
    override val bufferedUpstreamBytes: Int
        get() = 0

    // Carries upload streams, and the download stream too unless downClient is set.
    private var client: KLHTTP3ClientFace? = null
    // Set only in start when the download endpoint differs from the upload one.
    private var downClient: KLHTTP3ClientFace? = null
    // One-way flag: once true, every public method and every callback returns without acting.
    private var closed = false
    // Becomes true only in onBothConnectionsReady, after every needed connection has succeeded;
    // writes and uploads before that are dropped.
    private var connected = false
    private var downstreamRequest: KLXHTTPRequest? = null
    // Records an openUpstreamWithRequest call made before connecting; the paired request may be
    // null, meaning "signal ready without a dedicated stream".
    private var upstreamPending = false
    private var pendingUpstreamRequest: KLXHTTPRequest? = null
    // -1 means no stream is open; writes and finishes test these IDs for >= 0 to choose a target.
    private var downstreamStreamID = -1L
    private var upstreamStreamID = -1L
    // IDs of per-packet upload streams still in flight; each is removed when its stream closes and
    // the whole set is cleared on teardown.
    private val packetStreamIDs: MutableSet<Long> = HashSet()

    // Callers such as the stream callbacks often already hold sharedLock; JVM monitors are
    // reentrant, so re-entering here does not deadlock.
    private fun failWithError(error: Exception?) {
        synchronized(sharedLock) {
            tearDownWithError(error, true)
        }
    }

    // Keys are lowercased and hop-by-hop or framing headers are dropped, because the authority is
    // set on the client instead. Example: {"Content-Length": "5", "X-Pad": "a"} becomes {"x-pad":
    // "a"}. If two keys differ only in case, the later one in iteration order wins.
    private fun headersForRequest(request: KLXHTTPRequest): Map<String, String> {
        val headers: MutableMap<String, String> = LinkedHashMap()
        for (entry in request.headers.entries) {
            val key = entry.key
            val value = entry.value
            val lower = key.lowercase(Locale.ROOT)
            if (FORBIDDEN_HEADERS.contains(lower)) {
                continue
            }
            headers[lower] = value
        }
        return headers
    }

    // Reads go to downClient when split, otherwise to client. consumerPaced lets
    // setDownstreamPaused throttle reads. Returns false without failing when no request was
    // stored, and after failing the transport when no stream ID comes back.
    private fun openDownstream(): Boolean {
        val request = downstreamRequest ?: return false
        val downstreamClient = downClient ?: client
        val streamID =
            downstreamClient?.sendStreamingRequest(
                method = request.method,
                path = request.requestTarget,
                headers = headersForRequest(request),
                consumerPaced = true,
                keepsOpen = false,
                onHead =
                    KLXHTTPStreamHeadCallback@{ statusCode, _ ->
                        synchronized(sharedLock) {
                            // Data can arrive after teardown, so it is dropped once closed.
                            if (closed) {
                                return@KLXHTTPStreamHeadCallback
                            }
                            delegate?.xhttpTransportDownstreamDidReceiveStatus(this, statusCode)
                        }
                    },
                onBody =
                    KLXHTTPStreamBodyCallback@{ bytes ->
                        synchronized(sharedLock) {
                            if (closed) {
                                return@KLXHTTPStreamBodyCallback
                            }
                            delegate?.xhttpTransportDownstreamDidReceiveBody(this, bytes)
                        }
                    },
                onClose =
                { error -> onDownstreamFinished(this, error) }
            ) ?: -1L
        // A negative ID covers both a null client and a refused request.
        if (streamID < 0L) {
            failWithError(RuntimeException("Failed to open the HTTP/3 download stream"))
            return false
        }
        downstreamStreamID = streamID
        return true
    }

    // Opens a dedicated upload request whose response head and body are ignored; only a close that
    // carries an error is surfaced.
    private fun openUpstreamStreamNow(request: KLXHTTPRequest) {
        val streamID =
            client?.sendStreamingRequest(request.method,
                request.requestTarget,
                headersForRequest(request),
                true,
                { _, _ -> },
                { _ -> },
                { error -> onUpstreamStreamError(this, error) }
            ) ?: -1L
        if (streamID < 0L) {
            failWithError(RuntimeException("Failed to open the HTTP/3 upload stream"))
            return
        }
        upstreamStreamID = streamID
        // The ID is stored before the delegate hears "ready", so writes it makes in response
        // already route to this stream.
        delegate?.xhttpTransportUpstreamDidBecomeReady(this)
    }

    // Idempotent: the first call wins, and later calls, including late failures, do nothing.
    // notifyDelegate is false for close and forceClose, so an explicit close reports no error.
    private fun tearDownWithError(error: Exception?, notifyDelegate: Boolean) {
        if (closed) return
        closed = true
        client?.disconnect()
        client = null
        downClient?.disconnect()
        downClient = null
        // Close callbacks for these packets will still fire but return early because closed is
        // set.
        packetStreamIDs.clear()
        if (notifyDelegate) {
            delegate?.xhttpTransportDidFailWithError(this, error)
        }
    }

    override fun close() {
        synchronized(sharedLock) {
            tearDownWithError(null, false)
        }
    }

    override fun finishUpstreamBody() {
        synchronized(sharedLock) {
            if (closed || !connected) return
            // Without a dedicated upstream stream, the body shares the download stream. Example:
            // upstreamStreamID -1 and downstreamStreamID 4 closes the write side of stream 4.
            val upStreamID = if (upstreamStreamID >= 0L) upstreamStreamID else downstreamStreamID
            if (upStreamID < 0L) return
            // Parsed as "client, else (downClient ?: client)", so the fallback targets whichever
            // client owns the download stream.
            val streamClient = if (upstreamStreamID >= 0L) client else downClient ?: client
            streamClient?.closeStreamWrite(upStreamID)
        }
    }

    override fun forceClose() {
        synchronized(sharedLock) {
            tearDownWithError(null, false)
        }
    }

    // Before connecting, only the latest request is kept. A null request means no upload stream is
    // opened, and writes then go onto the download stream.
    override fun openUpstreamWithRequest(request: KLXHTTPRequest?) {
        synchronized(sharedLock) {
            if (closed) return
            if (!connected) {
                pendingUpstreamRequest = request
                upstreamPending = true
                return
            }
            if (request == null) {
                delegate?.xhttpTransportUpstreamDidBecomeReady(this)
                return
            }
            openUpstreamStreamNow(request)
        }
    }

    override fun sendUploadPacket(request: KLXHTTPRequest) {
        synchronized(sharedLock) {
            if (closed || !connected) return
            // The close callback reads streamID through the captured variable. Callbacks on other
            // threads wait on sharedLock until this method returns, so they see the ID assigned
            // here.
            var streamID = -1L
            streamID =
                client?.sendStreamingRequest(request.method,
                    request.requestTarget,
                    headersForRequest(request),
                    true,
                    { _, _ -> },
                    { _ -> },
                    KLXHTTPStreamCloseCallback@{ error ->
                        synchronized(sharedLock) {
                            if (closed) {
                                return@KLXHTTPStreamCloseCallback
                            }
                            packetStreamIDs.remove(streamID)
                            if (error != null) {
                                failWithError(error)
                            } else {
                                // Each packet's clean close tells the delegate it may send the
                                // next one.
                                delegate?.xhttpTransportDidCompleteUploadPacket(this)
                            }
                        }
                    }
                ) ?: -1L
            if (streamID < 0L) {
                failWithError(RuntimeException("Failed to open an HTTP/3 upload packet stream"))
                return
            }
            packetStreamIDs.add(streamID)
            // A null or empty body writes nothing. The write side is closed right away, so each
            // packet is a complete request.
            request.body?.takeIf { it.isNotEmpty() }?.let { client?.writeBody(it, streamID) }
            client?.closeStreamWrite(streamID)
        }
    }

    override fun setDownstreamPaused(paused: Boolean) {
        synchronized(sharedLock) {
            // Does nothing until the download stream is open.
            if (closed || downstreamStreamID < 0L) return
            val grpStreamClient =  downClient ?: client ?: return
            grpStreamClient.setStreamReadPaused(downstreamStreamID, paused)
        }
    }

    override fun start(
        host: String,
        port: Int,
        path: String?,
        secondaryPort: Int,
        tls: Boolean,
        requestedServerName: String?,
        allowInsecure: Boolean,
        fingerprint: String?,
        reality: Boolean,
        realityShortId: String?,
        realityPublicKey: String?,
        realitySNI: String?,
        realitySpiderX: String?,
        tfo: Boolean,
        downstreamRequest: KLXHTTPRequest
    ) {
        synchronized(sharedLock) {
            if (closed) return

            this.downstreamRequest = downstreamRequest
            // A null or empty requested name falls back to host, e.g. requestedServerName "" with
            // host "a.example" gives "a.example".
            val serverName =
                if (requestedServerName?.isEmpty() == false) requestedServerName else host
            val downloadServer =
                if (!downloadHost.isNullOrEmpty()) downloadHost else host
            // downloadPort <= 0 means reuse port. Example: same host with downloadPort 0 gives
            // needsSplitDownload false and a single client.
            val downPort =
                if (downloadPort > 0) downloadPort else port
            // A different download endpoint gets its own connection.
            val needsSplitDownload = downloadServer != host || downPort != port

            // Only the exact key "Host" is checked. The value becomes the authority on both
            // clients, since headersForRequest strips host from every request.
            val effectiveHeaderHost =
                downstreamRequest.headers["Host"]?.takeIf { it.isNotEmpty() } ?: serverName

            client = clientFactory.invoke(host, port, serverName, allowInsecure)
            client!!.authority = effectiveHeaderHost
            if (needsSplitDownload) {
                downClient = clientFactory.invoke(downloadServer, downPort, serverName, allowInsecure)
                downClient!!.authority = effectiveHeaderHost
            }

            // The flags are shared by both connect callbacks. downConnected starts true when there
            // is no split, so the upstream success alone completes the set.
            val upConnected = BooleanRef().apply { element = false }
            val downConnected = BooleanRef().apply { element = !needsSplitDownload }
            val onSharedReady: () -> Unit = { onBothConnectionsReady(this, upConnected, downConnected) }
            // onSharedReady runs after each success, but onBothConnectionsReady proceeds only once
            // both flags are true, so only the last success continues.
            client!!.connect { success, error ->
                onUpstreamConnectResult(this, upConnected, onSharedReady, success, error)
            }
            if (needsSplitDownload) {
                downClient?.connect { success, error ->
                    onDownstreamConnectResult(this, downConnected, onSharedReady, success, error)
                }
            }
        }
    }

    // Uses the same stream choice as finishUpstreamBody; data written before connecting or after
    // closing is dropped.
    override fun writeUpstreamBody(data: ByteArray) {
        synchronized(sharedLock) {
            if (closed || !connected) return
            val upStreamID = if (upstreamStreamID >= 0L) upstreamStreamID else downstreamStreamID
            if (upStreamID < 0L) return
            val streamClient = if (upstreamStreamID >= 0L) client else downClient ?: client
            streamClient?.writeBody(data, upStreamID)
        }
    }

    companion object {
        private val FORBIDDEN_HEADERS: Set<String> = setOf(
            "host",
            "connection",
            "keep-alive",
            "proxy-connection",
            "transfer-encoding",
            "upgrade",
            "content-length"
        )

        /**
         * A failure tears everything down, including the download connection.
         */
        private fun onUpstreamConnectResult(
            thiz: KLXHTTPH3Transport,
            upConnected: BooleanRef,
            onSharedReady: () -> Unit,
            success: Boolean,
            error: Exception?
        ) {
            synchronized(thiz.sharedLock) {
                if (thiz.closed) return@onUpstreamConnectResult
                if (!success) {
                    thiz.failWithError(error)
                } else {
                    upConnected.element = true
                    onSharedReady()
                }
            }
        }

        private fun onDownstreamConnectResult(
            thiz: KLXHTTPH3Transport,
            downConnected: BooleanRef,
            onSharedReady: () -> Unit,
            success: Boolean,
            error: Exception?
        ) {
            synchronized(thiz.sharedLock) {
                if (thiz.closed) return@onDownstreamConnectResult
                if (!success) {
                    thiz.failWithError(error)
                } else {
                    downConnected.element = true
                    onSharedReady()
                }
            }
        }

        /**
         * The download stream is opened before any pending upstream. If opening it fails, the
         * transport is already torn down and the pending request is left unused.
         */
        private fun onBothConnectionsReady(
            thiz: KLXHTTPH3Transport,
            upConnected: BooleanRef,
            downConnected: BooleanRef
        ) {
            synchronized(thiz.sharedLock) {
                if (thiz.closed || !upConnected.element || !downConnected.element) return@onBothConnectionsReady
                thiz.connected = true
                if (!thiz.openDownstream()) return@onBothConnectionsReady
                if (!thiz.upstreamPending) return@onBothConnectionsReady
                thiz.upstreamPending = false
                val req = thiz.pendingUpstreamRequest
                thiz.pendingUpstreamRequest = null
                if (req != null) {
                    thiz.openUpstreamStreamNow(req)
                } else {
                    thiz.delegate?.xhttpTransportUpstreamDidBecomeReady(thiz)
                }
            }
        }

        /**
         * A clean end of the download stream is reported as its end, while an error fails the
         * whole transport.
         */
        private fun onDownstreamFinished(thiz: KLXHTTPH3Transport, error: Exception?) {
            synchronized(thiz.sharedLock) {
                if (thiz.closed) return@onDownstreamFinished
                if (error != null) {
                    thiz.failWithError(error)
                } else {
                    thiz.delegate?.xhttpTransportDownstreamDidEnd(thiz)
                }
            }
        }

        /**
         * A null error means the upload stream closed normally, which is not reported.
         */
        private fun onUpstreamStreamError(thiz: KLXHTTPH3Transport, error: Exception?) {
            synchronized(thiz.sharedLock) {
                if (thiz.closed || error == null) return@onUpstreamStreamError
                thiz.failWithError(error)
            }
        }
    }

}
