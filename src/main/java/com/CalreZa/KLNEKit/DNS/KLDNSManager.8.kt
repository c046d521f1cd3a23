package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {
    internal var host: String? = null
    private var dnsStateResetDepth: Int = 0
    @Volatile
    private var rules: List<KLHost> = emptyList()
    @Volatile
    private var hostsMapCheckedForTesting: ((String) -> Unit)? = null

    private val MAXIMUM_LOCAL_PENDING_REQUESTS: Int = 128

    val MAXIMUM_JOINED_CALLERS_PER_LOOKUP: Int
        get() = MAXIMUM_LOCAL_PENDING_REQUESTS

    /**
     * until is measured on KLTimerManager.time.
     */
    class KLDNSFailureMemo(var until: Float = 0.toFloat(), var streak: Int = 0)
    private var noCache: Boolean = false
    private var isIPv6Enable: Boolean = false
    private val hostSetQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.hostSet") }
    private val failedLookups = HashMap<String, KLDNSFailureMemo>()
    private var records = LinkedHashMap<String, KLDNSRecord>()
    private var redirects: MutableMap<Int, KLLocalRedirect> = HashMap()
    private val blockedAnswerUntil = LinkedHashMap<String, Long>()
    private val localDNSGeneration = AtomicInteger()
    private val redirectLock = Any()
    private val recordLock = Any()
    private val networkGenerationLock = Any()
    private val echConfigCacheLock = Any()
    private val echConfigCache = HashMap<String, ECHCacheEntry>()
    private val echWaiters = HashMap<String, List<(String?) -> Unit>>()
    private val localRspQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.localRsp") }
    private val recordQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.record") }
    private val redirectQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.redirect") }
    private val localBlockQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.localBlockQueue") }
    private val dohQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.doh") }
    private val doh3Queue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.doh3") }
    private val delayScheduler: ScheduledExecutorService by lazy {
        // A daemon thread, so pending delays do not keep the JVM alive.
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "KLDNSManager.delay").apply { isDaemon = true } }
    }

    private fun failLocalRequest(request: KLLocalDNSRequest, reason: String) {
        val completeBlock = request.completeBlock
        // Requests without a completion block take the completeLocalFailure path, and no failure
        // memo is recorded for them.
        if (completeBlock == null) {
            completeLocalFailure(request)
            return
        }
        val domain = request.domain
        val heldIPs = KLNetworkUtils.orderIPsForCurrentNetwork(request.heldIPs)
        // Held IPs take precedence over the cache. The second flag passed to completeBlock is true
        // only when the answer comes from the fresh cache.
        if (heldIPs.isNotEmpty()) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "[KLDNSManager] lookup failed upstream but caches no fresh ips so far, using fresh values, ips=$heldIPs"
                }, KLLogLevel.Developer)
            }
            localRspQueue.dispatch { failLocalRequestNotify1(completeBlock, heldIPs, domain) }
            return
        }
        val cached = freshCachedIPs(domain, request.recordType)
        if (cached.isNotEmpty()) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "[KLDNSManager] lookup failed upstream but has fresh cached records, using fresh cache, ips=$cached"
                }, KLLogLevel.Developer)
            }
            localRspQueue.dispatch { failLocalRequestNotify2(completeBlock, cached, domain) }
            return
        }
        // Refusals caused by the local budget or by being offline are not remembered as lookup failures.
        if (!request.refusedByLocalBudget && !request.refusedOffline) rememberFailureOfLookup(request.joinKey)
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority
            && KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[KLDNSManager] lookup $domain failed with reason: $reason, with all caches empty."
            }, KLLogLevel.Warning)
        }
        // Completes with an empty list and no domain-update callback.
        localRspQueue.dispatch { failLocalRequestNotifyEmpty(completeBlock) }
    }

    private fun failLocalRequestNotify1(completeBlock: ((Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit), ips: List<String>, domain: String) {
        completeBlock(true, false, ips) { failLocalRequestUpdate1(domain, it) }
    }
    private fun failLocalRequestUpdate1(domain: String, newDomain: String?) {
        // A null replacement leaves the domain unchanged.
        if (newDomain == null) return
        updateDomain(domain, newDomain)
    }
    private fun failLocalRequestNotify2(completeBlock: ((Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit), ips: List<String>, domain: String) {
        completeBlock(true, true, ips) { failLocalRequestUpdate2(domain, it) }
    }
    private fun failLocalRequestUpdate2(domain: String, newDomain: String?) {
        if (newDomain == null) return
        updateDomain(domain, newDomain)
    }
    private fun failLocalRequestNotifyEmpty(completeBlock: ((Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit)) {
        completeBlock(false, false, emptyList(), null)
    }

    // Returns time remaining on the memo and its streak, or null when absent.
    private fun failureMemoryLookup(queryKey: String, type: KLDNSRecordType, role: KLDNSUpstreamRole): Pair<Float, Int>? {
        // The memo key is the lowercased query key, record type and upstream role joined by "|".
        val memo = failedLookups["${queryKey.lowercase()}|${type.name}|${role.name}"] ?: return null
        // A negative remaining time means the memo has expired.
        return Pair(memo.until - KLTimerManager.time, memo.streak)
    }

    private fun finishECHLookup(domain: String, config: String?, ttl: Int, final: Boolean) {
        val waiters: List<(String?) -> Unit>
        synchronized(echConfigCacheLock) {
            val now = System.currentTimeMillis()
            if (!config.isNullOrEmpty()) {
                // TTL is capped at five minutes, and a TTL of zero or less also gets five minutes.
                // For example, a TTL of 30 gives 30,000 ms and a TTL of 600 gives 300,000 ms.
                val ttlMs = if (ttl > 0) minOf(ttl * 1000L, 5 * 60 * 1000L) else 5 * 60 * 1000L
                trimECHConfigCacheLocked(now)
                echConfigCache[domain] = ECHCacheEntry(config, now + ttlMs)
            } else if (final) {
                trimECHConfigCacheLocked(now)
                echConfigCache[domain] = ECHCacheEntry(null, now + 60_000L)
            }
            // Waiters are taken out under the lock and called after it is released, so a waiter
            // that reaches back into the ECH cache does not run while holding echConfigCacheLock.
            waiters = echWaiters.remove(domain).orEmpty()
        }
        for (waiter in waiters) {
            val error = runCatching { waiter(config) }.exceptionOrNull()
            // A failing waiter is logged and does not stop the remaining waiters.
            if (error != null) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority
                    && KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "[DNS][ECH] completion waiter failed: $domain ${error::class.simpleName ?: "Error"}"
                    }, KLLogLevel.Warning)
                }
            }
        }
    }

    private fun followRouteFor(adapterFactory: KLAdapterFactory): KLUpstreamPolicyRoute =
        KLUpstreamPolicyRoute(adapterFactory, adapterFactory.name, "outbound:${adapterFactory.name}", false)

    private fun forgetFailedLookups() {
        // The clear runs on localBlockQueue, so it is ordered with other work on that queue.
        localBlockQueue.dispatch { failedLookups.clear() }
    }

    private fun lapseFailedLookups() {
        val time = KLTimerManager.time
        for (memo in failedLookups.values) {
            // Placing until one unit before now makes every memo count as expired while keeping
            // its streak.
            memo.until = time - 1.0f
        }
    }

    /**
     * Null or empty counts as true. Only "false", "0", "no" and "off", in any case, give false;
     * for example "Off" gives false and "" gives true.
     */
    private fun fragmentValueIsTrue(value: String?): Boolean =
        value.isNullOrEmpty() || when (value.lowercase()) { "false", "0", "no", "off" -> false; else -> true }

    private fun freshCachedIPs(domain: String, recordType: KLDNSRecordType): List<String> {
        val key = domain.lowercase()
        // With caching off or an empty domain, no cached IPs are offered.
        if (noCache || key.isEmpty()) return emptyList()
        val record = recordQueue.sync { freshCachedRecordCopy(key) } ?: return emptyList()
        // A record whose updateDate is at or before now is treated as stale.
        if (record.updateDate.time <= System.currentTimeMillis()) return emptyList()
        return record.returnIPsWith(recordType)
    }

    private fun freshCachedRecordCopy(domain: String): KLDNSRecord? =
        synchronized(recordLock) { records[domain]?.copy() }

    private fun getRecord(domain: String): KLDNSRecord? {
        val key = domain.lowercase()
        // Unlike freshCachedRecordCopy, this goes through usableRecordLocked before copying.
        return synchronized(recordLock) { usableRecordLocked(key)?.copy() }
    }

    private fun hostsMapDomain(domain: String): Boolean {
        if (domain.isEmpty()) return false
        val key = domain.lowercase()
        // Record types 1 (A) and 28 (AAAA).
        val matched = rules.any { host ->
            isStaticMapping(host) && (host.canHandle(key, 1) || host.canHandle(key, 28))
        }
        // The test hook receives the lowercased key after matching has finished.
        hostsMapCheckedForTesting?.invoke(key)
        return matched
    }

    private fun isAndroidRuntime(): Boolean {
        val runtimeName = (System.getProperty("java.runtime.name") ?: "").lowercase()
        val vmName = (System.getProperty("java.vm.name") ?: "").lowercase()
        // Substring matches, so any VM name containing "art" is accepted.
        return runtimeName.contains("android") || vmName.contains("dalvik") || vmName.contains("art")
    }

    private fun isAvailableIPv4DNSServer(server: String): Boolean =
        KLUtils.isIPv4(server) && !listOf("127.0.0.1", "0.0.0.0", "198.18.0.2", "240.0.0.2").contains(server)

    private fun isBlockedAnswer(domain: String, type: KLDNSRecordType): Boolean {
        val key = domain.lowercase()
        if (noCache || key.isEmpty()) return false
        return synchronized(recordLock) {
            // Expired entries are dropped as they are found.
            fun blocked(key: String, now: Long, family: Int): Boolean {
                val memoKey = "$key|$family"
                val until = blockedAnswerUntil[memoKey]
                if (until != null) {
                    if (until > now) return true
                    blockedAnswerUntil.remove(memoKey)
                }
                return false
            }
            // An empty memo map answers without reading the clock.
            if (blockedAnswerUntil.isEmpty()) {
                false
            } else {
                val now = System.currentTimeMillis()
                // For any other type, the answer is blocked only when IPv4 is blocked and, if IPv6
                // is enabled, IPv6 is blocked as well.
                when (type) {
                    KLDNSRecordType.IPv4 -> blocked(key, now, 4)
                    KLDNSRecordType.IPv6 -> blocked(key, now, 6)
                    else -> blocked(key, now, 4) && (!isIPv6Enable || blocked(key, now, 6))
                }
            }
        }
    }

    private fun isNetworkGenerationAdmitted(generation: Int): Boolean =
        synchronized(networkGenerationLock) { dnsStateResetDepth == 0 && generation == localDNSGeneration.get() }

    private fun isRedirectActive(redirect: KLLocalRedirect): Boolean =
        synchronized(redirectLock) { isRedirectActiveLocked(redirect) }

    private fun isRedirectActiveLocked(redirect: KLLocalRedirect): Boolean =
        redirect.upstreamId >= 0 && redirects[redirect.upstreamId] === redirect

    /**
     * Static mappings are Normal or Alias hosts with no server entries.
     */
    private fun isStaticMapping(host: KLHost): Boolean =
        (host.type == KLHostType.Normal || host.type == KLHostType.Alias) && host.serverEntries.isEmpty()

}
