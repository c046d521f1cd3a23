package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.Date
import java.util.Locale

/**
 * Process-wide singleton, so its maps and counters are shared by every caller. Methods ending in
 * Locked expect the caller to already hold whatever guards redirects, requestTimeout and the local
 * request maps.
 */
object KLDNSManager: KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {
    /**
     * Result of a DNS script. Answer carries addresses to reply with directly, and Servers carries
     * upstream servers to ask instead.
     */
    internal sealed class DNSScriptOutcome {
        class Answer(val addresses: List<String>, val ttl: Int) : DNSScriptOutcome()
        class Servers(val entries: List<String>) : DNSScriptOutcome()
    }

    /**
     * until is on the KLTimerManager.time clock. streak counts consecutive failures and sets the
     * backoff length.
     */
    class KLDNSFailureMemo(
        var until: Float = 0f,
        var streak: Int = 0,
    )

    /**
     * Shared cap on bytes held by all pending redirects, equal to 128 full datagrams.
     */
    private val MAXIMUM_PENDING_REDIRECT_BYTES = KLUDPSocket.MAXIMUM_DATAGRAM_BYTES * 128
    public var host: String? = null
    @Volatile
    private var dnsConfig: KLDNSConfig = KLDNSConfig()
    @Volatile
    private var rules: List<KLHost> = listOf()
    @Volatile
    private var hostsGeneration: Long = 0L
    /**
     * Guards records and ipDomains; both are touched only inside synchronized(recordLock).
     */
    private val recordLock = Any()
    private var records: LinkedHashMap<String, KLDNSRecord> = LinkedHashMap()
    private val ipDomains = HashMap<String, String>()
    private val failedLookups = HashMap<String, KLDNSFailureMemo>()
    private val retiredRequestIDs: MutableMap<Int, Float> = HashMap()
    private var localPendingRequestBytes: Long = 0L
    @Volatile
    private var localPendingRequestCount: Int = 0
    private var pendingRedirectBytes: Long = 0L
    private var pendingRedirectCount: Int = 0
    private var pendingUpstreamAttemptCount: Int = 0
    private var redirects: MutableMap<Int, KLLocalRedirect> = HashMap()
    private var requestTimeout: MutableMap<String, KLDNSTimeoutEntry> = HashMap()
    private val joinableLookups = HashMap<String, KLLocalDNSRequest>()
    private var localDNSBlocks: MutableMap<String, KLLocalDNSRequest> = HashMap()
    private val echConfigCache = HashMap<String, ECHCacheEntry>()
    private val echConfigCacheLock = Any()

    private fun rememberFailureOfLookup(domain: String?) {
        if (domain == null || domain.length == 0) return
        val now = KLTimerManager.time.toFloat()
        // Keep the failure memo bounded: drop expired entries first, then the oldest ones.
        if (failedLookups.size > 256) {
            failedLookups.entries.removeIf { it.value.until + 60.0f < now }
            if (failedLookups.size > 256) {
                val sort = failedLookups.entries.sortedBy { it -> it.value.until }
                // Sorted by until, so the entries that expire soonest are evicted first.
                for (item in sort.take(failedLookups.size - 256)) {
                    failedLookups.remove(item.key)
                }
            }
        }
        var failureMemo = failedLookups[domain]
        if (failureMemo == null) {
            failureMemo = KLDNSFailureMemo()
            failedLookups[domain] = failureMemo
        }
        // A memo that expired more than 60 units ago starts a fresh streak instead of growing the
        // old one.
        if (failureMemo.until + 60.0f < now) {
            failureMemo.streak = 0
        }
        failureMemo.streak = failureMemo.streak + 1
        // The shift is capped at 8 so the multiplier stays at 256 or less. Timeouts run 3, 6, 12,
        // 24, then 30 from the fifth failure on.
        val failureMultiplier = 1 shl minOf(failureMemo.streak - 1, 8)
        val timeout = minOf(3.0f * failureMultiplier, 30.0f)
        failureMemo.until = now + timeout
    }

    private fun rememberNoAddressOfFamily(isIPv6: Boolean, domain: String, ttlSeconds: Int, generation: Long) {
        val domain = domain.lowercase(Locale.ROOT)
        if (domain.length == 0) return
        // ttlSeconds * 1000L is a Long multiply. A ttl of 0 or less stores null and clears the
        // family mark.
        val ttlSeconds = ttlSeconds.coerceIn(0, 3600)
        getRecordQueue().dispatch {
            synchronized(recordLock) {
                // The answer came from an older hosts generation, so it is dropped rather than
                // written over reloaded data.
                if (generation != hostsGeneration) return@dispatch
                val cached = records[domain]
                if (cached == null || cached.ips.isEmpty()) return@dispatch
                // A cached address of this family already exists, so nothing is remembered.
                if (cached.ips.any { its -> KLUtils.isIPv6(its) == isIPv6 }) return@dispatch
                val until = if (ttlSeconds <= 0) null else Date(System.currentTimeMillis() + ttlSeconds * 1000L)
                if (isIPv6) {
                    cached.noIPv6Until = until
                } else {
                    cached.noIPv4Until = until
                }
            }
        }
    }

    private fun removeAllReverseRecords() {
        synchronized(recordLock) { ipDomains.clear() }
    }

    private fun removeLocalRequestLocked(domain: String, exact: KLLocalDNSRequest): Boolean {
        // Identity check, so a newer request now stored under the same domain is never removed by
        // a stale one.
        if (localDNSBlocks[domain] !== exact) return false
        localDNSBlocks.remove(domain)
        val joinKey = exact.joinKey
        if (joinKey != null && joinableLookups[joinKey] === exact) {
            joinableLookups.remove(joinKey)
        }
        // admissionClaimed is cleared after release, so the counters drop only once per request
        // even if removal is repeated.
        if (!exact.admissionClaimed) return true
        localPendingRequestCount = (localPendingRequestCount - 1).coerceAtLeast(0)
        localPendingRequestBytes = (localPendingRequestBytes - exact.admittedBytes).coerceAtLeast(0L)
        exact.admissionClaimed = false
        return true
    }

    private fun removeReverseRecords(domain: String) {
        synchronized(recordLock) {
            ipDomains.entries.removeAll { it.value == domain }
        }
    }

    private fun removeTimeoutKeyLocked(key: String, redirect: KLLocalRedirect) {
        val owner = requestTimeout[key]
        // The key is removed only while it still belongs to this redirect. A key taken over by
        // another redirect is left alone.
        if (owner?.redirect === redirect) {
            requestTimeout.remove(key)
            redirect.timeoutKeys.remove(key)
        }
    }

    private fun replaceBestResponseDataLocked(responseData: ByteArray, server: String?, rank: Int, redirect: KLLocalRedirect): Boolean {
        if (!isRedirectActiveLocked(redirect) || !redirect.admissionClaimed) return false
        if (responseData.size !in 1..UShort.MAX_VALUE.toInt()) return false
        // The previous best response is taken out of the budget first, so replacing it is not
        // counted twice. With pending 10000, old best 500 and new 800, pending becomes 10300.
        val pendingWithoutReplacement = pendingRedirectBytes - redirect.bestResponseAdmissionBytes
        if (responseData.size.toLong() > MAXIMUM_PENDING_REDIRECT_BYTES - pendingWithoutReplacement.coerceAtMost(MAXIMUM_PENDING_REDIRECT_BYTES.toLong())) {
            val warningLevel = KLLogLevel.Warning
            val localOnly = KLLogManager
            // Over budget always returns false. The warning is logged only when Warning is
            // enabled.
            if (warningLevel.priority > localOnly.fileLogLevel.priority || localOnly.logSection == KLLogSection.None.mask) return false
            localOnly.logFromCaller({ "Pending redirect byte budget exceeded, best response not stored" }, warningLevel)
            return false
        }
        pendingRedirectBytes = pendingWithoutReplacement + responseData.size.toLong()
        redirect.admissionBytes = redirect.admissionBytes - redirect.bestResponseAdmissionBytes + responseData.size
        redirect.bestResponseAdmissionBytes = responseData.size
        // The bytes are copied, so later changes to the caller's buffer don't affect the stored
        // answer.
        redirect.bestNonTerminalResponseData = responseData.copyOf(responseData.size)
        redirect.bestNonTerminalResponseSource = server
        redirect.bestNonTerminalResponseRank = rank
        return true
    }

    private fun resetECHConfigCache() {
        synchronized(echConfigCacheLock) {
            echConfigCache.clear()
        }
    }

    private fun retireRedirectLocked(redirect: KLLocalRedirect) {
        // Inactive redirects return early, which makes retiring idempotent and keeps the counters
        // from going down twice.
        if (!isRedirectActiveLocked(redirect)) return
        redirects.remove(redirect.upstreamId)
        retiredRequestIDs[redirect.upstreamId] = KLTimerManager.time.toFloat()
        // Iterates over a copy, because the loop removes the matching entries from requestTimeout.
        for (timeoutKey in redirect.timeoutKeys.toList()) {
            val redirect2 = requestTimeout[timeoutKey]?.redirect
            if (redirect2 !== redirect) continue
            requestTimeout.remove(timeoutKey)
        }
        redirect.timeoutKeys.clear()
        pendingUpstreamAttemptCount = (pendingUpstreamAttemptCount - redirect.servers.size).coerceAtLeast(0)
        redirect.servers.clear()
        if (redirect.admissionClaimed) {
            pendingRedirectCount = (pendingRedirectCount - 1).coerceAtLeast(0)
            pendingRedirectBytes = (pendingRedirectBytes - redirect.admissionBytes).coerceAtLeast(0L)
            redirect.admissionClaimed = false
            redirect.admissionBytes = 0
            redirect.bestResponseAdmissionBytes = 0
        }
        redirect.bestNonTerminalResponseData = null
        redirect.bestNonTerminalResponseSource = null
        redirect.bestNonTerminalResponseRank = 0
    }

    private fun retryRoleAfterFailure(role: KLDNSUpstreamRole): KLDNSUpstreamRole? {
        // Direct or ProxyServer with its own pool retries on Primary. Primary moves to Fallback
        // only when that pool exists. Anything else gives null and no retry.
        if (roleHasDedicatedPool(role)) return KLDNSUpstreamRole.Primary
        if (role == KLDNSUpstreamRole.Primary && dnsConfig.fallbackPool != null) return KLDNSUpstreamRole.Fallback
        return null
    }

    private fun roleHasDedicatedPool(role: KLDNSUpstreamRole): Boolean {
        // dnsConfig is read once so both checks see the same config even if it is swapped.
        val config = dnsConfig
        return role == KLDNSUpstreamRole.Direct && config.directPool != null || (role == KLDNSUpstreamRole.ProxyServer && config.proxyPool != null)
    }

    private fun routedSourceToken(source: String, proxyName: String?): String {
        if (proxyName == null || proxyName.length == 0) return source
        return "$source via=$proxyName"
    }

    private fun runDNSScriptForQuestion(question: KLDNSQuestion): ScriptExecutionResult {
        val shared = KLSJSScriptManager.shared
        // The first Script rule in rules order that handles the name wins. With no match the
        // general DNS script runs.
        val host = scriptHostForDomain(question.qname) ?: return shared.executeDNSScriptSyncForDomain(question.qname)
        val result = shared.executeDNSScriptNamedForDomain(host.scriptName, question.qname)
        if (result.executed) return result
        val noti = KLLogManager
        val logLevel = KLLogLevel.Notify
        if (logLevel.priority > noti.fileLogLevel.priority || noti.logSection == KLLogSection.None.mask) return result
        noti.logFromCaller({ "DNS script ${host.scriptName} not executed for ${question.qname}" }, logLevel)
        return result
    }

    private fun scriptHostForDomain(domain: String): KLHost? {
        if (domain.length == 0) return null
        for (host in rules) {
            if (host.type != KLHostType.Script) continue
            if (!host.canHandle(domain)) continue
            return host
        }
        return null
    }

    private fun scriptOutcomeFrom(result: ScriptExecutionResult?, question: KLDNSQuestion): DNSScriptOutcome? {
        if (result == null) return null
        if (!result.executed) return null
        if (result.action != KLSJSDoneAction.Modified) return null
        val data = result.result ?: return null
        // "address" comes before the entries of "addresses". Non-String entries are dropped, and
        // only addresses that fit the query type are kept.
        val address = data["address"] as? String
        val list = data["addresses"] as? List<*>
        val strs = ArrayList<String>()
        if (address != null) strs.add(address)
        if (list != null) {
            for (next in list) {
                if (next is String) {
                    strs.add(next)
                }
            }
        }
        val addresses = strs.filter { it ->
            when (question.qtype) {
                // A
                1 -> KLUtils.isIPv4(it)
                // AAAA
                28 -> KLUtils.isIPv6(it)
                else -> KLUtils.isIP(it)
            }
        }
        if (addresses.isNotEmpty()) {
            // A missing or non-positive TTL falls back to 60 seconds.
            val ttlValue = data["ttl"]
            val number = if (ttlValue is Number) ttlValue else null
            var value = 60
            if (number != null) {
                // Number.toInt truncates, so 2.9 becomes 2.
                val last1 = number.toInt()
                if (last1 > 0) {
                    value = last1
                }
            }
            return DNSScriptOutcome.Answer(
                addresses = addresses,
                ttl = value,
            )
        }
        // Servers are used only when no usable address remains after filtering. Blank names are
        // skipped, and null is returned when there is neither.
        val strs2 = ArrayList<String>()
        val str3 = data["server"]
        var nonBlank = if (str3 is String) str3 else null
        if (nonBlank != null) {
            if (nonBlank.isBlank()) {
                nonBlank = null
            }
            if (nonBlank != null) {
                strs2.add(nonBlank)
            }
        }
        val serversValue = data["servers"]
        val serverList = if (serversValue is List<*>) serversValue else null
        if (serverList != null) {
            for (next2 in serverList) {
                if (next2 is String && !next2.isBlank()) {
                    strs2.add(next2)
                }
            }
        }
        if (strs2.isEmpty()) return null
        return DNSScriptOutcome.Servers(strs2)
    }
}
