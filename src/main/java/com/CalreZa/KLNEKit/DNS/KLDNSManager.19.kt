package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectFamilyAdapterFactory
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.Date
import kotlin.math.max
import kotlin.math.min

object KLDNSManager : KLUDPListenerDelegate, KLNotificationDelegate, KLTimerDelegate,
    KLDNSServerDelegate {

    @Volatile
    private var optimisticDNS: Boolean = true // SERVE EXPIRED RECORDS (UP TO A LIMIT) WHILE REFRESHING

    private var isIPv6Enable: Boolean = false

    private val hosts = mutableListOf<KLHost>()
    private val ipDomains = HashMap<String, String>() // IP -> DOMAIN
    internal var host: String? = null

    private val recordLock = Object()
    private val ruleLock = Object()
    private val redirectLock = Object()
    /**
     * Guarded by recordLock, and upstreamHealth by redirectLock. Methods ending in Locked expect
     * the caller to hold the matching lock.
     */
    private var records = LinkedHashMap<String, KLDNSRecord>()
    private val upstreamHealth = HashMap<String, KLDNSUpstreamHealth>()

    private var noCache: Boolean = false

    private fun updateRecordOfDomain(
        domain: String,
        v4: Boolean = true,
        v6: Boolean = true,
    ) {
        if (domain.isEmpty()) return
        if (v4) {
            // Background refresh: the marker host replaces a client. Empty answers are not
            // rejected.
            queryDNSRequest(
                object_ = KLDNSObject(domain),
                host = "KLDNSNORETURNMARK",
                requestNum = nextLocalRequestNum(),
                rejectEmpty = false,
            )
        }
        // AAAA is queried only while IPv6 is enabled.
        if (v6 && KLDNSManager.isIPv6Enable) {
            queryDNSRequest(
                object_ = KLDNSObject(domain, true),
                host = "KLDNSNORETURNMARK",
                requestNum = nextLocalRequestNum(),
                rejectEmpty = false,
            )
        }
    }

    private fun updateReverseRecords(domain: String, ips: List<String>) {
        synchronized(recordLock) {
            for (ip in ips) {
                if (KLUtils.isIP(ip)) {
                    // A later domain overwrites the one stored for the same IP. Entries that are
                    // not IPs are skipped.
                    ipDomains[ip] = domain // UPDATE LATEST VALUE
                }
            }
        }
    }

    private fun upstreamAcceptsQType(server: String, qtype: Int): Boolean {
        // An entry without '#' carries no options, so it accepts every query type.
        if ('#' !in server) {
            return true
        }
        return KLDNSManager.parseUpstreamEntry(server).disabledQTypes.none { disabled -> disabled == qtype }
    }

    private fun upstreamAttemptLimitForSnapshot(
        snapshot: KLDNSConfig,
        matchedDropRule: Boolean,
        canUseLocalDNS: Boolean,
        canUseCloudDNS: Boolean,
        canUseOSSystem: Boolean,
    ): Int {
        var upstreamCount = 0
        // Each upstream group adds at most 64 attempts. The system resolver adds one only when
        // both cloud DNS and the OS resolver are allowed. For example, 3 TCP and 100 DoT services
        // give 3 + 64 = 67.
        if (matchedDropRule) {
            upstreamCount += min(snapshot.ipv4Servers.size, 64)
        }
        if (canUseLocalDNS) {
            upstreamCount += min(snapshot.ipv6Servers.size, 64)
        }
        upstreamCount += min(snapshot.tcpServices.size, 64)
        upstreamCount += min(snapshot.dotServices.size, 64)
        upstreamCount += min(snapshot.doqServices.size, 64)
        upstreamCount += min(snapshot.proxiedServers.size, 64)
        if (canUseCloudDNS) {
            upstreamCount += min(snapshot.dohServices.size, 64)
            upstreamCount += min(snapshot.doh3Services.size, 64)
            if (canUseOSSystem && snapshot.useSysLib) {
                upstreamCount += 1
            }
        }
        return upstreamCount
    }

    /**
     * holdBack stays set after heldBackUntil passes, until an answer clears the entry. True means
     * the next use of this upstream is a probe.
     */
    private fun upstreamAwaitsItsProbe(server: String): Boolean = synchronized(redirectLock) {
        (upstreamHealth[server]?.holdBack ?: 0f) > 0f
    }

    private fun upstreamDidAnswer(server: String) = synchronized(redirectLock) {
        upstreamDidAnswerLocked(server)
    }

    private fun upstreamDidAnswerLocked(server: String) {
        // Any answer clears the whole health entry, so the failure count starts again from zero.
        val health = upstreamHealth.remove(server) ?: return
        if (health.holdBack > 0f) {
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "DNS upstream recovered: $server" }, level)
            }
        }
    }

    private fun upstreamDidFailLocked(server: String) {
        if (server.isEmpty()) return
        val health =
            upstreamHealth.getOrPut(server) { KLDNSUpstreamHealth() }
        health.consecutiveFailures += 1
        val now = KLTimerManager.getTime()
        // Hold-back starts after 3 consecutive failures, and never while a hold-back is still
        // running. Its length is 5, then doubles up to 60: 5, 10, 20, 40, 60, 60.
        if (health.consecutiveFailures >= 3 &&
            health.heldBackUntil <= now
        ) {
            health.holdBack = if (health.holdBack > 0f)
                min(health.holdBack * 2f, 60f)
            else
                5f
            health.heldBackUntil = now + health.holdBack
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller(
                    { "DNS upstream held out of rotation: $server (consecutive failures: ${health.consecutiveFailures}, held-back duration: ${health.holdBack}s)" },
                    level
                )
            }
        }
    }

    private fun upstreamEndpoints(snapshot: KLDNSConfig): List<Any> = listOf(
        snapshot.ipv4Servers,
        snapshot.ipv6Servers,
        snapshot.proxiedServers,
        snapshot.tcpServices,
        snapshot.dotServices,
        snapshot.dohServices,
        snapshot.doh3Services,
        snapshot.doqServices,
        snapshot.useSysLib,
    )

    private fun upstreamFailed(server: String, redirect: KLLocalRedirect, id: String) {
        synchronized(redirectLock) {
            // A failure counts against the upstream only if the redirect is still active and used
            // this server. The redirect is settled in either case, outside the lock.
            if (isRedirectActiveLocked(redirect) && server in redirect.servers) {
                upstreamDidFailLocked(server)
            }
        }
        settleFailure(redirect, server, id)
    }

    private fun upstreamIsHeldBackLocked(server: String): Boolean {
        val health = upstreamHealth[server] ?: return false
        return health.heldBackUntil > KLTimerManager.getTime()
    }

    private fun upstreamRouteForPolicy(policy: String?): KLUpstreamPolicyRoute? {
        val outboundName = policy?.trim().orEmpty()
        // A blank policy falls back to the selected policy, then the final rule's factory, then
        // direct.
        val fallbackFactory: KLAdapterFactory = if (outboundName.isEmpty()) {
            KLPolicyManager.selectPolicyFactory
                ?: KLRuleManager.publishedFinalRule().directionFactory
                ?: KLDirectAdapterFactory
        } else {
            KLPolicyManager.getFactory(outboundName, "DNS #proxy upstream")
        }
        // If applyFactory throws, the unresolved factory is checked instead.
        val resolverFactory = runCatching { fallbackFactory.applyFactory() }.getOrNull()
            ?: fallbackFactory
        val routeName = fallbackFactory.name.trim()
        val usableRoute =
            resolverFactory !is KLRejectFamilyAdapterFactory && !routeName.isEmpty() && KLPolicyManager.definedFactory(
                routeName
            ) != null
        if (usableRoute) {
            return KLUpstreamPolicyRoute(
                factory = fallbackFactory,
                routeFactoryName = routeName,
                policyName = outboundName.ifEmpty { "default-outbound" },
                true,
            )
        }
        val manager = KLLogManager
        // The warning is logged at most once per 60 for each policy key. Returning null makes the
        // caller use local upstreams.
        if (manager.shouldLogWarningForKey("dns-proxy-route-${outboundName.ifEmpty { "default" }}", 60.0)) {
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "无法为 DNS #proxy 解析可用出口 [$outboundName]，已回退本机 DNS 上游" }, level)
            }
        }
        return null
    }

    private fun usableRecordLocked(host: String): KLDNSRecord? {
        val record = records[host] ?: return null
        if (noCache) return null
        // A negative answer is served only until nxdomainExpire. A missing expiry counts as
        // expired, and the entry is dropped.
        if (record.nxdomain) {
            val expireDate = record.nxdomainExpire
            val manager = KLLogManager
            val level = KLLogLevel.Verbose
            if ((expireDate != null) && expireDate.time > System.currentTimeMillis()) {
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[$host] --> Activate NXDOMAIN" }, level)
                }
            } else {
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[$host] --> Release NXDOMAIN" }, level)
                }
                records.remove(host)
                return null
            }
        } else if (record.ips.isNotEmpty()) {
            val manager = KLLogManager
            val level = KLLogLevel.Verbose
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "[$host] --> ${record.ips}" }, level)
            }
            // Removing and reinserting moves the host to the end of the LinkedHashMap, so
            // iteration order follows last use.
            records.remove(host)
            records[host] = record //MOVE TO LAST

            // CHECK EXPIRED
            val now = System.currentTimeMillis()
            val updateMs = now - record.updateDate.time
            // A negative age, from an update date ahead of the clock, skips the freshness checks
            // and returns the record as is.
            if (updateMs >= 0) {
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[$host] --> Fresh" }, level)
                }
                if (optimisticDNS) {
                    // With optimistic DNS a record is served until its age passes the larger of
                    // its TTL and 300 seconds. A 60 s TTL is served for up to 300 s, and a 600 s
                    // TTL for up to 600 s.
                    if (updateMs > max(record.ttl, 300) * 1000L) {
                        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                            manager.logFromCaller({ "[$host] --> Stale (optimistic DNS, age ${updateMs}ms)" }, level)
                        }
                        return null
                    }
                    // Refresh in the background at most once every 5 seconds
                    if ((record.refreshDate == null) || (now - record.refreshDate!!.time) >= 5000L) {
                        record.refreshDate = Date(now)
                        refreshRecordLocked(host)
                    }
                } else {
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "[$host] --> Nonfresh (strict record TTL)" }, level)
                    }
                    return null
                }
            }
        }
        return record
    }

    private fun warmAliasTargetsOf(newHosts: List<KLHost>) {
        val aliases = newHosts.filter { it.type == KLHostType.Alias }
        if (aliases.isEmpty()) return
        localRspQueue.dispatch {
            for (alias in aliases) {
                val target = aliasChainTarget(alias.function)
                // Alias chains that end in an IP or do not resolve need no lookup.
                if (target == null || KLUtils.isIP(target)) {
                    continue
                }
                updateRecordOfDomain(target)
            }
        }
    }

    // Re-encodes the original query with the upstream id and client subnet; null if it is not a single-question query
    private fun wireQueryDataForRedirect(redirect: KLLocalRedirect, query: KLDNSObject): ByteArray? {
        // The stored original bytes are preferred. Parsing a copy leaves them unchanged when the
        // id and client subnet are rewritten.
        val requestData = redirect.originalRequestData.takeIf { it.isNotEmpty() } ?: query.toData()
        val parsed = runCatching { KLDNSObject(requestData.copyOf()) }.getOrNull()
        if (parsed == null || parsed.type != KLDNSObjectType.Query || parsed.qdCount != 1 || parsed.questions.size != 1) {
            return null
        }
        parsed.id = KLUtils.byteFromUint16(redirect.upstreamId)
        applyEDNSClientSubnet(parsed)
        val data = parsed.toData()
        // The size must fit a 16-bit DNS message length, so 1 to 65535 bytes.
        return if (data.size in 1 until 65536) data else null
    }

    fun addHost(host: KLHost?) {
        if (host != null) {
            addHosts(listOf(host))
        }
    }

    fun addHosts(newHosts: Collection<KLHost>) {
        if (newHosts.isEmpty()) return
        val added = newHosts.toList()
        // Rules are published under the lock first. Only then are cached answers and failed
        // lookups for the new hosts dropped, so no new lookup is answered from the old mapping.
        synchronized(ruleLock) {
            hosts.addAll(added)
            publishRulesLocked()
        }
        dropCachedRecordsMappedBy(added)
        forgetFailedLookups()
        warmAliasTargetsOf(added)
    }

    // Removes from the candidates the addresses of other cached domains that share the given address
    fun addressesAmong(candidates: List<String>, address: String, domain: String): List<String>? {
        val key = domain.lowercase()
        if (key.isEmpty() || address.isEmpty()) return null
        synchronized(recordLock) {
            val record = records[key]
            // Returns null when the domain's cached record does not contain the address. With no
            // cached record it still filters. For example, candidates [a, b, c] with another
            // domain cached as [a, b] and address a give [c].
            if (record == null || record.ips.contains(address)) {
                val remaining = candidates.toMutableList()
                for ((name, other) in records) {
                    if (remaining.isEmpty()) break
                    if (name != key) {
                        val ips = other.ips
                        if (ips.contains(address)) {
                            remaining.removeAll { it in ips }
                        }
                    }
                }
                return remaining
            }
        }
        return null
    }

    // Addresses answering the CNAME chain of qname (or all addresses if none do), with their lowest TTL
    internal fun addressesForQuestion(response: KLDNSObject, qname: String): Pair<List<String>, Int> {
        val answers = response.answers ?: emptyList()
        val (chainNames, chainTtl) = cnameChainForQuestion(response, qname)
        var ttl = chainTtl
        val matched = ArrayList<String>()
        val all = ArrayList<String>()
        var anyTtl = Int.MAX_VALUE
        for (answer in answers) {
            val data = answer.data
            // Only A (1) and AAAA (28) answers with data and an owner name are counted. Duplicates
            // are dropped and first order is kept.
            if ((answer.atype != 1 && answer.atype != 28) || data.isNullOrEmpty() || answer.ofDomain.isEmpty()) {
                continue
            }
            if (!all.contains(data)) {
                all.add(data)
            }
            anyTtl = min(anyTtl, answer.ttl)
            if (answer.ofDomain.lowercase() in chainNames) {
                if (!matched.contains(data)) {
                    matched.add(data)
                }
                ttl = min(ttl, answer.ttl)
            }
        }
        val noneMatched = matched.isEmpty()
        // When no answer matches the chain, the CNAME TTL is discarded and the lowest TTL of all
        // answers is used. With no address answers the TTL is 0.
        if (noneMatched) {
            ttl = anyTtl
        }
        return Pair(if (noneMatched) all else matched, if (ttl == Int.MAX_VALUE) 0 else ttl)
    }

}
