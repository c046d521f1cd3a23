package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.KLURLSession
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit

// Handles DNS resolution: upstream routing, DoH and DoT target parsing, redirect dispatch,
// and local request bookkeeping.
object KLDNSManager : KLDNSServerDelegate, KLUDPListenerDelegate, KLTimerDelegate, KLNotificationDelegate {
    sealed class KLDNSFollowRoute {
        object Direct : KLDNSFollowRoute()
        class Policy(
            val factory: KLAdapterFactory,
        ) : KLDNSFollowRoute()

        object Reject : KLDNSFollowRoute()
    }

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3,
    }

    sealed class DNSScriptOutcome {
        class Answer(
            val addresses: List<String>,
            val ttl: Int,
        ) : DNSScriptOutcome()

        class Servers(
            val entries: List<String>,
        ) : DNSScriptOutcome()
    }

    private fun didCloseUpstream(
        transport: KLDNSUpstreamTransport,
        host: String,
        port: Int,
        peerName: String?,
    ) {
        // Matching requests are copied out under redirectLock and failed only after the lock is
        // released, so upstreamFailed never runs while this lock is held. A null peerName matches
        // entries for any peer.
        val matched =
            synchronized(redirectLock) {
                requestTimeout
                    .entries
                    .filter {
                        it.value.transport == transport &&
                            it.value.host.equals(host, ignoreCase = true) &&
                            it.value.port == port &&
                            (peerName == null || it.value.peerName.equals(peerName, ignoreCase = true))
                    }.map { it.key to it.value }
            }
        for ((requestID, entry) in matched) {
            upstreamFailed(entry.source, entry.redirect, requestID)
        }
    }

    private val dohQueue by lazy(LazyThreadSafetyMode.NONE) { KLSerialQueue("KLDNSManager.doh") }
    private val doh3Queue by lazy(LazyThreadSafetyMode.NONE) { KLSerialQueue("KLDNSManager.doh3") }

    private fun dispatchActivatedRedirect(
        redirect: KLLocalRedirect,
        `object`: KLDNSObject,
        changed: Boolean,
        a: () -> Unit,
    ) {
        // activate is queued on redirectQueue. a runs only when activateRedirect says the response
        // should be read. If the redirect is still active with no servers left afterwards, it is
        // settled as a failure.
        val activate: () -> Unit = {
            redirectQueue.dispatch {
                val shouldReadResponse = activateRedirect(redirect, `object`)
                if (shouldReadResponse) {
                    a()
                    if (isRedirectActive(redirect) && redirect.servers.isEmpty()) {
                        settleFailure(redirect)
                    }
                }
            }
        }
        // For the local block marks, a changed redirect bumps its block's requestCount on
        // localBlockQueue before activation is queued. A missing block entry skips the count but
        // still activates.
        if (redirect.host == "KLDNSLOCALBLOCKMARK" || redirect.host == "KLDNSLOCALDATABLOCKMARK") {
            if (changed) {
                localBlockQueue.dispatch {
                    localDNSBlocks["${redirect.host}:${redirect.port}"]?.let { it.requestCount += 1 }
                    activate()
                }
                return
            }
        }
        activate()
    }

    private fun dispatchAfter(
        queue: KLSerialQueue,
        delayInMs: Long,
        a: () -> Unit,
    ) {
        // The delay elapses on the scheduler, then a is dispatched onto queue so it stays
        // serialized with the queue's other work.
        delayScheduler.schedule({ queue.dispatch(a) }, delayInMs, TimeUnit.MILLISECONDS)
    }

    private var policyDoHTransportForTesting: ((KLDoHPolicyRequest, String) -> KLDoHPolicyResponse)? = null
    private var requestTimeout: MutableMap<String, KLDNSTimeoutEntry> = mutableMapOf()
    private val redirectLock = Any()
    private var localDNSBlocks: MutableMap<String, KLLocalDNSRequest> = mutableMapOf()

    private fun dnsFailureResponse(request: ByteArray): ByteArray {
        // Falls back to a bare FORMERR header when the request cannot be parsed or has no
        // question.
        val parsedRequest = parseDNSObject(request, "failure response request") ?: return dnsFormatErrorResponse(request)
        val question = parsedRequest.questions.firstOrNull() ?: return dnsFormatErrorResponse(request)
        var response = byteArrayOf()
        // The opcode and RD bits are kept (mask 0x79), AA and TC are cleared and QR is set. RCODE
        // 2 (SERVFAIL) is sent with RA clear. One question is echoed, with no answer, authority or
        // additional records.
        response =
            response +
                parsedRequest.id +
                byteArrayOf(((request.getOrNull(2)?.toInt()?.and(0x79) ?: 0) or 0x80).toByte(), 0x02.toByte()) +
                KLUtils.byteFromUint16(1) +
                KLUtils.byteFromUint16(0) +
                KLUtils.byteFromUint16(0) +
                KLUtils.byteFromUint16(0) +
                question.toEchoData()
        return response
    }

    private fun dnsFormatErrorResponse(request: ByteArray): ByteArray {
        // Header only, with all counts zero. A request shorter than two bytes gets ID 0, and one
        // without a flags byte gets flags of just QR.
        val result = ByteArray(12)
        if (request.size >= 2) {
            result[0] = request[0]
            result[1] = request[1]
        }
        result[2] = ((request.getOrNull(2)?.toInt()?.and(0x79) ?: 0) or 0x80).toByte()
        result[3] = 1 // FORMERR
        return result
    }

    private fun dnsScriptRunFor(
        question: KLDNSQuestion,
        hashString: String?,
        scriptRun: ScriptExecutionResult?,
    ): ScriptExecutionResult? {
        scriptRun?.let { return it }
        // Only A (1), AAAA (28), HTTPS (65) and ANY (255) questions go through the script.
        if (question.qtype != 1 && question.qtype != 28 && question.qtype != 65 && question.qtype != 255) return null
        // Only cache when there is a per-domain block key. A null hashString means "don't cache":
        // the script result is neither read from nor stored into any block.
        if (hashString == null) return runDNSScriptForQuestion(question)
        // The script runs outside localBlockQueue, so concurrent callers for one key may each run
        // it, and the last store wins. Nothing is stored when the block has no entry.
        localBlockQueue.sync { localDNSBlocks[hashString]?.scriptRun }?.let { return it }
        val result = runDNSScriptForQuestion(question)
        localBlockQueue.sync { localDNSBlocks[hashString]?.scriptRun = result }
        return result
    }

    private fun dnsScriptOutcomeFor(question: KLDNSQuestion): DNSScriptOutcome? {
        if (question.qtype != 1 && question.qtype != 28 && question.qtype != 65 && question.qtype != 255) return null
        return scriptOutcomeFrom(runDNSScriptForQuestion(question), question)
    }

    private fun doh3EntryTarget(spec: String): KLDNSDoH3Target? {
        val entry = parseUpstreamEntry(spec).entry
        val target = if (entry.startsWith("h3://", ignoreCase = true)) "https://${entry.substring(5)}" else entry
        return doh3ServiceTarget(target)
    }

    private fun doh3ServiceTarget(spec: String): KLDNSDoH3Target? {
        // Anything after '#' is dropped, and a missing scheme defaults to https. For example,
        // "dns.example:8443" gives host dns.example, port 8443 and path "/dns-query".
        val urlString = spec.trim().substringBefore('#').trim()
        if (urlString.isEmpty()) return null
        val url = runCatching { URI(if (urlString.startsWith("https://", ignoreCase = true)) urlString else "https://$urlString") }.getOrNull() ?: return null
        if (!url.scheme.equals("https", ignoreCase = true)) return null
        // IPv6 literals lose their brackets. An absent port means 443, and an out-of-range port
        // rejects the spec.
        val host = url.host?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotBlank() } ?: return null
        val port = if (url.port == -1) 443 else url.port.takeIf { KLNetworkUtils.isPortInRange(it) } ?: return null
        val authority = KLNetworkUtils.authorityForHost(host, port, 443)?.takeIf { it.isNotEmpty() } ?: return null
        val path = buildString {
            append(url.rawPath?.takeIf { it.isNotEmpty() } ?: "/dns-query")
            url.rawQuery?.takeIf { it.isNotEmpty() }?.let { query ->
                append('?')
                append(query)
            }
        }
        // A URL that fails to build leaves requestTarget null rather than rejecting the target.
        val requestTarget = runCatching { KLURLSession.requestTargetForURL(URL("https", host, port, path)) }.getOrNull()
        return KLDNSDoH3Target(host, port, host, requestTarget, authority)
    }

    private fun doh3ServiceToken(entry: String): String = serviceToken(KLDNSUpstreamTransport.DoH3, entry)

    /**
     * When the testing hook is set, it replaces the real transport and receives the route's policy
     * name.
     */
    private fun dohPolicyTransport(route: KLUpstreamPolicyRoute): (KLDoHPolicyRequest) -> KLDoHPolicyResponse = policyDoHTransportForTesting?.let { transport ->
        { request: KLDoHPolicyRequest -> transport(request, route.policyName) }
    } ?: policyDoHTransport(route)

    private fun dohServiceToken(entry: String): String = serviceToken(KLDNSUpstreamTransport.DoH, entry)

    private fun dohUpstreamRoute(
        spec: String,
        networkID: String,
    ): Pair<Boolean, KLUpstreamPolicyRoute?> {
        // A false first value means reject, which includes an unknown proxy policy. The second
        // value is the policy route, or null for direct. An unparseable target resolves direct.
        val entry = parseUpstreamEntry(spec)
        if (entry.viaProxy) {
            val route = upstreamRouteForPolicy(entry.policyName) ?: return false to null
            return true to route
        }
        val endpoint = KLDoHUtils.wireHost(entry.entry)
        val target = KLDoHEndpoint.parse(endpoint)?.toString() ?: entry.entry
        val serviceTarget = doh3ServiceTarget(target) ?: return true to null
        return when (val route = encryptedUpstreamFollowRoute(serviceTarget.host, serviceTarget.port, "DOH", networkID)) {
            is KLDNSFollowRoute.Reject -> false to null
            is KLDNSFollowRoute.Policy -> true to followRouteFor(route.factory)
            is KLDNSFollowRoute.Direct -> true to null
        }
    }

    private fun domainIsDirectBound(host: String): Boolean = when (KLPolicyManager.outboundMode) {
        KLOutboundMode.Direct -> true
        KLOutboundMode.Proxy -> false
        KLOutboundMode.Rule -> KLRuleManager.domainNeedResolve(host)
    }

    private fun dotUpstreamRoute(
        spec: String,
        networkID: String,
    ): Pair<Boolean, KLUpstreamPolicyRoute?> {
        val entry = parseUpstreamEntry(spec)
        if (entry.viaProxy) {
            val route = upstreamRouteForPolicy(entry.policyName) ?: return false to null
            return true to route
        }
        // DoT defaults to port 853.
        val serviceTarget = tlsServiceTarget(spec, 853)
        return when (val route = encryptedUpstreamFollowRoute(serviceTarget.first, serviceTarget.second, "DOT", networkID)) {
            is KLDNSFollowRoute.Reject -> false to null
            is KLDNSFollowRoute.Policy -> true to followRouteFor(route.factory)
            is KLDNSFollowRoute.Direct -> true to null
        }
    }
}
