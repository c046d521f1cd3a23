package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {
    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3
    }

    // Test hook told the entry, host and port a DoH3 query dials.
    @Volatile
    private var doh3TargetChosenForTesting: ((String, String, Int) -> Unit)? = null

    @Volatile
    private var encryptedDNSSkipCertVerification = false

    // DoH3 clients keyed by "generation \t host:port \t peer \t insecure-or-verified[\tvia=<route>]".
    private val h3Clients = ConcurrentHashMap<String, KLHTTP3Client>()

    private fun queryDoH(
        dnsObject: KLDNSObject,
        entry: String,
        host: String,
        port: Int,
        policyRoute: KLUpstreamPolicyRoute? = null,
        // Token the attempt is tracked under; null uses the entry's own service token.
        groupToken: String? = null
    ): Boolean {
        // Precondition: the query has at least one question; only the first is logged.
        val question: KLDNSQuestion = dnsObject.questions[0]
        val redirect = activeRedirectFor(dnsObject.idNum()) ?: return false

        val options = parseUpstreamEntry(entry)

        // An explicit policy route sends the query over that policy.
        if (policyRoute != null) {
            return sendDoHOverPolicy(dnsObject, entry, options, redirect, policyRoute, groupToken)
        }

        // via=<policy>: query through the named upstream policy instead of dialing directly.
        if (options.viaProxy) {
            val proxyRoute = upstreamRouteForPolicy(options.policyName) ?: return false
            val routedToken = routedSourceToken(dohServiceToken(entry), proxyRoute.routeKey)
            // The attempt is given back when the query could not be sent.
            if (!admitUpstreamAttempt(redirect, routedToken)) return false
            val sent = sendDoHOverPolicy(dnsObject, entry, options, redirect, proxyRoute, routedToken)
            if (!sent) releaseUpstreamAttempt(redirect, routedToken)
            return sent
        }

        // Query data is checked before a timeout is tracked, so an unsendable query leaves no
        // pending attempt.
        val wireQuery = wireQueryDataForRedirect(redirect, dnsObject)
        if (wireQuery == null) {
            KLLogWarning {
                "DoH query data unavailable for ${question.domain}"
            }
            return false
        }

        val token = groupToken ?: dohServiceToken(entry)
        // Only upstreams listed on the redirect are queried.
        if (token !in redirect.servers) return false
        val timeoutData = trackTimeout(
            redirect,
            token,
            KLDNSUpstreamTransport.DoH
        ) ?: return false
        // The generation is captured now so a result that lands after a network change can be
        // recognised and dropped.
        val networkGeneration = redirect.networkGeneration
        KLLogVerbose {
            "DoH query $entry for ${question.domain}"
        }
        dohQueue.dispatch {
            dispatchDoHQuery(options, wireQuery, networkGeneration, redirect, token, timeoutData, entry, question)
        }
        return true
    }

    private fun dispatchDoHQuery(
        options: KLDNSUpstreamOptions,
        wireQuery: ByteArray,
        networkGeneration: Int,
        redirect: KLLocalRedirect,
        token: String,
        timeoutData: String,
        entry: String,
        question: KLDNSQuestion
    ) {
        KLDoHUtils.query(
            options.entry,
            wireQuery,
            null,
            options.skipCertVerify
        ) { data, error ->
            queueDoHResult(
                networkGeneration,
                redirect,
                token,
                timeoutData,
                entry,
                question,
                data,
                error
            )
        }
    }

    /**
     * Results are moved back onto redirectQueue, where the redirect state is checked and settled.
     */
    private fun queueDoHResult(
        networkGeneration: Int,
        redirect: KLLocalRedirect,
        token: String,
        timeoutData: String,
        entry: String,
        question: KLDNSQuestion,
        data: ByteArray?,
        error: Error?
    ) {
        redirectQueue.dispatch {
            handleDoHResult(networkGeneration, error, data, redirect, token, timeoutData, entry, question)
        }
    }

    private fun handleDoHResult(
        networkGeneration: Int,
        error: Error?,
        data: ByteArray?,
        redirect: KLLocalRedirect,
        token: String,
        timeoutData: String,
        entry: String,
        question: KLDNSQuestion
    ) {
        // Results from an older network generation are dropped here, before any bookkeeping, so
        // they neither answer nor fail the attempt.
        if (!isNetworkGenerationAdmitted(networkGeneration)) return
        if (error == null && data != null) {
            // An answer that arrives after the redirect ended still credits the upstream via
            // upstreamDidAnswer; a failure in that state is ignored below.
            if (!isRedirectActive(redirect)) {
                upstreamDidAnswer(token)
                return
            }
            KLLogVerbose {
                "DoH answer for ${question.domain}"
            }
            processUpstreamResponseData(data, token, timeoutData)
            return
        }
        if (!isRedirectActive(redirect)) return
        KLLogWarning {
            "DoH query $entry failed for ${question.domain}: $error"
        }
        upstreamFailed(token, redirect, timeoutData)
    }

    private fun queryDoH3(
        dnsObject: KLDNSObject,
        entry: String,
        host: String,
        port: Int,
        policyRoute: KLUpstreamPolicyRoute? = null,
        groupToken: String? = null
    ): Boolean {
        val question: KLDNSQuestion = dnsObject.questions[0]
        // A via= entry is only queried over HTTP/3 when the caller supplies its policy route.
        if (policyRoute == null && parseUpstreamEntry(entry).viaProxy) return false
        val redirect = activeRedirectFor(dnsObject.idNum()) ?: return false
        val target = doh3EntryTarget(entry) ?: return false
        // The hook fires before the path check, so tests see the chosen target even when the entry
        // is then rejected.
        doh3TargetChosenForTesting?.invoke(entry, target.host, target.port)
        // Without a request path the DoH3 entry can't be queried.
        val path = target.path ?: run {
            KLLogWarning {
                "DoH3 entry has no request path: $entry"
            }
            return false
        }
        // With a policy route the token carries the route key, so routed attempts are tracked
        // apart from direct ones.
        val token = groupToken ?: routedSourceToken(doh3ServiceToken(entry), policyRoute?.routeKey)
        if (token !in redirect.servers) return false
        val timeoutData = trackTimeout(
            redirect,
            token,
            KLDNSUpstreamTransport.DoH3,
            target.host,
            target.port,
            target.peerName
        ) ?: return false
        val networkGeneration = redirect.networkGeneration
        KLLogVerbose {
            "DoH3 query $entry for ${question.domain}"
        }
        doh3Queue.dispatch {
            // The global flag overrides the entry, so either one disables verification.
            val skipCertVerify = encryptedDNSSkipCertVerification || parseUpstreamEntry(entry).skipCertVerify
            // Example key: "3\texample.com:443\texample.com\tverified". Host and peer are
            // lowercased so case variants share one client, and insecure and verified clients
            // never share a connection.
            val clientKey = "$networkGeneration\t" +
                    "${target.host.lowercase(Locale.ROOT)}:${target.port}\t" +
                    "${target.peerName.lowercase(Locale.ROOT)}\t" +
                    "${if (skipCertVerify) "insecure" else "verified"}" +
                    "${if (policyRoute == null) "" else "\tvia=${policyRoute.routeKey}"}"
            // Concurrent callers may each build a client in the lambda, but only the one stored
            // under the key is returned and used.
            val client = h3Clients.getOrPut(clientKey) {
                KLHTTP3Client(target.host, target.port, target.peerName,
                    skipCertVerify, policyRoute?.factory).also { it.authority = target.authority }
            }
            client.connect { connected, error ->
                doh3QueryDidOpen(
                    connected = connected,
                    error = error,
                    client = client,
                    clientKey = clientKey,
                    token = token,
                    networkGeneration = networkGeneration,
                    redirect = redirect,
                    timeoutData = timeoutData,
                    question = question,
                    dnsObject = dnsObject,
                    entry = entry,
                    path = path
                )
            }
        }
        return true
    }

    private fun doh3QueryDidOpen(
        connected: Boolean,
        error: Exception?,
        client: KLHTTP3Client,
        clientKey: String,
        token: String,
        networkGeneration: Int,
        redirect: KLLocalRedirect,
        timeoutData: String,
        question: KLDNSQuestion,
        dnsObject: KLDNSObject,
        entry: String,
        path: String
    ) {
        redirectQueue.dispatch {
            // A connect result from an older generation neither evicts the cached client nor fails
            // the attempt.
            if (!isNetworkGenerationAdmitted(networkGeneration)) return@dispatch
            if (!connected) {
                KLLogWarning {
                    "DoH3 connect for $entry failed: $error"
                }
                // Only disconnect if we still own this client: a concurrent query may
                // have already evicted and replaced it.
                if (h3Clients.remove(clientKey, client)) client.disconnect()
                upstreamFailed(token, redirect, timeoutData)
                return@dispatch
            }
            // Send only while this client is still cached and the redirect is active
            // or its upstream awaits a probe.
            if (h3Clients[clientKey] !== client) return@dispatch
            if (!isRedirectActive(redirect) && !upstreamAwaitsItsProbe(token)) return@dispatch
            val wireQuery = wireQueryDataForRedirect(redirect, dnsObject) ?: run {
                KLLogWarning {
                    "DoH3 query data unavailable for ${question.domain}"
                }
                settleFailure(redirect, token, timeoutData)
                return@dispatch
            }
            client.sendRequest(
                "POST", path,
                mapOf(
                    "content-type" to "application/dns-message",
                    "accept" to "application/dns-message"
                ),
                wireQuery,
                65535
            ) { status, _, responseBody, requestError ->
                doh3QueryDidParse(
                    status = status,
                    responseBody = responseBody,
                    requestError = requestError,
                    networkGeneration = networkGeneration,
                    client = client,
                    clientKey = clientKey,
                    token = token,
                    redirect = redirect,
                    timeoutData = timeoutData,
                    entry = entry,
                    question = question
                )
            }
        }
    }

    private fun doh3QueryDidParse(
        status: Int,
        responseBody: ByteArray?,
        requestError: Exception?,
        networkGeneration: Int,
        client: KLHTTP3Client,
        clientKey: String,
        token: String,
        redirect: KLLocalRedirect,
        timeoutData: String,
        entry: String,
        question: KLDNSQuestion
    ) {
        redirectQueue.dispatch {
            if (!isNetworkGenerationAdmitted(networkGeneration)) return@dispatch
            // Success needs no error, status 200 and a non-empty body; an empty 200 or any other
            // status counts as a failure.
            if (requestError == null && status == 200 && responseBody != null && responseBody.isNotEmpty()) {
                if (!isRedirectActive(redirect)) {
                    upstreamDidAnswer(token)
                    return@dispatch
                }
                processUpstreamResponseData(responseBody, token, timeoutData)
                return@dispatch
            }
            KLLogWarning {
                "DoH3 query $entry failed for ${question.domain}: status=$status, $requestError"
            }
            // The failed client is evicted so the next query to this target opens a new
            // connection.
            if (h3Clients.remove(clientKey, client)) client.disconnect()
            upstreamFailed(token, redirect, timeoutData)
        }
    }

    private fun handleECHConfigResponse(domain: String, data: ByteArray?, error: Error?) {
        var echConfig: String? = null
        var ttl = 0
        var completed = false
        if (error == null && data != null && data.isNotEmpty()) {
            try {
                val responseObject = KLDNSObject(data)
                // Only NOERROR (0) and NXDOMAIN (3) count as a completed lookup.
                completed = responseObject.rcode == 0 || responseObject.rcode == 3
                // Answers may be absent; the first HTTPS record with a parseable payload wins and
                // supplies the TTL.
                for (answer in responseObject.answers ?: emptyList()) {
                    val rdataBytes = answer.rawRData ?: continue
                    // Type 65 is the HTTPS resource record.
                    if (answer.atype != 65.toShort()) continue
                    val payload = parseHTTPSRR(rdataBytes) ?: continue
                    echConfig = payload
                    ttl = answer.ttl
                    break
                }
            } catch (e: Exception) {
                KLLogWarning {
                    "ECH config lookup for $domain failed: $e"
                }
            }
        }
        // Always reached, even on error, with a null config and TTL 0 when nothing was found.
        finishECHLookup(domain, echConfig, ttl, completed)
    }

}
