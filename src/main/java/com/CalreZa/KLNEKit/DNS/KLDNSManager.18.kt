package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.InetAddress
import java.util.Locale

object KLDNSManager :
    KLUDPListenerDelegate,
    KLTimerDelegate,
    KLDNSServerDelegate,
    KLNotificationDelegate {

    private var requestTimeout = mutableMapOf<String, KLDNSTimeoutEntry>()
    private val retiredRequestIDs = mutableMapOf<Int, Float>()
    private val redirectLock = Any()

    private var syslibLookupsOut = 0
    private val syslibWaiting = ArrayDeque<KLSyslibLookup>()

    private val recordLock           = Any()
    private var records              = LinkedHashMap<String, KLDNSRecord>()
    @Volatile
    private var systemDNSCache: List<String>? = null
    private val followOutboundWarned = mutableSetOf<String>()
    private val echConfigCache = HashMap<String, ECHCacheEntry>()

    sealed class KLDNSFollowRoute {
        object Direct : KLDNSFollowRoute()

        class Policy(val factory: KLAdapterFactory) : KLDNSFollowRoute()

        object Reject : KLDNSFollowRoute()
    }

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3
    }

    // Forgets retired request IDs that were retired at least 10 seconds ago.
    private fun sweepRetiredRequestIDsLocked(now: Float) {
        retiredRequestIDs.entries.removeIf { now - it.value >= 10.0f }
    }

    private fun systemDNS(): List<String> {
        systemDNSCache?.let { return it }
        return normalizedResolverServices(readSystemDNSServers()).also { systemDNSCache = it }
    }

    // Frees one system lookup slot and starts the next waiting lookup that is still wanted.
    private fun systemLookupCameBack() {
        var lookup: KLSyslibLookup? = null
        synchronized(redirectLock) {
            syslibLookupsOut = (syslibLookupsOut - 1).coerceAtLeast(0)
            while (lookup == null && syslibLookupsOut < 8) {
                val next = syslibWaiting.removeFirstOrNull() ?: break
                if (isRedirectActiveLocked(next.redirect)
                    && next.redirect.servers.contains(next.source)
                    && isNetworkGenerationAdmitted(next.networkGeneration)) {
                    syslibLookupsOut++
                    val entry = requestTimeout[next.timeoutKey]?.takeIf { it.redirect === next.redirect }
                    if (entry != null) {
                        requestTimeout[next.timeoutKey] = entry.copy(creationTime = KLTimerManager.getTime())
                    }
                    lookup = next
                }
            }
        }
        val found = lookup
        if (found != null) {
            startSystemLookup(found)
        }
    }

    private fun systemServerToken(): String {
        return serviceToken(KLDNSUpstreamTransport.System, "")
    }

    private fun takeEmptyAnswer(redirect: KLLocalRedirect) {
        val data: ByteArray
        val source: String
        synchronized(redirectLock) {
            if (!isRedirectActiveLocked(redirect) || redirect.bestNonTerminalResponseRank != 2) return
            val bestData = redirect.bestNonTerminalResponseData ?: return
            data = bestData.copyOf()
            val bestSource = redirect.bestNonTerminalResponseSource
            val failedServers = redirect.servers.filter { !redirect.spellingMismatchServers.contains(it) }
            for (server in failedServers) {
                upstreamDidFailLocked(server)
            }
            retireRedirectLocked(redirect)
            source = bestSource ?: ""
        }
        deliverUpstreamResponseData(data, redirect, source)
    }

    private fun teachesReverseName(name: String): Boolean {
        if (KLUtils.isIP(name)) {
            val address = runCatching { InetAddress.getByName(name) }.getOrNull()
            if (address != null) {
                return !(address.isLoopbackAddress || address.isAnyLocalAddress)
            }
        }
        return true
    }

    private fun timeoutKey(server: String, upstreamId: Int): String {
        return "$upstreamId\t$server"
    }

    private fun tlsServerToken(entry: String, defaultPort: Int = 853): String {
        val target = tlsServiceTarget(entry, defaultPort)
        val host = target.first
        val port = target.second
        val serverName = target.third
        return serverToken(KLDNSUpstreamTransport.DoT, host, port, if (serverName.isBlank()) host else serverName)
    }

    // Splits a DoT entry into host, port and server name ("host:port:name" or "[v6]:port:name").
    private fun tlsServiceTarget(entry: String, defaultPort: Int = 853): Triple<String, Int, String> {
        var port = defaultPort
        val trimmed = entry.trim()
        val target = trimmed.substringBefore('#', trimmed).trim()
        var host = target
        val parts: List<String>?
        if (target.startsWith("[")) {
            val close = target.indexOf(']')
            if (close > 1) {
                host = target.substring(1, close)
                val rest = target.substring(close + 1)
                parts = if (rest.startsWith(":") && rest.length > 1) {
                    rest.drop(1).split(':')
                } else {
                    null
                }
            } else {
                parts = null
            }
        } else if (!KLUtils.isIPv6(target)) {
            val pieces = target.split(':')
            if (pieces.size in 2..3) {
                host = pieces.first()
                parts = pieces.drop(1)
            } else {
                parts = null
            }
        } else {
            parts = null
        }
        var serverName = ""
        if (parts != null && parts.size <= 2) {
            val first = parts[0]
            val parsedPort = first.toIntOrNull()?.takeIf { it in 1..65535 }
            if (parsedPort != null) {
                port = parsedPort
            }
            if (parts.size > 1) {
                if (parsedPort == null && serviceTokenIsAllDigits(first)) {
                    KLLogWarning { "DNS: invalid DoT port in \"$entry\", using default port for $host" }
                }
                serverName = parts[1]
            } else if (parsedPort == null) {
                if (serviceTokenIsAllDigits(first)) {
                    KLLogWarning { "DNS: invalid DoT port in \"$entry\", using default port for $host" }
                } else {
                    serverName = first
                }
            }
        }
        return Triple(host, port, serverName)
    }

    private fun trackTimeout(
        redirect: KLLocalRedirect,
        server: String,
        transport: KLDNSUpstreamTransport,
        host: String? = null,
        port: Int = 0,
        path: String? = null,
        serverName: String? = null
    ): String? {
        synchronized(redirectLock) {
            if (!isRedirectActiveLocked(redirect) || !redirect.servers.contains(server)) return null
            val key = timeoutKey(server, redirect.upstreamId)
            requestTimeout[key] = KLDNSTimeoutEntry(
                KLTimerManager.getTime(), redirect, server, transport, host, port, path,
                serverName = serverName
            )
            redirect.timeoutKeys.add(key)
            return key
        }
    }

    private fun transportName(transport: KLDNSUpstreamTransport): String {
        return when (transport) {
            KLDNSUpstreamTransport.System -> "System"
            KLDNSUpstreamTransport.UDP -> "UDP"
            KLDNSUpstreamTransport.DoT -> ""
            KLDNSUpstreamTransport.DoQ -> ""
            KLDNSUpstreamTransport.DoH -> ""
            KLDNSUpstreamTransport.DoH3 -> ""
        }
    }

    // Once the cache holds 256 entries, drops expired ones, then the soonest-expiring until below the cap.
    private fun trimECHConfigCacheLocked(now: Long) {
        if (echConfigCache.size < 256) return
        echConfigCache.entries.removeIf { it.value.expiresAt <= now }
        while (echConfigCache.size >= 256) {
            val key = echConfigCache.entries.minByOrNull { it.value.expiresAt }?.key ?: return
            echConfigCache.remove(key)
        }
    }

    private fun udpServerToken(host: String, port: Int = 53): String {
        return serverToken(KLDNSUpstreamTransport.UDP, host, port)
    }

    // Decides whether a UDP upstream may be used and through which policy route, if any.
    private fun udpUpstreamRoute(
        entry: String,
        followHost: String?,
        followPort: Int,
        server: String,
        name: String
    ): Pair<Boolean, KLUpstreamPolicyRoute?> {
        val options = parseUpstreamEntry(entry)
        if (options.viaProxy) {
            val route = upstreamRouteForPolicy(options.policyName) ?: return Pair(false, null)
            if (route.bypassPolicyServerHosts && shouldBypassProxiedUpstreamsForName(name)) {
                KLLogDeveloper { "DNS: skipping proxied upstream $server for $name" }
                return Pair(false, null)
            }
            if (!carriesDatagrams(route.factory)) {
                if (KLLogManager.shouldLogWarningForKey("dns-proxy-udp-$server-${route.routeKey}", 60.0)) {
                    KLLogWarning { "DNS: upstream $server ($entry) needs UDP but policy route $route does not carry datagrams" }
                }
                return Pair(false, null)
            }
            return Pair(true, route)
        }
        if (!followHost.isNullOrEmpty()) {
            when (val route = encryptedUpstreamFollowRoute(followHost, followPort, server, name)) {
                is KLDNSFollowRoute.Reject -> return Pair(false, null)
                is KLDNSFollowRoute.Direct -> return Pair(true, null)
                is KLDNSFollowRoute.Policy -> {
                    if (carriesDatagrams(route.factory)) {
                        return Pair(true, followRouteFor(route.factory))
                    }
                    if (KLPolicyManager.udpUnsupportedPolicyFallsBackToDirect) {
                        if (followOutboundWarned.add("follow-direct:$server:$followHost:$followPort")) {
                            KLLogWarning { "DNS: upstream $server via $followHost:$followPort uses $route without UDP, going direct" }
                        }
                        return Pair(true, null)
                    }
                    if (followOutboundWarned.add("follow-reject:$server:$followHost:$followPort")) {
                        KLLogWarning { "DNS: upstream $server via $followHost:$followPort uses $route without UDP, rejecting" }
                    }
                    return Pair(false, null)
                }
            }
        }
        return Pair(true, null)
    }

    private fun updateDomain(domain: String, ip: String) {
        val key = domain.lowercase(Locale.ROOT)
        recordQueue.dispatch {
            synchronized(recordLock) {
                val record = records[key]
                if (record != null && ip.isNotEmpty() && record.ips.contains(ip)) {
                    val failedIPs = record.failedIPs
                    if (failedIPs != null && failedIPs.containsKey(ip)) {
                        val remaining = failedIPs - ip
                        record.failedIPs = if (remaining.isEmpty()) null else remaining
                    }
                    if (record.lastIP != ip) {
                        record.lastIP = ip
                        pushDNSRecordLocked()
                    }
                }
            }
        }
    }
}
