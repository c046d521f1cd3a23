package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.io.File

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
  KLNotificationDelegate {
  @Volatile private var hostsGeneration: Long = 0L
  var noCache: Boolean = false
  // Number of admitted upstream attempts that have not been released yet.
  internal var pendingUpstreamAttemptCount: Int = 0
  @Volatile internal var systemDNSServersProviderForTesting: (() -> List<String>)? = null
  @Volatile private var dnsConfig = KLDNSConfig()
  // Host -> record table, guarded by recordLock.
  private var records = LinkedHashMap<String, KLDNSRecord>()
  // Blocked-answer cache: "domain|family" -> expiry in millis, guarded by recordLock.
  internal val blockedAnswerUntil = LinkedHashMap<String, Long>()
  val upstreamHealth: HashMap<String, KLDNSUpstreamHealth> = HashMap<String, KLDNSUpstreamHealth>()
  val recordLock = Any()
  val redirectLock = Any()

  private val recordQueue by lazy { KLSerialQueue("KLDNSManager.record") }

  private val redirectQueue by lazy { KLSerialQueue("KLDNSManager.redirect") }

  enum class KLDNSUpstreamTransport {
    System,
    UDP,
    DoT,
    DoQ,
    DoH,
    DoH3,
  }

  // Routes one configured upstream entry by its scheme: tcp, https/h3, tls, quic,
  // system/syslib or a plain address.
  private fun queryHostServerEntry(
    server: String,
    dnsObject: KLDNSObject,
    redirect: KLLocalRedirect,
    sourceAddr: String,
    sourcePort: Int,
  ): Boolean {
    val question = dnsObject.questions.firstOrNull() ?: return false
    if (!upstreamAcceptsQType(server, question.qtype)) return false
    val options = parseUpstreamEntry(server)
    val entry = options.entry
    val lower = entry.lowercase()
    return when {
      lower.startsWith("tcp://") ->
        // Explicit plain-DNS TCP upstream.
        queryDNSWithTCPService(dnsObject, server, redirect)

      // Plain https goes to DoH only without useH3. https with useH3 falls through to the DoH3
      // branch below, so these two branches must stay in this order.
      lower.startsWith("https://") && !options.useH3 -> {
        val (ok, policyRoute) = dohUpstreamRoute(server, question.qname)
        if (!ok) return false
        val token = routedSourceToken(dohServiceToken(server), policyRoute?.routeKey)
        val handled =
          admitUpstreamAttempt(redirect, token) &&
            queryDoH(dnsObject, server, sourceAddr, sourcePort, policyRoute, token)
        // Runs when either admission or the query failed. Releasing a token that was never
        // admitted does nothing, because releaseUpstreamAttemptLocked returns false for a token
        // not in redirect.servers.
        if (!handled) releaseUpstreamAttempt(redirect, token)
        handled
      }

      lower.startsWith("https://") || lower.startsWith("h3://") -> {
        val target = doh3EntryTarget(server)
        val (ok, policyRoute) =
          udpUpstreamRoute(server, target?.host, target?.port ?: 0, "DOH3", question.qname)
        if (!ok) return false
        val token = routedSourceToken(doh3ServiceToken(server), policyRoute?.routeKey)
        val handled =
          admitUpstreamAttempt(redirect, token) &&
            queryDoH3(dnsObject, server, sourceAddr, sourcePort, policyRoute, token)
        if (!handled) releaseUpstreamAttempt(redirect, token)
        handled
      }

      lower.startsWith("tls://") -> {
        val host = server.substring(server.indexOf("://") + 3)
        val (ok, policyRoute) = dotUpstreamRoute(host, question.qname)
        if (!ok) return false
        val token = routedSourceToken(tlsServerToken(host), policyRoute?.routeKey)
        // After admission this branch reports the entry as handled without waiting on the query
        // result. The admitted attempt stays pending until it is released elsewhere.
        if (!admitUpstreamAttempt(redirect, token)) return false
        queryDNSWithTLSServer(
          dnsObject,
          host,
          policyRoute = policyRoute,
          sourceToken = token,
        )
        true
      }

      lower.startsWith("quic://") -> {
        val host = server.substring(server.indexOf("://") + 3)
        val (targetHost, targetPort) = tlsServiceTarget(host, 853)
        val (ok, policyRoute) =
          udpUpstreamRoute(host, targetHost, targetPort, "DOQ", question.qname)
        if (!ok) return false
        val token = routedSourceToken(quicServerToken(host), policyRoute?.routeKey)
        // Same as the tls branch: admission alone makes the entry count as handled.
        if (!admitUpstreamAttempt(redirect, token)) return false
        queryDNSWithQUICServer(dnsObject, host, policyRoute = policyRoute, sourceToken = token)
        true
      }

      lower == "syslib" || lower == "system" -> {
        if (options.viaProxy) {
          KLLogWarning { "System DNS entry $server cannot be sent through a proxy policy" }
          false
        } else if (lower == "system") querySystemDNSServers(dnsObject, redirect, question.qtype)
          else {
          val token = systemServerToken()
          val handled =
            admitUpstreamAttempt(redirect, token) &&
              queryDNSWithSystem(dnsObject, sourceAddr, sourcePort)
          if (!handled) releaseUpstreamAttempt(redirect, token)
          handled
        }
      }

      options.viaProxy -> queryProxiedPlainServerEntry(server, dnsObject, redirect)

      else -> {
        // An entry that does not split into an address and port is skipped.
        val (literal, port) = splitPlainEndpoint(entry) ?: return false
        if (!admitUpstreamAttempt(redirect, udpServerToken(literal, port))) return false
        queryDNSWithUDPServer(
          dnsObject,
          literal,
          port,
        )
        true
      }
    }
  }

  private fun queryProxiedPlainServerEntry(server: String, dnsObject: KLDNSObject, redirect: KLLocalRedirect): Boolean {
    val options = parseUpstreamEntry(server)
    if (!options.viaProxy) return false
    if (options.entry.equals("system", ignoreCase = true) || options.entry.equals("syslib", ignoreCase = true)) {
      KLLogWarning { "System DNS entry $server cannot be sent through a proxy policy" }
      return false
    }
    val entry = if (options.entry.lowercase().startsWith("tcp://")) options.entry.substring("tcp://".length) else options.entry
    val (literal, port) = splitPlainEndpoint(entry) ?: return false
    val route = upstreamRouteForPolicy(options.policyName) ?: return false
    val token = routedSourceToken(serverToken(KLDNSUpstreamTransport.DoT, literal, port), route.routeKey)
    if (!admitUpstreamAttempt(redirect, token)) return false
    sendDNSOverPolicy(
      dnsObject, redirect, literal, port, null, route, token, false,
    )
    return true
  }

  // IPv6 servers only serve AAAA queries; 198.18.0.2 is never used as an upstream.
  private fun querySystemDNSServers(dnsObject: KLDNSObject, redirect: KLLocalRedirect, qType: Int): Boolean {
    var sent = false
    systemDNS().forEach { system ->
      if (((KLUtils.isIPv6(system) && qType == 28) || (KLUtils.isIPv4(system) && system != "198.18.0.2")) &&
        admitUpstreamAttempt(redirect, udpServerToken(system))
      ) {
        queryDNSWithUDPServer(dnsObject, system)
        sent = true
      }
    }
    return sent
  }

  // Source token of a DoQ upstream; the host stands in for a blank server name.
  private fun quicServerToken(host: String, defaultPort: Int = 853): String {
    val (targetHost, targetPort, serverName) = tlsServiceTarget(host, defaultPort)
    return serverToken(KLDNSUpstreamTransport.DoQ, targetHost, targetPort, serverName.ifBlank { targetHost })
  }

  // Reads system DNS from the platform, else from the nameserver lines of /etc/resolv.conf.
  private fun readSystemDNSServers(): List<String> {
    // A set testing provider replaces both the platform lookup and the resolv.conf fallback.
    systemDNSServersProviderForTesting?.let { return it() }
    val servers = runCatching { KLSystemNetworkManager.systemDNSServers() }.getOrDefault(emptyList())
    if (servers.isNotEmpty()) return servers
    val file = File("/etc/resolv.conf")
    if (!file.isFile) return emptyList()
    return runCatching {
      file.bufferedReader().useLines { lines ->
        lines.take(64).mapNotNull { line ->
          val fields = line.substringBefore('#').substringBefore(';').trim()
            .split(' ', '\t').filter { it.isNotEmpty() }
          val address = fields.getOrNull(1)
          if (address != null && fields.firstOrNull() == "nameserver" && KLUtils.isIP(address)) address else null
        }.toList()
      }
    }.getOrDefault(emptyList())
  }

  private fun recordHoldsIPv4(domain: String): Boolean = synchronized(recordLock) {
    val record = records[domain.lowercase()]
    record != null && !record.returnIPsWith(KLDNSRecordType.IPv4).isNullOrEmpty()
  }

  // True when every server still pending on the redirect is only a held-back probe.
  private fun redirectAsksOnlyProbes(redirect: KLLocalRedirect): Boolean = synchronized(redirectLock) {
    // A server with no health entry counts as hold-back 0, so it is not a probe and makes this
    // false.
    isRedirectActiveLocked(redirect) && redirect.servers.isNotEmpty() &&
      redirect.servers.all { (upstreamHealth[it]?.holdBack ?: 0.0F) > 0.0F }
  }

  private fun redirectHasNoAttempt(redirect: KLLocalRedirect): Boolean = synchronized(redirectLock) {
    isRedirectActiveLocked(redirect) && redirect.servers.isEmpty()
  }

  private fun reexpandSystemDNS() {
    val config = dnsConfig
    // When the original list names a system entry, the whole list is set again so its expansion
    // picks up the new system servers. Otherwise only the systemDNS snapshot is refreshed.
    if (config.oriServers.any { entryIsSystem(it) }) {
      setDNSServers(config.oriServers)
      reexpandSystemDNSInPools()
      return
    }
    publishConfig(dnsConfig.copy(systemDNS = systemDNS()))
    reexpandSystemDNSInPools()
  }

  private fun reexpandSystemDNSInPools() {
    fun mentionsSystem(entries: List<String>?): Boolean =
      entries != null && entries.any { it.substringBefore('#').trim().equals("system", ignoreCase = true) }

    val config = dnsConfig
    if (mentionsSystem(config.directPoolEntries)) {
      setDirectDNSServers(config.directPoolEntries ?: emptyList())
    }
    if (mentionsSystem(config.proxyPoolEntries)) {
      setProxyDNSServers(config.proxyPoolEntries ?: emptyList())
    }
    if (mentionsSystem(config.fallbackPoolEntries)) {
      setFallbackDNSServers(config.fallbackPoolEntries ?: emptyList())
    }
    if (config.overrideActive && mentionsSystem(config.overridePlainServers)) {
      publishConfig(dnsConfig.copy(systemDNS = systemDNS()))
    }
  }

  private fun refreshRecordLocked(domain: String) {
    localRspQueue.dispatch {
      updateRecordOfDomain(domain)
    }
  }

  // Releases an admitted attempt and restores the hold-back of a probe that used it.
  private fun releaseUpstreamAttempt(redirect: KLLocalRedirect, queueToken: String): Boolean = synchronized(redirectLock) {
    val released = releaseUpstreamAttemptLocked(redirect, queueToken)
    // The probe's hold-back is restored even when the token was not pending any more.
    redirect.probes.remove(queueToken)?.let { holdBack ->
      upstreamHealth[queueToken]?.let { health ->
        health.holdBack = holdBack
        health.heldBackUntil = 0.0F
      }
    }
    released
  }

  private fun releaseUpstreamAttemptLocked(redirect: KLLocalRedirect, queueToken: String): Boolean {
    if (!redirect.servers.remove(queueToken)) return false
    val remaining = pendingUpstreamAttemptCount - 1
    // Clamped so that extra releases never drive the count below zero.
    pendingUpstreamAttemptCount = if (remaining >= 0) remaining else 0
    return true
  }

  private fun remainingTTL(record: KLDNSRecord): Int {
    // updateDate is the expiry, so a record expiring in 500 ms gives 0 here and is reported as 1
    // second.
    val seconds = (record.updateDate.time - System.currentTimeMillis()) / 1000
    return if (seconds > 1L) seconds.toInt() else 1
  }

  // Remembers for 10..300 seconds that the domain's answer of this family was blocked;
  // dropped when the hosts generation has changed meanwhile.
  private fun rememberBlockedAnswer(isIPv6: Boolean, domain: String, ttl: Int, generation: Long) {
    val key = domain.lowercase()
    // Nothing is remembered for an empty domain or while caching is off.
    if (key.isEmpty() || noCache) return
    // A ttl of 5 is kept for 10 s, and a ttl of 3600 for 300 s.
    val until = ttl.coerceIn(10, 300) * 1000L + System.currentTimeMillis()
    recordQueue.dispatch {
      synchronized(recordLock) {
        // The generation was taken by the caller before dispatch. If the hosts changed in between,
        // the entry is dropped rather than stored against the new hosts.
        if (generation == hostsGeneration) {
          val entryKey = key + "|" + (if (isIPv6) 6 else 4)
          // Removing first makes the re-inserted key move to the end of the insertion order, so
          // the trimming loop below always drops the oldest entries first.
          blockedAnswerUntil.remove(entryKey)
          // The cache holds at most 1024 entries. Expired ones go first, then the oldest.
          if (blockedAnswerUntil.size >= 1024) {
            val now = System.currentTimeMillis()
            blockedAnswerUntil.entries.removeIf { it.value <= now }
            // Still full: drop the oldest entries.
            val iterator = blockedAnswerUntil.keys.iterator()
            while (blockedAnswerUntil.size >= 1024 && iterator.hasNext()) {
              iterator.next()
              iterator.remove()
            }
          }
          blockedAnswerUntil[entryKey] = until
        }
      }
    }
  }
}
