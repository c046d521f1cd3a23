package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentity
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentityKind
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.CalreZa.KLNEKit.Utils.bytesArrayOf
import java.net.InetAddress
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * DNS runtime coordinator: the listen service, upstream queries, the record cache and local answers.
 */
object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
    KLNotificationDelegate {
    @Volatile
    var allowDNSSVCB: Boolean = false
        internal set

    internal var dnsServerStoppedHookForTesting: (() -> Unit)? = null

    @Volatile
    internal var doh3TargetChosenForTesting: ((String, String, Int) -> Unit)? = null

    var ecsEnabled: Boolean = false

    var ecsSubnet: String? = null

    @Volatile
    var encryptedDNSFollowOutboundMode: Boolean = false

    @Volatile
    var encryptedDNSSkipCertVerification: Boolean = false

    var fakeIPForDNSRequest: Boolean = false

    @Volatile
    internal var familyWaitMillisForTesting: Long? = null

    @Volatile
    private var hostRuleSetRegistered: Boolean = false

    @Volatile
    private var hostsGeneration: Long = 0L

    @Volatile
    internal var hostsMapCheckedForTesting: ((String) -> Unit)? = null

    var noCache: Boolean = false

    var onRecordsUpdated: ((Boolean) -> Unit)? = null

    @Volatile
    internal var pendingRedirectLimitForTesting: Int? = null

    @Volatile
    internal var pendingUpstreamAttemptLimitForTesting: Int? = null

    internal var policyDNSTransportForTesting: (suspend (String, Int, String, KLDNSQuestion, Boolean, Boolean, Boolean?, Int, Int, Boolean, KLDNSTransportMode?) -> ByteArray?)? = null

    internal var policyDoHTransportForTesting: (suspend (KLDNSQuestion?, String?, Int?, String, ByteArray) -> ByteArray?)? = null

    @Volatile
    private var systemDNSCache: List<String>? = null

    private var useSysLib: Boolean = false

    var cacheSize: Int = 200

    @Volatile
    var readSystemHosts: Boolean = true

    @Volatile
    var optimisticDNS: Boolean = true

    var alwaysRealIPs: List<Regex> = emptyList()

    private var listener: KLUDPListener = KLUDPListener()

    private var host: String? = null

    var lastStartedDNSPort: Int = -1

    @Volatile
    private var dnsConfig: KLDNSConfig = KLDNSConfig()

    @Volatile
    private var rules: List<KLHost> = emptyList()

    @Volatile
    private var hostBoundEncryptedEndpointNames: Set<String> = emptySet()

    @Volatile
    private var scriptEncryptedEndpointNames: Set<String> = emptySet()

    private val scriptEncryptedEndpointNamesLock = Any()

    private val ruleLock = Any()

    private val hosts: MutableList<KLHost> = ArrayList()

    private var localHosts: List<KLHost> = emptyList()

    private val redirectLock = Any()

    private var records: LinkedHashMap<String, KLDNSRecord> = LinkedHashMap()

    private val ipDomains: HashMap<String, String> = HashMap()

    private val recordLock = Any()

    private val upstreamHealth: HashMap<String, KLDNSUpstreamHealth> = HashMap()

    private val casePreservingUpstreams: HashSet<String> = HashSet()

    private val udpServer = KLDNSUDPServer()

    private val tlsServer = KLDNSTLSServer()

    private val quicServer = KLDNSQUICServer()

    private val recordsNetworkLock = Any()

    private var recordsNetworkKind: KLNetworkIdentityKind = KLNetworkIdentityKind.Unknown

    private var recordsNetworkRouter: String = ""

    private var recordsNetworkSSID: String = ""

    internal val dnsServerStartsForTesting = AtomicInteger()

    private val echConfigCache: HashMap<String, ECHCacheEntry> = HashMap()

    private val echConfigCacheLock = Any()

    /** Records the current network identity as the records' network if none is known yet. */
    internal fun adoptPublishedNetwork() {
        val identity: KLNetworkIdentity = KLSystemNetworkManager.currentIdentity()
        // An unknown identity is never adopted, so the records keep waiting for a real network.
        if (identity.kind == KLNetworkIdentityKind.Unknown) return
        synchronized(recordsNetworkLock) {
            // Only the first known network is recorded, and later calls never overwrite it. A
            // missing router or SSID is stored as an empty string.
            if (recordsNetworkKind == KLNetworkIdentityKind.Unknown) {
                recordsNetworkKind = identity.kind
                recordsNetworkRouter = identity.routerIP ?: ""
                recordsNetworkSSID = identity.SSID ?: ""
            }
        }
    }

    /** Follows static alias mappings from [domain] to the final target name; null on an alias loop. */
    internal fun aliasChainTarget(domain: String, qtype: Int): String? {
        // Names are compared lowercase and without a trailing dot, so "A.Example." and "a.example"
        // follow the same rules.
        var current = domain.lowercase(Locale.ROOT).trimEnd('.')
        if (current.isEmpty()) return null
        val seen = linkedSetOf<String>()
        seen.add(current)
        val currentRules = rules
        // Bounded walk so malformed alias rules cannot loop forever.
        repeat(8) {
            val next = currentRules.firstOrNull { rule ->
                isStaticMapping(rule) && rule.canHandle(current, qtype)
            } ?: return current
            // A static mapping that is not an alias ends the chain at the current name.
            if (next.type != KLHostType.Alias) return current
            val target = next.function.lowercase(Locale.ROOT).trimEnd('.')
            // An alias whose target is an IP address makes the current name the final one.
            if (KLUtils.isIP(target)) return current
            // An alias loop is reported as null rather than as "no alias".
            if (target.isEmpty() || !seen.add(target)) return null
            current = target
        }
        // More than eight hops is treated like a loop and returns null. For example, a→b→a returns
        // null when "a" is seen a second time.
        return null
    }

    internal fun allocateUpstreamRequestIdForTesting(preferredID: Int, now: Float): Int? =
        synchronized(redirectLock) {
            // Only the low 16 bits are kept, and 0 becomes 1, so ID 0 is never requested. For
            // example, 0x10005 becomes 5, 0x10000 becomes 1, and -1 becomes 65535.
            val masked = preferredID and 0xffff
            allocateUpstreamRequestIDLocked(now, if (masked < 1) 1 else masked)
        }

    internal fun answerFromHostForTesting(qname: String, qtype: Int, host: KLHost) {
        val question = KLDNSQuestion(qname)
        question.qtype = qtype
        sendLocalResponse(
            KLLocalRedirect("KLDNSNORETURNMARK", 0, question, byteArrayOf(0, 0), question.toEchoData()),
            host
        )
    }

    internal fun awaitHostRuleSetRegistrationForTesting() {
        getHostSetQueue().sync { }
    }

    internal fun buildLocalHostResponseData(
        question: KLDNSQuestion,
        localHost: KLHost,
        identifier: ByteArray
    ): ByteArray {
        // Header: ID, flags 0x8180, QDCOUNT 1, ANCOUNT 1, NSCOUNT 0, ARCOUNT 0, then the echoed question.
        var response = ByteArray(0) + identifier + bytesArrayOf(129, 128) +
            KLUtils.byteFromUint16(1) + KLUtils.byteFromUint16(1) +
            KLUtils.byteFromUint16(0) + KLUtils.byteFromUint16(0) +
            question.toEchoData()
        // A queries (1) take only IPv4 addresses and AAAA queries (28) take only IPv6. Other types
        // use all addresses, or the function text as a single address when there are none.
        val addresses: List<String> = when (question.qtype) {
            1 -> localHost.addressesOfFamily(false)
            28 -> localHost.addressesOfFamily(true)
            else -> localHost.addresses.ifEmpty {
                if (localHost.function.isNotEmpty()) listOf(localHost.function) else emptyList()
            }
        }
        // The header already claims one answer, so the count is patched afterwards whenever the
        // real number differs. For example, two valid IPv4 addresses give ANCOUNT 2.
        var answerCount = 0
        for (address in addresses) {
            val isIPv6 = KLUtils.isIPv6(address)
            val raw = runCatching { InetAddress.getByName(address).address }.getOrNull()
            // An entry is dropped when its parsed bytes are not 4 long for IPv4 text or 16 long
            // for IPv6 text.
            if (raw != null && raw.size == (if (isIPv6) 16 else 4)) {
                // 0xC00C points the answer name back at the question name at offset 12.
                response = response + byteArrayOf(-64, 12) +
                    KLUtils.byteFromUint16(if (isIPv6) 28 else 1) +
                    KLUtils.byteFromUint16(1) +
                    localAnswerTTLBytes() +
                    KLUtils.byteFromUint16(raw.size) +
                    raw
                answerCount++
                continue
            }
            KLLogWarning {
                "[DNS] Local host answer for $question skipped an invalid ${if (isIPv6) "IPv6" else "IPv4"} address"
            }
        }
        if (answerCount != 1) {
            // Patch ANCOUNT (header bytes 6-7) with the real number of answers.
            val countBytes = KLUtils.byteFromUint16(answerCount)
            response[6] = countBytes[0]
            response[7] = countBytes[1]
            // An empty address list gives a zero-answer response with no warning. The warning only
            // fires when addresses existed but none were usable.
            if (answerCount == 0 && addresses.isNotEmpty()) {
                KLLogWarning { "[DNS] Local host answer for $question has no valid address" }
            }
        }
        return response
    }

    fun cleanAll() {
        // The end call sits in finally, so the reset bracket always closes even if a step below
        // throws.
        beginDNSStateReset()
        try {
            systemDNSCache = null
            publishConfig(KLDNSConfig())
            allowDNSSVCB = false
            encryptedDNSFollowOutboundMode = false
            optimisticDNS = true
            ecsEnabled = false
            ecsSubnet = null
            lastStartedDNSPort = -1
            synchronized(ruleLock) {
                hosts.clear()
                localHosts = emptyList()
                // Rules and local hosts share the same empty list after a clean.
                rules = localHosts
                hostBoundEncryptedEndpointNames = emptySet()
                synchronized(scriptEncryptedEndpointNamesLock) {
                    scriptEncryptedEndpointNames = hostBoundEncryptedEndpointNames
                }
                // Each clean increments the generation, so its value differs from every earlier
                // one.
                hostsGeneration += 1L
                if (hostRuleSetRegistered) {
                    hostRuleSetRegistered = false
                    getHostSetQueue().dispatch { }
                }
            }
            useSysLib = false
            // This runs synchronously on the record queue, so it is ordered after record work
            // already dispatched and is finished before this method returns.
            getRecordQueue().sync {
                synchronized(recordLock) {
                    records.clear()
                    ipDomains.clear()
                }
            }
            udpServer.networkChange()
            tlsServer.networkChange()
            quicServer.networkChange()
            clearPendingDNSState()
            resetECHConfigCache()
        } finally {
            endDNSStateReset()
        }
        // This is logged only when every step succeeded, because an exception skips it.
        KLLogNotify { "[DNS] All DNS state cleaned" }
    }

    fun clearNetworkOverride() {
        // When no override is active, nothing is republished.
        if (dnsConfig.overrideActive) {
            publishConfig(
                dnsConfig.copy(
                    overrideActive = false,
                    overrideServers = null,
                    overrideNetworkKey = null,
                    overrideFromUser = false
                )
            )
            KLLogNotify { "[DNS] Network DNS override cleared" }
        }
    }

    fun configurationSnapshot(): KLDNSConfigurationSnapshot {
        // The volatile config is read once, so all six fields come from the same snapshot.
        val config = dnsConfig
        return KLDNSConfigurationSnapshot(
            config.oriServers,
            config.tcpServices,
            config.dotServices,
            config.dohServices,
            config.doh3Services,
            config.doqServices
        )
    }

    fun connectionFailedOnIP(ip: String, domain: String) {
        // The domain is lowercased to match the record cache keys.
        val normalizedDomain = domain.lowercase(Locale.ROOT)
        // An empty IP or domain is ignored.
        if (ip.isEmpty() || normalizedDomain.isEmpty()) return
        // The removal is queued, so it may still be pending when this returns.
        getRecordQueue().dispatch {
            synchronized(recordLock) {
                records.remove(normalizedDomain)
                ipDomains.remove(ip)
            }
        }
    }

    /** Test-only seam that feeds the UDP delegate callback without binding a live test socket. */
    internal fun deliverUDPAnswerForTesting(data: ByteArray, fromHost: String, port: Int) {
        didReceiveData(data, fromHost, port, udpServer)
    }

    /** Test-only seam for queue ordering. */
    internal fun dispatchOnRecordQueueForTesting(block: () -> Unit) {
        getRecordQueue().dispatch(block)
    }

    /** Test/diagnostic seam for the bound DNS listener. */
    internal fun dnsListenerAddressForTesting() =
        Pair(listener.localHost, listener.localPort)

    fun domainForIP(ip: String): String? {
        // A blank IP returns null without taking the lock.
        if (ip.isBlank()) return null
        return synchronized(recordLock) { ipDomains[ip] }
    }

    /** Drains the redirect, local-block, local-response and record queues. */
    internal fun drainQueuesForTesting() {
        // Several passes let work that one queue hands to another during a pass be drained as
        // well.
        repeat(3) {
            getRedirectQueue().sync { }
            getLocalBlockQueue().sync { }
            getLocalRspQueue().sync { }
            getRecordQueue().sync { }
        }
    }

    /** Test seam for the ECH config cache size. */
    internal fun echConfigCacheSizeForTesting(): Int = synchronized(echConfigCacheLock) {
        echConfigCache.size
    }

    /** Test helper for mutating a cached record after it is stored. */
    internal fun editRecordForTesting(domain: String, edit: (KLDNSRecord) -> Unit): Boolean =
        synchronized(recordLock) {
            // Lookups use the lowercased domain, like the cache keys.
            val record = records[domain.lowercase(Locale.ROOT)] ?: return@synchronized false
            edit(record)
            return@synchronized true
        }

    internal fun endUpstreamHoldBacksForTesting() {
        synchronized(redirectLock) {
            for (health in upstreamHealth.values) {
                // Setting the value to 0 ends every current hold-back.
                health.heldBackUntil = 0.0f
            }
        }
    }

    /** Test helper for simulating natural TTL expiry without sleeping. */
    internal fun expireRecordForTesting(domain: String, ageSeconds: Long): Boolean =
        synchronized(recordLock) {
            val record = records[domain.lowercase(Locale.ROOT)] ?: return@synchronized false
            // Move every cache timestamp back together.
            val backdated = Date(System.currentTimeMillis() - ageSeconds * 1_000L)
            record.updateDate = backdated
            if (record.ipv4Expiry != null) record.ipv4Expiry = backdated
            if (record.ipv6Expiry != null) record.ipv6Expiry = backdated
            // The refresh date is dropped so no pending refresh time survives the backdating.
            record.refreshDate = null
            return@synchronized true
        }

    /**
     * Only records are cleared, and that happens asynchronously. The ipDomains map is kept, so
     * domainForIP still answers for earlier IPs. Failed lookups and case-preserving upstreams are
     * cleared immediately.
     */
    fun expireRecords() {
        getRecordQueue().dispatch {
            synchronized(recordLock) {
                records.clear()
            }
        }
        forgetFailedLookups()
        synchronized(redirectLock) {
            casePreservingUpstreams.clear()
        }
    }

    internal fun failureMemoryForTesting(
        domain: String,
        type: KLDNSRecordType,
        role: KLDNSUpstreamRole
    ): Pair<*, *> = getLocalBlockQueue().sync {
        failureMemoryLocked(domain, type, role)
    }

    internal fun forgetRecordsNetworkForTesting() {
        synchronized(recordsNetworkLock) {
            recordsNetworkKind = KLNetworkIdentityKind.Unknown
            recordsNetworkRouter = ""
            recordsNetworkSSID = ""
        }
    }
}
