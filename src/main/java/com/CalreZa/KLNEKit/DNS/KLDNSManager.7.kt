package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectFamilyAdapterFactory
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.Collections
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/**
 * The locks split the state: recordLock guards records, ipDomains and blockedAnswerUntil;
 * redirectLock guards syslibWaiting; networkGenerationLock guards dnsStateResetDepth.
 */
object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {

    private var dnsStateResetDepth = 0
    @Volatile
    private var encryptedDNSFollowOutboundMode = false
    @Volatile
    private var hostsGeneration = 0L
    var host: String? = null
    @Volatile
    private var rules: List<KLHost> = emptyList()
    private val redirectLock = Any()
    private var records: LinkedHashMap<String, KLDNSRecord> = LinkedHashMap() // domain -> record
    private val ipDomains = HashMap<String, String>() // resolved IP -> domain
    /**
     * The key's suffix after the last '|' is the address family, so substringBeforeLast('|')
     * recovers the domain.
     */
    private val blockedAnswerUntil = LinkedHashMap<String, Long>() // "domain|4" / "domain|6" -> time
    private val recordLock = Any()
    private val localDNSGeneration = AtomicInteger(0)
    private val networkGenerationLock = Any()
    private val syslibWaiting = ArrayDeque<KLSyslibLookup>()
    private val followOutboundWarned: MutableSet<String> = Collections.synchronizedSet(HashSet())

    sealed class KLDNSFollowRoute {
        object Direct : KLDNSFollowRoute()

        class Policy(val factory: KLAdapterFactory) : KLDNSFollowRoute()

        object Reject : KLDNSFollowRoute()
    }

    /** Drops cached answers for every name that one of the given static mappings now answers. */
    private fun dropCachedRecordsMappedBy(hosts: List<KLHost>) {
        val exactDomains = HashSet<String>()
        val patternHosts = ArrayList<KLHost>()
        for (host in hosts) {
            if (!isStaticMapping(host)) continue
            // Only a plain name without a set rule or the wildcard characters '*', '?' and '>' is
            // compared exactly; every other mapping is tested through canHandle.
            if (host.setRule == null && host.domain.isNotEmpty() &&
                host.domain.none { it == '*' || it == '?' || it == '>' }) {
                exactDomains.add(host.domain)
            } else {
                patternHosts.add(host)
            }
        }
        if (exactDomains.isEmpty() && patternHosts.isEmpty()) {
            return
        }
        synchronized(recordLock) {
            // Names known only from the reverse map or a blocked answer are candidates too, so
            // their leftovers are cleared even when no record exists.
            val candidates = LinkedHashSet<String>(records.keys)
            candidates.addAll(ipDomains.values)
            for (key in blockedAnswerUntil.keys) {
                candidates.add(key.substringBeforeLast('|'))
            }
            val stale = candidates.filter { domain ->
                exactDomains.contains(domain) ||
                    patternHosts.any { it.canHandle(domain, 1) || it.canHandle(domain, 28) }
            }
            if (stale.isNotEmpty()) {
                var removed = false
                for (domain in stale) {
                    if (records.remove(domain) != null) {
                        removed = true
                    }
                    removeReverseRecords(domain)
                    blockedAnswerUntil.remove("$domain|4")
                    blockedAnswerUntil.remove("$domain|6")
                }
                // Only a removed record triggers a push; dropping just reverse entries or blocked
                // answers does not.
                if (removed) {
                    pushDNSRecordLocked()
                }
            }
        }
    }

    /** Removes the addresses of one family from a record once that family has expired. */
    private fun dropExpiredFamily(ipv6: Boolean, domain: String, generation: Long) {
        val key = domain.lowercase()
        if (key.isEmpty()) {
            return
        }
        recordQueue.dispatch {
            synchronized(recordLock) {
                // A hosts change after this drop was scheduled bumps the generation, so a stale
                // drop does nothing.
                if (generation == hostsGeneration) {
                    val record = records[key]
                    if (record != null) {
                        val expiry = if (ipv6) record.ipv6Expiry else record.ipv4Expiry
                        // A family without its own expiry falls back to the record's updateDate.
                        if ((expiry ?: record.updateDate).time <= System.currentTimeMillis()) {
                            val kept = record.ips.filter { KLUtils.isIPv6(it) != ipv6 }
                            if (kept.size != record.ips.size) {
                                // The old reverse entries are dropped before the kept addresses
                                // are registered again.
                                removeReverseRecords(key)
                                if (kept.isEmpty()) {
                                    records.remove(key)
                                    pushDNSRecordLocked()
                                } else {
                                    val otherExpiry = if (ipv6) record.ipv4Expiry else record.ipv6Expiry
                                    if (ipv6) {
                                        record.ipv6Expiry = null
                                    } else {
                                        record.ipv4Expiry = null
                                    }
                                    record.ips = kept
                                    // The record now lives until the remaining family expires,
                                    // e.g. IPv4 dropped at 10:00 with an IPv6 expiry of 10:05
                                    // makes updateDate 10:05.
                                    if (otherExpiry != null) {
                                        record.updateDate = otherExpiry
                                    }
                                    // lastIP must stay one of the record's addresses.
                                    if (record.lastIP != null && !kept.contains(record.lastIP)) {
                                        record.lastIP = null
                                    }
                                    updateReverseRecords(key, kept)
                                    pushDNSRecordLocked()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun dropSyslibWaiterOf(redirect: KLLocalRedirect): Boolean {
        return synchronized(redirectLock) {
            // Waiters are matched by identity; returns true when at least one was removed.
            syslibWaiting.removeAll { it.redirect === redirect }
        }
    }

    /** DoH upstreams of the first non-static rule that handles HTTPS (type 65) queries for [name]. */
    private fun echDoHServicesFor(name: String): List<String>? {
        for (host in rules) {
            // The first rule that handles the name decides; script and static rules never supply
            // DoH upstreams.
            if (host.type == KLHostType.Script || isStaticMapping(host) || !host.canHandle(name, 65)) {
                continue
            }
            if (host.serverEntries.isNotEmpty()) {
                val dohEntries = host.serverEntries.filter {
                    parseUpstreamEntry(it).entry.startsWith("https://", ignoreCase = true)
                }
                if (dohEntries.isEmpty()) {
                    return null
                }
                return dohEntries
            }
            if (host.type == KLHostType.DoHService && !host.doHService.isBlank()) {
                return listOf(host.doHService)
            }
            // A matching rule without DoH upstreams ends the search.
            break
        }
        return null
    }

    /** Applies the active plain / encrypted server overrides on top of [config]. */
    private fun effectiveConfigFrom(config: KLDNSConfig): KLDNSConfig {
        if (!config.overrideActive) {
            return config
        }
        var effective = config
        // An empty override list counts as no override.
        val plainServers = config.overridePlainServers?.takeIf { it.isNotEmpty() }
        if (plainServers != null) {
            val breakdown = breakdownPlainServers(plainServers, config.systemServers)
            effective = config.copy(
                ipv4Servers = boundedConfiguredEndpoints(breakdown.ipv4, "IPv4 DNS"),
                ipv6Servers = boundedConfiguredEndpoints(breakdown.ipv6, "IPv6 DNS"),
                proxiedServers = boundedConfiguredEndpoints(breakdown.proxied, "DNS over policy (TCP)"),
                tcpServers = boundedConfiguredEndpoints(breakdown.tcp, "DNS over TCP"),
                useSysLib = breakdown.useSysLib,
            )
        }
        // Turning encrypted DNS off wins over an encrypted override list but keeps any plain
        // override.
        if (config.overrideEncryptedOff) {
            return effective.copy(
                dotServices = emptyList(),
                dohServices = emptyList(),
                doh3Services = emptyList(),
                doqServices = emptyList(),
            )
        }
        val encryptedServers = config.overrideEncryptedServers?.takeIf { it.isNotEmpty() }
        if (encryptedServers != null) {
            val pool = poolFromMixedEntries(encryptedServers, config.systemServers)
            return effective.copy(
                dotServices = pool.dotServices,
                dohServices = pool.dohServices,
                doh3Services = pool.doh3Services,
                doqServices = pool.doqServices,
            )
        }
        return effective
    }

    /**
     * Host name (lower case, no trailing dot) of an encrypted upstream entry, or null when the entry
     * has no scheme or points at an IP literal. [defaultScheme] applies when the entry carries none.
     */
    private fun encryptedEndpointNameOf(entry: String?, defaultScheme: String?): String? {
        var value = entry?.trim() ?: ""
        if (value.isEmpty()) {
            return null
        }
        var scheme = defaultScheme
        val lowered = value.lowercase()
        for (prefix in listOf("tls://", "quic://", "h3://")) {
            if (lowered.startsWith(prefix, false)) {
                value = value.substring(prefix.length)
                scheme = prefix
                break
            }
        }
        if (lowered.startsWith("https://", false)) {
            scheme = "https://"
        }
        if (scheme == null) {
            return null
        }
        val targetHost: String? = when (scheme) {
            "tls://", "quic://" -> tlsServiceTarget(value, 853).first
            "" -> return null
            else -> {
                var dohEntry = parseUpstreamEntry(value).entry
                // When the wire host parses as a DoH endpoint, its normalized form replaces the
                // entry.
                KLDoHEndpoint.parse(KLDoHUtils.wireHost(dohEntry))?.toString()?.let { dohEntry = it }
                doh3ServiceTarget(dohEntry)?.host
            }
        }
        // For example "Dns.Example." becomes "dns.example".
        val name = targetHost?.trim()?.removeSuffix(".")?.lowercase() ?: ""
        // An IP literal has no name to resolve, so it yields null.
        if (name.isNotEmpty() && !KLUtils.isIP(name)) {
            return name
        }
        return null
    }

    private fun encryptedEndpointNamesOfHosts(hosts: List<KLHost>): Set<String> {
        val names = HashSet<String>()
        for (host in hosts) {
            if (host.type == KLHostType.DoTService) {
                encryptedEndpointNameOf(host.DNSHost, "tls://")?.let { names.add(it) }
            }
            encryptedEndpointNameOf(host.doQService, "quic://")?.let { names.add(it) }
            encryptedEndpointNameOf(host.doHService, "https://")?.let { names.add(it) }
            encryptedEndpointNameOf(host.doH3Service, "https://")?.let { names.add(it) }
            for (serverEntry in host.serverEntries) {
                encryptedEndpointNameOf(serverEntry, null)?.let { names.add(it) }
            }
        }
        return names
    }

    /** Decides how an encrypted upstream connection is routed when it follows the outbound mode. */
    private fun encryptedUpstreamFollowRoute(
        endpointHost: String,
        port: Int,
        protocol: String,
        queryName: String
    ): KLDNSFollowRoute {
        if (!encryptedDNSFollowOutboundMode || endpointHost.isEmpty()) {
            return KLDNSFollowRoute.Direct
        }
        // Names that must bypass proxied upstreams always go direct, whatever the outbound mode.
        if (shouldBypassProxiedUpstreamsForName(queryName)) {
            return KLDNSFollowRoute.Direct
        }
        val selectedFactory: KLAdapterFactory? = when (KLPolicyManager.outboundMode) {
            KLOutboundMode.Proxy -> KLPolicyManager.selectPolicyFactory
            KLOutboundMode.Direct -> null
            KLOutboundMode.Rule -> {
                // In rule mode a synthetic session is matched against the rules as if the upstream
                // were an ordinary connection.
                val session = KLConnectSession()
                // DoQ and DoH3 run over UDP, the other encrypted protocols over TCP
                session.transport =
                    if (!protocol.equals("DOQ", ignoreCase = true) && !protocol.equals("DOH3", ignoreCase = true))
                        KLSessionTransport.TCP
                    else
                        KLSessionTransport.UDP
                session.host = endpointHost
                session.port = port
                session.oriIsIP = KLUtils.isIP(endpointHost)
                // An IP endpoint is marked as the destination address so IP rules can match it.
                if (session.oriIsIP) {
                    session.ipAddress = endpointHost
                    session.ipAddressFromDestination = true
                }
                session.detectedProtocol = protocol
                KLRuleManager.ruleOf(session).directionFactory
            }
        }
        if (selectedFactory == null) {
            return KLDNSFollowRoute.Direct
        }
        // The applied factory only classifies the result; Policy carries the selected factory
        // itself.
        val appliedFactory = selectedFactory.applyFactory()
        if (appliedFactory is KLRejectFamilyAdapterFactory) {
            // The warning is logged once per endpoint and port.
            if (followOutboundWarned.add("reject:$endpointHost:$port")) {
                KLLogWarning { "[DNS] $protocol upstream $endpointHost:$port is routed to a reject policy" }
            }
            return KLDNSFollowRoute.Reject
        }
        if (appliedFactory === KLDirectAdapterFactory) {
            return KLDNSFollowRoute.Direct
        }
        return KLDNSFollowRoute.Policy(selectedFactory)
    }

    private fun endDNSStateReset() {
        synchronized(networkGenerationLock) {
            // Every end bumps the generation; the depth is clamped at zero, so an unmatched end
            // cannot make it negative.
            localDNSGeneration.incrementAndGet()
            val depth = dnsStateResetDepth - 1
            dnsStateResetDepth = if (depth < 0) 0 else depth
        }
    }

    private fun entryIsSystem(entry: String): Boolean {
        // For example "System # note" counts as the system entry.
        return entry.substringBefore('#').trim().equals("system", ignoreCase = true)
    }

    /** Marks every cached record as expired now and drops records without addresses. */
    fun expireRecords() {
        recordQueue.dispatch {
            synchronized(recordLock) {
                val now = System.currentTimeMillis()
                var expiredCount = 0
                val iterator = records.entries.iterator()
                while (iterator.hasNext()) {
                    val (domain, record) = iterator.next()
                    // Records without addresses are dropped along with their reverse entries.
                    if (record.ips.isEmpty()) {
                        iterator.remove()
                        removeReverseRecords(domain)
                        continue
                    }
                    // Every date is set to now and the negative-cache state is cleared, so the
                    // next lookup resolves again.
                    record.updateDate = Date(now)
                    record.ipv4Expiry = Date(now)
                    record.ipv6Expiry = Date(now)
                    record.refreshDate = null
                    record.lastIP = null
                    record.failedIPs = null
                    record.failureRefreshDate = null
                    record.noIPv4Until = null
                    record.noIPv6Until = null
                    record.nxdomain = false
                    record.nxdomainExpire = null
                    record.soaRData = null
                    expiredCount++
                }
                KLLogNotify { "[DNS] Expired $expiredCount cached records" }
                // The push runs even when nothing expired.
                pushDNSRecordLocked()
            }
        }
    }
}
