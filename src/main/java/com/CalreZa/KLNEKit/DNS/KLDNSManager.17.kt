package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogDeveloping
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.CalreZa.KLNEKit.Utils.bytesArrayOf
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {
    private lateinit var listener: KLUDPListener
    @Volatile
    private lateinit var rules: List<KLHost>
    internal var port: Int = 0
        private set

    // Consecutive system lookup failures, and the time until which the system resolver is backed off
    // after too many of them.
    private var syslibConsecutiveFailures: Int = 0
    private var syslibBackoffUntil: Float = 0f
    private val redirectLock = Any()
    private val dnsServerStartsForTesting = AtomicInteger()

    @Volatile
    private var systemResolverForTesting: ((String) -> List<String>)? = null

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3
    }

    // Appends one address answer record for the host to the response.
    private fun sendLocalResponseRecord(response: Ref.ObjectRef<ByteArray>, host: KLHost) {
        // 0xC0 0x0C is a name compression pointer to offset 12, the question name right after the
        // 12-byte header, so the answer repeats the queried name without copying it. The type is
        // AAAA (28) for IPv6 hosts and A (1) otherwise, with class IN (1).
        response.element += byteArrayOf(0xC0.toByte(), 0x0C)
        response.element += KLUtils.byteFromUint16(if (host.IPv6) 28 else 1)
        response.element += KLUtils.byteFromUint16(1)
        response.element += localAnswerTTLBytes()

        // RDLENGTH has to match the address bytes written next: 16 for IPv6 and 4 for IPv4.
        response.element += if (host.IPv6) KLUtils.byteFromUint16(16) else KLUtils.byteFromUint16(4)
        val addr = InetAddress.getByName(host.function).address
        response.element += addr
    }

    private fun sendLocalResponseUpdate(domain: String) {
        updateRecordOfDomain(domain)
    }

    private fun sendNXDOMAINResponse(redirect: KLLocalRedirect, mname: ByteArray?, minimum: Int) {
        // Despite its name, this value is the authority count. It is 1 only when an SOA record is
        // appended below.
        val flags = if (mname != null) 1 else 0

        var response = byteArrayOf()
        // header
        response += redirect.id
        // flags: QR=1, OPCODE=0, AA=0, TC=0, RD=1
        //        RA=1, Z=0, RCODE=3
        response += bytesArrayOf(129, 131)
        response += KLUtils.byteFromUint16(1) // qdcount
        response += KLUtils.byteFromUint16(0) // ancount
        response += KLUtils.byteFromUint16(flags) // nscount
        response += KLUtils.byteFromUint16(0) // arcount
        // question
        response += redirect.question.toEchoData()
        if (mname != null) {
            // NAME: fully qualified domain name (same as question section)
            response += byteArrayOf(0xC0.toByte(), 0x0C.toByte())
            // TYPE: SOA (=6)
            response += KLUtils.byteFromUint16(6)
            // CLASS: IN (=1)
            response += KLUtils.byteFromUint16(1)
            // TTL: "the interval that the resource record may be cached before
            //       the source of the information should again be consulted"
            // think of this as negative caching
            val ttl = if (minimum >= 1) minimum else 1
            // The TTL is at least 1 and is written as a big-endian 32-bit value; for example, 300
            // becomes 00 00 01 2C.
            response += byteArrayOf(
                    (ttl ushr 24).toByte(),
                    (ttl ushr 16).toByte(),
                    (ttl ushr 8).toByte(),
                    ttl.toByte())
            // RDLENGTH
            response += KLUtils.byteFromUint16(mname.size)
            // These are the bytes counted by RDLENGTH above, written unchanged.
            response += mname
        }
        KLLogDeveloping { "NXDOMAIN response: ${response.contentToString()}" }
        sendData(response, redirect.host, redirect.port)
    }

    private fun serverToken(transport: KLDNSUpstreamTransport, host: String, port: Int, peer: String? = null): String {
        val normHost = host.lowercase()
        // DoT and DoQ tokens also carry the peer name, which defaults to the host. This keeps one
        // address with different peers as separate tokens, and lowercasing stops case differences
        // from splitting a token.
        return if (transport == KLDNSUpstreamTransport.DoT || transport == KLDNSUpstreamTransport.DoQ) {
            val p = if (peer.isNullOrBlank()) host else peer
            "[${transportName(transport)}] $normHost:$port peer=${p.lowercase()}"
        } else {
            "[${transportName(transport)}] $normHost:$port"
        }
    }

    // A service token is the transport prefix followed by the destination.
    private fun serviceToken(transport: KLDNSUpstreamTransport, destination: String): String =
            "[${transportName(transport)}] $destination"

    /**
     * An empty destination counts as not all digits.
     */
    private fun serviceTokenIsAllDigits(destination: String): Boolean =
            destination.isNotEmpty() && destination.all { it in '0'..'9' }


    /**
     * All decisions are made under redirectLock and acted on after it is released. Only one
     * outcome runs, in this order: plain fallback, then pool retry, then the best kept response,
     * then a failure response.
     */
    private fun settleFailure(redirect: KLLocalRedirect, source: String? = null, timeoutKey: String? = null) {
        val offline = redirect.refusedOffline
        var settled = false
        var plainFallback = false
        var poolRole: KLDNSUpstreamRole? = null
        var reported: ByteArray? = null
        var reportedSource: String? = null
        synchronized(redirectLock) {
            // A redirect that is already retired is left alone, so a late failure cannot answer
            // the client twice.
            if (!isRedirectActiveLocked(redirect)) return@synchronized
            settled = true
            if (timeoutKey != null) removeTimeoutKeyLocked(timeoutKey, redirect)
            // A null source means there is no upstream attempt to release. The redirect settles
            // only when no servers remain pending.
            val released = source == null || releaseUpstreamAttemptLocked(redirect, source)
            if (released && redirect.servers.isEmpty()) {
                reported = redirect.bestNonTerminalResponseData?.let { it.copyOf() }
                reportedSource = redirect.bestNonTerminalResponseSource
                // Plain fallback is skipped offline and for script-routed queries. It is used only
                // when there is no kept response or the kept one ranks below 2.
                plainFallback = !offline && redirect.awaitsPlainFallback && !redirect.scriptRouted &&
                        (reported == null || redirect.bestNonTerminalResponseRank < 2)
                poolRole = if (offline || plainFallback || reported != null ||
                                redirect.poolFallbackIssued || redirect.scriptRouted) {
                    null
                } else {
                    retryRoleAfterFailure(redirect.role)
                }
                // The redirect is retired before the lock is released, so concurrent paths see it
                // as inactive.
                retireRedirectLocked(redirect)
            } else {
                settled = false
            }
        }
        if (!settled) return
        if (offline) {
            KLLogDeveloper { "DNS query refused for ${redirect.question.qname}: offline" }
            KLOfflineGuard.noteDNSQuestionRefused()
            noteRefusedOffline(redirect)
        }
        if (plainFallback) {
            // If the stored request cannot be parsed, the code moves on to the next option.
            val query = parseDNSObject(redirect.originalRequestData.copyOf(), "plain servers for ${redirect.question.qname}")
            if (query != null) {
                KLLogInfo { "DNS query sent plainly for ${redirect.question.qname}: ${redirect.host}:${redirect.port}" }
                queryDNSRequest(query, redirect.host, redirect.port, rewriteSourcePortToOriginal = false,
                        originalRequest = false, role = redirect.role, scriptRun = redirect.scriptRun,
                        plainServers = true, poolFallback = redirect.poolFallbackIssued)
                return
            }
        }
        val role = poolRole
        if (role != null) {
            val query = parseDNSObject(redirect.originalRequestData.copyOf(), "pool fallback for ${redirect.question.qname}")
            if (query != null) {
                KLLogInfo { "query retried for ${redirect.question.qname}: ${redirect.host}:${redirect.port} pool fallback ${role.name}" }
                queryDNSRequest(query, redirect.host, redirect.port, rewriteSourcePortToOriginal = false,
                        originalRequest = false, role = role, scriptRun = redirect.scriptRun,
                        poolFallback = true)
                return
            }
        }
        val bestResponse = reported
        if (bestResponse != null) {
            deliverUpstreamResponseData(bestResponse, redirect, reportedSource ?: "")
            return
        }
        sendData(dnsFailureResponse(redirect.originalRequestData), redirect.host, redirect.port)
    }


    private fun shouldBypassProxiedUpstreamsForName(domain: String): Boolean =
            KLPolicyManager.isPolicyServerHost(domain)

    /// Whether a query must wait for the record the resolver has not handed back yet.

    private fun shouldWaitForTheOtherFamily(qtype: KLDNSRecordType, familyRegistered: Boolean): Boolean {
        if (!familyRegistered) return false
        if (qtype != KLDNSRecordType.All && qtype != KLDNSRecordType.Unknown) return false
        val families = KLSystemNetwork.addressFamilies()
        // The query waits only when both address families are available, or neither is.
        return families.ipv4 == families.ipv6
    }

    /// Moves past one name in a DNS message, compression pointers included.
    /// Returns the offset after the name, or null when the message ends inside the name.

    private fun skipDNSName(bytes: ByteArray, startIndex: Int): Int? {
        var index = startIndex
        while (index < bytes.size) {
            // A zero byte ends the name. A byte with its top two bits set starts a 2-byte pointer
            // that also ends it. For example, 03 'w' 'w' 'w' 00 starting at 0 returns 5.
            val length = bytes[index].toInt() and 0xff
            when {
                length == 0 -> return index + 1
                length and 0xC0 == 0xC0 -> return index + 2
                else -> index += 1 + length
            }
        }
        return null
    }

    /// Splits a plain upstream address into host and port; a missing or non-positive port
    /// falls back to 53. Returns null when the address cannot be parsed.

    private fun splitPlainEndpoint(address: String): Pair<String, Int>? {
        val (host, port) = KLUtils.parsePlainDNSEndpoint(address) ?: return null
        // A port of 0 or below is replaced by 53.
        return host to if (port <= 0) 53 else port
    }

    private fun startServer() {
        dnsServerStartsForTesting.incrementAndGet()
        KLTimerManager.register(this)
        listener.delegate = this

        bindListener()

        // -1 lets the listener pick a port, and the real port is only known after binding.
        if (port == -1) {
            port = listener.localPort!!
        }

        KLLogInfo { "DNS service started at port $port" }
    }

    private fun startSystemLookup(lookup: KLSyslibLookup) {
        val redirect = lookup.redirect
        val source = lookup.source
        val timeoutKey = lookup.timeoutKey
        val networkGeneration = lookup.networkGeneration
        val question = lookup.question
        KLBackgroundQueue.dispatch {
            var ips: List<String>
            var failed = false
            var refused = false
            try {
                val raw = systemResolverForTesting?.invoke(question.qname)
                        ?: InetAddress.getAllByName(question.qname).map { it.hostAddress }
                // Only A (1) and AAAA (28) addresses are kept, so any other qtype gets an empty
                // answer.
                ips = raw.filter {
                    (question.qtype == 1 && KLUtils.isIPv4(it)) ||
                    (question.qtype == 28 && KLUtils.isIPv6(it))
                }
            } catch (e: Throwable) {
                failed = systemLookupFailed(e)
                // If an error is not classed as a failure, it becomes an offline refusal when the
                // name is not answered on this machine and offline is confirmed.
                if (!failed && !KLOfflineGuard.isNameAnsweredOnThisMachine(question.qname) &&
                        KLOfflineGuard.confirmOffline()) {
                    failed = true
                    refused = true
                    redirect.refusedOffline = true
                    KLLogVerbose { "Lookup refused for ${question.qname}: offline" }
                } else {
                    KLLogWarning { "Lookup failed for ${question.qname}: $e" }
                }
                ips = emptyList()
            }
            KLLogDeveloper { "Lookup result for ${question.qname}: $ips" }
            // The result is applied on redirectQueue, which is where the backoff counters are
            // updated.
            redirectQueue.dispatch {
                systemLookupCameBack()
                // Results from an earlier network generation are dropped.
                if (!isNetworkGenerationAdmitted(networkGeneration)) {
                    return@dispatch
                }
                // The redirect was already settled elsewhere.
                if (!isRedirectActive(redirect)) {
                    // A successful answer that arrives after the redirect settled still credits
                    // the upstream.
                    if (!failed) upstreamDidAnswer(source)
                    return@dispatch
                }
                if (ips.isNotEmpty()) {
                    syslibConsecutiveFailures = 0
                    syslibBackoffUntil = 0f
                } else if (failed && !refused && !redirect.refusedOffline) {
                    syslibConsecutiveFailures++
                    val now = KLTimerManager.time
                    // The third consecutive failure starts a 10 s backoff, which is not extended
                    // while it is still running. For example, at time 100 it lasts until 110.
                    if (syslibConsecutiveFailures >= 3 && syslibBackoffUntil < now) {
                        syslibBackoffUntil = now + 10f
                        KLLogWarning { "system lookup suppressed for 10s after $syslibConsecutiveFailures failures" }
                    }
                }
                if (failed) {
                    settleFailure(redirect, source, timeoutKey)
                } else {
                    // The reply is answered with a 60-second TTL and carries the redirect's
                    // upstream id.
                    processUpstreamResponseData(buildAddressResponseData(redirect.question, ips, 60,
                            KLUtils.byteFromUint16(redirect.upstreamId)), source, timeoutKey)
                }
            }
        }
    }

    private fun staticAddressMappingOf(domain: String, qtype: Int): KLHost? {
        // Only A, AAAA and ANY (255) can map statically.
        if (qtype != 1 && qtype != 28 && qtype != 255) return null
        val host = rules.firstOrNull { isStaticMapping(it) && it.canHandle(domain, qtype) }
        if (host != null) {
            // The first matching static rule wins. A non-Normal match blocks the mapping and also
            // skips the other-family lookup.
            return if (host.type == KLHostType.Normal) host else null
        }
        return mappingOfOtherFamily(domain, qtype)
    }
}
