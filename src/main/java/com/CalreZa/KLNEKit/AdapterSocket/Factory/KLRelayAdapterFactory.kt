package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * Generic relay: entry member reached directly, each further member
 * through its own [KLAdapterSocket] wired over the previous one via
 * [KLAdapterSocket.underlyingProxyFactory]. Address/port/interface
 * mirror the FIRST member.
 */
class KLRelayAdapterFactory(
    internal val members: List<KLAdapterFactory>
) : KLAdapterFactory() {

    // === private relay internals ===

    private val udpSlot = KLRelayUDPSlot { name }

    // Mirror the first member's endpoint and interface settings.
    init {
        // An empty list leaves host, port and interface null and allowOtherInterface false.
        name = "RELAY"
        val head = members.firstOrNull()
        egressInterfaceName = head?.egressInterfaceName
        allowOtherInterface = head?.allowOtherInterface ?: false
        serverHost = head?.serverHost
        serverPort = head?.serverPort
    }

    // === overridden methods ===

    override fun getAdapterSocket(): KLAdapterSocket =
        if (members.size < 2) KLFailAdapterSocket
        else hopThrough(members.lastIndex).getAdapterSocket()

    /**
     * A single member is no relay, so fewer than two members fail instead of dialing that member
     * alone.
     */
    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        if (members.size < 2) {
            block(KLFailAdapterSocket)
        } else {
            // The chain is rebuilt on every call. With members [A, B, C], hopThrough(2) is Hop(C,
            // Hop(B, A)).
            hopThrough(members.lastIndex).getAdapterSocketAsync(block)
        }
    }

    override val udpAvailable: Boolean
        get() = members.size >= 2 && udpAvailableThrough(members.lastIndex)

    override val effectiveUDPAvailable: Boolean get() = udpAvailable

    /**
     * Any unavailable UDP, including fewer than two members, yields a fail adapter rather than
     * null.
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter = relayUDPAdapter() ?: KLFailUDPAdapter(name)

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        if (!udpAvailable) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // Logs only when Warning is within the file log level and some section is enabled. The
            // message closure is never built otherwise.
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({
                    "Relay $name cannot carry UDP through its hops; the datagram is not sent"
                }, level)
            }
            // Async callers get null here, not a fail adapter.
            block(null)
            return
        }
        block(relayUDPAdapter())
    }

    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        // The slot records the disconnect as a failure before the base class handles it.
        udpSlot.relayDidDisconnect(adapter)
        super.didDisconnect(adapter)
    }

    override fun teardown() {
        // retire() releases the slot lock before the relay is disconnected.
        udpSlot.retire()?.disconnect()
        super.teardown()
    }

    override fun afterInit() {}

    // === walk overrides ===

    override val relayMembersForWalk: List<KLAdapterFactory> get() = members

    override val relayEntryMemberForWalk: KLAdapterFactory? get() = members.firstOrNull()

    override val supportsUnderlyingProxy: Boolean
        get() {
            val entry = members.firstOrNull() ?: return false
            // The relay can ride a proxy only if its entry member can and reports no
            // underlying-proxy error.
            return entry.supportsUnderlyingProxy && entry.underlyingProxyError == null
        }

    // === child management ===

    override fun childFactories(): List<KLAdapterFactory> = members

    // === private methods ===

    // Builds the chain up to index [i]: each member rides the hop built
    // for the members below it, the entry member is used directly.
    private fun hopThrough(i: Int): KLAdapterFactory {
        if (i == 0) return members[0]
        // Each level wraps member i around a fresh hop for members 0..i-1. The entry member is
        // returned bare because it dials directly.
        return KLRelayHopAdapterFactory(members[i], hopThrough(i - 1))
    }

    // UDP passes the chain up to index [i] when every hop can carry it,
    // stopping early at a hop that needs no upstream UDP.
    private fun udpAvailableThrough(i: Int): Boolean {
        // The entry member has no hop below it, so its own effective UDP decides.
        if (i == 0) return members[0].effectiveUDPAvailable
        val leaf = currentLeaf(members[i])
        if (!hopCarriesUDP(leaf)) return false
        // A leaf that needs no upstream UDP carries UDP over the lower hops regardless, so the
        // lower hops are not checked.
        if (!leaf.transportNeedsUpstreamUDP && !leaf.udpRelayNeedsUpstreamUDP) return true
        return udpAvailableThrough(i - 1)
    }

    // The last member's current leaf builds the relay over the hops below it.
    private fun relayUDPAdapter(): KLBaseUDPAdapter? {
        // This guard also ensures at least two members, so members.lastIndex - 1 below is never
        // negative.
        if (!udpAvailable) return null
        val leaf = currentLeaf(members.last())
        return udpSlot.relayFor(leaf) {
            // The relay takes the relay's name, so failures are attributed to the relay as a
            // whole.
            leaf.newUDPAdapterThroughUpstream(hopThrough(members.lastIndex - 1), this)
                ?.also { it.name = name }
        }
    }

    class KLRelayHopAdapterFactory(
        private val member: KLAdapterFactory,
        private val upstream: KLAdapterFactory
    ) : KLAdapterFactory() {

        // === private relay internals (one UDP relay per hop, same
        // reuse/backoff as the relay parent) ===

        private val udpSlot = KLRelayUDPSlot { name }

        // Mirror the member's properties so the hop answers like its member.
        init {
            name = member.name
            serverHost = member.serverHost
            serverPort = member.serverPort
            egressInterfaceName = member.egressInterfaceName
            allowOtherInterface = member.allowOtherInterface
            udpRelayDisabled = member.udpRelayDisabled
            clientFingerprintRefused = member.clientFingerprintRefused
            connectionPoolConfigDigest = member.connectionPoolConfigDigest
        }

        // === overridden methods ===

        override fun prepareAdapterSocket(adapterSocket: KLAdapterSocket): KLAdapterSocket {
            return adapterSocket
        }

        override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
            // The socket is resolved synchronously through the adapterSocket getter.
            block(getAdapterSocket())
        }

        override val supportsUnderlyingProxy: Boolean
            get() = member.supportsUnderlyingProxy

        override val effectiveConnectionChainingSupported: Boolean
            get() = member.effectiveConnectionChainingSupported

        override val chainNextForWalk: KLAdapterFactory? get() = upstream

        override val relayMembersForWalk: List<KLAdapterFactory>
            get() = listOf(member)

        override val udpAvailable: Boolean
            get() = hopUDPAvailable(member, upstream)

        override val effectiveUDPAvailable: Boolean get() = udpAvailable

        override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
            block(hopUDPAdapter())
        }

        override fun getUDPAdapter(): KLBaseUDPAdapter = hopUDPAdapter() ?: KLFailUDPAdapter(name)

        override fun didDisconnect(adapter: KLBaseUDPAdapter) {
            udpSlot.relayDidDisconnect(adapter)
            super.didDisconnect(adapter)
        }

        override fun getAdapterSocket(): KLAdapterSocket {
            val leaf = currentLeaf(member)
            // A member whose current leaf is itself a relay cannot ride
            // the earlier hops; refuse instead of dialing directly.
            if (leaf is KLRelayAdapterFactory) {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({
                        "Relay hop ${member.name} currently resolves to relay " +
                            "${leaf.name}, whose hops cannot follow the earlier ones; " +
                            "refusing the connection"
                    }, level)
                }
                return KLFailAdapterSocket
            }
            // Chaining must be allowed on the member, and the leaf must accept an underlying proxy
            // without chaining its own transport. Otherwise the socket would bypass the upstream
            // hop.
            if (!member.effectiveConnectionChainingSupported || !leaf.supportsUnderlyingProxy ||
                leaf.chainsOwnTransport
            ) {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({
                        "Relay hop ${member.name} cannot ride the previous hop; " +
                            "refusing the connection instead of dialing directly"
                    }, level)
                }
                return KLFailAdapterSocket
            }
            val created = member.getAdapterSocket()
            if (created !is KLFailAdapterSocket && created.supportsUnderlyingProxy) {
                // The member's socket now connects through the previous hop instead of directly.
                created.underlyingProxyFactory = upstream
                // Fill in the member's value when the socket has none.
                if (created.nodeSkipsCertVerify == null) {
                    created.nodeSkipsCertVerify = member.skipCertVerify
                }
                created.poolEndpointKey = null
                return created
            }
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({
                    "Relay hop ${member.name} cannot ride the previous hop; " +
                        "refusing the connection instead of dialing directly"
                }, level)
            }
            // The delegate is detached first, so the refused socket's disconnect reports to no
            // delegate.
            created.delegate = null
            try {
                created.disconnect()
            } catch (e: Throwable) {
                // The connection is refused either way.
            }
            return KLFailAdapterSocket
        }

        // === private methods ===

        // The member's current leaf builds the relay over the upstream hop.
        private fun hopUDPAdapter(): KLBaseUDPAdapter? {
            if (!udpAvailable) return null
            val leaf = currentLeaf(member)
            return udpSlot.relayFor(leaf) {
                // The built relay takes the hop's name, which is the member's name.
                leaf.newUDPAdapterThroughUpstream(upstream, this)?.also { it.name = name }
            }
        }
    }
}

// The leaf the factory currently resolves to.
private fun currentLeaf(factory: KLAdapterFactory): KLAdapterFactory =
    KLAdapterFactory.currentLeafOf(factory)

// True iff this leaf can carry UDP over an upstream hop: it is no relay
// itself, its UDP relay is enabled, and it rides an underlying proxy
// instead of its own transport.
private fun hopCarriesUDP(factory: KLAdapterFactory): Boolean {
    return factory !is KLRelayAdapterFactory &&
        !factory.udpRelayDisabled &&
        factory.protocolCarriesUDP && factory.udpChainingSupported &&
        factory.supportsUnderlyingProxy && !factory.chainsOwnTransport
}

// A hop's UDP is available only when its member can carry UDP
// itself AND any needed upstream is available too.
private fun hopUDPAvailable(
    member: KLAdapterFactory,
    upstream: KLAdapterFactory
): Boolean {
    val leaf = currentLeaf(member)
    if (!hopCarriesUDP(leaf)) return false
    if (!leaf.transportNeedsUpstreamUDP &&
        !leaf.udpRelayNeedsUpstreamUDP
    ) return true
    // The upstream's effectiveUDPAvailable applies this same check to its own member and upstream,
    // recursing down the chain.
    return upstream.effectiveUDPAvailable
}
