/*
 * A mutable per-connection record holding transport, source, destination, process, network, DNS,
 * inbound and header details. ruleCacheKey turns these fields into a single string. Some field
 * groups always go into the key, and others are gated by bits of a mask that defaults to
 * KLRuleCacheKeyPolicy's current snapshot. The host setter lowercases its value, so keys ignore
 * host case. copy duplicates every stored property, so any new field must also be added there.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Utils.KLRuleCacheKeyPolicy
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.Locale

class KLConnectSession {
    var transport: KLSessionTransport = KLSessionTransport.Unknown
    var fromTUN: Boolean = false
    var processName: String? = null
    var processPath: String? = null
    var bundleIdentifier: String? = null
    var processDisplayName: String? = null
    var processIdentifier: Int? = null
    var detectedProtocol: String? = null
    var networkType: String? = null
    var wifiBSSID: String? = null
    var wifiSSID: String? = null
    var routerIP: String? = null
    var dnsRecordType: String? = null
    var inboundType: String? = null
    var inboundUser: String? = null
    var inboundName: String? = null
    var oriIsIP: Boolean = false
    var clientSourceIP: String? = null
    var clientSourcePort: Int = 0
    var srcIP: String? = null
    var srcPort: Int? = null
    var tunFakeIP: String? = null
    var tunClientDestination: String? = null
    /**
     * Unlike srcPort, this defaults to 0 rather than null, and the cache key writes both null and
     * 0 as 0.
     */
    var proxyPort: Int? = 0
    var answeredLocally: Boolean = false
    val ruleSourceIP: String?
        get() = clientSourceIP?.let { source ->
            source.takeIf { it.isNotEmpty() }
        } ?: srcIP
    /**
     * This takes its port from the same source that ruleSourceIP chose. A clientSourcePort of 0 is
     * returned as is whenever clientSourceIP is non-empty.
     */
    val ruleSourcePort: Int?
        get() = when {
            clientSourceIP.isNullOrEmpty() -> srcPort
            else -> clientSourcePort
        }
    var matchURL: String? = null
    var url: String? = null
    var ipAddress: String? = null
    var ipAddressFromDestination: Boolean = false
    var requestHost: String? = null
    /**
     * Locale.ROOT makes "Example.COM" become "example.com" whatever the device locale, and null
     * stays null.
     */
    var host: String? = null
        set(value) {
            field = value?.lowercase(Locale.ROOT)
        }
    /**
     * A null or empty ipAddress returns false without calling KLUtils.
     */
    fun resolvedIsIPv4(): Boolean = ipAddress?.takeIf { it.isNotEmpty() }?.let(KLUtils::isIPv4) ?: false
    fun resolvedIsIPv6(): Boolean = ipAddress?.takeIf { it.isNotEmpty() }?.let(KLUtils::isIPv6) ?: false
    var hostFromReverseDNS: Boolean = false
    var dnsSource: String? = null
    var dnsCacheHit: Boolean = false
    var applyRule: KLRule? = null
    var httpHeader: KLHTTPHeader? = null
    var port: Int? = null
    var mitm: Boolean = false
    var disconnectedBy: KLEventSource? = null
    /**
     * The mask is read at call time, so keys built before and after a policy change can differ for
     * the same session.
     */
    fun ruleCacheKey(): String = ruleCacheKey(KLRuleCacheKeyPolicy.currentSnapshot().fieldMask)
    /**
     * The fingerprintName parameter is used as a bit mask. 0x1 adds the source IP, 0x2 the source
     * port, 0x4 proxyPort, 0x8 matchURL, 0x10 User-Agent, 0x20 the Host header and 0x40 port.
     */
    fun ruleCacheKey(fingerprintName: Int): String {
        return buildString(192) {
            append("ip=").append(oriIsIP)
            append("|dst=").append(ipAddressFromDestination)
            // Because the ordinal is used, reordering the enum constants changes every key.
            append("|tr=").append(transport.ordinal)
            append('|')
            // For example, mask 0x40 with port 443 and both flags false starts the key
            // "ip=false|dst=false|tr=N|port=443|".
            if (fingerprintName and 0x40 != 0) {
                    append("port=").append(port ?: 0)
                    append('|')
                }
            if (fingerprintName and 0x4 != 0) {
                    append("proxy=").append(proxyPort ?: 0)
                    append('|')
                }
            // Host and ipAddress are always part of the key, whatever the mask.
            appendComponent(host)
            appendComponent(ipAddress)
            if (fingerprintName and 0x1 != 0) appendComponent(ruleSourceIP)
            if (fingerprintName and 0x2 != 0) {
                    append("srcPort=").append(ruleSourcePort ?: 0)
                    append('|')
                }
            appendComponent(processName)
            appendComponent(processPath)
            appendComponent(bundleIdentifier)
            appendComponent(processDisplayName)
            appendComponent(detectedProtocol)
            appendComponent(networkType)
            appendComponent(wifiBSSID)
            appendComponent(wifiSSID)
            appendComponent(routerIP)
            appendComponent(dnsRecordType)
            appendComponent(inboundType)
            appendComponent(inboundUser)
            appendComponent(inboundName)
            if (fingerprintName and 0x8 != 0) appendComponent(matchURL)
            // Both header lookups encode as empty when httpHeader is null.
            if (fingerprintName and 0x20 != 0) appendComponent(httpHeader?.headerFor("Host"))
            if (fingerprintName and 0x10 != 0) appendComponent(httpHeader?.headerFor("User-Agent"))
        }
    }

    // Length-prefixed so that adjacent components cannot run together.
    private fun StringBuilder.appendComponent(value: String?) {
        // Null and empty both encode as "0:|", while "a|b" encodes as "3:a|b|".
        val text = value.orEmpty()
        append(text.length)
        append(':')
        append(text)
        append('|')
    }
    /**
     * Every field is copied by assignment, so rule, event source and other object references end
     * up shared.
     */
    fun copy() = KLConnectSession().also { copy ->
            copy.fromTUN = fromTUN
            copy.processName = processName
            copy.processPath = processPath
            copy.bundleIdentifier = bundleIdentifier
            copy.processDisplayName = processDisplayName
            copy.processIdentifier = processIdentifier
            copy.answeredLocally = answeredLocally
            copy.detectedProtocol = detectedProtocol
            copy.transport = transport
            copy.networkType = networkType
            copy.wifiBSSID = wifiBSSID
            copy.wifiSSID = wifiSSID
            copy.routerIP = routerIP
            copy.dnsRecordType = dnsRecordType
            copy.inboundType = inboundType
            copy.inboundUser = inboundUser
            copy.inboundName = inboundName
            copy.srcIP = srcIP
            copy.srcPort = srcPort
            copy.clientSourceIP = clientSourceIP
            copy.clientSourcePort = clientSourcePort
            copy.proxyPort = proxyPort
            copy.url = url
            copy.matchURL = matchURL
            copy.ipAddress = ipAddress
            copy.tunFakeIP = tunFakeIP
            copy.tunClientDestination = tunClientDestination
            copy.requestHost = requestHost
            // This goes through the setter again, and the value is already lowercase.
            copy.host = host
            // httpHeader is the only field copied through its own copy() rather than by assigning
            // the reference.
            copy.httpHeader = httpHeader?.copy()
            copy.port = port
            copy.mitm = mitm
            copy.disconnectedBy = disconnectedBy
            copy.oriIsIP = oriIsIP
            copy.ipAddressFromDestination = ipAddressFromDestination
            copy.hostFromReverseDNS = hostFromReverseDNS
            copy.dnsSource = dnsSource
            copy.dnsCacheHit = dnsCacheHit
            copy.applyRule = applyRule
        }

    companion object {
        const val INBOUND_TYPE_HTTP = "HTTP"
        const val INBOUND_TYPE_SOCKS5 = "SOCKS5"
        const val INBOUND_TYPE_TUN = "TUN"
        const val DNS_SOURCE_FAKE = "fake"
    }
}
