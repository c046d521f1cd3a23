package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {

    /* Properties */
    var useSysLib: Boolean = false

    var isIPv6Enable: Boolean = false

    var noCache: Boolean = false

    var fakeIPForDNSRequest: Boolean = false

    @Volatile var optimisticDNS: Boolean = true

    var ecsEnabled: Boolean = false

    var ecsSubnet: String? = null

    @Volatile var encryptedDNSFollowOutboundMode: Boolean = false

    @Volatile
    var encryptedDNSSkipCertVerification: Boolean = false
        set(value) {
            // Turning verification back on drops the encrypted connections opened without it.
            val verificationRestored = field && !value
            field = value
            if (verificationRestored) {
                tlsServer.networkChange()
                quicServer.networkChange()
            }
        }

    @Volatile
    var readSystemHosts: Boolean = true
        set(value) {
            // An unchanged value returns early, so re-setting true does not re-import the hosts
            // file.
            if (field == value) return
            field = value
            if (value) {
                importDNSFromHostFile()
                return
            }
            // The hosts list is swapped and republished under ruleLock. Cached records mapped by
            // the old entries are dropped after the lock is released.
            val droppedHosts = synchronized(ruleLock) {
                val previous = localHosts
                localHosts = emptyList()
                publishRulesLocked()
                previous
            }
            dropCachedRecordsMappedBy(droppedHosts)
            forgetFailedLookups()
        }

    var onRecordsUpdated: ((List<KLDNSRecord>) -> Unit)? = null

    @Volatile
    private var bindAttempt: Boolean = false
    @Volatile
    private var bindAttemptError: Error? = null

    @Volatile
    private var systemDNSCache: List<String>? = null

    private val ruleLock = Any()
    private var localHosts: List<KLHost> = emptyList()

    private val redirectLock = Any()

    // Consecutive failures and hold-back of one upstream.
    class KLDNSUpstreamHealth(val consecutiveFailures: Int, val holdBack: Float)
    private val upstreamHealth: HashMap<String, KLDNSUpstreamHealth> = hashMapOf()

    private val tlsServer: KLDNSTLSServer = KLDNSTLSServer()
    private val quicServer: KLDNSQUICServer = KLDNSQUICServer()

    private lateinit var listener: KLUDPListener

    var port: Int = 0
    private var lastStartedDNSPort: Int = 0

    lateinit var host: String

    // The port stop read out of the socket.
    @Volatile
    private var portReleasedByStop: Int = 0

    @Volatile
    private var dnsConfig: KLDNSConfig = KLDNSConfig()

    @Volatile internal var familyWaitMillisForTesting: Long? = null
    @Volatile internal var pendingUpstreamAttemptLimitForTesting: Int? = null
    @Volatile internal var pendingRedirectLimitForTesting: Int? = null
    @Volatile internal var doh3TargetChosenForTesting: ((String, String, Int) -> Unit)? = null
    @Volatile internal var rulesPublishedForTesting: ((List<KLHost>) -> Unit)? = null
    @Volatile internal var hostsMapCheckedForTesting: ((String) -> Unit)? = null
    @Volatile internal var systemResolverForTesting: ((String) -> List<InetAddress>)? = null
    @Volatile internal var systemDNSServersProviderForTesting: (() -> List<String>)? = null
    internal var dnsServerStoppedHookForTesting: (() -> Unit)? = null
    internal var systemHostsPathForTesting: String? = null
    internal var policyDoHTransportForTesting: ((KLPolicyEndpoint, String) -> Unit)? = null
    internal var policyDNSTransportForTesting: di.k_2? = null

    /* Funcs */
    private fun normalizedResolverServices(list: List<String>): List<String> {
        // Example: [" a ", "", "  "] becomes ["a"].
        return list.map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun setDoHServices(services: List<String>) {
        val list = normalizedResolverServices(services)
        publishConfig(dnsConfig.copy(doHServices = list))
        if (list.isNotEmpty()) {
            KLLogNotify { "DoH services: $list" }
        }
    }

    fun setDoQServices(services: List<String>) {
        val list = normalizedResolverServices(services)
        publishConfig(dnsConfig.copy(doQServices = list))
        if (list.isNotEmpty()) {
            KLLogNotify { "DoQ services: $list" }
        }
    }

    fun setDoTServices(services: List<String>) {
        val list = normalizedResolverServices(services)
        publishConfig(dnsConfig.copy(doTServices = list))
        if (list.isNotEmpty()) {
            KLLogNotify { "DoT services: $list" }
        }
    }

    fun setFallbackDNSServers(servers: List<String>) {
        val entries = servers.map { it.trim() }.filter { it.isNotEmpty() }
        // The pool is kept only when it has an upstream. The raw entries are still stored, so an
        // unusable list is remembered and logged as a warning.
        val pool = if (entries.isEmpty()) null else poolFromMixedEntries(entries, systemDNS())
        publishConfig(
            dnsConfig.copy(
                fallbackPool = if (pool != null && pool.hasUpstream) pool else null,
                fallbackServers = if (entries.isEmpty()) null else entries
            )
        )
        if (pool != null && pool.hasUpstream) {
            KLLogNotify { "Fallback DNS servers: $entries" }
        } else if (entries.isNotEmpty()) {
            KLLogWarning { "Fallback DNS servers have no usable upstream" }
        }
    }

    fun setNetworkOverride(servers: List<String>?, domains: List<String>?, matchAll: Boolean) {
        publishConfig(
            dnsConfig.copy(
                networkOverride = true,
                overrideServers = if (servers != null && servers.isNotEmpty()) servers else null,
                overrideDomains = if (domains != null && domains.isNotEmpty()) domains else null,
                overrideMatchAll = matchAll
            )
        )
        KLLogNotify { "Network DNS override: servers=$servers matchAll=$matchAll domains=$domains" }
    }

    fun setProxyDNSServers(servers: List<String>) {
        val entries = servers.map { it.trim() }.filter { it.isNotEmpty() }
        val pool = if (entries.isEmpty()) null else poolFromMixedEntries(entries, systemDNS())
        publishConfig(
            dnsConfig.copy(
                proxyPool = if (pool != null && pool.hasUpstream) pool else null,
                proxyServers = if (entries.isEmpty()) null else entries
            )
        )
        if (pool != null && pool.hasUpstream) {
            KLLogNotify { "Proxy DNS servers: $entries" }
        } else if (entries.isNotEmpty()) {
            KLLogWarning { "Proxy DNS servers have no usable upstream" }
        }
    }

    fun setSystemDNS(server: List<String>) {
        systemDNSCache = normalizedResolverServices(server)
        // The cached system servers feed any pools built from mixed entries, so those pools are
        // re-expanded.
        reexpandSystemDNS()
    }

    // An all-types answer is held while only one address family is available and none of its
    // addresses belong to that family.
    internal fun shouldHoldUndialableAddressAnswer(recordType: KLDNSRecordType, holdAllowed: Boolean, ips: List<String>): Boolean {
        if (holdAllowed && (recordType == KLDNSRecordType.All || recordType == KLDNSRecordType.Unknown)) {
            val availability: KLAddressFamilyAvailability = KLSystemNetwork.addressFamilies()
            // Holding only applies when exactly one family is usable. With both or neither usable,
            // any answer passes.
            if (availability.ipv4 == availability.ipv6) {
                return false
            }
            // An empty answer offers nothing dialable and is held.
            if (ips.isEmpty()) {
                return true
            }
            for (ip in ips) {
                if (availability.ipv4 && KLUtils.isIPv4(ip) || availability.ipv6 && KLUtils.isIPv6(ip)) {
                    return false
                }
            }
            return true
        }
        return false
    }

    fun startServerWithDNSPort(port: Int, host: String) {
        // The object's properties are assigned explicitly because the parameters shadow them.
        KLDNSManager.port = port
        lastStartedDNSPort = port
        KLDNSManager.host = host
        startServer()
    }

    fun stop() {
        // Only the timer registration ends here; the listener stays open until stopDNSServer.
        KLTimerManager.unregister(this)
    }

    fun stopDNSServer() {
        // The port is read before close, since the socket may no longer report it afterwards; -1
        // means it had no local port.
        portReleasedByStop = listener.localPort ?: -1
        listener.close()
        dnsServerStoppedHookForTesting?.invoke()
        // Both ports become -1 rather than 0, marking the server as stopped.
        port = -1
        lastStartedDNSPort = -1
        KLTimerManager.unregister(this)
    }

    /**
     * True means the system resolver itself failed, false means it worked and the name simply has
     * no address. Any error other than UnknownHostException counts as a failure.
     */
    internal fun systemLookupFailed(error: Throwable): Boolean {
        if (error !is UnknownHostException) {
            return true
        }
        var cause: Throwable? = error
        var depth = 0
        // The walk is capped at 8 causes so a cyclic cause chain cannot loop forever.
        while (cause != null && depth < 8) {
            if (cause.javaClass.name == "android.system.GaiException") {
                val gaiException = cause
                // The error code is read by reflection; if it cannot be read, the lookup counts as
                // failed.
                val code = runCatching { gaiException.javaClass.getField("error").getInt(gaiException) }.getOrNull()
                    ?: return true
                // EAI_NODATA (7) and EAI_NONAME (8): the name has no address, the lookup itself worked.
                return code != 7 && code != 8
            }
            cause = cause.cause
            depth++
        }
        // Without a resolver error code, transient wording in the lower-cased message decides. A
        // null message becomes empty and reads as "no address".
        val message = (error.message ?: "").lowercase()
        return "temporary failure" in message || "non-recoverable" in message
                || "try again" in message || "timed out" in message
    }

    override fun udpListenerDidClose(listener: KLUDPListener, error: Error?) {
        // During a bind attempt the close error is kept for the binder to inspect instead of being
        // logged.
        if (bindAttempt) {
            bindAttemptError = error
            return
        }
        KLLogWarning { "DNS listener closed: $error" }
    }

    override fun udpListenerDidReceiveData(listener: KLUDPListener, data: ByteArray?, endpoint: gh.m_2?) {
        if (data == null || endpoint == null) return
        // Only InetSocketAddress endpoints with a resolvable host address are answered; other
        // packets are dropped silently.
        val address = endpoint.a() as? InetSocketAddress ?: return
        val hostAddress = address.address?.hostAddress ?: return
        queryDNSRequestData(data, hostAddress, address.port)
    }

    internal fun upstreamAttemptLimitForTesting(useSystemDNS: Boolean, viaProxy: Boolean, hasFallback: Boolean, redirected: Boolean): Int {
        return upstreamAttemptLimitForSnapshot(dnsConfig, useSystemDNS, viaProxy, hasFallback, redirected)
    }

    internal fun upstreamHealthForTesting(source: String): Pair<Boolean, Int> {
        synchronized(redirectLock) {
            val heldBack = upstreamIsHeldBackLocked(source)
            val failures = upstreamHealth[source]?.consecutiveFailures ?: 0
            return Pair(heldBack, failures)
        }
    }

    internal fun upstreamHoldBackSecondsForTesting(source: String): Float {
        synchronized(redirectLock) {
            return upstreamHealth[source]?.holdBack ?: 0.0f
        }
    }
}
