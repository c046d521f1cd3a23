package com.CalreZa.KLNEKit.TUN.TCP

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
import com.CalreZa.KLNEKit.TUN.KLProtocolSniffResult
import com.CalreZa.KLNEKit.TUN.KLTunDestinationResolver
import com.CalreZa.KLNEKit.TUN.KLTunDestinationSource
import com.CalreZa.KLNEKit.TUN.KLTunLocalDNSTCPHandler
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.concurrent.atomic.AtomicLong

/**
 * Proxy socket for a TCP flow the TUN backend (lwIP or the Kotlin stack) accepted: the flow's
 * counterpart of [com.CalreZa.KLNEKit.TUN.KLTunProxySocket]. Reads from the app are held until an
 * adapter is attached, unless the flow is DNS answered in-process. Bytes from the remote may run
 * ahead of the app's acknowledgements up to [DOWNLOAD_READ_AHEAD_BYTES].
 */
class KLTCPProxySocket(
    val tunSocket: KLTUNTCPSocket,
    val context: KLTUNTCPSocketContext = tunSocket.context,
    record: KLProxySocketRecord = KLProxySocketRecord(KLProxySocketRecordType.TCP),
    private val maxPendingBytes: Int = DEFAULT_MAX_PENDING_BYTES,
) : KLProxySocket(tunSocket, SERVER_HOST, SERVER_PORT, record) {
    companion object {
        private const val SERVER_HOST = "TUN"
        private const val SERVER_PORT = 0
        private const val DEFAULT_MAX_PENDING_BYTES = 1024 * 1024
        const val DOWNLOAD_READ_AHEAD_BYTES = 256 * 1024L
    }

    /** Read in openSocket only, so it must be set before the socket opens. */
    @Volatile
    var sniffResult: KLProtocolSniffResult? = null

    private val stateLock = Any()
    private var forwarding = false
    private var stopped = false
    private val pendingReads = ArrayDeque<ByteArray>()
    private var pendingReadBytes = 0
    private val readAheadBytes = AtomicLong(0)

    @Volatile
    private var localDNSHandler: KLTunLocalDNSTCPHandler? = null

    /**
     * Takes [length] bytes from the remote into the read-ahead while they fit; the tunnel then
     * reads the remote again before the app acknowledged them.
     */
    fun reserveDownloadReadAhead(length: Int): Boolean {
        if (length <= 0 || isCancelled) return false
        while (true) {
            val current = readAheadBytes.get()
            if (current + length > DOWNLOAD_READ_AHEAD_BYTES) return false
            if (readAheadBytes.compareAndSet(current, current + length)) return true
        }
    }

    /**
     * The remote closed first: bytes it sent that still wait in the read-ahead go to the app
     * before the flow closes. True when such a drain was started.
     */
    fun remoteDidDisconnectBeforeTunnelClose(): Boolean {
        if (isCancelled || tunSocket.isClosed || readAheadBytes.get() <= 0L) return false
        disconnect()
        return true
    }

    override fun disconnect() {
        localDNSHandler?.close()
        synchronized(stateLock) {
            stopped = true
            pendingReads.clear()
            pendingReadBytes = 0
        }
        super.disconnect()
    }

    override fun openSocket() {
        super.openSocket()
        if (isCancelled) return
        val source = "${context.sourceHost}:${context.sourcePort}"
        val destinationHost = context.destinationHost
        val destinationPort = context.destinationPort
        if (KLTunDestinationResolver.isRejectedFakeDnsTcpEndpoint(destinationHost, destinationPort)) {
            log(KLLogLevel.Warning) { "TUN TCP rejected fake DNS TLS endpoint: $destinationHost:$destinationPort" }
            disconnect()
            return
        }
        record.type = KLProxySocketRecordType.TCP
        record.processName = context.processName ?: source
        record.processPath = context.processPath
        record.fromHost = context.sourceHost
        record.fromPort = context.sourcePort
        // DNS over TCP aimed at the tunnel is answered in-process instead of being proxied.
        if (KLTunDestinationResolver.isLocallyAnsweredDnsTcpEndpoint(destinationHost, destinationPort)) {
            val dnsSession = newSession().apply {
                host = destinationHost
                ipAddress = destinationHost
                ipAddressFromDestination = true
                oriIsIP = true
                answeredLocally = true
            }
            session = dnsSession
            record.path = "$destinationHost:$destinationPort"
            record.host = destinationHost
            record.port = destinationPort
            localDNSHandler = KLTunLocalDNSTCPHandler(
                destinationHost,
                destinationPort,
                context.sourceHost,
                context.sourcePort,
                maxPendingBytes,
                { write(it, null) },
                ::disconnect,
                KLDNSManager::query,
            )
            delegate?.didReceive(dnsSession, this)
            return
        }
        // A fake-IP domain wins over the sniffed name; a sniffed IP literal is ignored.
        val sniffedHost = sniffResult?.hostname?.takeIf { it.isNotBlank() }
        val fakeHost = if (KLTunDestinationResolver.isTunIP(destinationHost) &&
            !KLTunDestinationResolver.isReservedFakeDnsEndpoint(destinationHost)
        ) {
            KLFakeDNSManager.domainOfFakeIP(destinationHost)?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        val sniffedEffectiveHost = sniffedHost?.takeIf { fakeHost == null && !KLUtils.isIP(it) }
        val destination = if (sniffedEffectiveHost == null) KLTunDestinationResolver.resolve(destinationHost) else null
        if (sniffedEffectiveHost == null && destination == null) {
            log(KLLogLevel.Warning) { "TUN TCP disconnect due to unmapped fake ip: $destinationHost" }
            disconnect()
            return
        }
        val originalHost = sniffedEffectiveHost ?: destination!!.host
        // With a sniffed name the real destination IP is kept unless it is a TUN address.
        val address = if (sniffedEffectiveHost != null && KLUtils.isIP(destinationHost) &&
            !KLTunDestinationResolver.isTunIP(destinationHost)
        ) {
            destinationHost
        } else {
            destination?.ipAddress
        }
        val flowSession = newSession().apply {
            host = originalHost
            hostFromReverseDNS = sniffedEffectiveHost == null && destination?.source == KLTunDestinationSource.DnsRecord
            ipAddress = address
            ipAddressFromDestination = address != null
            oriIsIP = sniffedEffectiveHost == null && destination?.oriIsIP == true
            detectedProtocol = sniffResult?.protocol?.takeIf { it.isNotBlank() }
            if (fakeHost != null) {
                dnsSource = "fake"
                dnsCacheHit = true
            }
        }
        session = flowSession
        record.path = "$originalHost:$destinationPort"
        record.host = originalHost
        record.port = destinationPort
        delegate?.didReceive(flowSession, this)
    }

    private fun newSession(): KLConnectSession = KLConnectSession().apply {
        transport = KLSessionTransport.TCP
        inboundType = "TUN"
        processName = context.processName
        processPath = context.processPath
        srcIP = context.sourceHost
        srcPort = context.sourcePort
        requestHost = context.destinationHost
        port = context.destinationPort
        dnsRecordType = KLUtils.dnsRecordTypeForAddress(context.destinationHost)
    }

    override fun respondTo(adapterSocket: KLAdapterSocket) {
        super.respondTo(adapterSocket)
        if (isCancelled) return
        synchronized(stateLock) { forwarding = true }
        delegate?.didBecomeReadyToForward(this)
        // Reads held while the adapter was chosen go out first, in their order.
        while (true) {
            val data = synchronized(stateLock) {
                if (stopped || pendingReads.isEmpty()) null
                else pendingReads.removeFirst().also { pendingReadBytes -= it.size }
            } ?: break
            delegate?.didRead(data, this)
        }
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        localDNSHandler?.close()
        super.tcpSocketDidClose(socket, e)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        localDNSHandler?.let {
            it.consume(data)
            return
        }
        val held = synchronized(stateLock) {
            if (forwarding) {
                false
            } else {
                if (data.isNotEmpty()) {
                    if (pendingReadBytes + data.size > maxPendingBytes) {
                        null
                    } else {
                        pendingReads.addLast(data)
                        pendingReadBytes += data.size
                        true
                    }
                } else {
                    true
                }
            }
        }
        when (held) {
            null -> {
                log(KLLogLevel.Warning) { "TUN TCP disconnect due to pending buffer overflow: ${context.sourceHost}:${context.sourcePort}" }
                disconnect()
            }
            // Held until forwarding starts; the tunnel asks for the next read after it.
            true -> Unit
            false -> {
                delegate?.didRead(data, this)
                if (shouldDump && data.isNotEmpty()) record.hasSend = true
            }
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        // Written bytes leave the read-ahead.
        readAheadBytes.updateAndGet { (it - length).coerceAtLeast(0L) }
        // Local DNS replies, written before forwarding, are not reported to the delegate.
        if (synchronized(stateLock) { forwarding }) delegate?.didWrite(null, this)
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (isCancelled) return
        socket?.write(data, tag)
        if (shouldDump && data.isNotEmpty() && synchronized(stateLock) { forwarding }) record.hasReceive = true
    }

    private fun log(level: KLLogLevel, message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller(message, level)
        }
    }
}
