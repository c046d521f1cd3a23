/*
 * Routes UDP datagrams from the TUN and SOCKS5 inbounds to outbound UDP adapters, and hands
 * replies back to the matching delegate. A datagram enters through writeToDomain or writeToHost
 * and becomes a KLConnectSession. A factory is then chosen by outbound mode and rules, pinned per
 * flow to a leaf member, and given an adapter asynchronously. A domain that still needs an address
 * waits in a bounded per-host queue behind a single DNS query. QUIC Initials to a bare IP may be
 * held briefly so the ClientHello server name can be sniffed. Per-flow caches each sit behind
 * their own lock and expire in onSecondPassed, while closeAll clears them and bumps a generation
 * so late async completions are ignored.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectFamilyAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectMode
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterDelegate
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLDNSRecordType
import com.CalreZa.KLNEKit.DNS.KLDNSUpstreamRole
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Record.KLUDPTunnelCloseReason
import com.CalreZa.KLNEKit.Record.KLUDPTunnelRecord
import com.CalreZa.KLNEKit.Record.KLUDPTunnelStatus
import com.CalreZa.KLNEKit.TUN.KLProtocolSniffer
import com.CalreZa.KLNEKit.TUN.KLQUICClientHelloAssembler
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements KLTimerDelegate so that onSecondPassed can expire idle state once start has
 * registered it, and KLUDPAdapterDelegate so that didReceive can route replies by their
 * client-side address.
 */
object KLUDPTunnelManager : KLTimerDelegate, KLUDPAdapterDelegate {
    /**
     * The leaf factory a flow resolved to under one policy, and the group factories walked to
     * reach it. On a cache hit each group is told noteFlowUse. lastUsed is timer time and is
     * compared with FLOW_MEMBER_IDLE_SECONDS both on lookup and in onSecondPassed.
     */
    class FlowMember constructor(
        val `leaf`: KLAdapterFactory,
        val `groups`: List<KLAdapterFactory>,
        var `lastUsed`: Float
    )

    /**
     * Per-flow sent and received byte totals, keyed by flowKey. lastUsed is refreshed on every
     * count, and the entry expires after FLOW_MEMBER_IDLE_SECONDS without traffic.
     */
    class FlowBytes constructor(
        var `tx`: Long = 0L,
        var `rx`: Long = 0L,
        var `lastUsed`: Float = 0f
    )

    /** The factory chosen for a datagram and the rule text it is reported under. */
    data class UDPFactorySelection(
        val factory: KLAdapterFactory,
        val ruleInfo: String,
        /**
         * The destination must be resolved and the rule matched again with the resolved
         * address before the datagram is sent.
         */
        val resolveForRuleSelection: Boolean = false,
    )

    /** A datagram together with the adapter and selection it was acquired for. */
    data class PendingUDPWrite(
        val data: ByteArray,
        val session: KLConnectSession,
        val adapter: KLBaseUDPAdapter,
        val selection: UDPFactorySelection,
        val recordId: Int,
        val generation: Int,
        /** The leaf factory the flow was pinned to. */
        val member: KLAdapterFactory,
    )

    private val tunnelQueue: KLSerialQueue by lazy { KLSerialQueue("KLUDPTunnelManager.tunnel") }
    /**
     * Gets replies for every destination other than the two SOCKS5 synthetic addresses. The reply
     * source is already rewritten to the fake IP when the flow was sent to one.
     */
    var delegate: KLUDPTunnelManagerDelegate? = null
    /** Receives replies addressed to the SOCKS5 inbound's synthetic addresses instead of [delegate]. */
    var socks5Delegate: KLUDPTunnelManagerDelegate? = null
    /** Called for a rejected TUN datagram with its source and original destination. */
    var udpRejectHandler: ((srcHost: String, srcPort: Int, dstHost: String, dstPort: Int) -> Unit)? = null

    /**
     * The callback receives a success flag, a second flag that resolveAndWrite ignores, the
     * resolved addresses, and an optional callback that is given the single address chosen. Tests
     * may replace this, and resetTestingOverrides restores the KLDNSManager query.
     */
    internal var dnsQuery: (String, KLDNSUpstreamRole, (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit) -> Unit =
        { host, role, complete -> KLDNSManager.query(host, KLDNSRecordType.All, role, complete) }

    /**
     * Maps a destination IP to a domain for writeToHost. Results are cached per flow by
     * reverseNameForFlow, and only non-empty names are used.
     */
    internal var reverseNameOfAddress: (String) -> String? = { KLDNSManager.domainForIP(it) }

    /**
     * The next record id, read and advanced only inside nextRecordId under the object's monitor.
     * closeAll does not reset it, so ids keep rising across restarts.
     */
    private var number = 1

    /**
     * Once registered, onSecondPassed runs each second. Without it, idle entries leave only by
     * capacity eviction, and a QUIC hold is released only by a later datagram or eviction.
     */
    fun start() {
        KLTimerManager.register(this)
    }

    /**
     * The timer is unregistered before clearing, so no onSecondPassed pass runs against the maps
     * while they are being emptied.
     */
    fun stop() {
        KLTimerManager.unregister(this)
        closeAll()
    }

    fun closeAll() {
        // Bump first so any in-flight resolve completion from before the stop is ignored.
        generation.incrementAndGet()
        // Queued writes are dropped without posting a record. Their DNS completion later finds no
        // queue under its key and stops at the generation check.
        synchronized(resolveLock) {
            pendingResolves.clear()
            pendingResolveBytes = 0
            resolvedHosts.clear()
        }
        // Every FlowMemberKey carries the generation, so old entries would no longer match after
        // the bump anyway. Clearing them frees the memory at once.
        synchronized(flowMemberLock) { flowMembers.clear() }
        synchronized(fakeSourceLock) { fakeSourceByFlow.clear() }
        synchronized(reverseNameLock) { reverseNameByFlow.clear() }
        synchronized(processOwnerLock) { processOwnerByFlow.clear() }
        synchronized(flowBytesLock) { flowBytes.clear() }
        // The holding count is reset together with the map, because the held datagrams go away
        // with their flows. Evicted batches not yet forwarded are discarded too.
        synchronized(sniffedNameLock) {
            sniffedNameByFlow.clear()
            quicHoldingFlowCount = 0
            evictedBatches.clear()
        }
        synchronized(udpNotifyLock) { udpNotifyLastNanos.clear() }
    }

    fun currentUDPTunnelRecordJSONs(): List<String> {
        return emptyList()
    }

    /**
     * Creates the flow's entry on first use, with lastUsed set to the same tick. Only tx grows
     * here, and didReceive adds to rx through countReceivedBytes under the same key.
     */
    private fun countSentBytes(key: String, count: Int) {
        val tick = KLTimerManager.getTime()
        synchronized(flowBytesLock) {
            val flow = flowBytes.getOrPut(key) { FlowBytes(lastUsed = tick) }
            flow.tx += count.toLong()
            flow.lastUsed = tick
        }
    }

    private fun flowKey(host: String, port: Int, dstIP: String, dstPort: Int): String {
        // Literal IPv6 spellings of the same address map to one key.
        return "$host:$port|${KLUtils.canonicalIPKey(dstIP)}:$dstPort"
    }

    /** Identifies a flow under one policy factory; the policy is compared by identity. */
    class FlowMemberKey constructor(
        val generation: Int,
        val policy: KLAdapterFactory,
        val clientHost: String,
        val clientPort: Int,
        val remoteHost: String,
        val remotePort: Int,
    ) {
        /**
         * The policy is compared with ===, so two distinct factory objects with equal settings key
         * separate flows. The cheap Int fields are compared before the strings.
         */
        override fun equals(other: Any?): Boolean =
            other is FlowMemberKey &&
                other.generation == generation &&
                other.policy === policy &&
                other.clientPort == clientPort &&
                other.remotePort == remotePort &&
                other.clientHost == clientHost &&
                other.remoteHost == remoteHost

        /**
         * Uses identityHashCode for the policy so the hash agrees with the identity comparison in
         * equals. Equal keys always hash alike.
         */
        override fun hashCode(): Int {
            var hash = generation
            hash = 31 * hash + System.identityHashCode(policy)
            hash = 31 * hash + clientHost.hashCode()
            hash = 31 * hash + clientPort
            hash = 31 * hash + remoteHost.hashCode()
            hash = 31 * hash + remotePort
            return hash
        }
    }

    /**
     * Gives each datagram its own record id: the first call returns 1, the next 2. Sent and
     * not-sent records for that datagram share the id.
     */
    private fun nextRecordId(): Int {
        synchronized(this) {
            val id = number
            number += 1
            return id
        }
    }

    fun writeToDomain(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toDomain: String,
        toPort: Int,
        tunFakeIP: String? = null,
        processName: String? = null,
        processPath: String? = null,
        processIdentifier: Int? = null,
        bundleIdentifier: String? = null,
        processDisplayName: String? = null,
    ) {
        // The key uses the fake IP when there is one and the domain otherwise. didReceive rebuilds
        // this same key from the fake source recorded in writeWithAdapter, so rx and tx meet in
        // one FlowBytes entry.
        countSentBytes(flowKey(fromHost, fromPort, tunFakeIP ?: toDomain, toPort), data.size)
        val session = KLConnectSession()
        session.transport = KLSessionTransport.UDP
        session.inboundType = inboundTypeForSourceHost(fromHost)
        session.oriIsIP = false
        session.srcIP = fromHost
        session.srcPort = fromPort
        // Must run after inboundType, srcIP and srcPort are set, because fillRelayClient reads
        // them to decide whether the SOCKS5 delegate fills in the relay client.
        fillRelayClient(session)
        session.host = toDomain
        session.port = toPort
        session.tunFakeIP = tunFakeIP
        // With no fake IP this stays null, so notifyUDPRejected stops early and this datagram
        // never triggers the reject handler.
        session.tunClientDestination = tunFakeIP
        // The record type is taken from the fake IP's family. applyResolvedIP only sets
        // dnsRecordType when it is still null, so this family survives the resolve.
        session.dnsRecordType = KLUtils.dnsRecordTypeForAddress(tunFakeIP)
        session.processName = processName
        session.processPath = processPath
        session.processIdentifier = processIdentifier
        session.bundleIdentifier = bundleIdentifier
        session.processDisplayName = processDisplayName
        // Must run before writeToSession, because shouldBlockQUIC in acquireAdapterAndWrite only
        // checks flows whose detectedProtocol is "quic". Datagrams on this path are never held for
        // sniffing.
        detectProtocol(session, data)
        writeToSession(data, session)
    }

    fun writeToHost(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        processName: String? = null,
        processPath: String? = null,
        processIdentifier: Int? = null,
        bundleIdentifier: String? = null,
        processDisplayName: String? = null,
    ) {
        // One key drives the byte count, the process owner, the reverse name and QUIC sniffing, so
        // all four agree on what one flow is.
        val key = flowKey(fromHost, fromPort, toHost, toPort)
        countSentBytes(key, data.size)
        // Runs before forwarding because forwardToHost reads the owner back from the cache. Later
        // datagrams that come without process details therefore inherit the last known owner of
        // the flow.
        rememberProcessOwner(
            key,
            processName,
            processPath,
            processIdentifier,
            bundleIdentifier,
            processDisplayName,
        )
        val reverseName = reverseNameForFlow(key, toHost)
        val sniff = sniffQUICFlow(
            data,
            key,
            fromHost,
            fromPort,
            toHost,
            toPort,
            reverseName,
        )
        // Evicted batches belong to other flows pushed out of the sniff map. They are forwarded
        // first, each with its own addresses and server name.
        sniff.evicted.forEach { forwardHeldBatch(it) }
        // Stale datagrams were held for an earlier QUIC connection on this flow. They go out
        // without the new server name, before the released ones, so the order within the flow is
        // kept.
        sniff.stale.forEach { forwardToHost(it, fromHost, fromPort, toHost, toPort, null, key, reverseName) }
        sniff.released.forEach { forwardToHost(it, fromHost, fromPort, toHost, toPort, sniff.serverName, key, reverseName) }
        // A held datagram is forwarded later, either in a released batch, on eviction, or on
        // timeout in onSecondPassed.
        if (sniff.hold) return
        forwardToHost(data, fromHost, fromPort, toHost, toPort, sniff.serverName, key, reverseName)
    }

    /** Dispatch one datagram addressed to an IP through the normal session path. */
    private fun forwardToHost(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        extractedDomain: String?,
        flowKey: String,
        reverseName: String?,
    ) {
        // Builds the session much like writeToDomain. The destination name comes, in order of
        // preference, from the reverse name, then the fake DNS mapping, and otherwise the IP is
        // kept as the host.
        val session = KLConnectSession()
        session.transport = KLSessionTransport.UDP
        session.inboundType = inboundTypeForSourceHost(fromHost)
        session.oriIsIP = false
        session.srcIP = fromHost
        session.srcPort = fromPort
        fillRelayClient(session)
        // Copies the owner remembered for this flow, which refreshes its lastUsed, so forwarded
        // datagrams report the process even after a hold.
        processOwnerForFlow(flowKey)?.let { owner ->
            session.processName = owner.processName
            session.processPath = owner.processPath
            session.processIdentifier = owner.processIdentifier
            session.bundleIdentifier = owner.bundleIdentifier
            session.processDisplayName = owner.displayName
        }
        session.host = toHost
        session.port = toPort
        session.tunClientDestination = toHost
        session.dnsRecordType = KLUtils.dnsRecordTypeForAddress(toHost)
        // A reverse name takes precedence over the fake DNS lookup. The host becomes the name
        // while ipAddress keeps the destination, so rules can match on both.
        if (reverseName != null) {
            session.oriIsIP = false
            session.host = reverseName
            session.ipAddress = toHost
            session.ipAddressFromDestination = true
        } else {
            // For a fake-IP destination the host becomes the mapped domain. ipAddress is the real
            // IP known so far and may be null, which later makes shouldResolveAfterAdapter ask for
            // a resolve.
            val domain = KLFakeDNSManager.domainOfFakeIP(toHost)
            if (domain != null) {
                val ip = KLFakeDNSManager.realIPForFakeIP(toHost)
                session.oriIsIP = false
                session.host = domain
                session.ipAddress = ip
                session.tunFakeIP = toHost
            } else {
                // A plain IP destination. writeToSession sets ipAddress and
                // ipAddressFromDestination again for any oriIsIP session.
                session.oriIsIP = true
                session.ipAddress = session.host
                session.ipAddressFromDestination = true
            }
        }
        // For QUIC to a bare IP, the sniffed SNI becomes the session host.
        if (isKnownQUICFlow(flowKey) || KLProtocolSniffer.isQUIC(data, session.port)) {
            session.detectedProtocol = "quic"
            // The host is replaced only when no reverse or fake-DNS name was found. The original
            // IP stays as ipAddress, so an adapter that needs an IP still has one.
            if (session.oriIsIP && extractedDomain != null) {
                session.host = extractedDomain
                session.oriIsIP = false
                session.ipAddress = toHost
                session.ipAddressFromDestination = true
            }
        }

        writeToSession(data, session)
    }

    private fun writeToSession(data: ByteArray, session: KLConnectSession) {
        // The generation is captured before any async step. The adapter callback, the DNS
        // completion and the write each compare against it, so work started before closeAll is
        // dropped.
        val currentGeneration = generation.get()
        if (session.oriIsIP) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[KLUDPTunnelManager] UDP destination is an IP address" }, KLLogLevel.Developer)
            }
            session.ipAddress = session.host
            session.ipAddressFromDestination = true
        }
        // An id is taken even when nothing will be sent, so the not-sent record below has one.
        val recordId = nextRecordId()
        val selection = selectInitialFactory(session)
        // A null selection means Proxy mode with no selected policy, or a matched rule with no
        // directionFactory.
        if (selection == null) {
            postUDPRecord(session, recordId, UDP_STATUS_NOT_SEND, "", "")
            return
        }
        acquireAdapterAndWrite(data, session, selection, recordId, currentGeneration)
    }

    private fun selectInitialFactory(session: KLConnectSession): UDPFactorySelection? {
        // Direct and Proxy modes carry empty rule text. Only Rule mode reports a rule and may ask
        // for a later resolve.
        return when (KLPolicyManager.outboundMode) {
            KLOutboundMode.Direct -> UDPFactorySelection(KLDirectAdapterFactory, "")
            KLOutboundMode.Proxy -> KLPolicyManager.selectPolicyFactory?.let { UDPFactorySelection(it, "") }
            KLOutboundMode.Rule -> {
                // Rules other than the final one are tried first. A match there is used as is,
                // without a re-match after resolving.
                val rule = KLRuleManager.ruleNoFinalOf(session)
                if (rule != null) {
                    if (!rule.notificationText.isNullOrEmpty()) {
                        KLReportManager.recordRuleNotification(rule, session)
                    }
                    val directionFactory = rule.directionFactory ?: return null
                    return UDPFactorySelection(directionFactory, rule.toString())
                }
                val finalRule = KLRuleManager.ruleOf(session)
                if (!finalRule.notificationText.isNullOrEmpty()) {
                    KLReportManager.recordRuleNotification(finalRule, session)
                }
                val directionFactory = finalRule.directionFactory ?: return null
                // Only the final rule matched a domain without an address: resolve and match again.
                val resolve = !session.oriIsIP && session.ipAddress.isNullOrEmpty()
                UDPFactorySelection(directionFactory, finalRule.toString(), resolve)
            }
        }
    }

    /**
     * Steps run in a fixed order: pin the flow member, block QUIC, fall back to DIRECT when the
     * member lacks UDP, apply the offline guard, then fetch an adapter asynchronously and either
     * resolve first or write. applyResolvedIP and the DNS-failure path call this again with the
     * same record id.
     */
    private fun acquireAdapterAndWrite(
        data: ByteArray,
        session: KLConnectSession,
        selection: UDPFactorySelection,
        recordId: Int,
        flowGeneration: Int,
    ) {
        var policy: KLAdapterFactory = selection.factory
        // Pinning keeps every datagram of a flow on the same group member while the flow is
        // active, even if the group's choice changes meanwhile.
        var member: KLAdapterFactory = flowMember(session, policy, flowGeneration)
        if (session.detectedProtocol == "quic" && shouldBlockQUIC(member, session)) {
            // reportResult is false, so a blocked QUIC datagram updates the record list but is not
            // counted as an adapter failure in the report.
            postUDPRecord(session, recordId, UDP_STATUS_NOT_SEND, selection.ruleInfo, "REJECT", false)
            if (KLLogLevel.Info.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[KLUDPTunnelManager] QUIC blocked for ${session.host}" }, KLLogLevel.Info)
            }
            notifyUDPRejected(session)
            return
        }
        // The fallback needs the member to lack UDP and the policy switch to be on. Direct and
        // reject-family members are never replaced. policy is reassigned too, so a later adapter
        // failure is recorded under DIRECT.
        if (!member.udpAvailable && KLPolicyManager.udpUnsupportedPolicyFallsBackToDirect &&
            member !is KLDirectAdapterFactory && member !is KLRejectFamilyAdapterFactory
        ) {
            if (KLLogLevel.Info.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[KLUDPTunnelManager] ${policy.name} does not support UDP, sending ${session.host} DIRECT" },
                    KLLogLevel.Info,
                )
            }
            member = KLDirectAdapterFactory
            policy = member
        }
        // Copied into a val so the adapter callback captures the member chosen after the fallback.
        val resolvedMember = member
        // The offline guard is consulted only for members that would actually send UDP. Reject
        // members and members without UDP skip it.
        if (resolvedMember !is KLRejectFamilyAdapterFactory && resolvedMember.udpAvailable) {
            // Checks the resolved address when present and otherwise the host name. The port
            // defaults to 0 when the session has none.
            val address = session.ipAddress?.takeIf { it.isNotEmpty() } ?: session.host ?: ""
            if (address.isNotEmpty() &&
                KLOfflineGuard.shouldRefuseOutboundToHost(address, session.port ?: 0, "UDP")
            ) {
                if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[KLUDPTunnelManager] record $recordId: ${resolvedMember.name} refused $address:${session.port}" },
                        KLLogLevel.Developer,
                    )
                }
                postUDPRecord(session, recordId, UDP_STATUS_NOT_SEND, selection.ruleInfo, resolvedMember.name, false)
                notifyUDPRejected(session)
                return
            }
        }
        resolvedMember.getUDPAdapterAsync { adapter ->
            if (flowGeneration != generation.get()) return@getUDPAdapterAsync
            if (adapter == null) {
                postUDPRecord(session, recordId, UDP_STATUS_NOT_SEND, selection.ruleInfo, policy.name, false)
                if (KLLogLevel.Info.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[KLUDPTunnelManager] no UDP adapter for ${session.host}" }, KLLogLevel.Info)
                }
                // Passes the member so the reject mode decides whether the client is told about
                // the rejection.
                notifyUDPRejected(session, resolvedMember)
                return@getUDPAdapterAsync
            }
            val write = PendingUDPWrite(data, session, adapter, selection, recordId, flowGeneration, resolvedMember)
            // The adapter is fetched before resolving so the resolve decision can depend on
            // adapter.requiresIPDestination.
            if (shouldResolveAfterAdapter(write)) {
                resolveAndWrite(write)
            } else {
                writeWithAdapter(write)
            }
        }
    }

    private fun notifyUDPRejected(session: KLConnectSession, factory: KLAdapterFactory) {
        // applyFactory gives the factory this one resolves to. Only a reject-family result uses
        // the reject mode. Any other factory notifies at once.
        val applied = factory.applyFactory()
        if (applied !is KLRejectFamilyAdapterFactory) {
            notifyUDPRejected(session)
            return
        }
        // Since && binds tighter than ||, this reads Drop, or Reject/TinyGIF together with
        // escalation. Drop never notifies, and recordRejectionAndCheckEscalation runs only for
        // Reject and TinyGIF, where true suppresses the notification.
        if (applied.rejectMode == KLRejectMode.Drop ||
            (applied.rejectMode == KLRejectMode.Reject || applied.rejectMode == KLRejectMode.TinyGIF) &&
            KLRejectFamilyAdapterFactory.recordRejectionAndCheckEscalation(session.host)
        ) {
            return
        }
        notifyUDPRejected(session)
    }

    private fun notifyUDPRejected(session: KLConnectSession) {
        // Needs the client-side destination and source. Sessions from writeToDomain without a fake
        // IP stop here.
        val tunClientDestination = session.tunClientDestination ?: return
        val srcIP = session.srcIP ?: return
        val inboundType = session.inboundType
        // Only TUN sessions, or sessions with no inbound type set, reach the reject handler.
        if (!(inboundType.isNullOrEmpty() || inboundType == "TUN")) return
        // Synthetic inbound sources never get an ICMP answer.
        when (srcIP) {
            KLSOCKS5UDPSIPv6, KLSOCKS5UDPSIPv4, "198.18.0.7" -> return
        }
        // Missing ports are reported as 0. The handler gets the destination the client used, which
        // may be a fake IP, rather than any resolved address.
        udpRejectHandler?.invoke(srcIP, session.srcPort ?: 0, tunClientDestination, session.port ?: 0)
    }

    private fun shouldBlockQUIC(factory: KLAdapterFactory, session: KLConnectSession): Boolean {
        // The MITM auto-block is checked first and applies in every blockQUIC mode, including Off.
        if (KLMITMManager.shouldAutoBlockQUIC(session.host, session.port ?: 0)) return true
        return when (KLPolicyManager.blockQUIC) {
            KLBlockQUICMode.Off -> false
            KLBlockQUICMode.On -> true
            // Auto blocks QUIC only when the applied factory is neither DIRECT nor a reject
            // factory, that is, when it would leave through another outbound.
            KLBlockQUICMode.Auto -> {
                val applied = factory.applyFactory()
                applied != KLDirectAdapterFactory && applied !is KLRejectFamilyAdapterFactory
            }
        }
    }

    private fun shouldResolveAfterAdapter(write: PendingUDPWrite): Boolean {
        val session = write.session
        // A resolve is considered only for a domain session with no address yet. A host that is a
        // literal IP is never resolved.
        if (!session.oriIsIP && session.ipAddress.isNullOrEmpty()) {
            val host = session.host ?: return false
            if (KLUtils.isIP(host)) return false
            // Any one of three reasons is enough: the final rule needs a re-match with the
            // address, the adapter needs an IP, or the pinned member is DIRECT.
            if (write.selection.resolveForRuleSelection) return true
            if (write.adapter.requiresIPDestination) return true
            if (write.member === KLDirectAdapterFactory) return true
        }
        return false
    }

    private fun writeWithAdapter(write: PendingUDPWrite) {
        // Checked again because this also runs from DNS completions, which can arrive after
        // closeAll.
        if (write.generation != generation.get()) return
        val session = write.session
        val member = write.member
        val host = if (!write.adapter.requiresIPDestination && member !== KLDirectAdapterFactory && !session.oriIsIP) {
            session.host ?: session.ipAddress
        } else {
            session.ipAddress ?: session.host
        }
        // Neither a name nor an address is left, so the datagram is recorded as not sent.
        if (host.isNullOrEmpty()) {
            postUDPRecord(session, write.recordId, UDP_STATUS_NOT_SEND, write.selection.ruleInfo, write.adapter.name)
            return
        }
        // The chainPath lambda is evaluated only when postUDPRecord gets past its throttle, so the
        // chain walk is skipped for throttled updates.
        postUDPRecord(
            session,
            write.recordId,
            UDP_STATUS_SEND,
            write.selection.ruleInfo,
            write.adapter.name,
            chainPath = { KLAdapterFactory.chainPath(member) },
        )
        val tunFakeIP = session.tunFakeIP
        if (tunFakeIP != null) {
            // Replies from this flow are reported as coming from the fake IP.
            synchronized(fakeSourceLock) {
                fakeSourceByFlow[flowKey(session.srcIP ?: "", session.srcPort ?: 0, host, session.port ?: 0)] = tunFakeIP
            }
        }
        // The trailing 0 is the tag, and didSendUDPTag ignores tags.
        write.adapter.write(write.data, session.srcIP ?: "", session.srcPort ?: 0, host, session.port ?: 0, 0)
        if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[KLUDPTunnelManager] record ${write.recordId}: ${write.data.size} bytes to $host:${session.port} via ${write.adapter.name}" },
                KLLogLevel.Verbose,
            )
        }
    }

    private fun resolveAndWrite(write: PendingUDPWrite) {
        val host = write.session.host ?: return
        // The key includes the family of the original destination, so an IPv4 fake IP and an IPv6
        // fake IP for one domain are resolved and cached apart.
        val cacheKey = resolveCacheKey(host, write.session.ipAddress ?: write.session.tunFakeIP)
        val cached = synchronized(resolveLock) { resolvedHosts[cacheKey] }
        if (cached != null) {
            applyResolvedIP(write, cached)
            return
        }
        // The generation in the key keeps datagrams queued before closeAll apart from ones queued
        // afterwards for the same host.
        val pendingKey = "${write.generation}:$cacheKey"
        var startQuery = true
        var overBudget = false
        var dropped: PendingUDPWrite? = null
        synchronized(resolveLock) {
            // The global byte budget is checked before the per-host cap. A datagram over budget is
            // dropped without queuing and starts no query.
            if (pendingResolveBytes + write.data.size > MAX_PENDING_RESOLVE_BYTES) {
                overBudget = true
                startQuery = false
            } else {
                val queued = pendingResolves.getOrPut(pendingKey) { ArrayList() }
                // At most 256 datagrams wait per key. The 257th makes room by dropping the oldest,
                // and its bytes are returned to the budget.
                if (queued.size >= MAX_PENDING_RESOLVE_WRITES) {
                    val oldest = queued.removeAt(0)
                    dropped = oldest
                    val remaining = pendingResolveBytes - oldest.data.size
                    // Clamped so the total never goes negative, even after closeAll reset it while
                    // writes were queued.
                    pendingResolveBytes = if (remaining < 0L) 0L else remaining
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "[KLUDPTunnelManager] too many datagrams waiting for $host, dropping the oldest (record ${write.recordId})" },
                            KLLogLevel.Warning,
                        )
                    }
                }
                queued.add(write)
                pendingResolveBytes += write.data.size.toLong()
                // Only the first waiting datagram starts a query.
                if (queued.size != 1) startQuery = false
            }
        }
        if (overBudget) {
            // The warning is rate-limited with its own key and a 5.0 interval, but the not-sent
            // record is posted for every dropped datagram.
            if (KLLogManager.shouldLogWarningForKey("udp-pending-resolve-bytes", 5.0)) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[KLUDPTunnelManager] pending resolve bytes exhausted, dropping datagram to $host (record ${write.recordId})" },
                        KLLogLevel.Warning,
                    )
                }
            }
            postUDPRecord(write.session, write.recordId, UDP_STATUS_NOT_SEND, write.selection.ruleInfo, write.adapter.name)
            return
        }
        dropped?.let {
            postUDPRecord(it.session, it.recordId, UDP_STATUS_NOT_SEND, it.selection.ruleInfo, it.adapter.name)
        }
        if (startQuery) {
            // The direct upstream is used only when DIRECT sends the datagram and no rule re-match
            // follows. Every other case uses the primary upstream.
            val role = if (!write.selection.resolveForRuleSelection && write.member === KLDirectAdapterFactory) {
                KLDNSUpstreamRole.Direct
            } else {
                KLDNSUpstreamRole.Primary
            }
            dnsQuery(host, role) resolved@{ success, _, ips, remember ->
                val waiting: List<PendingUDPWrite> = synchronized(resolveLock) {
                    val queued = pendingResolves.remove(pendingKey) ?: emptyList()
                    val released = queued.sumOf { it.data.size.toLong() }
                    val remaining = pendingResolveBytes - released
                    pendingResolveBytes = if (remaining >= 0L) remaining else 0L
                    queued
                }
                if (write.generation != generation.get()) return@resolved
                // One address is chosen for every waiting datagram, including the one that started
                // the query, and it is cached under cacheKey for later datagrams.
                if (success && ips.isNotEmpty()) {
                    val ip = preferredIP(ips, write.session.ipAddress ?: write.session.tunFakeIP)
                    // The DNS layer is told which of its answers was used.
                    remember?.invoke(ip)
                    synchronized(resolveLock) { resolvedHosts[cacheKey] = ip }
                    for (pending in waiting) applyResolvedIP(pending, ip)
                    return@resolved
                }
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[KLUDPTunnelManager] resolving $host failed (record ${write.recordId})" },
                        KLLogLevel.Warning,
                    )
                }
                // Without an address, only a final rule marked dnsFailed, in Rule mode, can still
                // route the waiting datagrams.
                val rule = KLRuleManager.publishedFinalRule()
                val directionFactory = rule.directionFactory
                var unresolved = waiting
                if (rule.dnsFailed && directionFactory != null && KLPolicyManager.outboundMode == KLOutboundMode.Rule) {
                    // A DNS-failure final rule may send the waiting datagrams through a non-direct policy.
                    val selection = UDPFactorySelection(directionFactory, rule.toString())
                    val direct = ArrayList<PendingUDPWrite>()
                    for (pending in waiting) {
                        // A datagram whose flow pins to DIRECT still has no address to send to, so
                        // it joins the not-sent list. The others are sent again through the rule's
                        // policy with their original record ids.
                        if (flowMember(pending.session, directionFactory, pending.generation) === KLDirectAdapterFactory) {
                            direct.add(pending)
                            continue
                        }
                        if (KLLogLevel.Info.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                { "[KLUDPTunnelManager] resolving $host failed, using $rule" },
                                KLLogLevel.Info,
                            )
                        }
                        pending.session.applyRule = rule
                        acquireAdapterAndWrite(pending.data, pending.session, selection, pending.recordId, pending.generation)
                    }
                    unresolved = direct
                }
                // Every waiting datagram that was not re-sent is recorded as not sent. None is
                // sent silently or left behind in the queue.
                for (pending in unresolved) {
                    postUDPRecord(pending.session, pending.recordId, UDP_STATUS_NOT_SEND, pending.selection.ruleInfo, pending.adapter.name)
                }
            }
        }
    }

    private fun applyResolvedIP(write: PendingUDPWrite, ip: String) {
        if (write.generation != generation.get()) return
        val tunFakeIP = write.session.tunFakeIP
        // The real address is stored for the fake IP so later fake-IP lookups return it.
        if (tunFakeIP != null) {
            KLFakeDNSManager.setRealIP(ip, tunFakeIP)
        }
        write.session.ipAddress = ip
        // Marks the address as coming from DNS rather than from the destination the client used.
        write.session.ipAddressFromDestination = false
        if (write.session.dnsRecordType == null) {
            write.session.dnsRecordType = KLUtils.dnsRecordTypeForAddress(ip)
        }
        // Without a rule re-match the existing adapter and selection are kept and the datagram is
        // written now.
        if (!write.selection.resolveForRuleSelection) {
            writeWithAdapter(write)
            return
        }
        // The final rule is matched again, now with the address. An IP rule may therefore choose a
        // different policy than the domain alone did.
        val rule = KLRuleManager.ruleOf(write.session)
        val directionFactory = rule.directionFactory
        if (directionFactory == null) {
            postUDPRecord(write.session, write.recordId, UDP_STATUS_NOT_SEND, rule.toString(), "")
            return
        }
        val selection = UDPFactorySelection(directionFactory, rule.toString())
        // Same factory: the adapter is reused and only the rule text changes. Otherwise the flow
        // is pinned and an adapter fetched afresh under the new factory.
        if (directionFactory === write.selection.factory) {
            writeWithAdapter(write.copy(selection = selection))
            return
        }
        acquireAdapterAndWrite(write.data, write.session, selection, write.recordId, write.generation)
    }

    private fun resolveCacheKey(host: String, address: String?): String {
        if (address != null && KLUtils.isIPv4(address)) return "$host|A"
        if (address != null && KLUtils.isIPv6(address)) return "$host|AAAA"
        return "$host|ANY"
    }

    private fun preferredIP(ips: List<String>, original: String?): String {
        val availability = KLSystemNetwork.addressFamilies()
        if (original != null && availability.ipv4 == availability.ipv6) {
            // Keep the address family of the original destination.
            val wantsIPv6 = KLUtils.isIPv6(original)
            // The caller passes a non-empty list, so ips[0] is always a valid fallback.
            return ips.firstOrNull { KLUtils.isIPv6(it) == wantsIPv6 } ?: ips[0]
        }
        return KLNetworkUtils.preferredServerIPFromIPs(ips) ?: ips[0]
    }

    private fun flowMember(session: KLConnectSession, factory: KLAdapterFactory, flowGeneration: Int): KLAdapterFactory {
        val clientHost = session.srcIP ?: ""
        val clientPort = session.srcPort ?: 0
        // The flow is keyed by host name when there is one, and otherwise by the canonical
        // address.
        val remoteHost = KLUtils.canonicalIPKey(session.host ?: session.ipAddress ?: "")
        val remotePort = session.port ?: 0
        var leaf = factory
        val key = FlowMemberKey(flowGeneration, factory, clientHost, clientPort, remoteHost, remotePort)
        val time = KLTimerManager.getTime()
        val cached = synchronized(flowMemberLock) {
            // An expired entry counts as a miss even before onSecondPassed removes it. A hit
            // refreshes lastUsed.
            flowMembers[key]?.takeIf { time - it.lastUsed <= FLOW_MEMBER_IDLE_SECONDS }?.also { it.lastUsed = time }
        }
        if (cached != null) {
            for (group in cached.groups) group.noteFlowUse()
            return cached.leaf
        }
        // Walk the group chain down to its leaf, at most 16 levels.
        val groups = ArrayList<KLAdapterFactory>()
        var depth = 0
        while (depth < 16) {
            // An exception from a member lookup ends the walk at the current factory rather than
            // failing the datagram. Returning null or itself marks a leaf.
            val next = runCatching { leaf.udpMemberForFlow(session.host) }.getOrNull()
            if (next == null || next === leaf) break
            groups.add(leaf)
            depth++
            leaf = next
        }
        // Another thread may have pinned the same key during the walk. In that case the existing
        // leaf wins, so one flow never uses two members.
        synchronized(flowMemberLock) {
            val existing = flowMembers[key]?.takeIf { time - it.lastUsed <= FLOW_MEMBER_IDLE_SECONDS }
            if (existing != null) {
                existing.lastUsed = time
                leaf = existing.leaf
            } else {
                flowMembers[key] = FlowMember(leaf, groups, time)
            }
        }
        return leaf
    }

    /**
     * Returns (rx, tx). A flow with no entry reports (0, 0).
     */
    private fun flowTraffic(key: String): Pair<Long, Long> = synchronized(flowBytesLock) {
        val bytes = flowBytes[key]
        if (bytes == null) Pair(0L, 0L) else Pair(bytes.rx, bytes.tx)
    }

    private fun postUDPRecord(
        session: KLConnectSession,
        recordId: Int,
        status: Int,
        ruleInfo: String,
        policyName: String,
        reportResult: Boolean = true,
        chainPath: (() -> String?)? = null,
    ) {
        val time = KLTimerManager.getTime()
        // Rule text goes through the configuration filter before it is stored or posted, and a
        // null result becomes empty.
        val recordedRuleInfo = KLLogManager.recordedConfigurationText(ruleInfo) ?: ""
        // Report counts are updated before the throttle, so every datagram is counted even when
        // its record update is suppressed.
        if (reportResult && status == UDP_STATUS_SEND) {
            KLReportManager.recordUDPDatagramSent(policyName)
        }
        if (reportResult && status == UDP_STATUS_NOT_SEND) {
            val record = KLUDPTunnelRecord(recordId)
            if (status == UDP_STATUS_NOT_SEND) {
                record.status = KLUDPTunnelStatus.Closed
                record.closeReason = KLUDPTunnelCloseReason.AdapterFail
            } else {
                record.status = KLUDPTunnelStatus.Forwarding
                record.closeReason = KLUDPTunnelCloseReason.Unknown
            }
            record.fromHost = session.ruleSourceIP
            record.fromPort = session.ruleSourcePort
            record.toHost = session.host ?: session.ipAddress
            record.toPort = session.port
            record.policyName = policyName
            record.ruleInfo = recordedRuleInfo
            record.tStart = time
            KLReportManager.recordUDPConnectionResult(record)
        }
        // Only the record list and notification are throttled. They share a key with
        // shouldPostUDPRecord's flow, status and policy.
        if (!shouldPostUDPRecord(session, status, policyName, System.nanoTime())) return
        // tunClientDestination is preferred so the key matches the one countSentBytes used for
        // fake-IP and IP flows.
        val traffic = flowTraffic(
            flowKey(session.srcIP ?: "", session.srcPort ?: 0, session.tunClientDestination ?: session.host ?: session.ipAddress ?: "", session.port ?: 0),
        )
        // The map is rebuilt on each post, and optional fields are added below only when present.
        var fields: Map<String, Any> = mapOf(
            "id" to recordId,
            "type" to 5,
            "typeString" to "UDP",
            "status" to status,
            "direction" to UDP_DIRECTION_SEND,
            "fromHost" to (session.ruleSourceIP ?: ""),
            "fromPort" to (session.ruleSourcePort ?: 0),
            "host" to (session.host ?: session.ipAddress ?: ""),
            "port" to (session.port ?: 0),
            "outboundMode" to KLPolicyManager.outboundMode.name.uppercase(),
            "ruleInfo" to recordedRuleInfo,
            "policyName" to policyName,
            "rx" to traffic.first,
            "tx" to traffic.second,
            "t_time" to time,
            "t_rule_found" to time,
            "t_end" to 0f,
        )
        val chain = chainPath?.invoke()
        if (!chain.isNullOrEmpty()) {
            fields = fields + ("chainPath" to chain)
        }
        val processName = session.processDisplayName ?: session.processName
        if (!processName.isNullOrEmpty()) {
            fields = fields + ("processName" to processName)
        }
        val processPath = session.processPath
        if (!processPath.isNullOrEmpty()) {
            fields = fields + ("processPath" to processPath)
        }
        val bundleIdentifier = session.bundleIdentifier
        if (!bundleIdentifier.isNullOrEmpty()) {
            fields = fields + ("bundleIdentifier" to bundleIdentifier)
        }
        val processIdentifier = session.processIdentifier
        if (processIdentifier != null) {
            fields = fields + ("processIdentifier" to processIdentifier)
        }
        KLRecordManager.updateUDPRecord(fields)
        KLNotificationCenter.post("klUDPTunnelRecordUpdate", mapOf("record" to fields))
    }

    /** Throttles record updates for the same flow, status and policy to one per second. */
    private fun shouldPostUDPRecord(session: KLConnectSession, status: Int, policyName: String, now: Long): Boolean {
        // Status and policy are part of the key, so a change from sent to not sent posts at once.
        // Example: same key at t, t+0.5s and t+1s posts at t and t+1s only.
        val key = UDPNotifyKey(session.srcIP, session.srcPort, session.host ?: session.ipAddress, session.port, status, policyName)
        synchronized(udpNotifyLock) {
            val last = udpNotifyLastNanos[key]
            if (last == null || now - last >= UDP_NOTIFY_THROTTLE_NANOS) {
                udpNotifyLastNanos[key] = now
                return true
            }
        }
        return false
    }

    private fun detectProtocol(session: KLConnectSession, data: ByteArray) {
        // Only the first datagram is checked, with the session port passed to the sniffer. Flows
        // remembered as QUIC are handled in forwardToHost instead.
        if (!KLProtocolSniffer.isQUIC(data, session.port)) return
        session.detectedProtocol = "quic"
    }

    private fun fillRelayClient(session: KLConnectSession) {
        // Only SOCKS5 sessions with a source port ask the SOCKS5 delegate for the relay client.
        if (session.inboundType == "SOCKS5") {
            val srcPort = session.srcPort ?: return
            socks5Delegate?.fillRelayClient(srcPort, session)
        }
    }

    private fun inboundTypeForSourceHost(host: String): String {
        // Exactly the two synthetic SOCKS5 addresses count as SOCKS5. Every other source,
        // including the internal endpoint address, is TUN.
        if (host != KLSOCKS5UDPSIPv4 && host != KLSOCKS5UDPSIPv6) {
            return "TUN"
        }
        return "SOCKS5"
    }

    private fun reverseNameForFlow(key: String, address: String): String? {
        val time = KLTimerManager.getTime()
        synchronized(reverseNameLock) {
            val cached = reverseNameByFlow[key]
            // A hit within REVERSE_NAME_IDLE_SECONDS refreshes lastUsed. An older entry is looked
            // up again and replaced.
            if (cached != null && time - cached.lastUsed <= REVERSE_NAME_IDLE_SECONDS) {
                cached.lastUsed = time
                return cached.name
            }
        }
        // Empty or missing names are not cached, so a flow with no name repeats the lookup on
        // every datagram.
        val name = reverseNameOfAddress(address)?.takeIf { it.isNotEmpty() } ?: return null
        synchronized(reverseNameLock) {
            reverseNameByFlow[key] = FlowReverseName(name, time)
        }
        return name
    }

    // MARK: - Pending resolves

    /** Datagrams waiting for a resolve, keyed by generation and resolve cache key. */
    private var pendingResolveBytes: Long = 0L
    /**
     * Guarded by resolveLock. pendingResolveBytes is the sum of data sizes across all of these
     * lists and is compared with MAX_PENDING_RESOLVE_BYTES.
     */
    private val pendingResolves = LinkedHashMap<String, MutableList<PendingUDPWrite>>()

    /**
     * 4 MiB on an Android runtime and 16 MiB otherwise, checked once per datagram as it is queued.
     */
    internal val MAX_PENDING_RESOLVE_BYTES: Long = if (isAndroidRuntime()) 4L * 1024L * 1024L else 16L * 1024L * 1024L

    /** Resolve cache key -> chosen address. */
    private val resolvedHosts = object : LinkedHashMap<String, String>(RESOLVE_CACHE_CAPACITY, 0.75f, true) {
        // Access-ordered, so reads in resolveAndWrite keep hot hosts. Once past 512 entries the
        // least recently used one is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > RESOLVE_CACHE_CAPACITY
    }

    private val resolveLock = Any()

    /**
     * Bumped only by closeAll. Every async stage compares its captured value with this one.
     */
    private val generation: AtomicInteger = AtomicInteger(0)

    /** The leaf factory each flow is pinned to under its policy. */
    private val flowMemberLock = Any()
    /**
     * Access-ordered and capped at 2048. Idle entries are also removed after
     * FLOW_MEMBER_IDLE_SECONDS.
     */
    private val flowMembers = object : LinkedHashMap<FlowMemberKey, FlowMember>(FLOW_MEMBER_CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<FlowMemberKey, FlowMember>?): Boolean = size > FLOW_MEMBER_CAPACITY
    }

    /** flow key -> the fake IP the flow was sent to. */
    private val fakeSourceLock = Any()
    /**
     * Capped at 2048 by access order. onSecondPassed does not expire it, so entries leave only by
     * eviction or closeAll.
     */
    private val fakeSourceByFlow = object : LinkedHashMap<String, String>(FAKE_SOURCE_CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > FAKE_SOURCE_CAPACITY
    }

    /**
     * QUIC Initial reassembly per flow: datagrams are held while the ClientHello is incomplete
     * and released once it completes, is abandoned, or the hold times out.
     */
    private val sniffedNameLock = Any()
    private val sniffedNameByFlow = object : LinkedHashMap<String, QUICFlowName>(SNIFFED_NAME_CAPACITY, 0.75f, true) {
        // removeEldestEntry runs inside the getOrPut in sniffQUICFlow, already under
        // sniffedNameLock. That is why it only detaches the held datagrams and queues them.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, QUICFlowName>?): Boolean {
            if (size <= SNIFFED_NAME_CAPACITY) return false
            // The evicted flow's held datagrams are forwarded later, outside the lock.
            val evicted = eldest?.value?.let { detachHoldLocked(it) }
            if (evicted != null) evictedBatches.add(evicted)
            return true
        }
    }
    /**
     * The number of flows whose held list is not null. It goes up when a hold starts, down in
     * stopHoldingLocked, and is checked against ASSEMBLING_FLOW_LIMIT.
     */
    private var quicHoldingFlowCount = 0
    /**
     * Filled by eviction and drained into the outcome of the next sniffQUICFlow call, which
     * forwards them outside the lock.
     */
    private val evictedBatches = ArrayList<QUICHeldBatch>()

    /**
     * Sniff state for one flow. The addresses let an evicted or timed-out hold be forwarded
     * without the original call's arguments.
     */
    class QUICFlowName(
        val assembler: KLQUICClientHelloAssembler = KLQUICClientHelloAssembler(),
        val clientHost: String,
        val clientPort: Int,
        val remoteHost: String,
        val remotePort: Int,
    ) {
        // null means the flow is not holding, and an empty list never stands for that.
        var held: MutableList<ByteArray>? = null
        var heldByteCount: Int = 0
        var holdingSince: Float = 0f
    }

    class QUICHeldBatch(
        val datagrams: List<ByteArray>,
        val serverName: String?,
        val clientHost: String,
        val clientPort: Int,
        val remoteHost: String,
        val remotePort: Int,
    )

    /** Under [sniffedNameLock]; lets the caller forward the batch outside the lock. */
    private fun detachHoldLocked(flow: QUICFlowName): QUICHeldBatch? {
        /**
         * Clears the hold and adjusts the count. A server name that is empty or an IP is dropped
         * so the batch keeps its IP destination.
         */
        val held = stopHoldingLocked(flow)
        if (held.isEmpty()) return null
        val serverName = flow.assembler.serverName?.takeIf { it.isNotEmpty() && !KLUtils.isIP(it) }
        return QUICHeldBatch(held, serverName, flow.clientHost, flow.clientPort, flow.remoteHost, flow.remotePort)
    }

    class QUICSniffOutcome(
        val serverName: String?,
        val hold: Boolean,
        /** Held datagrams released by this datagram. */
        val released: List<ByteArray>,
        val evicted: List<QUICHeldBatch>,
        /** Datagrams held for an earlier connection on the same flow. */
        val stale: List<ByteArray>,
    )

    /**
     * Shared outcome for datagrams that are not sniffed: no name, no hold, and nothing to release.
     */
    private val NO_SNIFF_OUTCOME = QUICSniffOutcome(null, false, emptyList(), emptyList(), emptyList())

    /**
     * Once a flow has an entry, later datagrams are treated as QUIC even when the sniffer does not
     * recognize them.
     */
    private fun isKnownQUICFlow(flowKey: String): Boolean = synchronized(sniffedNameLock) { sniffedNameByFlow[flowKey] != null }

    /** Under [sniffedNameLock]; returns the flow's held datagrams (possibly empty). */
    private fun stopHoldingLocked(flow: QUICFlowName): List<ByteArray> {
        // Returns an empty list, and leaves the count alone, when the flow was not holding.
        val held = flow.held ?: return emptyList()
        flow.held = null
        flow.heldByteCount = 0
        flow.holdingSince = 0f
        if (quicHoldingFlowCount > 0) quicHoldingFlowCount--
        return held
    }

    private fun sniffQUICFlow(
        data: ByteArray,
        flowKey: String,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        reverseName: String?,
    ): QUICSniffOutcome {
        // Neither a known flow nor a recognized QUIC datagram, so nothing is sniffed.
        if (!isKnownQUICFlow(flowKey) && !KLProtocolSniffer.isQUIC(data, toPort)) return NO_SNIFF_OUTCOME
        // No sniffing when it is turned off, or when a reverse name or fake-DNS domain already
        // names the destination.
        if (!KLRunManager.sniffingEnabled || reverseName != null || KLFakeDNSManager.domainOfFakeIP(toHost) != null) return NO_SNIFF_OUTCOME
        val now = KLTimerManager.getTime()
        val released = ArrayList<ByteArray>()
        val stale = ArrayList<ByteArray>()
        synchronized(sniffedNameLock) {
            val flow = sniffedNameByFlow.getOrPut(flowKey) {
                QUICFlowName(clientHost = fromHost, clientPort = fromPort, remoteHost = toHost, remotePort = toPort)
            }
            // A new connection generation after adding this Initial means datagrams held earlier
            // belong to the old connection. They are returned as stale.
            val oldGeneration = flow.assembler.getConnectionGeneration()
            val name = flow.assembler.serverNameByAddingInitial(data)?.takeIf { it.isNotEmpty() && !KLUtils.isIP(it) }
            if (oldGeneration != flow.assembler.getConnectionGeneration()) stale.addAll(stopHoldingLocked(flow))
            // The hold is capped at 8 datagrams or 16 KiB. Example: 3 held with 15000 bytes plus a
            // 1500-byte datagram gives 16500 > 16384, so assembly is abandoned and the hold is
            // released with this datagram.
            if ((flow.held?.size ?: 0) >= HELD_DATAGRAM_LIMIT || flow.heldByteCount + data.size > HELD_BYTE_LIMIT) {
                flow.assembler.abandon()
            }
            // Bounds how many flows may hold datagrams at once.
            if (flow.assembler.awaitingMoreInitials && flow.held == null && quicHoldingFlowCount >= ASSEMBLING_FLOW_LIMIT) {
                flow.assembler.abandon()
            }
            // Read after the abandon checks, so an abandoned flow releases its held datagrams
            // rather than holding this one.
            val hold = flow.assembler.awaitingMoreInitials
            if (hold) {
                if (flow.held == null) {
                    flow.held = ArrayList()
                    flow.holdingSince = now
                    quicHoldingFlowCount++
                }
                flow.held?.add(data)
                flow.heldByteCount += data.size
            } else {
                released.addAll(stopHoldingLocked(flow))
            }
            // Evicted batches from any flow ride out with this outcome, and writeToHost forwards
            // them first.
            val deferredEvictions = evictedBatches.toList()
            evictedBatches.clear()
            return QUICSniffOutcome(name, hold, released, deferredEvictions, stale)
        }
    }

    /** Expires idle flow state and releases QUIC holds that waited too long. */
    override fun onSecondPassed(time: Float) {
        // Flow bytes share the member idle limit, so the byte totals of a flow idle for more than
        // 60 seconds restart from zero.
        synchronized(flowMemberLock) {
            flowMembers.values.removeIf { time - it.lastUsed > FLOW_MEMBER_IDLE_SECONDS }
        }
        synchronized(reverseNameLock) {
            reverseNameByFlow.values.removeIf { time - it.lastUsed > REVERSE_NAME_IDLE_SECONDS }
        }
        synchronized(processOwnerLock) {
            processOwnerByFlow.values.removeIf { time - it.lastUsed > PROCESS_OWNER_IDLE_SECONDS }
        }
        synchronized(flowBytesLock) {
            flowBytes.values.removeIf { time - it.lastUsed > FLOW_MEMBER_IDLE_SECONDS }
        }
        // Held datagrams are forwarded outside the lock.
        val expired = ArrayList<QUICHeldBatch>()
        synchronized(sniffedNameLock) {
            // No flow is holding, so the scan is skipped.
            if (quicHoldingFlowCount == 0) return
            for (flow in sniffedNameByFlow.values) {
                // A hold older than HOLD_TIMEOUT_SECONDS is abandoned and its datagrams forwarded
                // with whatever server name was assembled.
                if (flow.held != null && time - flow.holdingSince > HOLD_TIMEOUT_SECONDS) {
                    flow.assembler.abandon()
                    detachHoldLocked(flow)?.let { expired.add(it) }
                }
            }
        }
        expired.forEach { forwardHeldBatch(it) }
    }

    private fun forwardHeldBatch(it: QUICHeldBatch) {
        // The key is rebuilt from the batch addresses, so the process owner and QUIC state of the
        // original flow are found again.
        val flowKey = flowKey(it.clientHost, it.clientPort, it.remoteHost, it.remotePort)
        val reverseName = reverseNameForFlow(flowKey, it.remoteHost)
        // Datagrams go out in the order they were held.
        it.datagrams.forEach { datagram ->
            forwardToHost(datagram, it.clientHost, it.clientPort, it.remoteHost, it.remotePort, it.serverName, flowKey, reverseName)
        }
    }

    private fun countReceivedBytes(key: String, count: Int) {
        val tick = KLTimerManager.getTime()
        synchronized(flowBytesLock) {
            // Creates the entry when the first datagram of a flow is a reply, so rx is counted
            // even before any tx.
            val flow = flowBytes.getOrPut(key) { FlowBytes(lastUsed = tick) }
            flow.rx += count.toLong()
            flow.lastUsed = tick
        }
    }

    // MARK: - KLUDPAdapterDelegate

    /** Internal UDP endpoints are registered per synthetic port on 198.18.0.7. */
    fun registerInternalEndpoint(endpoint: KLUDPInternalEndpoint): Int {
        // Scans at most 65535 ports, starting at nextInternalPort and wrapping from 65535 to 1. A
        // port whose endpoint was collected is reused. Example: nextInternalPort 65535 returns
        // 65535 and moves on to 1. Returns 0 when every port is live.
        synchronized(internalEndpointLock) {
            repeat(65535) {
                val candidate = nextInternalPort
                nextInternalPort = if (candidate >= 65535) 1 else candidate + 1
                if (internalEndpoints[candidate]?.get() == null) {
                    internalEndpoints[candidate] = WeakReference(endpoint)
                    return candidate
                }
            }
            return 0
        }
    }

    fun unregisterInternalEndpoint(port: Int, endpoint: KLUDPInternalEndpoint) {
        synchronized(internalEndpointLock) {
            // Port 0 from a failed registration is ignored. A slot is freed only when its
            // reference is cleared or still holds this endpoint, so a port reused by another
            // endpoint is left alone.
            if (port > 0 && internalEndpoints[port]?.get().let { it == null || it === endpoint }) {
                internalEndpoints.remove(port)
            }
        }
    }

    override fun didReceive(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        adapter: KLBaseUDPAdapter,
    ) {
        // Replies to the internal endpoint address are routed by port to the registered endpoint
        // and never reach either delegate. An unknown port is dropped.
        if (toHost == "198.18.0.7") {
            val target = synchronized(internalEndpointLock) { internalEndpoints[toPort]?.get() }
            if (target != null) {
                target.internalEndpointDidReceive(data, fromHost, fromPort, adapter)
            }
            return
        }
        if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[KLUDPTunnelManager] didReceive ${data.size} bytes from: $fromHost:$fromPort, to: $toHost:$toPort" },
                KLLogLevel.Verbose,
            )
        }
        // The adapter reports the client as toHost, so client and remote are swapped back to match
        // the send-side key.
        val key = flowKey(toHost, toPort, fromHost, fromPort)
        // Replies to a fake-IP flow must appear to come from the fake IP.
        val fakeSource = synchronized(fakeSourceLock) { fakeSourceByFlow[key] }
        val sourceHost = fakeSource ?: fromHost
        // Client and remote are swapped back, and a fake-IP reply is keyed by its fake IP, so
        // received bytes land under the same key that countSentBytes used.
        countReceivedBytes(flowKey(toHost, toPort, sourceHost, fromPort), data.size)
        // Replies to the SOCKS5 synthetic sources go to socks5Delegate, and every other reply goes
        // to delegate.
        if (toHost != KLSOCKS5UDPSIPv4 && toHost != KLSOCKS5UDPSIPv6) {
            delegate?.didReceive(data, sourceHost, fromPort, toHost, toPort)
        } else {
            socks5Delegate?.didReceive(data, sourceHost, fromPort, toHost, toPort)
        }
    }

    /**
     * Send completions carry no information used here, and writes always pass tag 0.
     */
    override fun didSendUDPTag(tag: Int) {}

    // MARK: - Helpers

    private val reverseNameLock = Any()
    /**
     * Access-ordered and capped at 2048. onSecondPassed also drops names idle longer than
     * REVERSE_NAME_IDLE_SECONDS.
     */
    private val reverseNameByFlow = object : LinkedHashMap<String, FlowReverseName>(REVERSE_NAME_CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FlowReverseName>?): Boolean = size > REVERSE_NAME_CAPACITY
    }

    private val processOwnerLock = Any()
    /**
     * Access-ordered and capped at 2048, with idle expiry after PROCESS_OWNER_IDLE_SECONDS.
     */
    private val processOwnerByFlow = object : LinkedHashMap<String, FlowProcessOwner>(PROCESS_OWNER_CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FlowProcessOwner>?): Boolean = size > PROCESS_OWNER_CAPACITY
    }

    private val flowBytesLock = Any()
    /**
     * Has no capacity cap. Entries leave through onSecondPassed, closeAll or
     * resetTestingOverrides.
     */
    private val flowBytes = HashMap<String, FlowBytes>()

    private val udpNotifyLock = Any()
    /**
     * Access-ordered and capped at 2048 keys. It is never expired by time, only by eviction or
     * clearing.
     */
    private val udpNotifyLastNanos = object : LinkedHashMap<UDPNotifyKey, Long>(UDP_NOTIFY_THROTTLE_CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<UDPNotifyKey, Long>?): Boolean = size > UDP_NOTIFY_THROTTLE_CAPACITY
    }

    private val internalEndpointLock = Any()
    /**
     * Weak references let a dropped endpoint free its port without calling
     * unregisterInternalEndpoint.
     */
    private val internalEndpoints = HashMap<Int, WeakReference<KLUDPInternalEndpoint>>()
    /**
     * Where the next registration scan starts, advanced under internalEndpointLock.
     */
    private var nextInternalPort = 1

    class FlowReverseName(
        val name: String,
        var lastUsed: Float,
    )

    class FlowProcessOwner(
        val processName: String?,
        val processPath: String?,
        val processIdentifier: Int?,
        val bundleIdentifier: String?,
        val displayName: String?,
        var lastUsed: Float,
    )

    /**
     * Reading refreshes lastUsed, so a flow that keeps forwarding keeps its owner past the idle
     * limit.
     */
    private fun processOwnerForFlow(key: String): FlowProcessOwner? = synchronized(processOwnerLock) {
        val owner = processOwnerByFlow[key]
        owner?.lastUsed = KLTimerManager.getTime()
        owner
    }

    private fun rememberProcessOwner(
        key: String,
        processName: String?,
        processPath: String?,
        processIdentifier: Int? = null,
        bundleIdentifier: String? = null,
        processDisplayName: String? = null,
    ) {
        // Only a name, path or bundle identifier counts as owner information. Without any of them
        // the existing owner is kept and refreshed, and is not replaced by an empty one.
        if (processName.isNullOrEmpty() && processPath.isNullOrEmpty() && bundleIdentifier.isNullOrEmpty()) {
            synchronized(processOwnerLock) { processOwnerByFlow[key]?.lastUsed = KLTimerManager.getTime() }
            return
        }
        val tick = KLTimerManager.getTime()
        synchronized(processOwnerLock) {
            // Any datagram with owner details replaces the whole entry, including the display name
            // and identifier.
            processOwnerByFlow[key] = FlowProcessOwner(
                processName = processName,
                processPath = processPath,
                processIdentifier = processIdentifier,
                bundleIdentifier = bundleIdentifier,
                displayName = processDisplayName,
                lastUsed = tick,
            )
        }
    }

    private fun isAndroidRuntime(): Boolean {
        // Missing properties become empty strings. The lowercased runtime and VM names are matched
        // by substring.
        val runtimeName = System.getProperty("java.runtime.name").orEmpty().lowercase()
        val vmName = System.getProperty("java.vm.name").orEmpty().lowercase()
        return runtimeName.contains("android") ||
            vmName.contains("dalvik") ||
            vmName.contains("art")
    }

    // MARK: - Testing Seams

    internal fun flowProcessOwnerCountForTesting(): Int = synchronized(processOwnerLock) { processOwnerByFlow.size }

    internal fun flowReverseNameCountForTesting(): Int = synchronized(reverseNameLock) { reverseNameByFlow.size }

    /**
     * Counts only endpoints whose references are still live, not every map entry.
     */
    internal fun internalEndpointCountForTesting(): Int = synchronized(internalEndpointLock) {
        internalEndpoints.values.count { it.get() != null }
    }

    internal fun pendingResolveBytesForTesting(): Long = synchronized(resolveLock) { pendingResolveBytes }

    internal fun quicHoldingFlowCountForTesting(): Int = synchronized(sniffedNameLock) { quicHoldingFlowCount }

    /**
     * Restores both lookups and clears four caches. Flow members, resolve state and QUIC holds are
     * left for closeAll.
     */
    internal fun resetTestingOverrides() {
        dnsQuery = { host, role, complete -> KLDNSManager.query(host, KLDNSRecordType.All, role, complete) }
        reverseNameOfAddress = { KLDNSManager.domainForIP(it) }
        synchronized(reverseNameLock) { reverseNameByFlow.clear() }
        synchronized(processOwnerLock) { processOwnerByFlow.clear() }
        synchronized(flowBytesLock) { flowBytes.clear() }
        synchronized(udpNotifyLock) { udpNotifyLastNanos.clear() }
    }

    // MARK: - Nested types

    /** Throttle key for UDP record updates. */
    data class UDPNotifyKey(
        val srcIP: String?,
        val srcPort: Int?,
        val host: String?,
        val port: Int?,
        val status: Int,
        val policyName: String,
    )

    /**
     * The most flows that may hold datagrams at once. A new flow that would go past it is
     * abandoned instead of held.
     */
    private const val ASSEMBLING_FLOW_LIMIT = 64
    private const val HELD_DATAGRAM_LIMIT = 8
    /**
     * Compared with timer time in onSecondPassed, so a hold lasts at least this long and is
     * released on a later tick.
     */
    private const val HOLD_TIMEOUT_SECONDS = 1.0f
    /**
     * Sources treated as the SOCKS5 inbound by inboundTypeForSourceHost, didReceive and
     * notifyUDPRejected.
     */
    private const val KLSOCKS5UDPSIPv4 = "198.18.0.6"
    private const val KLSOCKS5UDPSIPv6 = "fd12:1:1:1:898::1:1:e"
    private const val MAX_PENDING_RESOLVE_WRITES = 256
    private const val RESOLVE_CACHE_CAPACITY = 512
    /**
     * Every posted record carries this direction value.
     */
    private const val UDP_DIRECTION_SEND = 0
    /**
     * Status values used in records and throttle keys. Only a sent status adds to the report's
     * sent count.
     */
    private const val UDP_STATUS_SEND = 1
    private const val UDP_STATUS_NOT_SEND = 2
    private const val FLOW_MEMBER_CAPACITY = 2048
    private const val FLOW_MEMBER_IDLE_SECONDS = 60f
    private const val FAKE_SOURCE_CAPACITY = 2048
    private const val SNIFFED_NAME_CAPACITY = 2048

    /**
     * With HELD_DATAGRAM_LIMIT, this bounds the memory one holding flow may use.
     */
    private const val HELD_BYTE_LIMIT = 16 * 1024
    private const val REVERSE_NAME_CAPACITY = 2048
    private const val REVERSE_NAME_IDLE_SECONDS = 60f
    private const val PROCESS_OWNER_CAPACITY = 2048
    private const val PROCESS_OWNER_IDLE_SECONDS = 60f
    private const val UDP_NOTIFY_THROTTLE_CAPACITY = 2048
    /**
     * One second in nanoseconds, compared with System.nanoTime differences.
     */
    private const val UDP_NOTIFY_THROTTLE_NANOS = 1_000_000_000L
}
