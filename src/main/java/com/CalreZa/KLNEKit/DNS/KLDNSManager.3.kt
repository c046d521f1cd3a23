package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.BindException
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object KLDNSManager: KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {

    @Volatile
    private var bindAttempt = false

    @Volatile
    private var bindAttemptError: Error? = null

    private var dnsStateResetDepth = 0

    private var ecsEnabled = false

    private var ecsSubnet: String? = null

    private var fakeIPForDNSRequest = false

    private var localPendingRequestBytes = 0L

    @Volatile
    private var localPendingRequestCount = 0

    private var pendingRedirectBytes = 0L

    private var pendingRedirectCount = 0

    @Volatile
    private var pendingRedirectLimitForTesting: Int? = null

    internal var pendingUpstreamAttemptCount = 0

    @Volatile
    private var pendingUpstreamAttemptLimitForTesting: Int? = null

    private var alwaysRealIPs: List<li.k_2> = emptyList()

    private val MAXIMUM_LOCAL_PENDING_REQUESTS: Int

    private val MAXIMUM_LOCAL_PENDING_BYTES: Int

    private val MAXIMUM_PENDING_REDIRECTS: Int

    private val MAXIMUM_PENDING_REDIRECT_BYTES: Int

    private val MAXIMUM_PENDING_UPSTREAM_ATTEMPTS: Int

    private var listener: KLUDPListener

    internal var port = 0

    internal var host = ""

    @Volatile
    private var portReleasedByStop = -1

    private var redirects: MutableMap<Int, KLLocalRedirect> = HashMap()

    private val retiredRequestIDs: MutableMap<Int, Float> = HashMap()

    /** Guards the redirect table and the pending redirect and upstream attempt counters. */
    private val redirectLock = Any()

    private val localDNSGeneration = AtomicInteger()

    private val requestIDRandom = SecureRandom()

    private val nextRedirectGeneration = AtomicLong(0L)

    private val networkGenerationLock = Any()

    /** Per-upstream hold-back state; each probe doubles the hold-back, up to 60 seconds. */
    private val upstreamHealth = HashMap<String, KLDNSUpstreamHealth>()

    /** Admitted local DNS requests, keyed by domain. */
    private var localDNSBlocks: MutableMap<String, KLLocalDNSRequest> = HashMap()

    /**
     * Idempotent per redirect: only the first call claims budget and an ID; later calls just
     * report whether the redirect is still active.
     */
    private fun activateRedirect(redirect: KLLocalRedirect, dnsObject: KLDNSObject): Boolean {
        var failure: ByteArray? = null
        val active = synchronized(redirectLock) {
            if (redirect.activated) {
                isRedirectActiveLocked(redirect)
            } else {
                redirect.activated = true
                if (!isNetworkGenerationAdmitted(redirect.networkGeneration)) {
                    failure = dnsFailureResponse(redirect.originalRequestData)
                    false
                } else {
                    val bytes = redirect.originalRequestData.size.toLong()
                    val limit = pendingRedirectLimitForTesting ?: MAXIMUM_PENDING_REDIRECTS
                    // The subtraction form never adds to pendingRedirectBytes before comparing,
                    // and coerceAtMost keeps the headroom non-negative. With a limit of 1000 and
                    // 900 bytes pending, a 200-byte request is refused.
                    if (pendingRedirectCount < limit &&
                        bytes <= MAXIMUM_PENDING_REDIRECT_BYTES -
                        pendingRedirectBytes.coerceAtMost(MAXIMUM_PENDING_REDIRECT_BYTES.toLong())
                    ) {
                        val id = allocateUpstreamRequestIDLocked()
                        if (id == null) {
                            KLLogWarning { "No free upstream request ID for ${redirect.question.qname}" }
                            failure = dnsFailureResponse(redirect.originalRequestData)
                            false
                        } else {
                            redirect.upstreamId = id
                            // Generations wrap to 1, never to 0.
                            redirect.generation = nextRedirectGeneration.getAndUpdate {
                                if (it == Long.MAX_VALUE) 1L else it + 1L
                            }
                            redirect.admissionClaimed = true
                            redirect.admissionBytes = redirect.originalRequestData.size
                            pendingRedirectCount++
                            pendingRedirectBytes += redirect.admissionBytes.toLong()
                            dnsObject.id = KLUtils.byteFromUint16(id)
                            redirects[id] = redirect
                            true
                        }
                    } else {
                        KLLogWarning { "Pending DNS redirect budget exhausted, refusing request" }
                        noteRefusedByLocalBudget(redirect)
                        failure = dnsFailureResponse(redirect.originalRequestData)
                        false
                    }
                }
            }
        }
        // The failure response is sent after redirectLock is released, so no socket write happens
        // while the lock is held.
        failure?.let { sendData(it, redirect.host, redirect.port) }
        return active
    }

    private fun activeRedirectFor(id: Int): KLLocalRedirect? = synchronized(redirectLock) {
        redirects[id]?.takeIf { isRedirectActiveLocked(it) }
    }

    /**
     * Refuses a stale network generation, a request that already claimed admission, and a domain
     * that already has a pending request. Only the budget refusal is logged.
     */
    private fun admitLocalRequestLocked(domain: String, request: KLLocalDNSRequest): Boolean {
        if (isNetworkGenerationAdmitted(request.networkGeneration) && !request.admissionClaimed &&
            !localDNSBlocks.containsKey(domain)
        ) {
            val bytes = request.admittedBytes
            // Same overflow-free headroom check as for redirects, against the local request
            // limits.
            if (localPendingRequestCount < MAXIMUM_LOCAL_PENDING_REQUESTS &&
                bytes <= MAXIMUM_LOCAL_PENDING_BYTES -
                localPendingRequestBytes.coerceAtMost(MAXIMUM_LOCAL_PENDING_BYTES.toLong())
            ) {
                request.admissionClaimed = true
                localPendingRequestCount++
                localPendingRequestBytes += bytes
                localDNSBlocks[domain] = request
                return true
            }
            KLLogWarning { "Local pending DNS request budget exhausted, refusing request" }
        }
        return false
    }

    private fun admitUpstreamAttempt(redirect: KLLocalRedirect, server: String): Boolean {
        // The offline state is read before taking redirectLock. Once refusedOffline is set it
        // stays set, so later attempts for this redirect are refused without checking again.
        val offline = redirect.refusedOffline || KLOfflineGuard.isOffline()
        synchronized(redirectLock) {
            if (server.isBlank() || !isRedirectActiveLocked(redirect) ||
                !isNetworkGenerationAdmitted(redirect.networkGeneration) || redirect.servers.contains(server)
            ) {
                return false
            }
            if (redirect.refusedOffline ||
                (offline && !KLOfflineGuard.isNameAnsweredOnThisMachine(redirect.question.qname))
            ) {
                redirect.refusedOffline = true
                return false
            }
            if (redirect.skipsHeldBackUpstreams && upstreamIsHeldBackLocked(server)) {
                // Counts skipped held-back upstreams without using the attempt budget.
                redirect.heldBackSkipped = redirect.heldBackSkipped + 1
                return false
            }
            // The per-redirect limit never exceeds 385, whatever upstreamAttemptLimit says.
            val attemptLimit = minOf(redirect.upstreamAttemptLimit, 385)
            if (redirect.servers.size < attemptLimit &&
                pendingUpstreamAttemptCount < (pendingUpstreamAttemptLimitForTesting ?: MAXIMUM_PENDING_UPSTREAM_ATTEMPTS)
            ) {
                redirect.servers.add(server)
                pendingUpstreamAttemptCount++
                val health = upstreamHealth[server]
                if (health != null && health.holdBack > 0f) {
                    val now = KLTimerManager.time
                    // A held-back upstream whose hold-back has lapsed is probed, and the next hold-back doubles.
                    if (health.heldBackUntil <= now) {
                        // Records the hold-back in force before doubling. For example, a lapsed
                        // hold-back of 4 seconds is probed, stored as 4, and the next hold-back
                        // becomes 8 seconds.
                        redirect.probes[server] = health.holdBack
                        health.holdBack = minOf(health.holdBack * 2, 60f)
                        health.heldBackUntil = now + health.holdBack
                    }
                }
                return true
            }
            KLLogWarning { "Pending upstream attempt budget exhausted" }
            noteRefusedByLocalBudget(redirect)
            return false
        }
    }

    private fun allocateUpstreamRequestIDLocked(
        now: Float = KLTimerManager.time,
        start: Int = requestIDRandom.nextInt(65535) + 1,
    ): Int? {
        sweepRetiredRequestIDsLocked(now)
        // Walks the IDs 1...65535 from start, skipping those in use or recently retired.
        for (offset in 0 until 65535) {
            // Maps any start and offset into 1...65535 and never yields 0. For example, start
            // 65535 with offset 1 gives 65535 mod 65535 + 1 = 1.
            val id = (start - 1 + offset).mod(65535) + 1
            if (!redirects.containsKey(id) && !retiredRequestIDs.containsKey(id)) {
                return id
            }
        }
        // Every ID is either in use or recently retired, so the caller answers with a failure.
        return null
    }

    private fun answersWithFakeIP(domain: String): Boolean {
        if (!fakeIPForDNSRequest) {
            return false
        }
        // Fake IPs are used only in Proxy mode, or in Rule mode when the domain needs no
        // resolving. Every other mode answers with real IPs.
        when (KLPolicyManager.outboundMode) {
            KLOutboundMode.Proxy -> {}
            KLOutboundMode.Rule -> if (KLRuleManager.domainNeedResolve(domain)) {
                return false
            }
            else -> return false
        }
        // Any entry in alwaysRealIPs whose a(domain) is true forces a real answer.
        return alwaysRealIPs.none { it.a(domain) }
    }

    private fun applyEDNSClientSubnet(dnsObject: KLDNSObject) {
        if (ecsEnabled) {
            dnsObject.ecsSubnet = ecsSubnet
        }
    }

    private fun beginDNSStateReset() {
        // The depth and the generation are bumped together under networkGenerationLock, so readers
        // that take the same lock see both or neither.
        synchronized(networkGenerationLock) {
            dnsStateResetDepth += 1
            localDNSGeneration.incrementAndGet()
        }
    }

    private fun bindListener() {
        val startedAt = System.nanoTime()
        val deadline = 5_000_000_000L + startedAt
        var attempts = 0
        var backoff = 1L
        var lastError: Error? = null
        while (true) {
            attempts++
            bindAttemptError = null
            // Marks the window during which a bind error belongs to this loop.
            bindAttempt = true
            try {
                listener.bindToPort(port, host)
            } finally {
                bindAttempt = false
            }
            if (listener.localPort != null) {
                if (attempts > 1) {
                    KLLogInfo {
                        "DNS listener bound to port $port after $attempts attempts " +
                            "(${(System.nanoTime() - startedAt) / 1_000_000} ms)"
                    }
                }
                // Once bound, later bind failures on this port are no longer retried.
                portReleasedByStop = -1
                return
            }
            lastError = bindAttemptError
            // Only the port released by a previous stop is retried, and only while it is still in use.
            if (port != portReleasedByStop) {
                break
            }
            // Retries only on an address-in-use cause, and stops at 5 s after the first attempt.
            if (lastError?.cause !is BindException || System.nanoTime() >= deadline) {
                break
            }
            try {
                Thread.sleep(backoff)
                // The sleep goes 1, 2, 4, 8, 16, 32 ms, then stays at 50 ms.
                backoff *= 2
                if (backoff > 50L) {
                    backoff = 50L
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and gives up without logging the final failure.
                Thread.currentThread().interrupt()
                KLLogWarning { "Interrupted while waiting to bind the DNS listener" }
                return
            }
        }
        KLLogWarning { "Could not bind the DNS listener after $attempts attempts: $lastError" }
    }

    private fun boundedConfiguredEndpoints(endpoints: List<String>, source: String): List<String> {
        val dropped = (endpoints.size - 64).coerceAtLeast(0)
        if (dropped > 0) {
            KLLogWarning { "Ignoring $dropped $source entries beyond the first 64" }
        }
        // Entries past the first 64 are dropped, not rejected.
        return endpoints.take(64)
    }

    private fun breakdownPlainServers(servers: List<String>, systemDNS: List<String>): KLPlainBreakdown {
        val locals = ArrayList<String>()
        val localPorts = ArrayList<String>()
        val proxied = ArrayList<String>()
        val tcpEntries = ArrayList<String>()
        var syslib = false
        servers.forEach { out ->
            val upstream = parseUpstreamEntry(out)
            // Proxied entries are kept whole, without duplicates, and are never parsed as plain
            // endpoints.
            if (upstream.viaProxy) {
                if (!proxied.contains(out)) {
                    proxied.add(out)
                }
                return@forEach
            }
            val isTCP = KLUtils.isTCPDNSEntry(out)
            // Drops the first six characters of a TCP entry before parsing.
            val addr = if (isTCP) upstream.entry.substring(6) else upstream.entry
            val endpoint = KLUtils.parsePlainDNSEndpoint(addr)
            if (endpoint == null) {
                KLLogWarning { "Skipping invalid plain DNS server entry: $out" }
                return@forEach
            }
            val host = endpoint.first
            val port = endpoint.second
            // The entry's '#' suffix, if any, is carried over to every address derived from it.
            val flagIdx = out.indexOf('#')
            val flags = if (flagIdx >= 0) out.substring(flagIdx) else ""
            // TCP entries are kept whole and deduplicated, so their flags stay in the entry
            // itself.
            if (isTCP) {
                if (!tcpEntries.contains(out)) {
                    tcpEntries.add(out)
                }
                return@forEach
            }
            // syslib only sets the flag and contributes no address.
            if (host == "syslib") {
                syslib = true
                return@forEach
            } else if (host == "system") {
                // Each system resolver address gets port 0 and this entry's flags.
                systemDNS.forEach {
                    addAddress(localPorts, locals, it, 0, flags)
                }
            } else {
                addAddress(localPorts, locals, host, port, flags)
            }
        }
        return KLPlainBreakdown(locals, localPorts, proxied, tcpEntries, syslib)
    }
}
