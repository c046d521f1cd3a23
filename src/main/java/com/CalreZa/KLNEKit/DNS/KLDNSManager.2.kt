package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerInterface
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogDeveloping
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.CalreZa.KLNEKit.Utils.bytesArrayOf
import java.net.InetAddress
import java.util.Locale

object KLDNSManager: KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
    KLNotificationDelegate {
    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3,
    }

    sealed class DNSScriptOutcome {
        class Servers(val entries: List<String>): DNSScriptOutcome()
        class Answer(val addresses: List<String>, val ttl: Int): DNSScriptOutcome()
    }

    private val tlsServer = KLDNSTLSServer()
    private val quicServer = KLDNSQUICServer()

    private fun sendLocalResponse(redirect: KLLocalRedirect, host: KLHost) {
        // Header: id, flags (QR, RD, RA), one question, one answer, no authority or additional records
        var response = byteArrayOf()
        // The client's query id is echoed first so the client can match this response to its
        // request.
        response += redirect.id
        // 129 and 128 are 0x81 0x80: QR, opcode query and RD in the first byte; RA and rcode 0 in
        // the second.
        response += bytesArrayOf(129, 128)
        response += KLUtils.byteFromUint16(1)
        response += KLUtils.byteFromUint16(1)
        response += KLUtils.byteFromUint16(0)
        response += KLUtils.byteFromUint16(0)
        response += redirect.question.toEchoData()

        // Appends an A or AAAA answer carrying the alias's literal address
        fun appendAddressAnswer() {
            val address = InetAddress.getByName(host.function).address
            // 0xC0 0x0C is a compression pointer to offset 12, where the question name starts
            // right after the 12-byte header.
            response += byteArrayOf(-64, 12)
            // The record type follows the address length, 4 bytes giving A (1) and anything else
            // AAAA (28), whatever qtype was asked.
            response += KLUtils.byteFromUint16(if (address.size == 4) 1 else 28)
            // Class IN.
            response += KLUtils.byteFromUint16(1)
            response += localAnswerTTLBytes()
            response += KLUtils.byteFromUint16(address.size)
            response += address
        }

        when (host.type) {
            KLHostType.Normal -> {
                val data = buildLocalHostResponseData(redirect.question, host, redirect.id)
                learnAddressesOfMapping(redirect.question.qname, host, redirect.question.qtype)
                KLLogDeveloping { "DNS: local host response ${data.size} bytes" }
                sendData(data, redirect.host, redirect.port)
                return
            }
            KLHostType.Alias -> {
                val target = if (KLUtils.isIP(host.function)) {
                    host.function
                } else {
                    aliasChainTarget(host.function, redirect.question.qtype)
                }
                // A literal address is answered directly and never goes through the alias chain.
                if (KLUtils.isIP(host.function)) {
                    appendAddressAnswer()
                } else if (target == null) {
                    if (KLLogManager.shouldLogWarningForKey("dns-alias-loop-" + redirect.question.qname, 60.0)) {
                        KLLogWarning { "DNS: alias loop for ${redirect.question.qname} -> ${host.function}" }
                    }
                    sendLocalResponse(redirect, emptyList(), "KLDNSFROMLOCALRECORD", 0)
                    return
                } else if (redirect.question.qtype == 5) {
                    // CNAME answer pointing at the question name
                    response += byteArrayOf(-64, 12)
                    response += KLUtils.byteFromUint16(5)
                    response += KLUtils.byteFromUint16(1)
                    response += localAnswerTTLBytes()
                    val domainData = KLUtils.buildDataOfDomain(target)
                    response += KLUtils.byteFromUint16(domainData.size)
                    response += domainData
                } else {
                    val mapping = staticAddressMappingOf(target, redirect.question.qtype)
                    if (mapping != null) {
                        val data = buildAliasToMappingResponseData(redirect.question, target, mapping, redirect.id)
                        learnAddressesOfMapping(target, mapping, redirect.question.qtype)
                        KLLogDeveloping { "DNS: alias mapping response ${data.size} bytes" }
                        sendData(data, redirect.host, redirect.port)
                        return
                    }
                    val record = getRecord(target)
                    if (record != null && record.ips.isNotEmpty()) {
                        sendLocalResponse(redirect, record.ips, "KLDNSFROMLOCALRECORD", remainingTTL(record))
                        return
                    }
                    // Resolves the target in the background so a later query can be answered from
                    // the cache; the result here is ignored and this reply carries only a CNAME.
                    localRspQueue.dispatch {
                        query(target, KLDNSRecordType.All) { _, _, _, _ -> }
                    }
                    KLLogNotify { "DNS: alias target of ${redirect.question.qname} not cached, answering with CNAME" }
                    // CNAME answer pointing at the question name
                    response += byteArrayOf(-64, 12)
                    response += KLUtils.byteFromUint16(5)
                    response += KLUtils.byteFromUint16(1)
                    response += localAnswerTTLBytes()
                    val domainData = KLUtils.buildDataOfDomain(target)
                    response += KLUtils.byteFromUint16(domainData.size)
                    response += domainData
                }
            }
            else -> {}
        }
        KLLogDeveloping { "DNS: local response ${response.size} bytes" }
        sendData(response, redirect.host, redirect.port)
    }

    override fun didCloseUpstream(fromHost: String, port: Int, service: KLDNSServerInterface) {
        didCloseUpstream(fromHost, port, null, service)
    }

    override fun didReceiveData(data: ByteArray, fromHost: String, port: Int, service: KLDNSServerInterface) {
        queryDNSResponseData(data, fromHost, port, service)
    }

    fun query(
        domain: String,
        type: KLDNSRecordType,
        complete: (Boolean, Boolean, List<String>, List<KLDNSServerDefine>?) -> Unit
    ) {
        query(domain, type, KLDNSUpstreamRole.Primary, complete)
    }

    override fun didCloseUpstream(fromHost: String, port: Int, connectionKey: String?, service: KLDNSServerInterface) {
        // The transport is picked by which server instance reported the close; any other service
        // counts as UDP.
        val transport = if (service == tlsServer) {
            KLDNSUpstreamTransport.DoT
        } else if (service == quicServer) {
            KLDNSUpstreamTransport.DoQ
        } else {
            KLDNSUpstreamTransport.UDP
        }
        redirectQueue.dispatch {
            closeUpstreamRequests(transport, fromHost, port, connectionKey)
        }
    }

    override fun didReceiveData(
        data: ByteArray,
        fromHost: String,
        port: Int,
        connectionKey: String?,
        service: KLDNSServerInterface
    ) {
        queryDNSResponseData(data, fromHost, port, service, connectionKey)
    }

    fun query(
        domain: String,
        type: KLDNSRecordType,
        role: KLDNSUpstreamRole,
        complete: (Boolean, Boolean, List<String>, List<KLDNSServerDefine>?) -> Unit
    ) {
        // An address literal completes at once, with the first flag false when it does not match
        // the requested family.
        if (KLUtils.isIP(domain)) {
            val matchesType = when (type) {
                KLDNSRecordType.IPv4 -> KLUtils.isIPv4(domain)
                KLDNSRecordType.IPv6 -> KLUtils.isIPv6(domain)
                else -> true
            }
            val addresses = if (matchesType) listOf(domain) else emptyList()
            KLLogDeveloper { "DNS: $domain is an address, answer $addresses" }
            complete(addresses.isNotEmpty(), true, addresses, null)
            return
        }
        // Locale.ROOT keeps case folding the same under any default locale.
        val lowered = domain.lowercase(Locale.ROOT)
        // 1 is A, 28 is AAAA, 255 is ANY for every other type.
        val qtype = when (type) {
            KLDNSRecordType.IPv4 -> 1
            KLDNSRecordType.IPv6 -> 28
            else -> 255
        }
        // Falls back to the name itself when it has no alias chain or the chain leads back to it.
        val resolved = aliasChainTarget(lowered, qtype)?.takeIf { it != lowered } ?: lowered
        // Unknown is looked up as All.
        val recordType = if (type == KLDNSRecordType.Unknown) KLDNSRecordType.All else type
        // Answers from the record cache; returns true when the query was completed
        val answerFromCache: (String) -> Boolean = { name ->
            val record = getRecord(name)
            val addresses = record?.ips?.filter {
                when (recordType) {
                    KLDNSRecordType.IPv4 -> KLUtils.isIPv4(it)
                    KLDNSRecordType.IPv6 -> KLUtils.isIPv6(it)
                    else -> true
                }
            } ?: emptyList()
            if (addresses.isEmpty()) {
                false
            } else {
                complete(true, true, addresses, null)
                true
            }
        }
        // Scripts see the original name, so the alias is only followed when no script may handle it
        val lookupName = if (resolved == lowered
            || scriptHostForDomain(lowered) == null && !KLSJSScriptManager.shared.hasEnabledDNSScript()
        ) {
            resolved
        } else {
            lowered
        }
        // A cache hit completes synchronously on the caller's thread; otherwise completion comes
        // later from localRspQueue.
        if (answerFromCache(lookupName)) {
            return
        }
        // The generation is taken at call time, not when the queued task runs.
        val generation = currentNetworkGeneration()
        localRspQueue.dispatch {
            performLocalQuery(lowered, resolved, lookupName, answerFromCache, recordType, role, qtype, complete, generation)
        }
    }

    override fun didReceiveData(
        data: ByteArray,
        fromHost: String,
        port: Int,
        connectionKey: String?,
        routeKey: String,
        service: KLDNSServerInterface
    ) {
        queryDNSResponseData(data, fromHost, port, service, connectionKey, routeKey)
    }

    fun query(data: ByteArray, fromHost: String, port: Int, complete: (Error?, KLDNSRecord?) -> Unit) {
        // Only packets of at least the 12-byte header and below 65536 bytes are handled; others
        // are dropped and complete is never called.
        if (data.size in 12 until 65536) {
            // The queued task works on its own copy, so changes the caller makes to data after
            // returning do not reach it.
            val copy = data.copyOf()
            val generation = currentNetworkGeneration()
            localRspQueue.dispatch {
                processLocalQueryData(copy, fromHost, port, complete, generation)
            }
        }
    }

    private fun sendLocalResponse(redirect: KLLocalRedirect, addresses: List<String>?, source: String, ttl: Int) {
        // Null addresses produce the same response as an empty list.
        val data = buildAddressResponseData(redirect.question, addresses ?: emptyList(), ttl, redirect.id)
        KLLogDeveloping { "DNS: $source response ${data.size} bytes" }
        sendData(data, redirect.host, redirect.port)
    }
}
