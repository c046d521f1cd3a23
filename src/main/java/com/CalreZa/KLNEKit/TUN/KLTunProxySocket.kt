/*
 * Turns a TCP flow captured from the TUN device into a proxy session and relays its bytes once an
 * adapter is attached. openSocket runs first. It either rejects the destination, hands a
 * DNS-over-TCP flow to a local handler, or picks a host from the fake-DNS mapping, the sniff
 * result or the destination resolver. It then fills the session and record and passes them to the
 * delegate through didReceive. Reads from the app queue up until respondTo switches the status to
 * Forwarding and flushes them in order. disconnect stops forwarding, drops the queue and closes
 * the local DNS handler.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Record.KLProxySocketRecordType
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPSocketContext
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.concurrent.atomic.AtomicLong

/**
 * Proxy socket for a TCP flow captured from the TUN device: a flow of the TUN runtime
 * ([KLTunTcpSocket]) or one a TCP backend accepted ([com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPSocket]).
 * Reads from the app are held until an adapter is attached, unless the flow is DNS answered
 * in-process. Bytes from the remote may run ahead of the app's acknowledgements up to
 * [DOWNLOAD_READ_AHEAD_BYTES].
 */
class KLTunProxySocket(
    val tunSocket: KLTCPBaseSocket,
    val context: KLTUNTCPSocketContext,
    record: KLProxySocketRecord = KLProxySocketRecord(KLProxySocketRecordType.TCP),
    private val maxPendingBytes: Int = DEFAULT_MAX_PENDING_BYTES,
    private val askDNSManager: (ByteArray, String, Int, (ByteArray) -> Unit) -> Unit = KLDNSManager::query,
) : KLProxySocket(
    tunSocket,
    SERVER_HOST,
    SERVER_PORT,
    record,
) {
    /**
     * Builds the context from the runtime flow's metadata, copying the four endpoint fields and
     * processName.
     */
    constructor(tunSocket: KLTunTcpSocket) : this(
        tunSocket,
        tunSocket.metadata.let {
            KLTUNTCPSocketContext(it.sourceHost, it.sourcePort, it.destinationHost, it.destinationPort, processName = it.processName)
        },
    )

    companion object {
        // Fixed host and port handed to the base class; the flow's real endpoints are read from
        // context.
        private const val SERVER_HOST = "TUN"
        private const val SERVER_PORT = 0
        // 1 MiB (1048576 bytes) cap, applied both to queued app reads and to the local DNS
        // handler.
        private const val DEFAULT_MAX_PENDING_BYTES = 1024 * 1024
        // 256 KiB, that is 262144 bytes.
        const val DOWNLOAD_READ_AHEAD_BYTES = 256 * 1024L
    }

    /** The runtime's connection id, else the flow's source. */
    private val connectionId: String = (tunSocket as? KLTunTcpSocket)?.metadata?.connectionId?.toString()
        ?: "${context.sourceHost}:${context.sourcePort}"

    /**
     * Starts as WaitingSession, becomes Forwarding in respondTo and Stopped in disconnect; only
     * Forwarding lets app reads reach the delegate.
     */
    enum class ForwardingStatus {
        WaitingSession,
        Forwarding,
        Stopped,
    }

    /**
     * Read in openSocket, so it only affects host choice when set before that call.
     */
    var sniffResult: KLProtocolSniffResult? = null
    private var forwardingStatus = ForwardingStatus.WaitingSession
    /**
     * FIFO of app reads held before forwarding; pendingReadBytes is kept equal to the sum of their
     * sizes by buffer, flush and clear.
     */
    private val pendingReads = ArrayDeque<ByteArray>()
    private var pendingReadBytes = 0
    @Volatile
    private var localDNSHandler: KLTunLocalDNSTCPHandler? = null
    /**
     * Bytes reserved through reserveDownloadReadAhead and released by tcpSocketDidWrite, changed
     * only by atomic operations.
     */
    private val readAheadBytes = AtomicLong(0)

    /**
     * Takes [length] bytes from the remote into the read-ahead while they fit; the tunnel then
     * reads the remote again before the app acknowledged them.
     */
    fun reserveDownloadReadAhead(length: Int): Boolean {
        // A zero or negative length, or a cancelled socket, reserves nothing.
        if (length <= 0 || isCancelled) return false
        while (true) {
            val current = readAheadBytes.get()
            // Compare-and-set loop that retries if another reservation changed the count. With
            // 200000 reserved, 70000 more would make 270000, which is over 262144, so it fails;
            // 60000 more fits at 260000.
            if (current + length > DOWNLOAD_READ_AHEAD_BYTES) return false
            if (readAheadBytes.compareAndSet(current, current + length)) return true
        }
    }

    /**
     * The remote closed first: bytes it sent that still wait in the read-ahead go to the app
     * before the flow closes. True when such a drain was started.
     */
    fun remoteDidDisconnectBeforeTunnelClose(): Boolean {
        // Nothing in the read-ahead, or a flow already cancelled or closed, returns false so the
        // caller closes it itself.
        if (isCancelled || tunSocket.isClosed || readAheadBytes.get() <= 0L) return false
        disconnect()
        return true
    }

    private fun bufferPendingRead(data: ByteArray) {
        if (data.isEmpty()) return
        // The cap itself may be reached but not passed. With 1000000 queued, a 60000-byte read
        // would make 1060000 > 1048576, so the flow is disconnected and that read is dropped.
        if (pendingReadBytes + data.size > maxPendingBytes) {
            val level = KLLogLevel.Warning
            // Logs only when Warning is within the file log level and some log section is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "TUN TCP disconnect due to pending buffer overflow: ${connectionId}" },
                    level,
                )
            }
            disconnect()
            return
        }
        pendingReads.addLast(data)
        pendingReadBytes += data.size
    }

    private fun clearPendingReads() {
        pendingReads.clear()
        pendingReadBytes = 0
    }

    private fun flushPendingReads() {
        // Status is checked on every pass, so a disconnect during a didRead ends the flush;
        // disconnect has already emptied the queue.
        while (forwardingStatus == ForwardingStatus.Forwarding && pendingReads.isNotEmpty()) {
            val data = pendingReads.removeFirst()
            // Count is reduced before forwarding so it matches the queue even if forwarding
            // re-enters this socket.
            pendingReadBytes -= data.size
            forwardRead(data)
        }
    }

    private fun forwardRead(data: ByteArray) {
        delegate?.didRead(data, this)
        // Marks that app-to-remote data was seen, only when dumping is on.
        if (shouldDump && data.isNotEmpty()) {
            record.hasSend = true
        }
    }

    override fun disconnect() {
        // Stops the DNS handler and forwarding and drops queued reads before the base class tears
        // the socket down.
        localDNSHandler?.close()
        forwardingStatus = ForwardingStatus.Stopped
        clearPendingReads()
        super.disconnect()
    }

    override fun openSocket() {
        super.openSocket()
        // The base open may have cancelled the socket; in that case no session is built.
        if (isCancelled) {
            return
        }
        val metadata = context
        if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
            KLLogManager.log(
                "TUN TCP resolving ${metadata.sourceHost}:${metadata.sourcePort} -> ${metadata.destinationHost}:${metadata.destinationPort}",
                KLLogLevel.Developing,
                KLLogSection.TUNSocket,
            )
        }
        // Such endpoints are closed at once, with no session sent to the delegate.
        if (KLTunDestinationResolver.isRejectedFakeDnsTcpEndpoint(metadata.destinationHost, metadata.destinationPort)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "TUN TCP rejected fake DNS TLS endpoint: ${metadata.destinationHost}:${metadata.destinationPort}" },
                    level,
                )
            }
            disconnect()
            return
        }
        // DNS over TCP aimed at the tunnel is answered in-process instead of being proxied
        if (KLTunDestinationResolver.isLocallyAnsweredDnsTcpEndpoint(metadata.destinationHost, metadata.destinationPort)) {
            // Every destination field is the tunnel address itself, and answeredLocally marks that
            // no upstream connection is meant.
            session = KLConnectSession().apply {
                transport = KLSessionTransport.TCP
                this.inboundType = "TUN"
                processName = metadata.processName
                processPath = metadata.processPath

                srcIP = metadata.sourceHost
                srcPort = metadata.sourcePort
                requestHost = metadata.destinationHost
                host = metadata.destinationHost
                ipAddress = metadata.destinationHost
                ipAddressFromDestination = true
                port = metadata.destinationPort
                oriIsIP = true
                dnsRecordType = KLUtils.dnsRecordTypeForAddress(metadata.destinationHost)
                answeredLocally = true
            }
            record.type = KLProxySocketRecordType.TCP
            record.processName = metadata.processName ?: "${metadata.sourceHost}:${metadata.sourcePort}"
            record.processPath = metadata.processPath
            record.fromHost = metadata.sourceHost
            record.fromPort = metadata.sourcePort
            record.path = "${metadata.destinationHost}:${metadata.destinationPort}"
            record.host = metadata.destinationHost
            record.port = metadata.destinationPort
            // Replies go back through write with a null tag, and the handler can close the flow
            // through disconnect.
            localDNSHandler = KLTunLocalDNSTCPHandler(
                metadata.destinationHost,
                metadata.destinationPort,
                metadata.sourceHost,
                metadata.sourcePort,
                maxPendingBytes,
                { write(it, null) },
                ::disconnect,
                askDNSManager,
            )
            // The delegate gets this session just as it does for proxied flows.
            delegate?.didReceive(session!!, this)
            return
        }
        // Blank hostnames count as absent. Only a TUN address outside the reserved fake-DNS
        // endpoints is looked up in the fake-IP table.
        val sniffedHost = sniffResult?.hostname?.takeIf { !it.isBlank() }
        val fakeDomain = if (KLTunDestinationResolver.isTunIP(metadata.destinationHost)
            && !KLTunDestinationResolver.isReservedFakeDnsEndpoint(metadata.destinationHost)) {
            KLFakeDNSManager.domainOfFakeIP(metadata.destinationHost)
        } else null
        val fakeHost = fakeDomain?.takeIf { !it.isBlank() }
        // A fake-IP domain takes precedence over a sniffed name, and a sniffed name that is itself
        // an IP literal is ignored.
        val sniffedEffectiveHost = sniffedHost?.takeIf { fakeHost == null && !KLUtils.isIP(it) }
        // The resolver is consulted only when no sniffed name is used.
        val dest = if (sniffedEffectiveHost == null) KLTunDestinationResolver.resolve(metadata.destinationHost) else null
        // With neither a usable sniffed name nor a resolved destination, the flow is closed.
        if (sniffedEffectiveHost == null && dest == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "TUN TCP disconnect due to unmapped fake ip: ${metadata.destinationHost}" },
                    level,
                )
            }
            disconnect()
            return
        }
        // dest is non-null here because the branch above returned when both were null.
        val originalHostField: String = sniffedEffectiveHost ?: dest!!.host

        // With a sniffed name, the real destination IP is kept only when it is not a TUN address;
        // a sniffed name over a TUN address leaves ipAddress null, since dest was never resolved.
        val ipAddressField: String? = if (sniffedEffectiveHost != null
            && KLUtils.isIP(metadata.destinationHost)
            && !KLTunDestinationResolver.isTunIP(metadata.destinationHost)) {
            metadata.destinationHost
        } else dest?.ipAddress

        session = KLConnectSession().apply {
            transport = KLSessionTransport.TCP
            inboundType = KLConnectSession.INBOUND_TYPE_TUN
            processName = metadata.processName
            processPath = metadata.processPath

            srcIP = metadata.sourceHost
            srcPort = metadata.sourcePort
            requestHost = metadata.destinationHost
            host = originalHostField
            // True only when the resolver's host came from a DNS record and no sniffed name
            // replaced it.
            hostFromReverseDNS = sniffedEffectiveHost == null
                && dest?.source == KLTunDestinationSource.DnsRecord
            ipAddress = ipAddressField
            ipAddressFromDestination = ipAddressField != null
            port = metadata.destinationPort
            // Set only when the resolved destination is an IP and no sniffed name replaced it.
            oriIsIP = sniffedEffectiveHost == null && dest?.oriIsIP == true
            dnsRecordType = KLUtils.dnsRecordTypeForAddress(metadata.destinationHost)
            detectedProtocol = sniffResult?.protocol?.takeIf { !it.isBlank() }

            // A fake-IP mapping counts as a DNS cache hit from the fake source.
            if (fakeHost != null) {
                dnsSource = "fake"
                dnsCacheHit = true
            }
        }

        record.type = KLProxySocketRecordType.TCP
        record.processName = metadata.processName ?: "${metadata.sourceHost}:${metadata.sourcePort}"
        record.processPath = metadata.processPath
        record.fromHost = metadata.sourceHost
        record.fromPort = metadata.sourcePort
        // Path uses the chosen host, not the raw destination address.
        record.path = "$originalHostField:${metadata.destinationPort}"
        record.host = originalHostField
        record.port = metadata.destinationPort
        delegate?.didReceive(session!!, this)
    }

    override fun respondTo(adapterSocket: KLAdapterSocket) {
        super.respondTo(adapterSocket)
        // Base handling may cancel the socket; then status stays as it was and nothing is flushed.
        if (isCancelled) {
            return
        }
        forwardingStatus = ForwardingStatus.Forwarding
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority
            && KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "TUN proxy forwarding START connId=${connectionId} pending=$pendingReadBytes" },
                level,
            )
        }
        // The delegate is told first, so queued reads reach it only after it knows forwarding
        // began, in arrival order.
        delegate?.didBecomeReadyToForward(this)
        flushPendingReads()
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        // Stops the local DNS handler before the base close handling runs.
        localDNSHandler?.close()
        super.tcpSocketDidClose(socket, e)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        // A locally answered DNS flow never forwards or queues reads.
        localDNSHandler?.let {
            it.consume(data)
            return
        }
        // Reads arriving before Forwarding are queued, subject to the maxPendingBytes cap.
        if (forwardingStatus != ForwardingStatus.Forwarding) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "TUN proxy read BUFFERED connId=${connectionId} status=$forwardingStatus len=${data.size} pending=$pendingReadBytes" },
                    level,
                )
            }
            bufferPendingRead(data)
            return
        }
        forwardRead(data)
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        // Written bytes leave the read-ahead.
        readAheadBytes.updateAndGet { (it - length).coerceAtLeast(0L) }
        // Write completions reach the delegate only while forwarding, so local DNS replies are not
        // reported.
        if (forwardingStatus == ForwardingStatus.Forwarding) {
            delegate?.didWrite(null, this)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (isCancelled) {
            return
        }
        socket?.write(data, tag)
        // Marks that remote-to-app data was seen, only while forwarding and dumping.
        if (forwardingStatus == ForwardingStatus.Forwarding && shouldDump && data.isNotEmpty()) {
            record.hasReceive = true
        }
    }
}
