package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import kotlin.jvm.internal.Ref

object KLDNSManager : KLUDPListenerDelegate , KLTimerDelegate , KLDNSServerDelegate ,
    KLNotificationDelegate {
    private var isIPv6Enable = false
    private var syslibBackoffUntil = 0f
    /**
     * This lock guards the redirect flags and server list read and written here.
     */
    private val redirectLock = Any()
    private var localDNSBlocks: MutableMap<String, KLLocalDNSRequest> = mutableMapOf()

    sealed class DNSScriptOutcome {
        class Answer(
            val addresses: List<String>,
            val ttl: Int
        ) : DNSScriptOutcome()

        class Servers(
            val entries: List<String>
        ) : DNSScriptOutcome()
    }

    // Reads the stored request for a key; its role and try count are handed back through the refs.
    private fun storedRequestGeneration(
        key: String,
        role: Ref.ObjectRef<KLDNSUpstreamRole?>,
        tryCnt: Ref.IntRef,
    ): Int? {
        // If no request is stored, null is returned and both refs are left unchanged.
        val request = localDNSBlocks[key] ?: return null
        role.element = request.role
        tryCnt.element = request.tryCnt
        return request.networkGeneration
    }

    private fun sendEmptyLocalResponse(redirect: KLLocalRedirect) {
        sendLocalResponse(redirect, emptyList(), "KLDNSFROMLOCALRECORD", 0)
    }

    private fun sendEmptyNXDOMAIN(redirect: KLLocalRedirect) {
        sendNXDOMAINResponse(redirect, null, 0)
    }

    private fun sendCachedNXDOMAIN(redirect: KLLocalRedirect, record: KLDNSRecord, remaining: Long) {
        // A remaining TTL of zero or less is sent as 1, so a cached NXDOMAIN never goes out with
        // TTL 0. For example, -5 becomes 1.
        sendNXDOMAINResponse(redirect, record.soaRData, remaining.coerceAtLeast(1L).toInt())
    }

    private fun sendCachedLocalResponse(redirect: KLLocalRedirect, addresses: List<String>, record: KLDNSRecord) {
        sendLocalResponse(redirect, addresses, "KLDNSFROMLOCALRECORD", remainingTTL(record))
    }

    private fun forwardToRedirect(data: ByteArray, redirect: KLLocalRedirect) {
        sendData(data, redirect.host, redirect.port)
    }

    private fun sendScriptAnswer(redirect: KLLocalRedirect, outcome: DNSScriptOutcome) {
        // The cast throws unless the outcome is an Answer, so callers must check the kind first.
        val answer = outcome as DNSScriptOutcome.Answer
        sendLocalResponse(redirect, answer.addresses, "script", answer.ttl)
    }

    private fun queryScriptServers(
        outcome: DNSScriptOutcome,
        dnsObject: KLDNSObject,
        redirect: KLLocalRedirect,
        hostName: String,
        generation: Int,
        question: KLDNSQuestion,
    ) {
        // The cast throws unless the outcome is Servers.
        val servers = outcome as DNSScriptOutcome.Servers
        noteScriptChosenServers(servers.entries)
        var queried = false
        for (entry in servers.entries) {
            // Every entry is tried even after one accepts; the flag only records whether any did.
            if (queryHostServerEntry(entry, dnsObject, redirect, hostName, generation)) {
                queried = true
            }
        }
        if (!queried) {
            KLLogWarning { "No script-chosen server took the query for ${question.qname}: $outcome" }
        }
    }

    private fun flushPendingDispatches(
        pending: MutableList<() -> Unit>,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        role: KLDNSUpstreamRole?,
    ) {
        if (pending.isNotEmpty()) {
            // The list is copied and cleared before dispatch, so actions added while the batch
            // runs wait for a later flush and none runs twice.
            val snapshot = pending.toList()
            pending.clear()
            // The third argument is true only when no role was stored.
            dispatchActivatedRedirect(redirect, dnsObject, role == null) {
                for (action in snapshot) {
                    action()
                }
            }
        }
    }

    private fun queryHostServers(
        host: KLHost,
        dnsObject: KLDNSObject,
        redirect: KLLocalRedirect,
        hostName: String,
        generation: Int,
        question: KLDNSQuestion,
    ) {
        var queried = false
        for (entry in host.serverEntries) {
            if (queryHostServerEntry(entry, dnsObject, redirect, hostName, generation)) {
                queried = true
            }
        }
        if (!queried) {
            KLLogWarning { "No host server entry took the query for ${question.qname}" }
        }
    }

    private fun queryHostDNS(
        host: KLHost,
        dnsObject: KLDNSObject,
        redirect: KLLocalRedirect,
        question: KLDNSQuestion,
        hostName: String,
        generation: Int,
    ) {
        // "system" and "syslib" are reserved names. Any other value is used as a server address
        // and is asked nothing when its family does not match the qtype, with no warning.
        if (host.DNSHost == "system") {
            querySystemDNSServers(dnsObject, redirect, question.qtype)
        } else if (host.DNSHost == "syslib") {
            val token = systemServerToken()
            // Admission runs first, so the query never starts without a token. The token is
            // released only if it was admitted and the query could not start.
            if (admitUpstreamAttempt(redirect, token) && !queryDNSWithSystem(dnsObject, hostName, generation)) {
                releaseUpstreamAttempt(redirect, token)
            }
        } else {
            val dnsHost = host.DNSHost
            // A plain address server is only asked for its own family: qtype 1 is A, 28 is AAAA.
            if (KLUtils.isIPv4(dnsHost) && question.qtype == 1 || KLUtils.isIPv6(dnsHost) && question.qtype == 28) {
                if (admitUpstreamAttempt(redirect, udpServerToken(dnsHost))) {
                    queryDNSWithUDPServer(dnsObject, dnsHost)
                }
            }
        }
    }

    private fun queryHostDoH(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        hostName: String,
        generation: Int,
    ) {
        val doHService = host.doHService
        if (doHService.isBlank()) return
        // An entry marked for HTTP/3 takes the same route and admission steps as queryHostDoH3.
        if (parseUpstreamEntry(doHService).useH3) {
            val target = doh3EntryTarget(doHService)
            // With no parsed target, the route is looked up with a null host and port 0.
            val (allowed, route) = udpUpstreamRoute(doHService, target?.host, target?.port ?: 0, "DOH3", question.qname)
            if (!allowed) return
            val token = routedSourceToken(doh3ServiceToken(doHService), route?.routeKey)
            // Because of the ||, the token is released both when admission is refused and when the
            // query cannot be started.
            if (!admitUpstreamAttempt(redirect, token) || !queryDoH3(dnsObject, doHService, hostName, generation, route, token)) {
                releaseUpstreamAttempt(redirect, token)
            }
        } else {
            val (allowed, route) = dohUpstreamRoute(doHService, question.qname)
            if (!allowed) return
            val token = routedSourceToken(dohServiceToken(doHService), route?.routeKey)
            if (!admitUpstreamAttempt(redirect, token) || !queryDoH(dnsObject, doHService, hostName, generation, route, token)) {
                releaseUpstreamAttempt(redirect, token)
            }
        }
    }

    private fun queryHostDoT(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
    ) {
        val dnsHost = host.DNSHost
        if (dnsHost.isBlank()) return
        val (allowed, route) = dotUpstreamRoute(dnsHost, question.qname)
        if (!allowed) return
        val token = routedSourceToken(tlsServerToken(dnsHost), route?.routeKey)
        if (admitUpstreamAttempt(redirect, token)) {
            queryDNSWithTLSServer(dnsObject, dnsHost, route = route, sourceToken = token)
        }
    }

    private fun queryHostDoQ(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
    ) {
        if (host.doQService.isBlank()) return
        // 853 is the standard port for DNS over QUIC.
        val (targetHost, targetPort) = tlsServiceTarget(host.doQService, 853)
        val (allowed, route) = udpUpstreamRoute(host.doQService, targetHost, targetPort, "DOQ", question.qname)
        if (!allowed) return
        val token = routedSourceToken(quicServerToken(host.doQService), route?.routeKey)
        if (admitUpstreamAttempt(redirect, token)) {
            queryDNSWithQUICServer(dnsObject, host.doQService, route = route, sourceToken = token)
        }
    }

    private fun queryHostDoH3(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        hostName: String,
        generation: Int,
    ) {
        if (host.doH3Service.isBlank()) return
        val target = doh3EntryTarget(host.doH3Service)
        val doH3Service = host.doH3Service
        val (allowed, route) = udpUpstreamRoute(doH3Service, target?.host, target?.port ?: 0, "DOH3", question.qname)
        if (!allowed) return
        val token = routedSourceToken(doh3ServiceToken(host.doH3Service), route?.routeKey)
        if (admitUpstreamAttempt(redirect, token)
            && !queryDoH3(dnsObject, host.doH3Service, hostName, generation, route, token)) {
            releaseUpstreamAttempt(redirect, token)
        }
    }

    private fun querySystemLibrary(
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        hostName: String,
        generation: Int,
    ) {
        val token = systemServerToken()
        if (admitUpstreamAttempt(redirect, token) && !queryDNSWithSystem(dnsObject, hostName, generation)) {
            releaseUpstreamAttempt(redirect, token)
        }
    }

    private fun queryConfiguredUpstreams(
        config: KLDNSConfig,
        plainOnly: Boolean,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        useIPv6: Boolean,
        dnsObject: KLDNSObject,
        useIPv4: Boolean,
        skipSystemLibrary: Boolean,
        hostName: String,
        generation: Int,
    ) {
        // Only encrypted upstreams that accept this qtype count, so a redirect with no matching
        // encrypted upstream takes the last branch.
        val hasEncrypted =
            (config.dotServices.asSequence() + config.doqServices + config.dohServices + config.doh3Services)
                .any { upstreamAcceptsQType(it, question.qtype) }
        synchronized(redirectLock) {
            // This is set before any query, so the first pass skips held-back upstreams; only the
            // retry below clears it.
            redirect.skipsHeldBackUpstreams = true
        }
        if (plainOnly) {
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
        } else if (hasEncrypted && config.encryptedEndpointNames.contains(question.qname.removeSuffix("."))) {
            // The encrypted endpoints' own names are resolved over plain DNS first.
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
            // Encrypted upstreams are asked only if the plain pass admitted no attempt.
            if (redirectHasNoAttempt(redirect)) {
                queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            }
        } else if (hasEncrypted) {
            synchronized(redirectLock) {
                // This stays set while the encrypted upstreams are asked and is cleared just
                // before the plain fallback.
                redirect.awaitsPlainFallback = true
            }
            queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            // Plain servers are asked when no encrypted attempt was admitted, or when the attempts
            // were only probes.
            if (redirectHasNoAttempt(redirect) || redirectAsksOnlyProbes(redirect)) {
                synchronized(redirectLock) {
                    redirect.awaitsPlainFallback = false
                }
                queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
            }
        } else {
            queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
        }
        // The retry runs only when the redirect is still active, no server was recorded and at
        // least one upstream was skipped as held back; all three are read under the lock.
        val retryHeldBack = synchronized(redirectLock) {
            isRedirectActiveLocked(redirect) && redirect.servers.isEmpty() && redirect.heldBackSkipped != 0
        }
        // Nothing was asked because every upstream was held back: ask again without holding any back.
        if (retryHeldBack) {
            synchronized(redirectLock) {
                redirect.skipsHeldBackUpstreams = false
                redirect.awaitsPlainFallback = false
            }
            queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
        }
    }

    private fun queryPlainUpstreams(
        useIPv6: Boolean,
        config: KLDNSConfig,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        useIPv4: Boolean,
        skipSystemLibrary: Boolean,
        hostName: String,
        generation: Int,
    ) {
        // IPv6 servers need both the global IPv6 switch and this call's useIPv6.
        if (isIPv6Enable && useIPv6) {
            for (server in config.ipv6Servers) {
                if (upstreamAcceptsQType(server, question.qtype)) {
                    // An entry that cannot be split into address and port is skipped.
                    val (address, port) = splitPlainEndpoint(server) ?: continue
                    if (admitUpstreamAttempt(redirect, udpServerToken(address, port))) {
                        queryDNSWithUDPServer(dnsObject, address, port)
                    }
                }
            }
        }
        if (useIPv4) {
            for (server in config.ipv4Servers) {
                if (upstreamAcceptsQType(server, question.qtype)) {
                    val (address, port) = splitPlainEndpoint(server) ?: continue
                    if (admitUpstreamAttempt(redirect, udpServerToken(address, port))) {
                        queryDNSWithUDPServer(dnsObject, address, port)
                    }
                }
            }
        }
        for (service in config.tcpServices) {
            if (upstreamAcceptsQType(service, question.qtype)) {
                // TCP services get the redirect itself; no token is admitted for them here.
                queryDNSWithTCPService(dnsObject, service, redirect)
            }
        }
        if (!skipSystemLibrary && config.useSysLib) {
            // While the timer is before syslibBackoffUntil, system library lookups are skipped.
            // The starting value of 0 means there is no backoff until one is set.
            if (KLTimerManager.time >= syslibBackoffUntil) {
                val token = systemServerToken()
                if (admitUpstreamAttempt(redirect, token) && !queryDNSWithSystem(dnsObject, hostName, generation)) {
                    releaseUpstreamAttempt(redirect, token)
                }
            } else {
                KLLogVerbose { "System library lookup for ${question.qname} skipped while backing off" }
            }
        }
    }
}
