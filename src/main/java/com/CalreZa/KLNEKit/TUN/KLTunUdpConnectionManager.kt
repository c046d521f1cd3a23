/*
 * Tracks UDP flows read from the TUN interface, forwards outbound datagrams through a forwarder
 * and sends tunnel responses back to the right flow through the bridge. onUdpPacket either answers
 * requests to the fake DNS endpoint locally or resolves the destination, records a FlowEntry and
 * forwards the data. Under one lock, each entry is indexed by flow id, by several response keys
 * and by one ports-only fallback key, and didReceive tries those indexes in that order. start
 * makes this object the tunnel manager's delegate, keeping the previous one for unmatched
 * responses, and registers with the timer so idle flows expire; stop undoes both and clears every
 * map.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManagerDelegate

/**
 * Acts as both the tunnel delegate for incoming responses and the timer delegate for expiry;
 * timeProvider and forwarder can be injected so timing and sending can be driven without
 * KLTimerManager or KLUDPTunnelManager.
 */
class KLTunUdpConnectionManager(
    private val bridge: KLTunUdpBridge,
    private val forwarder: KLTunUdpForwarder = KLTunUdpForwarder { data, metadata, destination ->
        when (destination.source) {
            // DirectIp and Reserved destinations are sent to the IP address and port taken from
            // the packet itself.
            KLTunDestinationSource.DirectIp,
            KLTunDestinationSource.Reserved -> KLUDPTunnelManager.writeToHost(
                data,
                metadata.sourceHost,
                metadata.sourcePort,
                metadata.destinationHost,
                metadata.destinationPort,
            )
            // Domain destinations are sent by name, using destination.host with the packet's port,
            // so the tunnel side gets the domain instead of the address the app used.
            KLTunDestinationSource.Domain -> KLUDPTunnelManager.writeToDomain(
                data,
                metadata.sourceHost,
                metadata.sourcePort,
                destination.host,
                metadata.destinationPort,
            )
            // FakeDns and DnsRecord destinations go to metadata.destinationHost, the packet's
            // address, not to destination.host.
            KLTunDestinationSource.FakeDns,
            KLTunDestinationSource.DnsRecord -> KLUDPTunnelManager.writeToHost(
                data,
                metadata.sourceHost,
                metadata.sourcePort,
                metadata.destinationHost,
                metadata.destinationPort,
            )
        }
    },
    private val flowTimeoutSeconds: Float = DEFAULT_FLOW_TIMEOUT_SECONDS,
    private val timeProvider: () -> Float = { KLTimerManager.getTime() },
) : KLUDPTunnelManagerDelegate, KLTimerDelegate {
    // The key fields record exactly which index keys this entry was stored under, so removal can
    // undo them; lastActiveTime is only changed while lock is held.
    data class FlowEntry(
        val metadata: KLTunUdpMetadata,
        val destination: KLTunResolvedDestination,
        val responseKeys: Set<String>,
        val fallbackKey: String,
        var lastActiveTime: Float,
    )

    // Guards the three maps and previousDelegate; the maps are plain mutable maps and must not be
    // touched without it.
    private val lock = Any()
    // Owning map by flow id; the two index maps below may point at entries here, and a key can be
    // taken over by a later flow.
    private val flowEntries = mutableMapOf<Long, FlowEntry>()
    private val responseToFlow = mutableMapOf<String, FlowEntry>()
    // One key per flow that ignores the remote host, so a newer flow from the same local endpoint
    // to the same remote port takes the key over.
    private val fallbackToFlow = mutableMapOf<String, FlowEntry>()
    private var previousDelegate: KLUDPTunnelManagerDelegate? = null

    // Copies the metadata under the lock, so callers can iterate the list without holding it.
    fun activeFlows(): List<KLTunUdpMetadata> {
        return synchronized(this.lock) {
            this.flowEntries.values.map(FlowEntry::metadata)
        }
    }

    val activeCount: Int
        get() = synchronized(lock) { flowEntries.size }

    // toHost/toPort are the app's local endpoint and fromHost/fromPort the remote sender, which is
    // the reverse of the flow's metadata.
    override fun didReceive(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
    ) {
        // Exact match first, then by the domain mapped to the sender's IP, then by ports only.
        val entry = synchronized(lock) {
            responseToFlow[responseKey(
                host = toHost,
                port = toPort,
                remoteHost = fromHost,
                remotePort = fromPort,
            )] ?: KLDNSManager.domainForIP(fromHost)?.let { domain ->
                responseToFlow[responseKey(
                    host = toHost,
                    port = toPort,
                    remoteHost = domain,
                    remotePort = fromPort,
                )]
            } ?: fallbackToFlow[fallbackKey(
                host = toHost,
                port = toPort,
                fromPort = fromPort,
            )]
        }

        // Responses that match no flow go to the delegate that was installed before start; the
        // logging below only runs when there is none.
        if (entry == null) {
            val existingDelegate = synchronized(lock) { previousDelegate }
            if (existingDelegate != null) {
                existingDelegate.didReceive(
                    data = data,
                    fromHost = fromHost,
                    fromPort = fromPort,
                    toHost = toHost,
                    toPort = toPort,
                )
            } else {
                val warningLevel = KLLogLevel.Warning
                // The level and section check happens before the call, and the message is passed
                // as a lambda so the string is only formatted if it is used.
                if (warningLevel.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "TUN UDP response has no flow: $fromHost:$fromPort -> $toHost:$toPort" },
                        warningLevel,
                    )
                }
            }
            return
        }

        // The entry was found under an earlier lock hold. The identity check refreshes it only if
        // it is still the live entry for its id and has not been removed or replaced by
        // rememberFlow in the meantime.
        synchronized(lock) {
            if (flowEntries[entry.metadata.flowId] === entry) {
                entry.lastActiveTime = timeProvider()
            }
        }
        // Written outside the lock, with the remote endpoint as source, the local endpoint as
        // destination and the flow's IP version.
        bridge.writeUdp(
            entry.metadata.flowId,
            fromHost,
            fromPort,
            toHost,
            toPort,
            entry.metadata.ipVersion,
            data,
        )
        val infoLevel = KLLogLevel.Info
        if (infoLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "TUN UDP flow response flow=${entry.metadata.flowId} $fromHost:$fromPort -> $toHost:$toPort target=${entry.destination.host} bytes=${data.size}" },
                infoLevel,
            )
        }
    }

    // A flow expires only when idle for strictly more than the timeout: with 60s and
    // lastActiveTime 100, now 160 keeps it and 160.5 removes it. Returns how many flows were
    // removed.
    fun expireFlows(now: Float = timeProvider()): Int {
        val expiredEntries = synchronized(lock) {
            val expired = flowEntries.values.filter { entry ->
                now - entry.lastActiveTime > flowTimeoutSeconds
            }
            expired.forEach { entry ->
                flowEntries.remove(entry.metadata.flowId)
                removeEntryLocked(entry)
            }
            expired
        }
        return expiredEntries.size
    }

    // Runs through the KLTimerManager registration made in start.
    override fun onSecondPassed(now: Float) {
        expireFlows(now)
    }

    // Returns false only when the destination cannot be resolved; fake DNS requests and forwarded
    // packets both return true.
    fun onUdpPacket(metadata: KLTunUdpMetadata, data: ByteArray): Boolean {
        // Requests to the fake DNS endpoint are answered locally and never go to the forwarder.
        if (KLTunDestinationResolver.isFakeDnsEndpoint(metadata.destinationHost, metadata.destinationPort)) {
            if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
                KLLogManager.log(
                    "TUN fake DNS request flow=${metadata.flowId} ${metadata.sourceHost}:${metadata.sourcePort} -> ${metadata.destinationHost}:${metadata.destinationPort} bytes=${data.size}",
                    KLLogLevel.Developing,
                    KLLogSection.TUNSocket,
                )
            }
            // Recorded with the endpoint itself as a Reserved destination, so the request counts
            // in activeFlows and expires like other flows; the returned "new flow" flag is ignored
            // here.
            rememberFlow(
                metadata = metadata,
                destination = KLTunResolvedDestination(
                    host = metadata.destinationHost,
                    ipAddress = metadata.destinationHost,
                    source = KLTunDestinationSource.Reserved,
                ),
            )
            handleDnsPacket(
                metadata = metadata,
                data = data,
            )
            return true
        }

        if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
            KLLogManager.log(
                "TUN UDP resolving ${metadata.sourceHost}:${metadata.sourcePort} -> ${metadata.destinationHost}:${metadata.destinationPort}",
                KLLogLevel.Developing,
                KLLogSection.TUNSocket,
            )
        }
        // A null result drops the packet before any flow is recorded, so its later responses can
        // only reach the previous delegate.
        val destination = KLTunDestinationResolver.resolve(metadata.destinationHost)
        if (destination == null) {
            val warningLevel = KLLogLevel.Warning
            if (warningLevel.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "TUN UDP dropped due to unmapped fake ip: ${metadata.destinationHost}" },
                    warningLevel,
                )
            }
            return false
        }
        // rememberFlow returns true only for the first packet of a flow id, so "flow open" is
        // logged once. Later packets still re-register the flow and refresh lastActiveTime.
        if (rememberFlow(metadata, destination)) {
            val infoLevel = KLLogLevel.Info
            if (infoLevel.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "TUN UDP flow open flow=${metadata.flowId} ${metadata.sourceHost}:${metadata.sourcePort} -> ${metadata.destinationHost}:${metadata.destinationPort} target=${destination.host} resolved=${destination.ipAddress ?: "unknown"}" },
                    infoLevel,
                )
            }
        }
        // Forwarding comes after registration, so a response that arrives quickly can already find
        // its entry.
        forwarder.forward(data, metadata, destination)
        return true
    }

    // Returns false if the id is unknown; otherwise the flow's index keys go the same way as in
    // expiry.
    fun removeFlow(flowId: Long): Boolean {
        return synchronized(lock) {
            val entry = flowEntries.remove(flowId)
            if (entry == null) {
                return@synchronized false
            }
            removeEntryLocked(entry)
            true
        }
    }

    // The identity check keeps a second start from saving this object as its own previous
    // delegate, which would make unmatched responses loop back into didReceive.
    fun start() {
        synchronized(this.lock) {
            if (KLUDPTunnelManager.delegate !== this) {
                this.previousDelegate = KLUDPTunnelManager.delegate
                KLUDPTunnelManager.delegate = this
            }
        }
        KLTimerManager.register(this)
    }

    // The previous delegate is restored only if this object is still installed, so a delegate set
    // later by someone else is left alone. All flows are discarded.
    fun stop() {
        KLTimerManager.unregister(this)
        synchronized(this.lock) {
            if (KLUDPTunnelManager.delegate === this) {
                KLUDPTunnelManager.delegate = this.previousDelegate
            }
            this.previousDelegate = null
            this.clearLocked()
        }
    }

    private fun clearLocked() {
        flowEntries.clear()
        responseToFlow.clear()
        fallbackToFlow.clear()
    }

    private fun fallbackKey(host: String, port: Int, fromPort: Int): String {
        return "$host:$port<-$fromPort"
    }

    // A fake record is answered at once. Otherwise KLDNSManager.query runs the request and its
    // callback writes the reply back through the same flow.
    private fun handleDnsPacket(metadata: KLTunUdpMetadata, data: ByteArray) {
        val fakeResponse = KLFakeDNSManager.fakeDNSRecordForDNSRequest(data)
        if (fakeResponse != null) {
            if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
                KLLogManager.log(
                    "TUN fake DNS response flow=${metadata.flowId} ${metadata.destinationHost}:${metadata.destinationPort} -> ${metadata.sourceHost}:${metadata.sourcePort} bytes=${fakeResponse.size}",
                    KLLogLevel.Developing,
                    KLLogSection.TUNSocket,
                )
            }
            writeDnsResponse(metadata, fakeResponse)
            return
        }

        if (KLLogManager.shouldLog(KLLogLevel.Developing, KLLogSection.TUNSocket)) {
            KLLogManager.log(
                "TUN DNS request fallback to KLDNSManager flow=${metadata.flowId} ${metadata.destinationHost}:${metadata.destinationPort}",
                KLLogLevel.Developing,
                KLLogSection.TUNSocket,
            )
        }
        KLDNSManager.query(
            data,
            metadata.sourceHost,
            metadata.sourcePort,
        ) { response ->
            writeDnsResponse(metadata, response)
        }
    }

    // The entry is built outside the lock. Under the lock, an existing entry with the same id is
    // replaced after its keys are removed, so keys for an old destination do not linger. Keys
    // shared with other flows go to the newest writer.
    private fun rememberFlow(metadata: KLTunUdpMetadata, destination: KLTunResolvedDestination): Boolean {
        val entry = FlowEntry(
            metadata = metadata,
            destination = destination,
            responseKeys = responseKeys(metadata, destination),
            fallbackKey = fallbackKey(
                host = metadata.sourceHost,
                port = metadata.sourcePort,
                fromPort = metadata.destinationPort,
            ),
            lastActiveTime = timeProvider(),
        )

        return synchronized(lock) {
            val inserted = !flowEntries.containsKey(metadata.flowId)
            flowEntries.remove(metadata.flowId)?.let(::removeEntryLocked)
            flowEntries[metadata.flowId] = entry
            entry.responseKeys.forEach { key ->
                responseToFlow[key] = entry
            }
            fallbackToFlow[entry.fallbackKey] = entry
            inserted
        }
    }

    // The caller must hold lock and remove the entry from flowEntries itself. The identity checks
    // keep an older flow from deleting keys that a newer flow now owns.
    private fun removeEntryLocked(entry: FlowEntry) {
        entry.responseKeys.forEach { key ->
            if (responseToFlow[key] === entry) {
                responseToFlow.remove(key)
            }
        }
        if (fallbackToFlow[entry.fallbackKey] === entry) {
            fallbackToFlow.remove(entry.fallbackKey)
        }
    }

    // Format "localHost:localPort<-remoteHost:remotePort"; remoteHost may be an IP or a domain.
    private fun responseKey(
        host: String,
        port: Int,
        remoteHost: String,
        remotePort: Int,
    ): String {
        return "$host:$port<-$remoteHost:$remotePort"
    }

    private fun responseKeys(
        metadata: KLTunUdpMetadata,
        destination: KLTunResolvedDestination,
    ): Set<String> {
        return buildSet {
            add(
                responseKey(
                    host = metadata.sourceHost,
                    port = metadata.sourcePort,
                    remoteHost = metadata.destinationHost,
                    remotePort = metadata.destinationPort,
                ),
            )
            add(
                responseKey(
                    host = metadata.sourceHost,
                    port = metadata.sourcePort,
                    remoteHost = destination.host,
                    remotePort = metadata.destinationPort,
                ),
            )
            destination.ipAddress?.let { resolvedIp ->
                add(
                    responseKey(
                        host = metadata.sourceHost,
                        port = metadata.sourcePort,
                        remoteHost = resolvedIp,
                        remotePort = metadata.destinationPort,
                    ),
                )
            }
        }
    }

    // Source and destination are swapped, so the reply appears to come from the DNS endpoint the
    // app queried.
    private fun writeDnsResponse(metadata: KLTunUdpMetadata, data: ByteArray) {
        bridge.writeUdp(
            metadata.flowId,
            metadata.destinationHost,
            metadata.destinationPort,
            metadata.sourceHost,
            metadata.sourcePort,
            metadata.ipVersion,
            data,
        )
    }

    companion object {
        /**
         * Used when no flowTimeoutSeconds is passed to the constructor.
         */
        private const val DEFAULT_FLOW_TIMEOUT_SECONDS = 60f
    }
}
