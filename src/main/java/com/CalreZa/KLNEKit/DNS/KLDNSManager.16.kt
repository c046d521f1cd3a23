package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogFatal
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
    KLNotificationDelegate {

    private lateinit var listener: KLUDPListener


    /**
     * Keyed by "port:marker". In this code it is read and changed on localBlockQueue.
     */
    private var localDNSBlocks: MutableMap<String, KLLocalDNSRequest> = mutableMapOf()
    @Volatile
    private var familyWaitMillisForTesting: Long? = null
    @Volatile
    private var encryptedDNSSkipCertVerification = false

    /** When set, replaces the policy DNS transport (DoT or plain TCP). */
    private var policyDNSTransportForTesting:
        ((String, Int, ByteArray, String?, Boolean, String, Boolean, Int) -> ByteArray?)? = null

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3,
    }


    /**
     * Sends one query over DoT or plain TCP through a policy route. Every early exit releases the
     * attempt.
     */
    private fun sendDNSOverPolicy(
        dns: KLDNSObject,
        redirect: KLLocalRedirect,
        server: String,
        port: Int,
        tlsHost: String?,
        route: KLUpstreamPolicyRoute,
        attemptKey: String,
        useDoT: Boolean,
        skipCertVerify: Boolean = false,
    ) {
        val query = dns.questions.firstOrNull() ?: run {
            releaseUpstreamAttempt(redirect, attemptKey)
            return
        }
        if (route.bypassPolicyServerHosts && shouldBypassProxiedUpstreamsForName(query.qname)) {
            KLLogDeveloper {
                "DNS query is skipped since it is to a proxied DNS server. ${query.qname} will be resolved by ${server}:${port}."
            }
            releaseUpstreamAttempt(redirect, attemptKey)
            return
        }
        // A null or blank tlsHost falls back to the server string for SNI.
        val normalizedSni = tlsHost?.takeIf { it.isNotBlank() } ?: server
        // A null key means no timeout was registered, so the query is not sent.
        val timeoutKey = trackTimeout(
            redirect,
            attemptKey,
            KLDNSUpstreamTransport.DoT,
            server,
            port,
            normalizedSni,
        ) ?: run {
            releaseUpstreamAttempt(redirect, attemptKey)
            return
        }
        // Applied before serialization so the subnet option is part of the sent bytes.
        applyEDNSClientSubnet(dns)
        val data = dns.toData()
        val qname = query.qname
        val qtype = query.qtype
        // Captured so replies arriving after a network change are discarded.
        val networkGeneration = redirect.networkGeneration
        val transport = if (useDoT) "DoT" else "TCP"
        KLLogVerbose {
            "Sending ${transport} DNS query through ${route.policyName} to ${server}:${port} for $qname (type $qtype)."
        }
        // The blocking query runs off redirectQueue with a 3000 ms limit, and the result is handed
        // back to redirectQueue.
        KLBackgroundQueue.dispatch {
            val testTransport = policyDNSTransportForTesting
            val response = if (testTransport != null) {
                testTransport(
                    server,
                    port,
                    data,
                    route.policyName,
                    useDoT,
                    normalizedSni,
                    skipCertVerify,
                    3000,
                )
            } else if (useDoT) {
                KLPolicyDNSTLSRequest(
                    route.factory,
                    server,
                    port,
                    normalizedSni,
                    skipCertVerify,
                    data,
                ).execute(3000)
            } else {
                KLPolicyTCPSocket.queryDNSOverPolicy(
                    server,
                    port,
                    data,
                    route.policyName,
                    3000,
                )
            }
            redirectQueue.dispatch {
                if (!isNetworkGenerationAdmitted(networkGeneration)) return@dispatch
                if (response == null) {
                    // Failures for an inactive redirect are ignored.
                    if (!isRedirectActive(redirect)) return@dispatch
                    KLLogWarning {
                        "${transport} DNS query through ${route.policyName} to ${server}:${port} for $qname (type $qtype) did not return any response, tunnel is ready? ."
                    }
                    upstreamFailed(attemptKey, redirect, timeoutKey)
                } else if (!isRedirectActive(redirect)) {
                    // A reply for an inactive redirect still marks the attempt answered but is not
                    // processed.
                    upstreamDidAnswer(attemptKey)
                } else {
                    processUpstreamResponseData(response, attemptKey, timeoutKey)
                }
            }
        }
    }

    private fun sendData(data: ByteArray, server: String, port: Int) {
        // Copied because the bytes are read later on other queues, after the caller may reuse its
        // buffer.
        val data = data.copyOf()
        when (server) {
            "KLDNSLOCALBLOCKMARK", "KLDNSLOCALDATABLOCKMARK" -> {
                localBlockQueue.dispatch {
                    // The port tells apart pending local requests that share the same marker
                    // server.
                    val key = "$port:$server"
                    val entry = localDNSBlocks[key] ?: return@dispatch
                    KLLogVerbose {
                        "LocalDNS Received DNS response, for name ${entry.domain}."
                    }
                    // Clamped so extra replies cannot drive the count below zero.
                    entry.requestCount = (entry.requestCount - 1).coerceAtLeast(0)

                    val nullCheck = parseDNSObject(data, "local response for ${entry.domain}")

                    val dataBlock = entry.dataBlock
                    if (dataBlock != null) {
                        // With a data callback, a failed reply (no answers, rcode neither 0
                        // NOERROR nor 3 NXDOMAIN) is dropped while other requests are still
                        // outstanding, so a later reply can still be delivered.
                        if (nullCheck != null &&
                            nullCheck.answers.isNullOrEmpty() &&
                            nullCheck.rcode != 0 &&
                            nullCheck.rcode != 3 &&
                            entry.requestCount > 0
                        ) {
                            return@dispatch
                        }
                        // The callback runs only when the removal succeeds, which keeps it from
                        // firing twice for one entry.
                        if (removeLocalRequestLocked(key, entry)) {
                            localRspQueue.dispatch { dataBlock(data) }
                        }
                        return@dispatch
                    }

                    val completeBlock = entry.completeBlock
                    if (completeBlock == null) {
                        KLLogFatal {
                            "LocalDNS completeBlock should not be null for continous query of country ip and DNS services, they should not be used for ordinary business."
                        }
                        removeLocalRequestLocked(key, entry)
                        return@dispatch
                    }

                    if (nullCheck == null) {
                        if (removeLocalRequestLocked(key, entry)) {
                            localRspQueue.dispatch { completeBlock(false, false, emptyList(), null) }
                        }
                        return@dispatch
                    }
                    val dns = nullCheck

                    val answerQuery = dns.questions.firstOrNull()
                    // A missing question yields an empty name.
                    val answers = addressesForQuestion(dns, answerQuery?.qname ?: "").first
                        .filter { address ->
                            when (entry.recordType) {
                                KLDNSRecordType.IPv4 -> KLUtils.isIPv4(address)
                                KLDNSRecordType.IPv6 -> KLUtils.isIPv6(address)
                                else -> true
                            }
                        }
                        .filterNot(::isUnroutableAnswerAddress)
                    // In DNS, qtype 1 is A and 28 is AAAA. Only these count toward answered
                    // address families.
                    answerQuery?.qtype?.let {
                        if (it == 1 || it == 28) entry.answeredQuestionTypes.add(it)
                    }
                    // An A or AAAA question of this request that has not been answered yet.
                    val hasPendingAddressQuestion = entry.dnsObjects.any { request ->
                        val queryType = request.questions.firstOrNull()?.qtype
                        (queryType == 1 || queryType == 28) &&
                            queryType !in entry.answeredQuestionTypes
                    }
                    if (answers.isNotEmpty()) {
                        val availableFamilies = KLSystemNetwork.addressFamilies()
                        // Held and new answers are interleaved only when the device has both IPv4
                        // and IPv6, or neither.
                        val orderedAnswers = if (
                            entry.heldIPs.isNotEmpty() &&
                            availableFamilies.ipv4 == availableFamilies.ipv6
                        ) {
                            interleavedAddresses(entry.heldIPs, answers)
                        } else {
                            answers
                        }
                        val expectsMoreAnswers = entry.requestCount > 0 || hasPendingAddressQuestion
                        // An undialable answer is kept in heldIPs while more answers are expected,
                        // so a later dialable one can still win.
                        if (shouldHoldUndialableAddressAnswer(entry.recordType, expectsMoreAnswers, orderedAnswers)) {
                            KLLogInfo {
                                "Holding undialable local DNS answer for ${entry.domain}: ${orderedAnswers.joinToString(",")}."
                            }
                            entry.heldIPs = orderedAnswers.toList()
                            return@dispatch
                        }
                        // Waits once per entry, 50 ms by default, for the other address family
                        // before completing. familyWaitStarted keeps a second answer from
                        // scheduling another timer.
                        if (shouldWaitForTheOtherFamily(entry.recordType, hasPendingAddressQuestion) &&
                            !entry.familyWaitStarted
                        ) {
                            entry.heldIPs = orderedAnswers.toList()
                            entry.familyWaitStarted = true
                            dispatchAfter(localBlockQueue, familyWaitMillisForTesting ?: 50L) {
                                // Identity check: the entry may have been completed or replaced
                                // during the wait, and then this timer must not complete it again.
                                if (localDNSBlocks[key] === entry && entry.heldIPs.isNotEmpty()) {
                                    completeLocalRequest(entry, key, entry.heldIPs)
                                }
                            }
                            return@dispatch
                        }
                        completeLocalRequest(entry, key, orderedAnswers)
                        return@dispatch
                    }

                    // No usable addresses, but more replies or an unanswered A/AAAA question
                    // remain, so keep waiting.
                    if (entry.requestCount > 0 || hasPendingAddressQuestion) return@dispatch
                    // Falls back to held answers before reporting failure.
                    if (entry.heldIPs.isNotEmpty()) {
                        completeLocalRequest(entry, key, entry.heldIPs)
                    } else if (removeLocalRequestLocked(key, entry)) {
                        failLocalRequest(entry, "returned no answer")
                    }
                }
                // Local marker replies are handled here and never reach the UDP listener.
                return
            }
            "KLDNSNORETURNMARK" -> return
        }
        // Only real servers get here. KLDNSNORETURNMARK is dropped above.
        listener.sendDataTo(server, port, data)
    }

    // MARK: - DOH over proxy

    private fun sendDoHOverPolicy(
        dns: KLDNSObject,
        attemptKey: String,
        options: KLDNSUpstreamOptions,
        redirect: KLLocalRedirect,
        route: KLUpstreamPolicyRoute,
        timeoutKey: String?,
    ): Boolean {
        // Returns false whenever nothing was dispatched, and true only once the query is queued.
        val query = dns.questions.firstOrNull() ?: return false
        // Without a given key, one is derived from the attempt key and the route key.
        val responseTimeoutKey = timeoutKey ?: routedSourceToken(dohServiceToken(attemptKey), route.routeKey)
        if (route.bypassPolicyServerHosts && shouldBypassProxiedUpstreamsForName(query.qname)) {
            KLLogDeveloper {
                "Skip DNS over HTTPS by policy through tunnel, since it is resolving a DOH host name ${query.qname} for ${options.entry}."
            }
            return false
        }
        val wirePacket = wireQueryDataForRedirect(redirect, dns) ?: run {
            KLLogWarning {
                "DNS query is skipped for DOH resolving, since the packet is invalid."
            }
            return false
        }
        // No registered timeout means no request is sent.
        val timeoutHandle = trackTimeout(redirect, responseTimeoutKey, KLDNSUpstreamTransport.DoH)
            ?: return false
        val networkGeneration = redirect.networkGeneration
        // Either the global flag or the per-entry option disables certificate checks.
        val skipCertVerify = encryptedDNSSkipCertVerification || options.skipCertVerify
        val qname = query.qname
        val qtype = query.qtype
        KLLogVerbose {
            "Sending DNS (DOH) query $qname (type $qtype) through policy group ${route.policyName} DNS service ${options.entry}."
        }
        dohQueue.dispatch {
            KLDoHUtils.query(options.entry, wirePacket, dohPolicyTransport(route), skipCertVerify) { response: ByteArray?, error: Error? ->
                redirectQueue.dispatch {
                    if (!isNetworkGenerationAdmitted(networkGeneration)) return@dispatch
                    if (error == null && response != null) {
                        if (!isRedirectActive(redirect)) {
                            upstreamDidAnswer(attemptKey)
                            return@dispatch
                        }
                        KLLogVerbose {
                            "Received DNS (DOH) response for $qname (type $qtype)."
                        }
                        processUpstreamResponseData(response, attemptKey, timeoutHandle)
                        return@dispatch
                    }
                    // Errors for an inactive redirect are dropped without marking failure.
                    if (!isRedirectActive(redirect)) return@dispatch
                    KLLogWarning {
                        "${options.entry} query for $qname (type $qtype) failed to provide a valid response. ${error}"
                    }
                    upstreamFailed(attemptKey, redirect, timeoutHandle)
                }
            }
        }
        return true
    }

}
