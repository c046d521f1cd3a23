/*
 * Tracks TCP connections arriving from the TUN device and pairs each one with a TUN-side socket, a
 * proxy socket and a tunnel handle, keyed by connection id and ordered by generation. onTcpOpen
 * creates the entry, onTcpData routes incoming bytes, and five close paths remove it: TUN close,
 * explicit close, close-all, tunnel callback and socket callback. When sniffing applies, opening
 * the tunnel is deferred until buffered bytes identify a protocol, the buffer grows too large or a
 * scheduled timeout fires. Both maps and every mutable Entry field are guarded by one lock.
 * Decisions are made under that lock, while socket delivery, tunnel opening and closing mostly
 * happen after it is released.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import com.CalreZa.KLNEKit.Tunnel.KLTunnelDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The manager passes itself as the tunnel delegate, so tunnelDidClosed calls come back to this
 * class.
 */
class KLTunTcpConnectionManager(
    private val bridge: KLTunTcpBridge,
    private val tunnelFactory: KLTunTcpTunnelFactory = KLTunTcpTunnelFactory { proxySocket, delegate ->
        val tunnel = KLTunnel(proxySocket, delegate)
        /**
         * In the default handle, open calls openTunnel and close calls close on the same KLTunnel.
         */
        KLTunTcpTunnelHandle(tunnel, { tunnel.openTunnel() }, { tunnel.close() })
    },
    private var sniffingEnabled: Boolean = false,
    private var sniffingTimeoutSeconds: Float = 0.1f,
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "KL.TUN.Sniffer").apply { isDaemon = true }
    }
) : KLTunnelDelegate {

    // The mutable fields below are read and written only while holding the manager's lock.
    class Entry(
        val metadata: KLTunTcpMetadata,
        val tunSocket: KLTunTcpSocket,
        val proxySocket: KLTunProxySocket,
        val tunnelHandle: KLTunTcpTunnelHandle
    ) {
        /**
         * While this is true, incoming bytes are appended to sniffBuffer instead of reaching the
         * TUN socket.
         */
        var sniffing: Boolean = false
        /**
         * This buffer grows by concatenation on each chunk, and sniffing stops waiting once it
         * reaches 8192 bytes.
         */
        var sniffBuffer: ByteArray = ByteArray(0)
        /**
         * This is cancelled and cleared by finishSniffLocked and removeEntryLocked.
         */
        var sniffTimeout: ScheduledFuture<*>? = null
        /**
         * This becomes true once the tunnel may be opened, and onTcpOpen re-reads it before
         * calling open.
         */
        var opened: Boolean = false
    }

    // This lock guards connections, tunnelToConnectionId, nextTunnelId and all Entry state.
    private val lock = Any()

    // The map holds at most one entry per connection id, namely the newest generation accepted by
    // onTcpOpen.
    private val connections = mutableMapOf<Long, Entry>()

    // This is a reverse lookup used by tunnelDidClosed, and it is only filled when the handle
    // exposes a non-null tunnel.
    private val tunnelToConnectionId = mutableMapOf<KLTunnel, Long>()

    // Returns a list built under the lock, so callers never iterate the live map.
    fun activeConnections(): List<KLTunTcpMetadata> {
        return synchronized(lock) {
            connections.values.map { it.metadata }
        }
    }

    val activeCount: Int
        get() = synchronized(lock) { connections.size }

    // Incremented only inside onTcpOpen's locked block, starting at 1.
    private var nextTunnelId = 1

    internal fun portHasServerSpeakingFirst(port: Int): Boolean {
        return KLTunDestinationResolver.portHasServerSpeakingFirst(port)
    }

    // Returns false when an entry with the same or a newer generation exists. For example, if
    // generation 3 is stored, an open with 3 is rejected, while an open with 4 replaces it.
    fun onTcpOpen(metadata: KLTunTcpMetadata): Boolean {
        var sniffed = false
        val tunnelHandle = synchronized(lock) {
            val existing = connections[metadata.connectionId]
            if (existing != null) {
                if (metadata.generation <= existing.metadata.generation) {
                    return false
                }
                // Removing the old entry first means that if the old socket's close callback runs
                // right away, it finds no entry for this id and does nothing.
                removeEntryLocked(metadata.connectionId, existing)
                existing.tunSocket.closeFromTun(
                    KLTunTcpConnectionReplacedException(metadata.connectionId)
                )
            }

            // The socket reports its own closure through onTunSocketClosed.
            val tunSocket = KLTunTcpSocket(metadata, bridge) { closedMetadata ->
                onTunSocketClosed(closedMetadata)
            }
            val proxySocket = KLTunProxySocket(tunSocket)
            proxySocket.tunnelId = nextTunnelId++
            val tunnelHandle = tunnelFactory.create(proxySocket, this)
            val entry = Entry(
                metadata = metadata,
                tunSocket = tunSocket,
                proxySocket = proxySocket,
                tunnelHandle = tunnelHandle
            )

            // On the sniff path, the tunnel is not opened here. The timer guarantees it opens even
            // if the client never sends data.
            if (shouldSniff(metadata)) {
                sniffed = true
                entry.sniffing = true
                entry.sniffTimeout = scheduleSniffTimeout(metadata.connectionId, metadata.generation)
            } else {
                entry.opened = true
            }

            connections[metadata.connectionId] = entry
            // Without a tunnel object, tunnelDidClosed can never find this entry.
            tunnelHandle.tunnel?.let { tunnel ->
                tunnelToConnectionId[tunnel] = metadata.connectionId
            }
            logCountLocked("+")
            tunnelHandle
        }
        if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
            KLLogManager.log(
                "TUN TCP manager open id=${metadata.connectionId} generation=${metadata.generation} " +
                    "${metadata.sourceHost}:${metadata.sourcePort} -> " +
                    "${metadata.destinationHost}:${metadata.destinationPort}",
                KLLogLevel.Developing,
                KLLogSection.TUNSocket
            )
        }
        // Re-check outside the first lock, because a close or a newer generation may have replaced
        // the entry meanwhile. A sniffed connection is never opened here, so the tunnel opens
        // from the sniff path instead.
        if (!sniffed && synchronized(lock) {
                connections[metadata.connectionId]?.takeIf { it.metadata.generation == metadata.generation }?.opened ?: false
            }) {
            // Opening happens outside the lock, so tunnel work does not block other connections.
            tunnelHandle.open()
        }
        return true
    }

    // Returns false when no entry exists for this exact generation, which drops data that belongs
    // to a replaced connection.
    fun onTcpData(connectionId: Long, generation: Long, data: ByteArray): Boolean {
        val entry = currentEntry(connectionId, generation) ?: return false
        // The sniffing flag is only a first check; handleSniffData re-checks it under the lock.
        if (synchronized(lock) { entry.sniffing }) {
            handleSniffData(entry, data)
        } else {
            entry.tunSocket.receiveFromTun(data)
        }
        return true
    }

    // Unlike onTcpOpen, this needs an exact generation match, so a stale close cannot tear down a
    // newer connection.
    fun onTcpClose(connectionId: Long, generation: Long, error: Exception? = null): Boolean {
        val entry = synchronized(lock) {
            val current = connections[connectionId] ?: return false
            if (current.metadata.generation != generation) return false
            removeEntryLocked(connectionId, current)
            current
        }
        if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
            KLLogManager.log(
                "TUN TCP manager close id=$connectionId generation=$generation error=${error?.message ?: ""}",
                KLLogLevel.Developing,
                KLLogSection.TUNSocket
            )
        }
        // The diagnostic is built lazily inside the lambda, and only when Warning passes the file
        // log level and a log section is enabled.
        if (error != null) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ closeDiagnostic(entry, error) }, KLLogLevel.Warning)
            }
        }
        // The entry is already removed, so the onTunSocketClosed callback from this call finds
        // nothing to do.
        entry.tunSocket.closeFromTun(error)
        entry.tunnelHandle.close()
        return true
    }

    // Closes whatever generation is stored for the id, with no error.
    fun closeConnection(connectionId: Long): Boolean {
        val entry = synchronized(lock) {
            val current = connections[connectionId] ?: return false
            removeEntryLocked(connectionId, current)
            current
        }
        entry.tunSocket.closeFromTun(null)
        entry.tunnelHandle.close()
        return true
    }

    // Clears both maps in one locked step without count logging, then closes each tunnel handle
    // outside the lock. TUN sockets are not closed here.
    fun closeAll() {
        val activeEntries = synchronized(lock) {
            val values = connections.values.toList()
            connections.clear()
            tunnelToConnectionId.clear()
            values
        }
        for (entry in activeEntries) {
            entry.tunnelHandle.close()
        }
    }

    // A null generation matches any stored generation.
    fun hasConnection(connectionId: Long, generation: Long? = null): Boolean {
        return synchronized(lock) {
            val entry = connections[connectionId] ?: return false
            generation == null || entry.metadata.generation == generation
        }
    }

    // Reached through the tunnel delegate. It removes the entry only if it still owns this exact
    // tunnel, and it neither closes the TUN socket nor the handle.
    override fun tunnelDidClosed(tunnel: KLTunnel) {
        val entry = synchronized(lock) {
            val connectionId = tunnelToConnectionId.remove(tunnel) ?: return
            val current = connections[connectionId] ?: return
            // Guards against a mapping that survived a replacement by a newer generation's tunnel.
            if (current.tunnelHandle.tunnel != tunnel) return
            removeEntryLocked(connectionId, current)
            current
        }
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ closeDiagnostic(entry, null) }, KLLogLevel.Developer)
        }
    }

    private fun currentEntry(connectionId: Long, generation: Long): Entry? {
        synchronized(lock) {
            return connections[connectionId]?.takeIf { it.metadata.generation == generation }
        }
    }

    // The caller must hold the lock. The count is logged only when the map really held the id, so
    // removing twice does not log twice.
    private fun removeEntryLocked(connectionId: Long, entry: Entry) {
        // A false argument lets a timeout task that is already running finish; that task then sees
        // the entry is gone and returns.
        entry.sniffTimeout?.cancel(false)
        entry.sniffTimeout = null
        val removed = connections.remove(connectionId) != null
        entry.tunnelHandle.tunnel?.let(tunnelToConnectionId::remove)
        if (removed) {
            logCountLocked("-")
        }
    }

    // The caller must hold the lock, because the lambda reads the live map size.
    private fun logCountLocked(direction: String) {
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[COUNT]: [$direction]${connections.count()}"
            }, KLLogLevel.Developer)
        }
    }

    // Session values take priority over record values, and any missing field falls back to
    // "unknown". The original destination is shown as fake, and the resolved IP is paired with the
    // same destination port.
    private fun closeDiagnostic(entry: Entry, error: Exception?): String {
        val tunnel = entry.tunnelHandle.tunnel
        val session = tunnel?.session
        val record = tunnel?.record
        val process = entry.metadata.processName ?: "unknown"
        val targetHost = session?.host ?: record?.host ?: "unknown"
        val targetIP = session?.ipAddress ?: record?.ipAddr ?: "unknown"
        val tunnelStatus = record?.status?.name ?: "unknown"
        val closeReason = record?.closeReason?.name ?: "unknown"
        val policy = record?.policyName ?: "unknown"
        val destinationId = entry.metadata.connectionId
        val generation = entry.metadata.generation
        val destinationHost = entry.metadata.destinationHost
        val destinationPort = entry.metadata.destinationPort
        val errorMessage = error?.message ?: ""
        return "TUN TCP close diagnostic id=$destinationId generation=$generation process=$process " +
            "fake=$destinationHost:$destinationPort target=$targetHost resolved=$targetIP:$destinationPort " +
            "status=$tunnelStatus closeReason=$closeReason policy=$policy error=$errorMessage"
    }

    // Called by the TUN socket when it closes. It only removes and logs; it does not close the
    // tunnel handle.
    private fun onTunSocketClosed(metadata: KLTunTcpMetadata) {
        val entry = synchronized(lock) {
            val current = connections[metadata.connectionId] ?: return
            if (current.metadata.generation != metadata.generation) return
            if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
                KLLogManager.log(
                    "TUN TCP manager socket closed id=${metadata.connectionId} generation=${metadata.generation}",
                    KLLogLevel.Developing,
                    KLLogSection.TUNSocket
                )
            }
            removeEntryLocked(metadata.connectionId, current)
            current
        }
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ closeDiagnostic(entry, null) }, KLLogLevel.Developer)
        }
    }

    // The decision is taken under the lock and carried out after release. For example, a 300-byte
    // chunk for which the sniffer returns needMore gives Wait, and so does a later chunk, until
    // the buffer reaches 8192 bytes. A null result opens at once with no sniffResult recorded.
    private fun handleSniffData(entry: Entry, data: ByteArray) {
        val action = synchronized(lock) {
            // A timeout may have ended sniffing between onTcpData's check and this point, so the
            // bytes go straight to the socket.
            if (!entry.sniffing) {
                SniffAction.Deliver(data)
            } else {
                entry.sniffBuffer += data
                val result = KLProtocolSniffer.sniffData(entry.sniffBuffer)
                // Keep buffering while the sniffer needs more bytes, up to 8 KiB
                if (result != null && result.needMore && entry.sniffBuffer.size < 8192) {
                    SniffAction.Wait
                } else {
                    if (result != null && !result.needMore) {
                        entry.proxySocket.sniffResult = result
                    }
                    finishSniffLocked(entry)
                    // The whole buffer is delivered, including the current chunk, so no earlier
                    // bytes are lost.
                    SniffAction.OpenAndDeliver(entry.sniffBuffer)
                }
            }
        }
        when (action) {
            SniffAction.Wait -> Unit
            is SniffAction.Deliver -> entry.tunSocket.receiveFromTun(action.data)
            is SniffAction.OpenAndDeliver -> {
                // The tunnel is opened before delivery, so the proxy side exists when the first
                // bytes arrive.
                entry.tunnelHandle.open()
                entry.tunSocket.receiveFromTun(action.data)
            }
        }
    }

    // Runs on the scheduler thread. It returns if the entry was replaced or closed, or if data
    // already finished sniffing.
    private fun onSniffTimeout(connectionId: Long, generation: Long) {
        val entry: Entry
        synchronized(lock) {
            entry = connections[connectionId] ?: return
            if (entry.metadata.generation != generation || !entry.sniffing) return
            finishSniffLocked(entry)
            // Buffered bytes are delivered before the lock is released, so data that arrives
            // after sniffing ends follows them.
            if (entry.sniffBuffer.isNotEmpty()) {
                // The buffer is delivered here, before the tunnel opens, which is the reverse of
                // the OpenAndDeliver order.
                entry.tunSocket.receiveFromTun(entry.sniffBuffer)
            }
        }
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[SNIFF] Timeout for ${entry.metadata.destinationHost}:${entry.metadata.destinationPort}"
            }, KLLogLevel.Developer)
        }
        entry.tunnelHandle.open()
    }

    // Sets opened so that onTcpOpen's re-check and the close paths see a consistent state.
    private fun finishSniffLocked(entry: Entry) {
        entry.sniffing = false
        entry.opened = true
        entry.sniffTimeout?.cancel(false)
        entry.sniffTimeout = null
    }

    private fun scheduleSniffTimeout(connectionId: Long, generation: Long): ScheduledFuture<*> {
        // For example, a value of -1 becomes 0, so the timeout task runs almost immediately.
        val timeoutSeconds = if (sniffingTimeoutSeconds < 0f) 0f else sniffingTimeoutSeconds
        val delayMs = (timeoutSeconds * 1000f).toLong()
        return scheduler.schedule(Runnable {
            onSniffTimeout(connectionId, generation)
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    // Sniffing is skipped when it is disabled, when the host is not an IP, when the host is a
    // reserved fake-DNS endpoint or when the port is server-speaks-first. A fake IP mapped to a
    // domain is sniffed only when the rules inspect detected protocols; any other IP is sniffed.
    private fun shouldSniff(metadata: KLTunTcpMetadata): Boolean {
        if (!sniffingEnabled) {
            return false
        }
        if (!KLUtils.isIP(metadata.destinationHost)) {
            return false
        }
        if (KLTunDestinationResolver.isReservedFakeDnsEndpoint(metadata.destinationHost)) {
            return false
        }
        if (portHasServerSpeakingFirst(metadata.destinationPort)) {
            return false
        }
        if (KLTunDestinationResolver.isTunIP(metadata.destinationHost)) {
            val domain = KLFakeDNSManager.domainOfFakeIP(metadata.destinationHost)
            if (!domain.isNullOrBlank()) {
                return KLRuleManager.rulesInspectDetectedProtocol()
            }
        }
        return true
    }

    // These outcomes carry the locked decision out of handleSniffData, so socket and tunnel calls
    // run without holding the lock.
    sealed class SniffAction {
        data object Wait : SniffAction()
        data class Deliver(val data: ByteArray) : SniffAction()
        data class OpenAndDeliver(val data: ByteArray) : SniffAction()
    }
}
