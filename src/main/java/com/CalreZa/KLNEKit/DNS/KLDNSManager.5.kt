package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import threading.ThreadHelpers
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger

// Manages DNS resolution: local and upstream queries, the record cache, redirects and the failure memos.
object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
        KLNotificationDelegate {

    @Volatile
    private var hostsGeneration = 0L
    private var isIPv6Enable = false
    private var pendingUpstreamAttemptCount = 0
    private var syslibBackoffUntil = 0.0f
    private var syslibConsecutiveFailures = 0
    private lateinit var redirects: MutableMap<Int, KLLocalRedirect>
    private lateinit var requestTimeout: MutableMap<String, KLDNSTimeoutEntry>
    private val redirectLock = Any()
    private var records = LinkedHashMap<String, KLDNSRecord>()
    private val ipDomains = HashMap<String, String>()
    private val blockedAnswerUntil = LinkedHashMap<String, Long>()
    private val recordLock = Any()
    private val localDNSGeneration = AtomicInteger()
    private val networkGenerationLock = Any()
    private val syslibWaiting = ArrayDeque<() -> Unit>()
    private val upstreamHealth = HashMap<String, KLDNSUpstreamHealth>()
    private val casePreservingUpstreams = HashSet<String>()
    private val failedLookups = HashMap<String, KLDNSFailureMemo>()
    private val h3Clients = ConcurrentHashMap<String, KLHTTP3Client>()
    private lateinit var localDNSBlocks: MutableMap<String, KLLocalDNSRequest>

    class KLDNSFailureMemo(var until: Float = 0.0f, var streak: Int = 0)

    private fun checkLocalRequestsLockedAction(requests: List<KLDNSObject>, domain: String, queryType: Int) {
        for (req in requests) {
            queryDNSRequest(req, domain, queryType, false, true)
        }
    }

    private fun cleanAllRuleSetAction() {
        KLRuleManager.hostRuleSetRules = emptyList()
    }

    private fun cleanAllRecordsAction() {
        synchronized(recordLock) {
            records.clear()
            ipDomains.clear()
            blockedAnswerUntil.clear()
            pushDNSRecordLocked()
        }
    }

    private fun clearPendingDNSState() {
        val pending = localBlockQueue.sync {
            val requests = collectPendingLocalRequests()
            requests
        }
        // Failure callbacks run after localBlockQueue.sync returns, not inside it.
        pending.forEach { completeLocalFailure(it) }
        redirectQueue.sync {
            // A set, so a client stored under several keys is disconnected once.
            val clients = h3Clients.values.toSet()
            clients.forEach { it.disconnect() }
            h3Clients.clear()
            synchronized(redirectLock) {
                val activeRedirects = redirects.values.toList()
                activeRedirects.forEach { retireRedirectLocked(it) }
                requestTimeout.clear()
                if (pendingUpstreamAttemptCount != 0) {
                    KLLogWarning { "DNS: reset $pendingUpstreamAttemptCount pending upstream attempts" }
                    pendingUpstreamAttemptCount = 0
                }
                syslibConsecutiveFailures = 0
                syslibBackoffUntil = 0f
                syslibWaiting.clear()
                upstreamHealth.clear()
                casePreservingUpstreams.clear()
            }
        }
    }

    private fun collectPendingLocalRequests(): List<KLLocalDNSRequest> {
        failedLookups.clear()
        val pending = mutableListOf<KLLocalDNSRequest>()
        // Iterates over a snapshot because removeLocalRequestLocked changes localDNSBlocks. Only
        // requests it actually removed are returned, so none is completed twice.
        for ((key, request) in localDNSBlocks.toList()) {
            if (removeLocalRequestLocked(key, request)) {
                pending.add(request)
            }
        }
        return pending
    }

    private fun cnameChainForQuestion(response: KLDNSObject, questionDomain: String): Pair<HashSet<String>, Int> {
        val cnames = HashMap<String, KLDNSAnswer>()
        for (answer in response.answers.orEmpty()) {
            // 5 = CNAME
            if (answer.atype != 5 || answer.ofDomain.isEmpty() || answer.data.isNullOrEmpty()) continue
            // Only the first CNAME per owner name counts; owners are lowercased so the lookup
            // ignores case.
            cnames.putIfAbsent(answer.ofDomain.lowercase(), answer)
        }

        val chainDomains = hashSetOf<String>()
        var domain = questionDomain.lowercase()
        var minTtl = Int.MAX_VALUE
        // Stops at the first owner with no CNAME, at an empty target, or when a name repeats, so a
        // CNAME loop cannot spin forever. For a -> b (TTL 300) -> c (TTL 60), the chain is {a, b,
        // c} and minTtl is 60. With no CNAME the TTL stays Int.MAX_VALUE, so callers taking minOf
        // keep their own value.
        while (domain.isNotEmpty() && chainDomains.add(domain)) {
            val cname = cnames[domain] ?: break
            minTtl = minOf(minTtl, cname.ttl.coerceAtLeast(0))
            domain = cname.data.orEmpty().lowercase()
        }
        return Pair(chainDomains, minTtl)
    }

    private fun completeLocalFailure(request: KLLocalDNSRequest) {
        val completion = request.completeBlock
        if (completion != null) {
            localRspQueue.dispatch { completion(false, false, emptyList(), null) }
            return
        }

        val handler = request.dataBlock ?: return
        // Without a completion block or an original query there is nothing to answer, and the
        // request ends silently.
        val query = request.originalRequestDatas.firstOrNull() ?: return
        val failure = dnsFailureResponse(query)
        localRspQueue.dispatch { handler(failure) }
    }

    private fun completeLocalRequest(request: KLLocalDNSRequest, key: String, addresses: List<String>) {
        val completion = request.completeBlock ?: return
        // Another path may already have removed and answered this request; then it is not
        // completed again.
        if (!removeLocalRequestLocked(key, request)) return
        request.joinKey?.let(failedLookups::remove)
        val questionDomain = request.domain
        val orderedAddresses = KLNetworkUtils.orderIPsForCurrentNetwork(addresses)
        localRspQueue.dispatch {
            // Success is reported only when at least one address remains; the callback records the
            // IP the caller chose for the question domain.
            completion(orderedAddresses.isNotEmpty(), false, orderedAddresses, { ip: String? ->
                if (ip != null) updateDomain(questionDomain, ip)
            })
        }
    }

    private fun connectionFailedOnIPAction(domain: String, ip_address: String) {
        synchronized(recordLock) {
            val domain_record = records[domain] ?: return
            if (ip_address !in domain_record.ips) return

            val now = Date()
            if (domain_record.lastIP == ip_address) {
                domain_record.lastIP = null
            }

            // Failures older than 60 seconds are dropped before the new one is added, so an IP is
            // denied for about a minute.
            val failed_ips = domain_record.failedIPs.orEmpty()
                    .filterValues { now.time - it.time < 60_000L }
                    .toMutableMap()
            failed_ips[ip_address] = now
            domain_record.failedIPs = failed_ips
            KLLogInfo { "$domain: IP $ip_address is denied (list: $failed_ips)" }

            pushDNSRecordLocked()

            val lastRefresh = domain_record.failureRefreshDate
            // A refresh starts at most once every 10 seconds per domain, however many IPs fail.
            if (lastRefresh == null || now.time - lastRefresh.time >= 10_000L) {
                domain_record.failureRefreshDate = now
                refreshRecordLocked(domain)
            }
        }
    }

    private fun currentHostsGeneration(): Long = hostsGeneration

    private fun currentNetworkGeneration(): Int = synchronized(networkGenerationLock) { localDNSGeneration.get() }

    private fun createDelayScheduler(): ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                ThreadHelpers.newThread(runnable, "KLDNSManager.delay", true)
            }

    private fun deliverUpstreamResponseData(originalData: ByteArray, redirect: KLLocalRedirect, ip_address: String) {
        var data = originalData
        var dns_obj = parseDNSObject(data, "accepted response from $ip_address") ?: return
        if (!isIPv6Enable && redirect.host != "KLDNSLOCALBLOCKMARK") {
            val filtered = KLDNSIPv6Filter.withoutIPv6(data)
            // A different array means the filter changed the response and it must be parsed again;
            // the same instance is used as is.
            if (filtered !== data) {
                val filteredObject = filtered?.let { parseDNSObject(it, "IPv6-filtered response from $ip_address") }
                // A response left without a question cannot be matched by the client, so a failure
                // built from the original is sent instead.
                if (filtered == null || filteredObject == null || filteredObject.questions.isEmpty()) {
                    KLLogDeveloper { "${redirect.question.qname}: IPv6-filtered response from $ip_address is unusable, answering with failure" }
                    data = dnsFailureResponse(originalData)
                    dns_obj = parseDNSObject(data, "failure for $ip_address") ?: return
                } else {
                    data = filtered
                    dns_obj = filteredObject
                }
            }
        }
        val firstQuestion = dns_obj.questions.firstOrNull() ?: return
        val addr = dns_obj.takeIf { it.answers?.isNotEmpty() == true }?.let {
            addressesForQuestion(it, redirect.question.qname)
        }
        // 1 = A, 28 = AAAA
        val unroutableOnly = addr != null && addr.first.isNotEmpty() &&
                addr.first.all(::isUnroutableAnswerAddress) &&
                (firstQuestion.qtype == 1 || firstQuestion.qtype == 28)
        // 3 = NXDOMAIN
        if (dns_obj.rcode == 3) {
            // 6 = SOA
            val soa = dns_obj.authorities.firstOrNull { it.atype == 6 && it.soaUncompressedRData != null }
            val cname = cnameChainForQuestion(dns_obj, redirect.question.qname)
            // Without an SOA the NXDOMAIN is cached with TTL 0. With one, the SOA negative TTL is
            // capped by the shortest CNAME TTL on the chain.
            val ttl = soa?.let {
                minOf(negativeTTLOfSOA(it), cname.second)
            } ?: 0
            cacheNegativeRecord(redirect.question.qname, ttl, soa?.soaUncompressedRData, ip_address, redirect.hostsGeneration)
        } else if (unroutableOnly && addr != null) {
            KLLogInfo { "${redirect.question.qname}: upstream returned only unroutable addresses" }
            if (!hostsMapDomain(redirect.question.qname)) {
                dropExpiredFamily(firstQuestion.qtype == 28, redirect.question.qname, redirect.hostsGeneration)
                rememberBlockedAnswer(firstQuestion.qtype == 28, redirect.question.qname, addr.second, redirect.hostsGeneration)
            }
        } else {
            val upstreamAnswer = addr?.takeIf { it.first.isNotEmpty() }
            if (upstreamAnswer != null) {
                cacheRecord(redirect.question.qname, upstreamAnswer.first, upstreamAnswer.second, ip_address, redirect.hostsGeneration)
            } else if (dns_obj.rcode == 0 &&
                    (firstQuestion.qtype == 1 || firstQuestion.qtype == 28) &&
                    !ip_address.contains("[System]") && !hostsMapDomain(redirect.question.qname)) {
                dropExpiredFamily(firstQuestion.qtype == 28, redirect.question.qname, redirect.hostsGeneration)
                val soa = dns_obj.authorities.firstOrNull { it.atype == 6 && it.rawRData != null }
                val cname = cnameChainForQuestion(dns_obj, redirect.question.qname)

                val ttl = if (soa != null) {
                    minOf(negativeTTLOfSOA(soa), cname.second)
                } else {
                    // With no SOA the no-address memo lasts at most 60 seconds, or less if a CNAME
                    // on the chain expires sooner.
                    minOf(60, cname.second)
                }
                rememberNoAddressOfFamily(firstQuestion.qtype == 28, redirect.question.qname, ttl, redirect.hostsGeneration)
            }
        }

        // Works on a copy so the caller's array is never rewritten. Replies shorter than two bytes
        // go out unchanged.
        val outbound = data.copyOf()
        if (outbound.size >= 2) {
            // Restore the client's transaction id
            redirect.id.copyInto(outbound, 0, 0, 2)
        }
        sendData(outbound, redirect.host, redirect.port)
    }

}
