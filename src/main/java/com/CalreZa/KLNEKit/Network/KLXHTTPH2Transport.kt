/*
 * Runs an XHTTP session over one or two HTTP/2 links. A primary link carries the upload streams,
 * and it also carries the download stream unless the download goes to another host or port, in
 * which case a second link carries it. start dials the links, either directly or through
 * KLXHTTPMuxManager when the xmux limits enable pooling. The connect callbacks set readiness
 * flags, and openDownstreamIfPossible opens the download stream once every needed link is ready,
 * then replays any upload requested earlier. Link callbacks are routed to the delegate by stream
 * id, and all state is guarded by sharedLock.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLSerialQueue

class KLXHTTPH2Transport(
    private val seedSocket: KLTCPBaseSocket,
    private val sharedLock: Any,
    private val config: KLXHTTPConfig,
    private val socketFactory: (() -> KLTCPBaseSocket?)? = null,
    private val routeKey: String? = null
) : KLXHTTPTransport, KLHTTP2LinkUser {

    /**
     * Primary link, used for upload streams and packets; it is null before connect or acquire,
     * after a link failure, and after release.
     */
    private var link: KLXHTTPH2Link? = null
    /**
     * Separate download link; it is set only when splitDownload is true.
     */
    private var downLink: KLXHTTPH2Link? = null
    private var linkReady = false
    private var downLinkReady = false
    private var splitDownload = false
    /**
     * Set when openUpstreamWithRequest runs before the download stream exists;
     * openDownstreamIfPossible clears it and replays pendingUpstreamRequest.
     */
    private var upstreamPending = false
    /**
     * Once true, openDownstreamIfPossible does nothing again, even if its later steps returned
     * early.
     */
    private var downstreamOpened = false
    /**
     * A value of -1 means the stream is not open; writes, consume and release all test for a value
     * of 0 or more.
     */
    private var downstreamStreamID = -1
    /**
     * Stays -1 when the upload has no stream of its own, and then upload writes go to the download
     * stream.
     */
    private var upstreamStreamID = -1
    /**
     * One-shot upload packet streams on the primary link; each id is removed when its stream
     * closes, and any left over are closed on release.
     */
    private val packetStreamIDs = HashSet<Int>()
    private var pendingUpstreamRequest: KLXHTTPRequest? = null
    override var delegate: KLXHTTPTransportDelegate? = null
    private var downstreamRequest: KLXHTTPRequest? = null
    private var closed = false
    private var pooled = false
    private var muxKey: String? = null
    private var peerName: String = ""

    companion object {
        /**
         * Joins the connection parameters with '|'. A null fingerprint, realityPublicKey or
         * realityShortID becomes empty, and routeKey adds "|via=" only when non-null. Example:
         * host "a", port 443, tls true, no fingerprint, reality false, serverName "a", all other
         * values null or false gives "a:443|1||0|a|0||".
         */
        internal fun poolKey(host: String, port: Int, tls: Boolean, fingerprint: String?, reality: Boolean, serverName: String?, routeKey: String?,
                             allowInsecure: Boolean, realityPublicKey: String?, realityShortID: String?): String {
            val fp = fingerprint ?: ""
            val via = if (routeKey != null) "|via=" + routeKey else ""
            return host + ":" + port + "|" + (if (tls) 1 else 0) + "|" + fp + "|" + (if (reality) 1 else 0) + "|" + serverName + via +
                "|" + (if (allowInsecure) 1 else 0) + "|" + (realityPublicKey ?: "") + "|" + (realityShortID ?: "")
        }
    }

    // Receives the callbacks of the separate download link when the download goes to another endpoint.
    private val downloadLinkUser = object : KLHTTP2LinkUser {
        override fun h2LinkDidDrain() {
            synchronized(sharedLock) {
                if (!closed) {
                    delegate?.xhttpTransportUpstreamDidDrain(this@KLXHTTPH2Transport)
                }
            }
        }

        // downLink is cleared before failing, so releaseLinkForced does not close streams on the
        // failed link or close it again.
        override fun h2LinkDidFail(err: Exception?) {
            synchronized(sharedLock) {
                if (!closed) {
                    downLink = null
                    failWithError(err)
                }
            }
        }

        // Only the download stream's callbacks are forwarded; any other stream id on this link is
        // ignored.
        override fun h2LinkStreamDidReceiveStatus(streamId: Int, status: Int) {
            synchronized(sharedLock) {
                if (closed || streamId != downstreamStreamID) {
                    return
                }
                delegate?.xhttpTransportDownstreamDidReceiveStatus(this@KLXHTTPH2Transport, status)
            }
        }

        override fun h2LinkStreamDidReceiveBody(streamId: Int, data: ByteArray) {
            synchronized(sharedLock) {
                if (closed || streamId != downstreamStreamID) {
                    return
                }
                delegate?.xhttpTransportDownstreamDidReceiveBody(this@KLXHTTPH2Transport, data)
            }
        }

        // A clean close ends the download for the delegate, while an error tears down the whole
        // transport.
        override fun h2LinkStreamDidClose(streamId: Int, err: Exception?) {
            synchronized(sharedLock) {
                if (closed || streamId != downstreamStreamID) {
                    return
                }
                val e = err
                if (e == null) {
                    delegate?.xhttpTransportDownstreamDidEnd(this@KLXHTTPH2Transport)
                } else {
                    failWithError(e)
                }
            }
        }
    }


    /**
     * Sums the bytes still queued in the links for every stream that carries upload data.
     */
    override val bufferedUpstreamBytes: Int
        get() {
            synchronized(sharedLock) {
                // A negative upstream id means uploads travel on the download stream, so that
                // stream's id is counted instead. Example: packets {3,5} and upstream 7 asks link
                // for [3,5,7]. With upstream -1, no split and download id 1, it asks link for
                // [3,5,1]. With a split, id 1 is counted on downLink instead.
                val splitDownloadUpstream = (upstreamStreamID < 0)
                val streamIDs = ArrayList(packetStreamIDs)
                if (!splitDownloadUpstream) {
                    streamIDs.add(upstreamStreamID)
                }
                if (splitDownloadUpstream && !splitDownload && downstreamStreamID >= 0) {
                    streamIDs.add(downstreamStreamID)
                }
                val mainLink = link
                var totalBytes = mainLink?.bufferedBytes(streamIDs) ?: 0
                if (splitDownloadUpstream && splitDownload && downstreamStreamID >= 0) {
                    val downloadLink = this.downLink
                    totalBytes += downloadLink?.bufferedBytes(listOf(downstreamStreamID)) ?: 0
                }
                return totalBytes
            }
        }

    /**
     * Taken from the primary link only, so it is null until that link is set.
     */
    override val addressSocket: KLTCPBaseSocket?
        get() = link?.addressSocket


    /**
     * Before the download stream is open, the request is stored and a later call replaces it. A
     * null request means no separate upload stream, so readiness is reported at once.
     */
    override fun openUpstreamWithRequest(request: KLXHTTPRequest?) {
        synchronized(sharedLock) {
            if (closed) return
            if (!downstreamOpened) {
                pendingUpstreamRequest = request
                upstreamPending = true
                return
            }
            if (request == null) {
                delegate?.xhttpTransportUpstreamDidBecomeReady(this@KLXHTTPH2Transport)
                return
            }
            openUpstreamStreamNow(request)
        }
    }

    /**
     * Opens the upload stream on the primary link with this transport as its user. A missing link
     * or a negative id fails the whole transport.
     */
    private fun openUpstreamStreamNow(request: KLXHTTPRequest) {
        val primary = link
        val sid = primary?.openStreamWithRequest(request, true, this)
        if (sid != null && sid >= 0) {
            upstreamStreamID = sid
            delegate?.xhttpTransportUpstreamDidBecomeReady(this@KLXHTTPH2Transport)
        } else {
            failWithError(RuntimeException("Failed to open the XHTTP upload stream"))
        }
    }

    /**
     * Proceeds only when the primary link is ready and, if split, the download link too. Both
     * connect callbacks call this, so whichever finishes last opens the stream.
     */
    private fun openDownstreamIfPossible() {
        if (closed || downstreamOpened || !linkReady) return
        if (splitDownload && !downLinkReady) return

        downstreamOpened = true
        val downstreamRequest = this.downstreamRequest ?: return
        // When split, the download stream's callbacks go to downloadLinkUser, because the primary
        // user's isDownstream never matches them.
        val downUser = if (splitDownload) downloadLinkUser else this
        val primary = downloadLink()
        val sid = primary?.openStreamWithRequest(downstreamRequest, downstreamRequest.usesChunkedBody, downUser, true)
        if (sid == null || sid < 0) {
            failWithError(RuntimeException("Failed to open the XHTTP download stream"))
            return
        }
        downstreamStreamID = sid
        // The upload is opened only after the download stream, so a stored request waits for the
        // download id.
        if (upstreamPending) {
            upstreamPending = false
            val pending = pendingUpstreamRequest
            pendingUpstreamRequest = null
            if (pending == null) {
                delegate?.xhttpTransportUpstreamDidBecomeReady(this@KLXHTTPH2Transport)
                return
            }
            openUpstreamStreamNow(pending)
        }
    }

    /**
     * Always false when split, because the download stream then lives on downLink, whose callbacks
     * arrive through downloadLinkUser.
     */
    private fun isDownstream(streamId: Int): Boolean {
        return !splitDownload && (streamId == downstreamStreamID)
    }

    /**
     * Callers often already hold sharedLock; JVM monitors are reentrant, so the nested
     * synchronized does not block.
     */
    private fun failWithError(err: Exception?) {
        synchronized(sharedLock) {
            releaseLinkForced(true, err, true)
        }
    }

    /**
     * Handles the primary link's connect result, either directly or from the mux acquire callback.
     */
    private fun linkDidConnect(ok: Boolean, err: Exception?) {
        synchronized(sharedLock) {
            if (closed) {
                return
            }
            if (!ok) {
                failWithError(err)
                return
            }
            linkReady = true
            openDownstreamIfPossible()
        }
    }

    /**
     * Falls back to the primary link when no separate download link exists.
     */
    private fun downloadLink(): KLXHTTPH2Link? {
        return downLink ?: link
    }

    /**
     * Runs at most once. closed is set first, so callbacks triggered while streams and links close
     * return early.
     */
    private fun releaseLinkForced(force: Boolean, err: Exception?, notify: Boolean) {
        if (closed) {
            return
        }
        closed = true
        // The download link is not pooled, so it is always closed here, forcibly or gracefully.
        val galacticDownLink = downLink
        if (galacticDownLink != null) {
            if (downstreamStreamID >= 0) {
                galacticDownLink.closeStream(downstreamStreamID)
            }
            galacticDownLink.removeUser(downloadLinkUser)
            if (force) {
                galacticDownLink.forceClose()
            } else {
                galacticDownLink.close()
            }
            downLink = null
        }
        val galacticLink = link
        if (galacticLink != null) {
            // The download stream is closed on the primary link only when it lives there.
            if (!splitDownload && downstreamStreamID >= 0) {
                galacticLink.closeStream(downstreamStreamID)
            }
            if (upstreamStreamID >= 0) {
                galacticLink.closeStream(upstreamStreamID)
            }
            for (sid in packetStreamIDs) {
                galacticLink.closeStream(sid)
            }
            packetStreamIDs.clear()
            galacticLink.removeUser(this)
            // A pooled link goes back to the mux manager instead of being closed.
            val key = muxKey
            // A pooled link is handed back whatever force says, while only this transport's
            // streams and user registration are dropped.
            if (pooled && key != null) {
                KLXHTTPMuxManager.releaseLink(galacticLink, key)
            } else if (force) {
                galacticLink.forceClose()
            } else {
                galacticLink.close()
            }
            link = null
        }
        // close and forceClose pass false, so only failures reach the delegate.
        if (notify) {
            delegate?.xhttpTransportDidFailWithError(this, err)
        }
    }

    /**
     * Tears down without a delegate callback.
     */
    override fun forceClose() {
        synchronized(sharedLock) {
            releaseLinkForced(true, null, false)
        }
    }

    /**
     * Writes before the link is ready, or before any stream exists, are silently dropped.
     */
    override fun writeUpstreamBody(data: ByteArray) {
        synchronized(sharedLock) {
            if (closed || !linkReady) {
                return
            }
            // A dedicated upload stream is used when open; otherwise the data goes on the download
            // stream, on whichever link carries it.
            val streamId = if (upstreamStreamID >= 0) upstreamStreamID else downstreamStreamID
            if (streamId < 0) {
                return
            }
            val l = if (upstreamStreamID >= 0) link else downloadLink()
            // A rejected write fails the whole transport.
            if (l == null || !l.writeData(data, streamId)) {
                failWithError(RuntimeException("Failed to write the XHTTP upload body"))
            }
        }
    }

    /**
     * Uses the same stream choice as writeUpstreamBody and ends that stream's sending side.
     */
    override fun finishUpstreamBody() {
        synchronized(sharedLock) {
            if (closed || !linkReady) {
                return
            }
            val streamId = if (upstreamStreamID >= 0) upstreamStreamID else downstreamStreamID
            if (streamId < 0) {
                return
            }
            val l = if (upstreamStreamID >= 0) link else downloadLink()
            l?.finishStream(streamId)
        }
    }

    /**
     * Each packet gets its own stream, which is opened, written in full and finished at once.
     * Completion is reported later, when h2LinkStreamDidClose sees the id.
     */
    override fun sendUploadPacket(request: KLXHTTPRequest) {
        synchronized(sharedLock) {
            if (closed || !linkReady) {
                return
            }
            val primary = link
            val sid = primary?.openStreamWithRequest(request, true, this)
            if (sid == null || sid < 0) {
                failWithError(RuntimeException("Failed to open the XHTTP upload stream"))
                return
            }
            // The id is recorded before writing so that a failed write still has its stream closed
            // by releaseLinkForced.
            packetStreamIDs.add(sid)
            val packetBody = request.body
            // A null or empty body sends no data frames, and the stream is just finished.
            if (packetBody != null && packetBody.isNotEmpty()) {
                if (link?.writeData(packetBody, sid) != true) {
                    failWithError(RuntimeException("Failed to write the XHTTP upload packet"))
                    return
                }
            }
            link?.finishStream(sid)
        }
    }

    /**
     * Returns the flow-control credit to the link that carries the download stream.
     */
    override fun downstreamDidConsumeBytes(byteCount: Int) {
        synchronized(sharedLock) {
            if (closed || downstreamStreamID < 0) {
                return
            }
            downloadLink()?.consumeBytes(byteCount, downstreamStreamID)
        }
    }

    override fun h2LinkDidDrain() {
        synchronized(sharedLock) {
            if (!closed) {
                delegate?.xhttpTransportUpstreamDidDrain(this@KLXHTTPH2Transport)
            }
        }
    }

    /**
     * The link is cleared before failing, so release neither closes it nor returns it to the mux
     * manager.
     */
    override fun h2LinkDidFail(err: Exception?) {
        synchronized(sharedLock) {
            if (!closed) {
                link = null
                failWithError(err)
            }
        }
    }

    /**
     * A 200 on an upload or packet stream is ignored, any other status fails the transport, and
     * statuses on unknown streams are dropped.
     */
    override fun h2LinkStreamDidReceiveStatus(streamId: Int, status: Int) {
        synchronized(sharedLock) {
            if (closed) {
                return
            }
            if (isDownstream(streamId)) {
                delegate?.xhttpTransportDownstreamDidReceiveStatus(this@KLXHTTPH2Transport, status)
            } else if (status != 200 && (packetStreamIDs.contains(streamId) || streamId == upstreamStreamID)) {
                failWithError(IllegalStateException("KLXHTTPH2Transport: XHTTP upload rejected with status $status"))
            }
        }
    }

    override fun h2LinkStreamDidReceiveBody(streamId: Int, data: ByteArray) {
        synchronized(sharedLock) {
            if (closed || !isDownstream(streamId)) {
                return
            }
            delegate?.xhttpTransportDownstreamDidReceiveBody(this@KLXHTTPH2Transport, data)
        }
    }

    /**
     * Packet streams are checked first, then the download, then the upload. A clean close of the
     * upload stream needs no action.
     */
    override fun h2LinkStreamDidClose(streamId: Int, err: Exception?) {
        synchronized(sharedLock) {
            if (closed) {
                return
            }
            if (packetStreamIDs.remove(streamId)) {
                val e = err
                if (e != null) {
                    failWithError(e)
                } else {
                    delegate?.xhttpTransportDidCompleteUploadPacket(this@KLXHTTPH2Transport)
                }
                return
            }
            if (isDownstream(streamId)) {
                val e = err
                if (e != null) {
                    failWithError(e)
                } else {
                    delegate?.xhttpTransportDownstreamDidEnd(this@KLXHTTPH2Transport)
                }
                return
            }
            if (streamId == upstreamStreamID) {
                val e = err
                if (e != null) {
                    failWithError(e)
                }
            }
        }
    }
    /**
     * Graceful teardown with no delegate callback.
     */
    override fun close() {
        synchronized(sharedLock) {
            releaseLinkForced(false, null, false)
        }
    }


    // Creates a link and starts connecting it. An isolated link gets its own lock and queue so it
    // can be shared through the mux manager; otherwise it runs under this transport's lock.
    private fun dialLink(
        limits: KLXHTTPMuxLimits,
        tls: Boolean,
        serverName: String,
        allowInsecure: Boolean,
        fingerprint: String?,
        reality: Boolean,
        realityPublicKey: String?,
        realityShortID: String?,
        realitySpiderX: String?,
        alpn: String?,
        ech: Boolean,
        dialHost: String,
        dialPort: Int,
        allowSeedSocket: Boolean,
        isolated: Boolean,
        connected: (Boolean, Exception?) -> Unit
    ): KLXHTTPH2Link {
        // An isolated link has no seed socket, a fresh lock and a serial queue of its own. A
        // non-isolated link reuses the seed socket only when allowed and not pooled.
        val conn = if (isolated) {
            KLXHTTPH2Link(null, Any(), socketFactory, KLSerialQueue("KL.XHTTP.xmux-link"))
        } else {
            KLXHTTPH2Link(if (allowSeedSocket && !pooled) seedSocket else null, sharedLock, socketFactory)
        }
        // maxLifetime is in seconds. For example 1.5 marks the link unreusable 1500 ms from now,
        // and 0 or less leaves it unset.
        if (limits.maxLifetime > 0.0) {
            conn.unreusableAt = System.currentTimeMillis() + (limits.maxLifetime * 1000).toLong()
        }

        conn.connect(
            dialHost, dialPort, tls, serverName,
            allowInsecure, fingerprint, reality, realityPublicKey, realityShortID, realitySpiderX,
            alpn, ech, connected
        )

        return conn
    }

    // MARK: - KLXHTTPTransport implementation

    override fun start(
        host: String, port: Int, downloadHost: String?, downloadPort: Int,
        tls: Boolean, serverName: String?,
        allowInsecure: Boolean, fingerprint: String?,
        reality: Boolean, realityPublicKey: String?,
        realityShortID: String?, realitySpiderX: String?, alpn: String?,
        ech: Boolean, downstreamRequest: KLXHTTPRequest
    ) {
        synchronized(sharedLock) {
            if (closed) return
            // The TLS server name falls back to host when null or empty, and this name is also
            // part of the pool key.
            peerName = serverName?.takeIf { it.isNotEmpty() } ?: host
            this.downstreamRequest = downstreamRequest

            val xmuxLimits = KLXHTTPMuxLimits(
                config.xmuxMaxConcurrency,
                config.xmuxMaxConnections,
                config.xmuxMaxReuseTimes,
                config.xmuxMaxLifetimeSeconds
            )

            pooled = KLXHTTPMuxManager.limitsEnableMux(xmuxLimits)

            val linkServerName = peerName
            // Example: a null downloadHost and downloadPort 0 resolve to host:port, so
            // splitDownload stays false and one link carries both directions.
            val downLaneHost = downloadHost?.takeIf { it.isNotEmpty() } ?: host
            val downLanePort = if (downloadPort > 0) downloadPort else port
            // The download gets its own link when it goes to another endpoint.
            splitDownload = !(downLaneHost == host && downLanePort == port)

            val connector =
                { dialHost: String, dialPort: Int, allowSeedSocket: Boolean, isolated: Boolean, connected: (Boolean, Exception?) -> Unit ->
                    dialLink(
                        xmuxLimits, tls, linkServerName, allowInsecure, fingerprint,
                        reality, realityPublicKey, realityShortID, realitySpiderX, alpn, ech,
                        dialHost, dialPort, allowSeedSocket, isolated, connected
                    )
                }

            // Dials the primary endpoint, which may use the seed socket and is isolated exactly
            // when pooled.
            val dialStream = { connected: (Boolean, Exception?) -> Unit ->
                connector(host, port, true, pooled, connected)
            }

            if (splitDownload) {
                // The download link never takes the seed socket and is never pooled. Its result
                // flags readiness, and openDownstreamIfPossible waits for both links.
                downLink = connector(downLaneHost, downLanePort, false, false) { ok, err ->
                    synchronized(sharedLock) {
                        if (!closed) {
                            if (!ok) {
                                failWithError(err)
                            } else {
                                downLinkReady = true
                                openDownstreamIfPossible()
                            }
                        }
                    }
                }
                downLink?.addUser(downloadLinkUser)
            }

            // Without pooling, the primary link is dialed directly and this transport registers as
            // its user before it reports.
            if (!pooled) {
                val primary = dialStream { ok, err -> linkDidConnect(ok, err) }
                link = primary
                primary.addUser(this)
                return
            }

            val key = poolKey(host, port, tls, fingerprint, reality, linkServerName, routeKey, allowInsecure, realityPublicKey, realityShortID)
            muxKey = key
            // The acquire callback takes sharedLock itself; a failure goes through linkDidConnect
            // to failWithError.
            KLXHTTPMuxManager.acquireLink(key, xmuxLimits, dialStream) { acquired, err ->
                var unclaimed = acquired
                synchronized(sharedLock) {
                    if (!closed) {
                        if (acquired == null) {
                            linkDidConnect(false, err)
                        } else {
                            link = acquired
                            acquired.addUser(this)
                            linkDidConnect(true, null)
                        }
                        unclaimed = null
                    }
                }
                // The transport was closed before the link arrived, so hand it back to the pool.
                unclaimed?.let { KLXHTTPMuxManager.releaseLink(it, key) }
            }
        }
    }
}
