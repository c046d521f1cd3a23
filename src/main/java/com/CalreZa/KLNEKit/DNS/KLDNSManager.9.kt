package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

public object KLDNSManager : 
    KLUDPListenerDelegate,
    KLTimerDelegate,
    KLDNSServerDelegate,
    KLNotificationDelegate {

    @Volatile
    private var hostRuleSetRegistered: Boolean = false

    @Volatile
    private var hostsGeneration: Long = 0L

    private var useSysLib: Boolean = false

    internal var host: String? = null

    @Volatile
    private var effectiveConfig: KLDNSConfig = KLDNSConfig()

    @Volatile
    private var rules: List<KLHost> = emptyList()

    private val hosts: MutableList<KLHost> = ArrayList()

    private var localHosts: List<KLHost> = emptyList()

    /**
     * Keyed by the DNS message ID, which is how incoming responses are matched to their redirect.
     */
    private var redirects: MutableMap<Int, KLLocalRedirect> = HashMap()

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3,
    }

    private fun poolFromMixedEntries(
        entries: List<String>,
        hostMatchOnlyEntries: List<String>,
    ): KLDNSConfig {
        val plainDNS = arrayListOf<String>()
        val dohService = arrayListOf<String>()
        val doh3Service = arrayListOf<String>()
        val dotService = arrayListOf<String>()
        val doqService = arrayListOf<String>()
        for (entry in entries) {
            val trimmed = entry.trim()
            if (trimmed.isEmpty()) continue
            // The scheme is matched on the text before any '#'. With no '#', the whole entry is
            // used.
            val withoutComment = trimmed.substringBefore('#', trimmed)
            val scheme = withoutComment.lowercase()
            when {
                scheme.startsWith("https://") -> dohService.add(trimmed)
                scheme.startsWith("h3://") -> doh3Service.add("https://" + trimmed.substring(5))
                scheme.startsWith("tls://") -> dotService.add(trimmed.substring(6))
                scheme.startsWith("quic://") -> doqService.add(trimmed.substring(7))
                else -> plainDNS.add(trimmed)
            }
        }
        val plain = breakdownPlainServers(plainDNS, hostMatchOnlyEntries)
        return KLDNSConfig(
            entries.toList(),
            hostMatchOnlyEntries,
            boundedConfiguredEndpoints(plain.ipv4, "IPv4 DNS"),
            boundedConfiguredEndpoints(plain.ipv6, "IPv6 DNS"),
            boundedConfiguredEndpoints(plain.proxied, "DNS over policy (TCP)"),
            boundedConfiguredEndpoints(plain.tcp, "DNS over TCP"),
            normalizedResolverServices(dotService),
            normalizedResolverServices(dohService),
            normalizedResolverServices(doh3Service),
            normalizedResolverServices(doqService),
            plain.useSysLib,
        )
    }

    private var requestTimeout: MutableMap<String, KLDNSTimeoutEntry> = mutableMapOf()

    private val redirectLock = Any()

    private val upstreamHealth = hashMapOf<String, KLDNSUpstreamHealth>()

    private val casePreservingUpstreams = hashSetOf<String>()

    private lateinit var tlsServer: KLDNSTLSServer

    private lateinit var quicServer: KLDNSQUICServer

    private fun processUpstreamResponseData(data: ByteArray, server: String, timeoutKey: String) {
        // A DNS header is 12 bytes, so anything shorter cannot be parsed, and a DNS message length
        // fits in 16 bits, so 65536 bytes or more is rejected before parsing.
        if (data.size < 12 || data.size >= 65536) {
            KLLogWarning { "Invalid DNS response from $server: ${data.size} bytes" }
            return
        }

        val response = parseDNSObject(data, "response from $server") ?: return
        val question = response.getQuestions().firstOrNull()
        // Only a response with exactly one question is accepted, and its parsed answer list must
        // agree with the header's answer count.
        if (
            response.getType() != KLDNSObjectType.Response ||
            question == null ||
            response.getQdCount() != 1 ||
            response.getQuestions().size != 1 ||
            (response.getAnswers()?.size ?: 0) != response.getAnCount()
        ) {
            KLLogWarning { "Malformed DNS response from $server" }
            return
        }

        getRedirectQueue().dispatch {
            var ecsRetryEndpoint: Pair<String, Int>? = null
            var tcpRetryEndpoint: Pair<String, Int>? = null
            // A response is used only if its ID maps to a redirect that is still active, the
            // redirect lists this server, and the pending timeout entry names the same redirect,
            // source and ID. Late or duplicate answers are dropped here.
            val redirect = synchronized(redirectLock) {
                upstreamDidAnswerLocked(server)
                val activeRedirect = redirects[response.idNum()]
                if (
                    activeRedirect == null ||
                    !isRedirectActiveLocked(activeRedirect) ||
                    !activeRedirect.getServers().contains(server)
                ) {
                    KLLogVerbose {
                        "DNS response ID ${response.idNum()} was not expected from $server"
                    }
                    return@dispatch
                }
                val activeRequest = requestTimeout[timeoutKey]
                if (
                    activeRequest == null ||
                    activeRequest.getRedirect() !== activeRedirect ||
                    activeRequest.getSource() != server ||
                    activeRequest.getRequestId() != response.idNum()
                ) {
                    KLLogVerbose {
                        "DNS timeout generation was already settled for ID ${response.idNum()} from $server"
                    }
                    return@dispatch
                }
                // The echoed question must match the one asked. Type and class must be equal, and
                // the name is compared without regard to case.
                if (
                    activeRedirect.getQuestion().getQtype() != question.getQtype() ||
                    activeRedirect.getQuestion().getQclass() != question.getQclass() ||
                    !activeRedirect.getQuestion().getQname().equals(
                        question.getQname(),
                        ignoreCase = true,
                    )
                ) {
                    KLLogWarning {
                        "DNS response question ${question.getQname()} for ID ${response.idNum()} did not match ${activeRedirect.getQuestion().getQname()}"
                    }
                    return@dispatch
                }
                // When the sent name has upper-case letters, a server that echoes it exactly is
                // remembered as case-preserving. A later case mismatch from such a server is
                // recorded and the answer discarded. Sources prefixed "[System]" are exempt.
                val sentName = activeRedirect.getSentName()
                if (
                    !sentName.isNullOrEmpty() &&
                    !server.startsWith("[System]") &&
                    sentName != sentName.lowercase()
                ) {
                    if (question.getQname() == sentName) {
                        casePreservingUpstreams.add(server)
                    } else if (server in casePreservingUpstreams) {
                        KLLogWarning {
                            "DNS name case mismatch for ID ${response.idNum()} from $server"
                        }
                        activeRedirect.getSpellingMismatchServers().add(server)
                        return@dispatch
                    }
                }
                // This attempt is settled before any retry decision, so its timeout can no longer
                // fire for the same request.
                removeTimeoutKeyLocked(timeoutKey, activeRedirect)
                releaseUpstreamAttemptLocked(activeRedirect, server)
                val retryHost = activeRequest.getHost()
                // A FORMERR (rcode 1) over UDP from a server that was sent ECS is retried only
                // once per server, because the set add returns false the second time.
                if (
                    response.getRcode() == 1 &&
                    activeRequest.getTransport() == KLDNSUpstreamTransport.UDP &&
                    !retryHost.isNullOrEmpty() &&
                    server in activeRedirect.getEcsCarriedSources() &&
                    activeRedirect.getEcsDroppedSources().add(server)
                ) {
                    ecsRetryEndpoint = Pair(retryHost, activeRequest.getPort())
                } else if (
                    response.getTc() &&
                    activeRequest.getTransport() == KLDNSUpstreamTransport.UDP &&
                    !retryHost.isNullOrEmpty()
                ) {
                    tcpRetryEndpoint = Pair(retryHost, activeRequest.getPort())
                }
                activeRedirect
            }

            // Retries are built outside the lock from a copy of the original request. The upstream
            // ID and question name are restored, so the stored bytes stay unchanged.
            ecsRetryEndpoint?.let { (udpHost, udpPort) ->
                val requestData = redirect.getOriginalRequestData().copyOf()
                val freshRequest = parseDNSObject(requestData, "FORMERR from $server")
                freshRequest?.setId(KLUtils.byteFromUint16(redirect.getUpstreamId()))
                freshRequest?.getQuestions()?.firstOrNull()?.setQname(redirect.getQuestion().getQname())
                if (freshRequest != null && admitUpstreamAttempt(redirect, server)) {
                    KLLogInfo {
                        "EDNS Client Subnet FORMERR from $server; retrying ID ${redirect.getUpstreamId()} without ECS"
                    }
                    queryDNSWithUDPServer(freshRequest, udpHost, udpPort)
                    return@dispatch
                }
            }

            tcpRetryEndpoint?.let { (tcpHost, tcpPort) ->
                val requestData = redirect.getOriginalRequestData().copyOf()
                val freshRequest = parseDNSObject(requestData, "truncated answer from $server")
                freshRequest?.setId(KLUtils.byteFromUint16(redirect.getUpstreamId()))
                freshRequest?.getQuestions()?.firstOrNull()?.setQname(redirect.getQuestion().getQname())
                if (freshRequest != null) {
                    // A port of 0 or below falls back to the standard DNS port 53.
                    val port = tcpPort.takeIf { it > 0 } ?: 53
                    if (queryDNSWithTCPService(freshRequest, "tcp://" + plainEndpointString(tcpHost, port), redirect)) {
                        synchronized(redirectLock) {
                            // While the TCP retry runs, the truncated answer is kept as a
                            // fallback. It ranks 2 if it has answers or is NOERROR, otherwise 1,
                            // and it replaces the stored one only when it ranks higher.
                            val candidateRank =
                                if (!response.getAnswers().isNullOrEmpty() || response.getRcode() == 0) 2 else 1
                            if (
                                redirect.getBestNonTerminalResponseData() == null ||
                                candidateRank > redirect.getBestNonTerminalResponseRank()
                            ) {
                                replaceBestResponseDataLocked(data, server, candidateRank, redirect)
                            }
                        }
                        KLLogInfo {
                            "UDP response from $server was truncated; retrying ID ${redirect.getUpstreamId()} over TCP"
                        }
                        return@dispatch
                    }
                }

                // Preserve a valid local answer rather than dropping the request
                // if the same-address TCP retry cannot be started.
            }

            val responseData = data.copyOf()
            var awaitEmptyAnswerGrace = false
            var settleAsFailure = false
            var responseSource: String? = server
            var pendingResponse: ByteArray? = null
            synchronized(redirectLock) {
                // The redirect may have been retired by another server or a timeout since the lock
                // was last released.
                if (!isRedirectActiveLocked(redirect)) return@dispatch
                val answers = response.getAnswers()
                // An answer set or NXDOMAIN (rcode 3) is final. Any other empty answer only
                // competes for the best fallback.
                if (!answers.isNullOrEmpty() || response.getRcode() == 3) {
                    retireRedirectLocked(redirect)
                    pendingResponse = responseData
                } else {
                    // An empty NOERROR answer ranks above any other empty answer.
                    val candidateRank = if (response.getRcode() == 0) 2 else 1
                    if (
                        redirect.getBestNonTerminalResponseData() == null ||
                        candidateRank > redirect.getBestNonTerminalResponseRank()
                    ) {
                        replaceBestResponseDataLocked(data, server, candidateRank, redirect)
                    }
                    // While other servers are still pending, the request waits. A 300 ms grace is
                    // started only once, and only when the best answer so far is an empty NOERROR.
                    if (redirect.getServers().isNotEmpty()) {
                        KLLogVerbose {
                            "Empty DNS answer from $server for ID ${redirect.getUpstreamId()}; waiting for another server"
                        }
                        if (redirect.getBestNonTerminalResponseRank() == 2 &&
                            !redirect.getEmptyAnswerGraceStarted()
                        ) {
                            redirect.setEmptyAnswerGraceStarted(true)
                            awaitEmptyAnswerGrace = true
                        }
                    } else {
                        // With no servers left, the best empty answer is delivered. If a plain
                        // fallback is still awaited, it is delivered only when it ranks 2;
                        // otherwise the request settles as a failure.
                        pendingResponse = redirect.getBestNonTerminalResponseData()
                            ?.copyOf()
                        responseSource = redirect.getBestNonTerminalResponseSource()
                        if (
                            pendingResponse != null &&
                            (!redirect.getAwaitsPlainFallback() ||
                                redirect.getBestNonTerminalResponseRank() >= 2)
                        ) {
                            retireRedirectLocked(redirect)
                        } else {
                            settleAsFailure = true
                        }
                    }
                }
            }
            // Delivery, settlement and the grace timer all run after the lock is released.
            if (awaitEmptyAnswerGrace) {
                dispatchAfter(getRedirectQueue(), 300L) {
                    takeEmptyAnswer(redirect)
                }
                return@dispatch
            }
            if (settleAsFailure) {
                settleFailure(redirect)
            } else {
                pendingResponse?.let { deliverUpstreamResponseData(it, redirect, responseSource.orEmpty()) }
            }
        }
    }

    @Volatile
    private var hostBoundEncryptedEndpointNames: Set<String> = emptySet()


    @Volatile
    private var dnsConfig: KLDNSConfig = KLDNSConfig()

    /**
     * dnsConfig and effectiveConfig are written one after the other, so a reader can briefly see
     * the new raw config with the old effective one.
     */
    private fun publishConfig(config: KLDNSConfig) {
        val previousConfig = dnsConfig
        val previousEffective = effectiveConfig
        val nextEffective = effectiveConfigFrom(config)
        dnsConfig = config
        effectiveConfig = nextEffective
        useSysLib = nextEffective.getUseSysLib()
        // TLS and QUIC sessions are reset only when an override is or was active and the effective
        // DoT or DoQ list differs.
        val effectiveEncryptedChanged = (config.getOverrideActive() ||
            previousEffective.getOverrideActive()) &&
            (previousEffective.getDotServices() != nextEffective.getDotServices() ||
                previousEffective.getDoqServices() != nextEffective.getDoqServices())
        if (effectiveEncryptedChanged) {
            tlsServer.networkChange()
            quicServer.networkChange()
        }
        // Any change to the effective upstreams or to the direct, proxy or fallback pools discards
        // remembered failures and health scores, since they describe endpoints that may no longer
        // apply.
        val endpointsChanged =
            upstreamEndpoints(previousEffective) !=
                upstreamEndpoints(nextEffective) ||
                    previousConfig.getDirectPool() != config.getDirectPool() ||
                    previousConfig.getProxyPool() != config.getProxyPool() ||
                    previousConfig.getFallbackPool() != config.getFallbackPool()
        if (endpointsChanged) {
            // The upstream set changed: drop the failure memory and health scores.
            forgetFailedLookups()
            synchronized(redirectLock) {
                upstreamHealth.clear()
            }
        }
    }



    // Optional observer notified with each published hosts list.
    @Volatile
    private var rulesPublishedForTesting: ((List<KLHost>) -> Unit)? = null

    /**
     * Local hosts are placed ahead of configured hosts in the published rules. Each publish bumps
     * hostsGeneration.
     */
    private fun publishRulesLocked() {
        rules = if (localHosts.isEmpty()) {
            hosts.toList()
        } else {
            localHosts + hosts
        }
        hostBoundEncryptedEndpointNames = encryptedEndpointNamesOfHosts(hosts)
        hostsGeneration += 1
        rulesPublishedForTesting?.invoke(hosts.toList())
        val newRules = hosts.mapNotNull { it.getSetRule() }
        // Only touch the rule table when the per-host rule set is or was active.
        val shouldPublishRules = newRules.isNotEmpty() || hostRuleSetRegistered
        hostRuleSetRegistered = newRules.isNotEmpty()
        if (!shouldPublishRules) return
        // The rule table is updated on the host-set queue, not on the caller's thread.
        getHostSetQueue().dispatch {
            KLRuleManager.setHostRuleSetRules(newRules)
        }
    }

}
