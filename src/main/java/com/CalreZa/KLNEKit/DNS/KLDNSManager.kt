package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectFamilyAdapterFactory
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentity
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentityKind
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerInterface
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogDeveloping
import com.CalreZa.KLNEKit.Manager.KLLogFatal
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Network.KLURLSession
import com.CalreZa.KLNEKit.Network.KLURLSessionPolicyTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocketException
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.SSL.KLTLSConnection
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.CalreZa.KLNEKit.Utils.bytesArrayOf
import datagram.ReceivedDatagram
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * DNS runtime coordinator: the listen service, upstream queries, the record cache and local answers.
 *
 * Process-wide singleton, so its maps and counters are shared by every caller. Methods ending in
 * Locked expect the caller to already hold whatever guards redirects, requestTimeout and the local
 * request maps.
 *
 * The locks split the state: recordLock guards records, ipDomains and blockedAnswerUntil;
 * redirectLock guards syslibWaiting; networkGenerationLock guards dnsStateResetDepth.
 */
object KLDNSManager : KLUDPListenerDelegate,
    KLTimerDelegate,
    KLDNSServerDelegate,
    KLNotificationDelegate {
    /**
     * -1 is outside the valid port range of 0 to 65535, so it cannot be mistaken for a real bound
     * port.
     */
    internal var port: Int = -1
        private set

    internal var host: String = "0.0.0.0"
        private set

    private var onRecordsUpdated: ((Map<String, Any>) -> Unit)? = null

    private var alwaysRealIPs : List<Regex> = emptyList()

    /**
     * This is read once when the object is created, so a later policy mode change is not seen
     * here.
     */
    private var fakeIPForDNSRequest: Boolean = false

    var cacheSize: Int = 200
        set(value) {
            // The platform gate may clamp the requested size.
            val cap = KLPlatformGate.dnsRecordCacheSizeForRequested(value)
            if (cap != value) {
                KLLogNotify { "dnsRecordCacheSize $value clamped to $cap on this platform's constraint class" }
            }
            // The stored size is the clamped value, so reading cacheSize can return a different
            // number than was assigned.
            field = cap
        }

    @Volatile
    private var dnsConfig: KLDNSConfig = KLDNSConfig()

    @Volatile
    private var effectiveConfig: KLDNSConfig = KLDNSConfig()

    @Volatile
    private var rules : List<KLHost> = emptyList()

    @Volatile
    private var hostBoundEncryptedEndpointNames: Set<String> = emptySet()


    @Volatile
    private var scriptEncryptedEndpointNames: Set<String> = emptySet()

    private val scriptEncryptedEndpointNamesLock = Any()

    /**
     * This is a public constant, so callers outside this object can read the same cap of 256
     * names.
     */
    const val SCRIPT_ENCRYPTED_ENDPOINT_NAME_LIMIT = 256

    private val ruleLock = Object()

    private val hosts: MutableList<KLHost> = mutableListOf()

    private var localHosts: List<KLHost> = emptyList()

    private val hostSetQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.hostSet") }

    var isIPv6Enable = false

    private var listener: KLUDPListener = KLUDPListener()

    var lastStartedDNSPort: Int = -1
        private set

    // The port stop read out of the socket.
    @Volatile
    private var portReleasedByStop: Int = 0

    /**
     * Keyed by the DNS message ID, which is how incoming responses are matched to their redirect.
     */
    private var redirects: MutableMap<Int, KLLocalRedirect> = HashMap()

    // Guarded by redirectLock.
    private var requestTimeout: MutableMap<String, KLDNSTimeoutEntry> = LinkedHashMap()

    // Guarded by redirectLock.
    private val retiredRequestIDs: MutableMap<Int, Float> = HashMap()

    /**
     * This lock guards the redirect flags and server list read and written here.
     */
    private val redirectLock = Any()

    /**
     * Guarded by recordLock, and upstreamHealth by redirectLock. Methods ending in Locked expect
     * the caller to hold the matching lock.
     */
    private var records = LinkedHashMap<String, KLDNSRecord>()

    private val ipDomains = HashMap<String, String>() // resolved IP -> domain

    /**
     * The key's suffix after the last '|' is the address family, so substringBeforeLast('|')
     * recovers the domain.
     */
    private val blockedAnswerUntil = LinkedHashMap<String, Long>() // "domain|4" / "domain|6" -> time

    /**
     * Guards records and ipDomains; both are touched only inside synchronized(recordLock).
     */
    private val recordLock = Any()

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

    // Test override for the system hosts file path.
    internal var systemHostsPathForTesting: String? = null

    private val RESOLV_CONF_PATH = "/etc/resolv.conf"

    private var ecsEnabled: Boolean = false

    private var ecsSubnet: String? = null

    @Volatile
    var optimisticDNS: Boolean = true // SERVE EXPIRED RECORDS (UP TO A LIMIT) WHILE REFRESHING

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

    private val localRequestNumber = AtomicInteger(13000)

    private val localDNSGeneration = AtomicInteger(0)

    private val requestIDRandom = SecureRandom()

    private val nextRedirectGeneration = AtomicLong(1L)

    /**
     * Android gets the smaller budget: 1024 pending local requests, against 4096 elsewhere.
     */
    private val MAXIMUM_LOCAL_PENDING_REQUESTS = if (isAndroidRuntime()) 1024 else 4096

    /**
     * This works out to 4 MiB of pending local request bytes on Android and 16 MiB elsewhere.
     */
    private val MAXIMUM_LOCAL_PENDING_BYTES = if (isAndroidRuntime()) 4 * 1024 * 1024 else 16 * 1024 * 1024

    private val REQUEST_ID_REUSE_DELAY_SECONDS = 10.0f

    /**
     * DNS over TCP frames each message with a two-byte length, so 65535 bytes is the largest
     * message that can be framed.
     */
    private val MAXIMUM_WIRE_MESSAGE_BYTES = 65535

    private val LOCAL_ANSWER_TTL = 60

    private val SCRIPT_ANSWER_DEFAULT_TTL = 60

    private val SYSTEM_ANSWER_TTL = 60

    private val MAXIMUM_CONFIGURED_ENDPOINTS_PER_TRANSPORT = 64

    private val CONFIGURED_ENDPOINT_LIST_COUNT = 6

    private val KLDNSNORETURNMARK = "KLDNSNORETURNMARK"

    private val KLDNSLOCALDATABLOCKMARK = "KLDNSLOCALDATABLOCKMARK"

    private val KLDNSLOCALBLOCKMARK = "KLDNSLOCALBLOCKMARK"

    private val KLDNSFROMLOCALRECORD = "KLDNSFROMLOCALRECORD"

    private val KLDNSFROMSCRIPT = "script"

    private val SYSTEM_SOURCE_PREFIX = "[System]"

    private val FAMILY_WAIT_MILLIS = 50L

    private val EMPTY_ANSWER_GRACE_MILLIS = 300L

    private val MAXIMUM_BLOCKED_ANSWERS = 1024

    private val BLOCKED_ANSWER_MIN_SECONDS = 10

    private val BLOCKED_ANSWER_MAX_SECONDS = 300

    private val NO_RECORD_MEMORY_DEFAULT_SECONDS = 60

    private val NO_RECORD_MEMORY_MAX_SECONDS = 3600

    private val OPTIMISTIC_MAX_STALENESS_SECONDS = 300

    private val REFRESH_RETRY_INTERVAL_SECONDS = 5

    private val STALE_FAMILY_GRACE_SECONDS = 10

    /**
     * Pending redirects are capped at 1024 on Android and 4096 elsewhere.
     */
    private val MAXIMUM_PENDING_REDIRECTS = if (isAndroidRuntime()) 1024 else 4096

    /**
     * The byte budget for pending redirects is 8 MiB on Android and 32 MiB elsewhere.
     */
    private val MAXIMUM_PENDING_REDIRECT_BYTES = if (isAndroidRuntime()) 8 * 1024 * 1024 else 32 * 1024 * 1024

    private val SYSLIB_CONCURRENCY = 8

    private val SYSLIB_WAITING_LIMIT = 512

    private val SYSLIB_FAILURE_BACKOFF_THRESHOLD = 3

    private val SYSLIB_BACKOFF_SECONDS = 10.0f

    // getaddrinfo error codes for "no data" and "no such name".
    private val GAI_EAI_NODATA = 7

    private val GAI_EAI_NONAME = 8

    private val MAXIMUM_REMEMBERED_FAILURES = 256

    private val FAILURE_REFRESH_INTERVAL_SECONDS = 10

    private val UPSTREAM_FAILURE_LIMIT = 3

    private val UPSTREAM_HOLD_BACK_BASE_SECONDS = 5.0f

    private val UPSTREAM_HOLD_BACK_MAX_SECONDS = 60.0f

    /**
     * Each redirect may try at most 1 + 6 * 64 = 385 upstreams: one for each of the six configured
     * endpoint lists at full size, plus one more.
     */
    private val MAXIMUM_UPSTREAM_ATTEMPTS_PER_REDIRECT = 1 + CONFIGURED_ENDPOINT_LIST_COUNT * MAXIMUM_CONFIGURED_ENDPOINTS_PER_TRANSPORT

    private val MAXIMUM_PENDING_UPSTREAM_ATTEMPTS = if (isAndroidRuntime()) 2048 else 8192

    private val REBIND_WAIT_MILLIS = 5_000L

    private val POLICY_DNS_TIMEOUT_MILLIS = 3000

    private val UPSTREAM_TIMEOUT_SECONDS = 3.0f

    private val FAILURE_MEMORY_BASE_SECONDS = 3.0f

    private val FAILURE_MEMORY_MAX_SECONDS = 30.0f

    private val FAILURE_STREAK_GAP_SECONDS = 60.0f

    private val DEFAULT_UPSTREAM_ROUTE_KEY = "default-outbound"

    @Volatile
    private var localPendingRequestCount: Int = 0

    private var localPendingRequestBytes: Long = 0L

    // Guarded by redirectLock.
    private var pendingRedirectCount = 0

    // Guarded by redirectLock.
    private var pendingRedirectBytes = 0L

  // Number of admitted upstream attempts that have not been released yet.
  internal var pendingUpstreamAttemptCount: Int = 0

    @Volatile
    internal var pendingUpstreamAttemptLimitForTesting: Int? = null

    @Volatile
    internal var pendingRedirectLimitForTesting: Int? = null

    private val networkGenerationLock = Any()

    /**
     * 是否禁用本地 DNS 缓存
     */
    var noCache = false

    

    private var dnsStateResetDepth: Int = 0

    /**
     * Object-level flag, separate from KLDNSConfig.useSysLib; starts false.
     */
    private var useSysLib: Boolean = false

    // -- DNS Script Outcome --

    private var syslibLookupsOut = 0

    private var syslibBackoffUntil: Float = 0f

    // Consecutive system lookup failures, and the time until which the system resolver is backed off
    // after too many of them.
    internal var syslibConsecutiveFailures: Int = 0
        private set

    @Volatile
    private var bindAttempt: Boolean = false

    @Volatile
    private var bindAttemptError: Error? = null

    private val syslibWaiting = ArrayDeque<KLSyslibLookup>()

    @Volatile
    var allowDNSSVCB: Boolean = false

    /** Per-upstream hold-back state; each probe doubles the hold-back, up to 60 seconds. */
    private val upstreamHealth = HashMap<String, KLDNSUpstreamHealth>()

    private val casePreservingUpstreams: HashSet<String> = HashSet()

    // In-flight lookups that later identical queries can join, and recently failed lookups.
    private val joinableLookups = HashMap<String, KLLocalDNSRequest>()

    private val failedLookups: HashMap<String, KLDNSFailureMemo> = HashMap()

    /**
     * until is on the KLTimerManager.time clock. streak counts consecutive failures and sets the
     * backoff length.
     */
    class KLDNSFailureMemo(
        var until: Float = 0f,
        var streak: Int = 0,
    )

    private val networkChangeCount = AtomicInteger(0)

    private val localRspQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.localRsp") }

    private val recordQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.record") }

    private val redirectQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.redirect") }

    private val localBlockQueue: KLSerialQueue by lazy { KLSerialQueue("KLDNSManager.localBlockQueue") }

    private val dohQueue by lazy(LazyThreadSafetyMode.NONE) { KLSerialQueue("KLDNSManager.doh") }

    private val doh3Queue by lazy(LazyThreadSafetyMode.NONE) { KLSerialQueue("KLDNSManager.doh3") }

    private val delayScheduler: ScheduledExecutorService by lazy {
        // A daemon thread, so pending delays do not keep the JVM alive.
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "KLDNSManager.delay").apply { isDaemon = true } }
    }

    /**
     * ConcurrentHashMap lets clients be looked up and stored from different queues without an
     * outer lock.
     */
    private val h3Clients = ConcurrentHashMap<String, KLHTTP3Client>()

    /**
     * Keyed by "marker:port". In this code it is read and changed on localBlockQueue.
     */
    private var localDNSBlocks: MutableMap<String, KLLocalDNSRequest> = mutableMapOf()

    private val udpServer = KLDNSUDPServer(this)

    private val tlsServer: KLDNSTLSServer = KLDNSTLSServer(this)

    private val quicServer: KLDNSQUICServer = KLDNSQUICServer(this)

    // Test override for system name resolution.
    @Volatile
    internal var systemResolverForTesting: ((String) -> List<String>)? = null

    // Test override for the system DNS server list.
    @Volatile
    internal var systemDNSServersProviderForTesting: (() -> List<String>?)? = null

    // Optional observer notified with each published hosts list.
    @Volatile
    private var rulesPublishedForTesting: ((List<KLHost>) -> Unit)? = null

    @Volatile
    internal var hostsMapCheckedForTesting: ((String) -> Unit)? = null

    /** When set, replaces the policy DNS transport (DoT or plain TCP). */
    private var policyDNSTransportForTesting:
        ((String, Int, ByteArray, String?, Boolean, String, Boolean, Int) -> ByteArray?)? = null

    internal var policyDoHTransportForTesting: ((KLDoHPolicyRequest, String) -> KLDoHPolicyResponse)? = null

    // Test hook told the entry, host and port a DoH3 query dials.
    @Volatile
    private var doh3TargetChosenForTesting: ((String, String, Int) -> Unit)? = null

    @Volatile
    internal var familyWaitMillisForTesting: Long? = null

    @Volatile
    private var systemDNSCache: List<String>? = null

    internal var dnsServerStoppedHookForTesting: (() -> Unit)? = null

    /**
     * Read and compared under recordLock. A lookup carries the value it started with.
     */
    @Volatile
    private var hostsGeneration: Long = 0L

    @Volatile
    private var hostRuleSetRegistered: Boolean = false

    /**
     * This is a public constant so that observers can register for the same event name.
     */
    const val DNS_RECORD_UPDATE_EVENT = "klDNSRecordUpdate"

    internal val dnsServerStartsForTesting = AtomicInteger()

    private val recordsNetworkLock = Any()

    private var recordsNetworkKind: KLNetworkIdentityKind = KLNetworkIdentityKind.Unknown

    private var recordsNetworkRouter: String = ""

    private var recordsNetworkSSID: String = ""

    /**
     * Kotlin initialises object members in textual order, so the properties declared below this
     * block are still unset while it runs. Anything this block reaches synchronously, such as a
     * notification callback, must not depend on followOutboundWarned or the ECH cache fields.
     */
    init {
        // React to changes of the physical egress and of the network identity.
        KLNotificationCenter.register("KLPhysicalEgressChangedNotification", this)
        KLNotificationCenter.register("KLNetworkIdentityChangedNotification", this)
        KLBackgroundQueue.dispatch { refreshSystemDNSCache() }
    }

    /**
     * Single calls on this set are synchronized. Iterating over it still needs a synchronized
     * block on the set itself.
     */
    private val followOutboundWarned: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /**
     * 300_000 ms is five minutes.
     */
    private val ECH_CACHE_TTL_MILLIS = 300_000L

    /**
     * A config found to be absent is remembered for 60_000 ms, which is one minute.
     */
    private val ECH_ABSENT_LIFETIME_MILLIS = 60_000L

    private val ECH_CONFIG_CACHE_LIMIT = 256

    private val echConfigCache: HashMap<String, ECHCacheEntry> = HashMap()

    private val echWaiters: HashMap<String, MutableList<(String?) -> Unit>> = HashMap()

    private val echConfigCacheLock = Object()

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3;
    }

    // MARK: - 快照结构（KLDNSConfigurationSnapshot / KLDNSTimeoutEntry / KLDNSFailureMemo）

    /**
     * Outcome of a DNS script lookup: either server entries or resolved addresses.
     */
    sealed class DNSScriptOutcome {
        /** Server strings */
        class Servers(val entries: List<String>) : DNSScriptOutcome()
        /** Resolved addresses with their TTL */
        class Answer(val addresses: List<String>, val ttl: Int) : DNSScriptOutcome()
    }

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
                    sendLocalResponse(redirect, emptyList(), KLDNSFROMLOCALRECORD, 0)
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
                        sendLocalResponse(redirect, record.ips, KLDNSFROMLOCALRECORD, remainingTTL(record))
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
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit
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
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit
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
            startLocalLookup(lowered, resolved, lookupName, answerFromCache, recordType, role, qtype, complete, generation)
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

    fun query(data: ByteArray, fromHost: String, port: Int, complete: (ByteArray) -> Unit) {
        // Only packets of at least the 12-byte header and below 65536 bytes are handled; others
        // are dropped and complete is never called.
        if (data.size in 12 until 65536) {
            // The queued task works on its own copy, so changes the caller makes to data after
            // returning do not reach it.
            val copy = data.copyOf()
            val generation = currentNetworkGeneration()
            localRspQueue.dispatch {
                startRawLookup(copy, fromHost, port, complete, generation)
            }
        }
    }

    private fun sendLocalResponse(redirect: KLLocalRedirect, addresses: List<String>?, source: String, ttl: Int) {
        // Null addresses produce the same response as an empty list.
        val data = buildAddressResponseData(redirect.question, addresses ?: emptyList(), ttl, redirect.id)
        KLLogDeveloping { "DNS: $source response ${data.size} bytes" }
        sendData(data, redirect.host, redirect.port)
    }

    /**
     * Idempotent per redirect: only the first call claims budget and an ID; later calls just
     * report whether the redirect is still active.
     */
    private fun activateRedirect(redirect: KLLocalRedirect, dnsObject: KLDNSObject): Boolean {
        var failure: ByteArray? = null
        val active = synchronized(redirectLock) {
            if (redirect.activated) {
                isRedirectActiveLocked(redirect)
            } else {
                redirect.activated = true
                if (!isNetworkGenerationAdmitted(redirect.networkGeneration)) {
                    failure = dnsFailureResponse(redirect.originalRequestData)
                    false
                } else {
                    val bytes = redirect.originalRequestData.size.toLong()
                    val limit = pendingRedirectLimitForTesting ?: MAXIMUM_PENDING_REDIRECTS
                    // The subtraction form never adds to pendingRedirectBytes before comparing,
                    // and coerceAtMost keeps the headroom non-negative. With a limit of 1000 and
                    // 900 bytes pending, a 200-byte request is refused.
                    if (pendingRedirectCount < limit &&
                        bytes <= MAXIMUM_PENDING_REDIRECT_BYTES -
                        pendingRedirectBytes.coerceAtMost(MAXIMUM_PENDING_REDIRECT_BYTES.toLong())
                    ) {
                        val id = allocateUpstreamRequestIDLocked()
                        if (id == null) {
                            KLLogWarning { "No free upstream request ID for ${redirect.question.qname}" }
                            failure = dnsFailureResponse(redirect.originalRequestData)
                            false
                        } else {
                            redirect.upstreamId = id
                            // Generations wrap to 1, never to 0.
                            redirect.generation = nextRedirectGeneration.getAndUpdate {
                                if (it == Long.MAX_VALUE) 1L else it + 1L
                            }
                            redirect.admissionClaimed = true
                            redirect.admissionBytes = redirect.originalRequestData.size
                            pendingRedirectCount++
                            pendingRedirectBytes += redirect.admissionBytes.toLong()
                            dnsObject.id = KLUtils.byteFromUint16(id)
                            redirects[id] = redirect
                            true
                        }
                    } else {
                        KLLogWarning { "Pending DNS redirect budget exhausted, refusing request" }
                        noteRefusedByLocalBudget(redirect)
                        failure = dnsFailureResponse(redirect.originalRequestData)
                        false
                    }
                }
            }
        }
        // The failure response is sent after redirectLock is released, so no socket write happens
        // while the lock is held.
        failure?.let { sendData(it, redirect.host, redirect.port) }
        return active
    }

    private fun activeRedirectFor(id: Int): KLLocalRedirect? = synchronized(redirectLock) {
        redirects[id]?.takeIf { isRedirectActiveLocked(it) }
    }

    /**
     * Refuses a stale network generation, a request that already claimed admission, and a domain
     * that already has a pending request. Only the budget refusal is logged.
     */
    private fun admitLocalRequestLocked(domain: String, request: KLLocalDNSRequest): Boolean {
        if (isNetworkGenerationAdmitted(request.networkGeneration) && !request.admissionClaimed &&
            !localDNSBlocks.containsKey(domain)
        ) {
            val bytes = request.admittedBytes
            // Same overflow-free headroom check as for redirects, against the local request
            // limits.
            if (localPendingRequestCount < MAXIMUM_LOCAL_PENDING_REQUESTS &&
                bytes <= MAXIMUM_LOCAL_PENDING_BYTES -
                localPendingRequestBytes.coerceAtMost(MAXIMUM_LOCAL_PENDING_BYTES.toLong())
            ) {
                request.admissionClaimed = true
                localPendingRequestCount++
                localPendingRequestBytes += bytes
                localDNSBlocks[domain] = request
                return true
            }
            KLLogWarning { "Local pending DNS request budget exhausted, refusing request" }
        }
        return false
    }

    private fun admitUpstreamAttempt(redirect: KLLocalRedirect, server: String): Boolean {
        // The offline state is read before taking redirectLock. Once refusedOffline is set it
        // stays set, so later attempts for this redirect are refused without checking again.
        val offline = redirect.refusedOffline || KLOfflineGuard.isOffline()
        synchronized(redirectLock) {
            if (server.isBlank() || !isRedirectActiveLocked(redirect) ||
                !isNetworkGenerationAdmitted(redirect.networkGeneration) || redirect.servers.contains(server)
            ) {
                return false
            }
            if (redirect.refusedOffline ||
                (offline && !KLOfflineGuard.isNameAnsweredOnThisMachine(redirect.question.qname))
            ) {
                redirect.refusedOffline = true
                return false
            }
            if (redirect.skipsHeldBackUpstreams && upstreamIsHeldBackLocked(server)) {
                // Counts skipped held-back upstreams without using the attempt budget.
                redirect.heldBackSkipped = redirect.heldBackSkipped + 1
                return false
            }
            // The per-redirect limit never exceeds 385, whatever upstreamAttemptLimit says.
            val attemptLimit = minOf(redirect.upstreamAttemptLimit, MAXIMUM_UPSTREAM_ATTEMPTS_PER_REDIRECT)
            if (redirect.servers.size < attemptLimit &&
                pendingUpstreamAttemptCount < (pendingUpstreamAttemptLimitForTesting ?: MAXIMUM_PENDING_UPSTREAM_ATTEMPTS)
            ) {
                redirect.servers.add(server)
                pendingUpstreamAttemptCount++
                val health = upstreamHealth[server]
                if (health != null && health.holdBack > 0f) {
                    val now = KLTimerManager.time
                    // A held-back upstream whose hold-back has lapsed is probed, and the next hold-back doubles.
                    if (health.heldBackUntil <= now) {
                        // Records the hold-back in force before doubling. For example, a lapsed
                        // hold-back of 4 seconds is probed, stored as 4, and the next hold-back
                        // becomes 8 seconds.
                        redirect.probes[server] = health.holdBack
                        health.holdBack = minOf(health.holdBack * 2, UPSTREAM_HOLD_BACK_MAX_SECONDS)
                        health.heldBackUntil = now + health.holdBack
                    }
                }
                return true
            }
            KLLogWarning { "Pending upstream attempt budget exhausted" }
            noteRefusedByLocalBudget(redirect)
            return false
        }
    }

    private fun allocateUpstreamRequestIDLocked(
        now: Float = KLTimerManager.time,
        start: Int = requestIDRandom.nextInt(65535) + 1,
    ): Int? {
        sweepRetiredRequestIDsLocked(now)
        // Walks the IDs 1...65535 from start, skipping those in use or recently retired.
        for (offset in 0 until 65535) {
            // Maps any start and offset into 1...65535 and never yields 0. For example, start
            // 65535 with offset 1 gives 65535 mod 65535 + 1 = 1.
            val id = (start - 1 + offset).mod(65535) + 1
            if (!redirects.containsKey(id) && !retiredRequestIDs.containsKey(id)) {
                return id
            }
        }
        // Every ID is either in use or recently retired, so the caller answers with a failure.
        return null
    }

    private fun answersWithFakeIP(domain: String): Boolean {
        if (!fakeIPForDNSRequest) {
            return false
        }
        // Fake IPs are used only in Proxy mode, or in Rule mode when the domain needs no
        // resolving. Every other mode answers with real IPs.
        when (KLPolicyManager.outboundMode) {
            KLOutboundMode.Proxy -> {}
            KLOutboundMode.Rule -> if (KLRuleManager.domainNeedResolve(domain)) {
                return false
            }
            else -> return false
        }
        // Any entry in alwaysRealIPs whose a(domain) is true forces a real answer.
        return alwaysRealIPs.none { it.matches(domain) }
    }

    private fun applyEDNSClientSubnet(dnsObject: KLDNSObject) {
        if (ecsEnabled) {
            dnsObject.ecsSubnet = ecsSubnet
        }
    }

    private fun beginDNSStateReset() {
        // The depth and the generation are bumped together under networkGenerationLock, so readers
        // that take the same lock see both or neither.
        synchronized(networkGenerationLock) {
            dnsStateResetDepth += 1
            localDNSGeneration.incrementAndGet()
        }
    }

    private fun bindListener() {
        val startedAt = System.nanoTime()
        val deadline = 5_000_000_000L + startedAt
        var attempts = 0
        var backoff = 1L
        var lastError: Error? = null
        while (true) {
            attempts++
            bindAttemptError = null
            // Marks the window during which a bind error belongs to this loop.
            bindAttempt = true
            try {
                listener.bindToPort(port, host)
            } finally {
                bindAttempt = false
            }
            if (listener.localPort != null) {
                if (attempts > 1) {
                    KLLogInfo {
                        "DNS listener bound to port $port after $attempts attempts " +
                            "(${(System.nanoTime() - startedAt) / 1_000_000} ms)"
                    }
                }
                // Once bound, later bind failures on this port are no longer retried.
                portReleasedByStop = -1
                return
            }
            lastError = bindAttemptError
            // Only the port released by a previous stop is retried, and only while it is still in use.
            if (port != portReleasedByStop) {
                break
            }
            // Retries only on an address-in-use cause, and stops at 5 s after the first attempt.
            if (lastError?.cause !is BindException || System.nanoTime() >= deadline) {
                break
            }
            try {
                Thread.sleep(backoff)
                // The sleep goes 1, 2, 4, 8, 16, 32 ms, then stays at 50 ms.
                backoff *= 2
                if (backoff > 50L) {
                    backoff = 50L
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and gives up without logging the final failure.
                Thread.currentThread().interrupt()
                KLLogWarning { "Interrupted while waiting to bind the DNS listener" }
                return
            }
        }
        KLLogWarning { "Could not bind the DNS listener after $attempts attempts: $lastError" }
    }

    private fun boundedConfiguredEndpoints(endpoints: List<String>, source: String): List<String> {
        val dropped = (endpoints.size - MAXIMUM_CONFIGURED_ENDPOINTS_PER_TRANSPORT).coerceAtLeast(0)
        if (dropped > 0) {
            KLLogWarning { "Ignoring $dropped $source entries beyond the first 64" }
        }
        // Entries past the first 64 are dropped, not rejected.
        return endpoints.take(MAXIMUM_CONFIGURED_ENDPOINTS_PER_TRANSPORT)
    }

    private fun breakdownPlainServers(servers: List<String>, systemDNS: List<String>): KLPlainBreakdown {
        val locals = ArrayList<String>()
        val localPorts = ArrayList<String>()
        val proxied = ArrayList<String>()
        val tcpEntries = ArrayList<String>()
        var syslib = false
        servers.forEach { out ->
            val upstream = parseUpstreamEntry(out)
            // Proxied entries are kept whole, without duplicates, and are never parsed as plain
            // endpoints.
            if (upstream.viaProxy) {
                if (!proxied.contains(out)) {
                    proxied.add(out)
                }
                return@forEach
            }
            val isTCP = KLUtils.isTCPDNSEntry(out)
            // Drops the first six characters of a TCP entry before parsing.
            val addr = if (isTCP) upstream.entry.substring(6) else upstream.entry
            val endpoint = KLUtils.parsePlainDNSEndpoint(addr)
            if (endpoint == null) {
                KLLogWarning { "Skipping invalid plain DNS server entry: $out" }
                return@forEach
            }
            val host = endpoint.first
            val port = endpoint.second
            // The entry's '#' suffix, if any, is carried over to every address derived from it.
            val flagIdx = out.indexOf('#')
            val flags = if (flagIdx >= 0) out.substring(flagIdx) else ""
            // TCP entries are kept whole and deduplicated, so their flags stay in the entry
            // itself.
            if (isTCP) {
                if (!tcpEntries.contains(out)) {
                    tcpEntries.add(out)
                }
                return@forEach
            }
            // syslib only sets the flag and contributes no address.
            if (host == "syslib") {
                syslib = true
                return@forEach
            } else if (host == "system") {
                // Each system resolver address gets port 0 and this entry's flags.
                systemDNS.forEach {
                    addAddress(localPorts, locals, it, 0, flags)
                }
            } else {
                addAddress(localPorts, locals, host, port, flags)
            }
        }
        return KLPlainBreakdown(locals, localPorts, proxied, tcpEntries, syslib)
    }

    private fun addAddress(
        ipv6DNSServers: MutableList<String>,
        ipv4DNSServers: MutableList<String>,
        ip: String,
        port: Int,
        wildcardSuffix: String = "",
    ) {
        val address = plainEndpointString(ip, port) + wildcardSuffix
        if (KLUtils.isIPv6(ip)) {
            // Duplicates are judged on the full endpoint string, so the same IP with a different
            // port or suffix is kept.
            if (!ipv6DNSServers.contains(address)) {
                ipv6DNSServers.add(address)
            }
        } else {
            // IPv4 servers on the default port must pass isAvailableIPv4DNSServer, while IPv6
            // servers are only deduplicated. The addresses it refuses stand for this engine's own
            // resolver, which answers on the default port; one named with its own port is another
            // server.
            if ((port > 0 || isAvailableIPv4DNSServer(ip)) && !ipv4DNSServers.contains(address)) {
                ipv4DNSServers.add(address)
            }
        }
    }

    private fun buildAddressResponseData(
        question: KLDNSQuestion,
        ips: List<String>,
        ttl: Int,
        requestData: ByteArray,
    ): ByteArray {
        // 準備 address 陣列, `A` or `AAAA`
        val addressList = mutableListOf<String>()
        for (ip in ips) {
            // Only addresses matching the query type are kept: 0x01 is A, 0x1C is AAAA. Any other
            // type gets zero answers.
            if (question.qtype == 0x01 && KLUtils.isIPv4(ip)) {
                addressList.add(ip)
            } else if (question.qtype == 0x1C && KLUtils.isIPv6(ip)) {
                addressList.add(ip)
            }
        }

        // 建立 Response
        var data = byteArrayOf()
        // requestData goes in front of the flags, so it stands for the header ID. Any other length
        // shifts every later field and breaks the name pointer below.
        data += requestData
        data += bytesArrayOf(0x81, 0x80) // flags
        data += KLUtils.byteFromUint16(1) // question: 1
        data += KLUtils.byteFromUint16(addressList.size) // answer
        data += KLUtils.byteFromUint16(0) // authority
        data += KLUtils.byteFromUint16(0) // additional
        data += question.toEchoData() // question echo

        for (address in addressList) {
            val isIPv6 = KLUtils.isIPv6(address)

            // The pointer 0xC0 0x0C is offset 12, where the echoed question name starts: 2 ID
            // bytes from requestData, 2 flag bytes and four 2-byte counts. It holds only while
            // requestData is exactly the 2-byte ID.
            data += byteArrayOf(0xC0.toByte(), 0x0C) // name, 使用指針 Compression
            data += KLUtils.byteFromUint16(if (isIPv6) 0x001C else 0x0001) // type `A` or `AAAA`
            data += KLUtils.byteFromUint16(0x0001) // class

            var localTTL = ttl
            // A negative TTL is written as 0. It is sent as 4 big-endian bytes, so 300 becomes 00
            // 00 01 2C.
            if (localTTL < 0) {
                localTTL = 0
            }
            data += byteArrayOf(
                (localTTL ushr 24).toByte(),
                (localTTL ushr 16).toByte(),
                (localTTL ushr 8).toByte(),
                (localTTL).toByte(),
            ) // TTL
            data += KLUtils.byteFromUint16(if (isIPv6) 0x0010 else 0x0004) // data.length
            data += InetAddress.getByName(address).address // data
        }
        return data
    }

    /**
     * 動態建立 Response (CNAME)
     */
    private fun buildAliasToMappingResponseData(
        question: KLDNSQuestion,
        aliasDomain: String,
        host: KLHost,
        requestData: ByteArray, // 封包資料
    ): ByteArray {
        // 依照 QueryType 尋找我們需要的 IP 回傳
        // CName Record (answer) x 1 + Requested Record (answer) x n
        var answerCount = 1
        var answer = byteArrayOf()
        // Types other than A and AAAA get addresses of both families after the CNAME.
        val ips = when (question.qtype) {
            0x01 -> host.addressesOfFamily(false) // IPv4 address
            0x1C -> host.addressesOfFamily(true) // IPv6 address
            else -> host.addressesOfFamily(false) + host.addressesOfFamily(true) // IPv4/ IPv6
        }
        val aliasDomainData = KLUtils.buildDataOfDomain(aliasDomain)

        // Build Answer 0 (CName 記錄)
        answer += byteArrayOf(0xC0.toByte(), 0x0C)
        answer += KLUtils.byteFromUint16(0x0005)
        answer += KLUtils.byteFromUint16(0x0001)
        answer += localAnswerTTLBytes()
        answer += KLUtils.byteFromUint16(aliasDomainData.size)
        answer += aliasDomainData

        // Build Answer +
        for (ip in ips) {
            // Addresses that fail to parse are skipped, not fatal.
            val inetAddress = runCatching { InetAddress.getByName(ip).address }.getOrNull()
            val address = inetAddress ?: continue

            // Name
            answer += aliasDomainData
            // Type
            answer += KLUtils.byteFromUint16(if (address.size == 16) 0x001c else 0x0001)
            // Class
            answer += KLUtils.byteFromUint16(0x0001)
            // TTL
            answer += localAnswerTTLBytes()
            // data.length
            answer += KLUtils.byteFromUint16(address.size)
            // data
            answer += address

            // ++
            answerCount += 1
        }

        // Header: ID, Flags (0x8180), Questions, Answers, Authority, Additional
        var data = byteArrayOf()
        data += requestData
        data += bytesArrayOf(0x81, 0x80) // flags
        data += KLUtils.byteFromUint16(1) // question: 1
        // answerCount counts the CNAME plus only the addresses actually written, so the header
        // stays in step when an address fails to parse.
        data += KLUtils.byteFromUint16(answerCount) // answer
        data += KLUtils.byteFromUint16(0) // authority
        data += KLUtils.byteFromUint16(0) // additional

        // Question Echo
        data += question.toEchoData() // question echo

        // Answer
        data += answer
        return data
    }

    private fun cacheRecord(
        domain: String,
        ips: List<String>,
        ttl: Int,
        dnsServerId: String,
        fromHostsGeneration: Long?,
        isDoH: Boolean = false,
    ) {
        // An empty answer returns before anything is queued, so it neither clears blocked entries
        // nor touches the cache.
        if (ips.isEmpty()) return
        val lowerDomain = domain.lowercase()
        // Example: an answer TTL of 5 is cached for 60 seconds.
        val minTTL = 60 // 新增 DNS Cache 最少傳入時間不可少於 60s
        val realTTL = if (ttl < minTTL) minTTL else ttl
        recordQueue.dispatch {
            synchronized(recordLock) {
                // The check runs inside the lock on the record queue, so a hosts reload that lands
                // between the lookup and this block still discards the answer. A null generation
                // skips the check.
                if (fromHostsGeneration != null && fromHostsGeneration != hostsGeneration) {
                    // A lookup started before a hosts reload is not cached.
                    val level = KLLogLevel.Developer
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "KLDNSManager:: Dropping everything for $domain, Stale DNS generation" }, level)
                    }
                    return@synchronized
                }
                // Parse IPv4 s & IPv6 s
                val ipv4s = mutableListOf<String>()
                val ipv6s = mutableListOf<String>()
                for (ip in ips) {
                    if (!KLUtils.isIP(ip)) continue
                    // Unroutable answer addresses are not cached.
                    if (isUnroutableAnswerAddress(ip)) {
                        val level = KLLogLevel.Developer
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "KLDNSManager:: Dropping everything for $domain, Unroutable IP — $ip" }, level)
                        }
                        continue
                    }
                    if (KLUtils.isIPv6(ip)) {
                        if (!ipv6s.contains(ip)) ipv6s.add(ip)
                    } else {
                        if (!ipv4s.contains(ip)) ipv4s.add(ip)
                    }
                }
                if (ipv4s.isEmpty() && ipv6s.isEmpty()) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "KLDNSManager:: Dropping everything, no IP to cache" }, level)
                    }
                    return@synchronized
                }
                // A usable answer clears the blocked-answer entry of its family.
                if (ipv4s.isNotEmpty()) {
                    // Keys are "domain|4" and "domain|6", so a refresh of one family leaves the
                    // other family's block in place.
                    blockedAnswerUntil.remove("$lowerDomain|4")
                }
                if (ipv6s.isNotEmpty()) {
                    blockedAnswerUntil.remove("$lowerDomain|6")
                }
                // 1000L keeps the millisecond product in Long, so large TTLs do not overflow Int.
                val updateDate = Date(realTTL * 1000L + System.currentTimeMillis())
                // 先嘗試尋找上次 Cache
                var record = records[lowerDomain]
                if (record == null) {
                    val level = KLLogLevel.Verbose
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "KLDNSManager:: Add $lowerDomain cache" }, level)
                    }
                    record = KLDNSRecord()
                    record.domain = lowerDomain
                    record.ips = ipv4s + ipv6s
                    record.dnsServer = dnsServerId
                    record.isDoH = isDoH
                    record.ttl = realTTL
                    record.updateDate = updateDate
                    record.ipv4Expiry = if (ipv4s.isEmpty()) null else updateDate
                    record.ipv6Expiry = if (ipv6s.isEmpty()) null else updateDate
                } else {
                    val currentIPs = record.ips
                    var currentIPv4s: List<String> = currentIPs.filter { !KLUtils.isIPv6(it) }
                    var currentIPv6s: List<String> = currentIPs.filter { KLUtils.isIPv6(it) }
                    // A family is dropped only when its expiry is more than 10 seconds in the past
                    // and the other family is being refreshed, so a brief overlap keeps both.
                    val expireTime = System.currentTimeMillis() - 10 * 1000
                    if (ipv4s.isNotEmpty() && currentIPv6s.isNotEmpty()) {
                        if ((record.ipv6Expiry ?: record.updateDate).time < expireTime) {
                            currentIPv6s = emptyList()
                            record.ipv6Expiry = null
                        }
                    }
                    if (ipv6s.isNotEmpty() && currentIPv4s.isNotEmpty()) {
                        if ((record.ipv4Expiry ?: record.updateDate).time < expireTime) {
                            currentIPv4s = emptyList()
                            record.ipv4Expiry = null
                        }
                    }
                    // Split Mode, 若只刷新另一半 ip 則其他時間應該更新, 另一半則應該要繼承
                    val splitMode = ipv4s.isEmpty() && currentIPv4s.isNotEmpty() || ipv6s.isEmpty() && currentIPv6s.isNotEmpty()
                    if (ipv4s.isNotEmpty()) {
                        currentIPv4s = ipv4s
                    }
                    if (ipv6s.isNotEmpty()) {
                        currentIPv6s = ipv6s
                    }
                    // The record keeps its previous family order, judged by its first IP. The new
                    // answer's family decides only when the record had no IPs.
                    val lastIPIsIPv6: Boolean
                    if (currentIPs.isNotEmpty()) {
                        lastIPIsIPv6 = KLUtils.isIPv6(currentIPs.first())
                    } else {
                        lastIPIsIPv6 = ipv6s.isNotEmpty()
                    }
                    val viewNetIPs = if (lastIPIsIPv6) {
                        currentIPv6s + currentIPv4s
                    } else {
                        currentIPv4s + currentIPv6s
                    }
                    val oldUpdateDate = record.updateDate
                    if (ipv4s.isNotEmpty()) {
                        record.ipv4Expiry = updateDate
                        record.noIPv4Until = null
                    }
                    if (ipv6s.isNotEmpty()) {
                        record.ipv6Expiry = updateDate
                        record.noIPv6Until = null
                    }
                    // 無論 record.ips 有無 IPv4s/ IPv6s 都應計算當下有哪些 Get, minDate
                    val ipv4Expiry = if (currentIPv4s.isEmpty()) {
                        null
                    } else {
                        record.ipv4Expiry ?: oldUpdateDate
                    }
                    val ipv6Expiry = if (currentIPv6s.isEmpty()) {
                        null
                    } else {
                        record.ipv6Expiry ?: oldUpdateDate
                    }
                    // Date Min
                    var viewExpire = ipv4Expiry ?: ipv6Expiry
                    if (ipv4Expiry != null && ipv6Expiry != null) {
                        if (ipv6Expiry.before(ipv4Expiry)) {
                            viewExpire = ipv6Expiry
                        }
                    }
                    // In split mode the record keeps the shorter of the old and new TTL, so a
                    // half-refreshed record never claims more lifetime than its older half.
                    // Example: old 600, new 120 gives 120.
                    record.ttl = if (splitMode) minOf(if (record.ttl > 0) record.ttl else realTTL, realTTL) else realTTL
                    record.dnsServer = dnsServerId
                    record.isDoH = isDoH
                    record.ips = viewNetIPs
                    record.updateDate = viewExpire ?: updateDate
                    // If a Connection IP has dropped from the updated record,
                    // drop the lastIP value.
                    if (record.lastIP != null && !viewNetIPs.contains(record.lastIP)) {
                        record.lastIP = null
                    }
                    // Keep only the failed IPs that are still in the record
                    record.failedIPs = record.failedIPs?.filter { viewNetIPs.contains(it.key) }?.takeIf { it.isNotEmpty() }
                    record.nxdomain = false
                    record.nxdomainExpire = null
                    record.soaRData = null
                }
                // 更新反向紀錄 Reverse DNS
                if (!records.containsKey(lowerDomain)) makeRoomForOneRecordLocked()
                // Removing before putting moves the domain to the end of the LinkedHashMap's
                // insertion order. Room is made only when the domain is new, so updates never
                // evict.
                records.remove(lowerDomain)
                removeReverseRecords(lowerDomain)
                records[lowerDomain] = record
                updateReverseRecords(lowerDomain, record.ips)
                // Register the resolved addresses with the redactor
                KLServerInfoRedactor.registerResolvedAddresses(lowerDomain, record.ips)
                pushDNSRecordLocked()
            }
        }
    }

    // Negative Record
    private fun cacheNegativeRecord(
        domain: String,
        ttl: Int,
        soaRData: ByteArray?,
        dnsServerId: String,
        fromHostsGeneration: Long,
    ) {
        // Domains mapped by hosts never get a negative entry.
        if (hostsMapDomain(domain)) return

        val lowerDomain = domain.lowercase()
        if (lowerDomain.isEmpty()) return

        // The negative TTL is bounded to one day.
        val effectiveTTL = ttl.coerceIn(0, 24 * 60 * 60)
        val soaData = if (soaRData == null || soaRData.isEmpty()) null else soaRData

        recordQueue.sync {
            synchronized(recordLock) {
                if (fromHostsGeneration != hostsGeneration) return@synchronized
                val now = System.currentTimeMillis()

                val existing = records[lowerDomain]

                // An expired positive answer is cleared before the negative answer applies.
                if (existing != null && existing.ips.isNotEmpty() && existing.updateDate.time <= now) {
                    removeReverseRecords(lowerDomain)
                    existing.ips = emptyList()
                    existing.ttl = effectiveTTL
                    existing.ipv4Expiry = null
                    existing.ipv6Expiry = null
                    existing.noIPv4Until = null
                    existing.noIPv6Until = null
                    existing.refreshDate = null
                    existing.lastIP = null
                    existing.failedIPs = null
                    existing.failureRefreshDate = null
                }

                // Without a TTL or SOA data nothing is cached and the negative part is removed.
                if (effectiveTTL <= 0 || soaData == null) {
                    if (existing != null) {
                        if (existing.ips.isEmpty()) {
                            records.remove(lowerDomain)
                            removeReverseRecords(lowerDomain)
                        } else {
                            existing.nxdomain = false
                            existing.nxdomainExpire = null
                            existing.soaRData = null
                        }
                        pushDNSRecordLocked()
                    }
                    return@synchronized
                }
                val expireDate = Date(effectiveTTL * 1000L + now)

                val record = if (existing == null) {
                    KLDNSRecord().also { created ->
                        created.domain = lowerDomain
                        created.ips = emptyList()
                    }
                } else {
                    existing
                }
                // A record that still holds live IPs keeps its server, TTL and updateDate. Only
                // the negative fields are set on it.
                if (record.ips.isEmpty()) {
                    record.dnsServer = dnsServerId
                    record.ttl = effectiveTTL
                    record.updateDate = expireDate
                }
                record.nxdomain = true
                record.nxdomainExpire = expireDate
                // The SOA bytes are copied, so later changes to the caller's array cannot alter
                // the cached record.
                record.soaRData = soaData.copyOf()

                if (!records.containsKey(lowerDomain)) makeRoomForOneRecordLocked()
                records.remove(lowerDomain)
                records[lowerDomain] = record
                pushDNSRecordLocked()
            }
        }
    }

    private fun carriesDatagrams(factory: KLAdapterFactory): Boolean {
        // If applying the factory throws or yields null, the factory itself is checked for the
        // relay flag. UDP availability always comes from the unapplied factory.
        val appliedFactory = runCatching { factory.applyFactory() }.getOrNull() ?: factory
        return factory.effectiveUDPAvailable && !appliedFactory.udpRelayDisabled
    }

    private fun checkLocalRequestsLocked(now: Float) {

        // Iterates over a copy of the keys because requests are removed from the map inside the
        // loop.
        val idsCopy = localDNSBlocks.keys.toList()
        for (id in idsCopy) {
            val request = localDNSBlocks[id] ?: continue

            val timeOut = now - request.time
            if (timeOut > 10) {
                // A failure is reported only when this call removed the request, so each request
                // fails at most once.
                if (removeLocalRequestLocked(id, request)) {
                    failLocalRequest(request, "resolve timeout")
                }
                continue
            }

            // A retry every 2 seconds
            val currentStep = if (timeOut >= 2) (timeOut / 2).toInt() else 0
            // Each 2-second bucket fires at most one retry however often this runs. Example: 4.5 s
            // elapsed gives step 2.
            if (currentStep <= request.lastRetryBucket) continue
            request.lastRetryBucket = currentStep

            request.tryCnt += 1
            // Each retry bucket adds one try. The fourth try fails the request even before the
            // 10-second limit.
            if (request.tryCnt > 3) {
                if (removeLocalRequestLocked(id, request)) {
                    failLocalRequest(request, "resolve timeout")
                }
                continue
            }

            // The id is "host:port". Cutting at the last ':' leaves IPv6 hosts that contain colons
            // whole.
            val host = id.substringBeforeLast(':')
            val randomUID = request.randomNumber

            val originalQueries = request.originalRequestDatas.mapNotNull { queryData ->
                val copy = queryData.copyOf()
                parseDNSObject(copy, "local retry for ${request.domain}")
            }.toMutableList()

            // If any stored query no longer parses, the whole request fails instead of retrying
            // only part of it.
            if (originalQueries.size != request.originalRequestDatas.size) {
                if (removeLocalRequestLocked(id, request)) {
                    completeLocalFailure(request)
                }
                continue
            }

            request.dnsObjects = originalQueries

            localRspQueue.dispatch { checkLocalRequestsLockedAction(originalQueries, host, randomUID) }
        }
    }

    private fun checkLocalRequestsLockedAction(requests: List<KLDNSObject>, domain: String, queryType: Int) {
        for (req in requests) {
            queryDNSRequest(req, domain, queryType, false, true)
        }
    }

    private fun cleanAllRuleSetAction() {
        KLRuleManager.setHostRuleSetRules(emptyList())
    }

    private fun cleanAllRecordsAction() {
        synchronized(recordLock) {
            records.clear()
            ipDomains.clear()
            blockedAnswerUntil.clear()
            pushDNSRecordLocked()
        }
    }

    private fun clearPendingDNSState() {
        val pending = localBlockQueue.sync {
            val requests = collectPendingLocalRequests()
            requests
        }
        // Failure callbacks run after localBlockQueue.sync returns, not inside it.
        pending.forEach { completeLocalFailure(it) }
        redirectQueue.sync {
            // A set, so a client stored under several keys is disconnected once.
            val clients = h3Clients.values.toSet()
            clients.forEach { it.disconnect() }
            h3Clients.clear()
            synchronized(redirectLock) {
                val activeRedirects = redirects.values.toList()
                activeRedirects.forEach { retireRedirectLocked(it) }
                requestTimeout.clear()
                if (pendingUpstreamAttemptCount != 0) {
                    KLLogWarning { "DNS: reset $pendingUpstreamAttemptCount pending upstream attempts" }
                    pendingUpstreamAttemptCount = 0
                }
                syslibConsecutiveFailures = 0
                syslibBackoffUntil = 0f
                syslibWaiting.clear()
                upstreamHealth.clear()
                casePreservingUpstreams.clear()
            }
        }
    }

    private fun collectPendingLocalRequests(): List<KLLocalDNSRequest> {
        failedLookups.clear()
        val pending = mutableListOf<KLLocalDNSRequest>()
        // Iterates over a snapshot because removeLocalRequestLocked changes localDNSBlocks. Only
        // requests it actually removed are returned, so none is completed twice.
        for ((key, request) in localDNSBlocks.toList()) {
            if (removeLocalRequestLocked(key, request)) {
                pending.add(request)
            }
        }
        return pending
    }

    private fun cnameChainForQuestion(response: KLDNSObject, questionDomain: String): Pair<HashSet<String>, Int> {
        val cnames = HashMap<String, KLDNSAnswer>()
        for (answer in response.answers.orEmpty()) {
            // 5 = CNAME
            if (answer.atype != 5 || answer.ofDomain.isEmpty() || answer.data.isNullOrEmpty()) continue
            // Only the first CNAME per owner name counts; owners are lowercased so the lookup
            // ignores case.
            cnames.putIfAbsent(answer.ofDomain.lowercase(), answer)
        }

        val chainDomains = hashSetOf<String>()
        var domain = questionDomain.lowercase()
        var minTtl = Int.MAX_VALUE
        // Stops at the first owner with no CNAME, at an empty target, or when a name repeats, so a
        // CNAME loop cannot spin forever. For a -> b (TTL 300) -> c (TTL 60), the chain is {a, b,
        // c} and minTtl is 60. With no CNAME the TTL stays Int.MAX_VALUE, so callers taking minOf
        // keep their own value.
        while (domain.isNotEmpty() && chainDomains.add(domain)) {
            val cname = cnames[domain] ?: break
            minTtl = minOf(minTtl, cname.ttl.coerceAtLeast(0))
            domain = cname.data.orEmpty().lowercase()
        }
        return Pair(chainDomains, minTtl)
    }

    private fun completeLocalFailure(request: KLLocalDNSRequest) {
        val completion = request.completeBlock
        if (completion != null) {
            localRspQueue.dispatch { completion(false, false, emptyList(), null) }
            return
        }

        val handler = request.dataBlock ?: return
        // Without a completion block or an original query there is nothing to answer, and the
        // request ends silently.
        val query = request.originalRequestDatas.firstOrNull() ?: return
        val failure = dnsFailureResponse(query)
        localRspQueue.dispatch { handler(failure) }
    }

    private fun completeLocalRequest(request: KLLocalDNSRequest, key: String, addresses: List<String>) {
        val completion = request.completeBlock ?: return
        // Another path may already have removed and answered this request; then it is not
        // completed again.
        if (!removeLocalRequestLocked(key, request)) return
        request.joinKey?.let(failedLookups::remove)
        val questionDomain = request.domain
        val orderedAddresses = KLNetworkUtils.orderIPsForCurrentNetwork(addresses)
        localRspQueue.dispatch {
            // Success is reported only when at least one address remains; the callback records the
            // IP the caller chose for the question domain.
            completion(orderedAddresses.isNotEmpty(), false, orderedAddresses, { ip: String? ->
                if (ip != null) updateDomain(questionDomain, ip)
            })
        }
    }

    private fun connectionFailedOnIPAction(domain: String, ip_address: String) {
        synchronized(recordLock) {
            val domain_record = records[domain] ?: return
            if (ip_address !in domain_record.ips) return

            val now = Date()
            if (domain_record.lastIP == ip_address) {
                domain_record.lastIP = null
            }

            // Failures older than 60 seconds are dropped before the new one is added, so an IP is
            // denied for about a minute.
            val failed_ips = domain_record.failedIPs.orEmpty()
                    .filterValues { now.time - it.time < 60_000L }
                    .toMutableMap()
            failed_ips[ip_address] = now
            domain_record.failedIPs = failed_ips
            KLLogInfo { "$domain: IP $ip_address is denied (list: $failed_ips)" }

            pushDNSRecordLocked()

            val lastRefresh = domain_record.failureRefreshDate
            // A refresh starts at most once every 10 seconds per domain, however many IPs fail.
            if (lastRefresh == null || now.time - lastRefresh.time >= 10_000L) {
                domain_record.failureRefreshDate = now
                refreshRecordLocked(domain)
            }
        }
    }

    private fun currentHostsGeneration(): Long = hostsGeneration

    private fun currentNetworkGeneration(): Int = synchronized(networkGenerationLock) { localDNSGeneration.get() }

    private fun createDelayScheduler(): ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KLDNSManager.delay").apply { isDaemon = true }
            }

    private fun deliverUpstreamResponseData(originalData: ByteArray, redirect: KLLocalRedirect, ip_address: String) {
        var data = originalData
        var dns_obj = parseDNSObject(data, "accepted response from $ip_address") ?: return
        if (!isIPv6Enable && redirect.host != KLDNSLOCALBLOCKMARK) {
            val filtered = KLDNSIPv6Filter.withoutIPv6(data)
            // A different array means the filter changed the response and it must be parsed again;
            // the same instance is used as is.
            if (filtered !== data) {
                val filteredObject = filtered?.let { parseDNSObject(it, "IPv6-filtered response from $ip_address") }
                // A response left without a question cannot be matched by the client, so a failure
                // built from the original is sent instead.
                if (filtered == null || filteredObject == null || filteredObject.questions.isEmpty()) {
                    KLLogDeveloper { "${redirect.question.qname}: IPv6-filtered response from $ip_address is unusable, answering with failure" }
                    data = dnsFailureResponse(originalData)
                    dns_obj = parseDNSObject(data, "failure for $ip_address") ?: return
                } else {
                    data = filtered
                    dns_obj = filteredObject
                }
            }
        }
        val firstQuestion = dns_obj.questions.firstOrNull() ?: return
        val addr = dns_obj.takeIf { it.answers?.isNotEmpty() == true }?.let {
            addressesForQuestion(it, redirect.question.qname)
        }
        // 1 = A, 28 = AAAA
        val unroutableOnly = addr != null && addr.first.isNotEmpty() &&
                addr.first.all(::isUnroutableAnswerAddress) &&
                (firstQuestion.qtype == 1 || firstQuestion.qtype == 28)
        // 3 = NXDOMAIN
        if (dns_obj.rcode == 3) {
            // 6 = SOA
            val soa = dns_obj.authorities.firstOrNull { it.atype == 6 && it.soaUncompressedRData != null }
            val cname = cnameChainForQuestion(dns_obj, redirect.question.qname)
            // Without an SOA the NXDOMAIN is cached with TTL 0. With one, the SOA negative TTL is
            // capped by the shortest CNAME TTL on the chain.
            val ttl = soa?.let {
                minOf(negativeTTLOfSOA(it), cname.second)
            } ?: 0
            cacheNegativeRecord(redirect.question.qname, ttl, soa?.soaUncompressedRData, ip_address, redirect.hostsGeneration)
        } else if (unroutableOnly && addr != null) {
            KLLogInfo { "${redirect.question.qname}: upstream returned only unroutable addresses" }
            if (!hostsMapDomain(redirect.question.qname)) {
                dropExpiredFamily(firstQuestion.qtype == 28, redirect.question.qname, redirect.hostsGeneration)
                rememberBlockedAnswer(firstQuestion.qtype == 28, redirect.question.qname, addr.second, redirect.hostsGeneration)
            }
        } else {
            val upstreamAnswer = addr?.takeIf { it.first.isNotEmpty() }
            if (upstreamAnswer != null) {
                cacheRecord(redirect.question.qname, upstreamAnswer.first, upstreamAnswer.second, ip_address, redirect.hostsGeneration)
            } else if (dns_obj.rcode == 0 &&
                    (firstQuestion.qtype == 1 || firstQuestion.qtype == 28) &&
                    !ip_address.contains(SYSTEM_SOURCE_PREFIX) && !hostsMapDomain(redirect.question.qname)) {
                dropExpiredFamily(firstQuestion.qtype == 28, redirect.question.qname, redirect.hostsGeneration)
                val soa = dns_obj.authorities.firstOrNull { it.atype == 6 && it.rawRData != null }
                val cname = cnameChainForQuestion(dns_obj, redirect.question.qname)

                val ttl = if (soa != null) {
                    minOf(negativeTTLOfSOA(soa), cname.second)
                } else {
                    // With no SOA the no-address memo lasts at most 60 seconds, or less if a CNAME
                    // on the chain expires sooner.
                    minOf(NO_RECORD_MEMORY_DEFAULT_SECONDS, cname.second)
                }
                rememberNoAddressOfFamily(firstQuestion.qtype == 28, redirect.question.qname, ttl, redirect.hostsGeneration)
            }
        }

        // Works on a copy so the caller's array is never rewritten. Replies shorter than two bytes
        // go out unchanged.
        val outbound = data.copyOf()
        if (outbound.size >= 2) {
            // Restore the client's transaction id
            redirect.id.copyInto(outbound, 0, 0, 2)
        }
        sendData(outbound, redirect.host, redirect.port)
    }

    /**
     * A when over this type must cover Direct, Policy and Reject. Only Policy holds per-instance
     * data.
     */
    sealed class KLDNSFollowRoute {
        object Direct : KLDNSFollowRoute()
        class Policy(val factory: KLAdapterFactory) : KLDNSFollowRoute()
        object Reject : KLDNSFollowRoute()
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
        if (redirect.host == KLDNSLOCALBLOCKMARK || redirect.host == KLDNSLOCALDATABLOCKMARK) {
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

    /** Drops cached answers for every name that one of the given static mappings now answers. */
    private fun dropCachedRecordsMappedBy(hosts: List<KLHost>) {
        val exactDomains = HashSet<String>()
        val patternHosts = ArrayList<KLHost>()
        for (host in hosts) {
            if (!isStaticMapping(host)) continue
            // Only a plain name without a set rule or the wildcard characters '*', '?' and '>' is
            // compared exactly; every other mapping is tested through canHandle.
            if (host.setRule == null && host.domain.isNotEmpty() &&
                host.domain.none { it == '*' || it == '?' || it == '>' }) {
                exactDomains.add(host.domain)
            } else {
                patternHosts.add(host)
            }
        }
        if (exactDomains.isEmpty() && patternHosts.isEmpty()) {
            return
        }
        synchronized(recordLock) {
            // Names known only from the reverse map or a blocked answer are candidates too, so
            // their leftovers are cleared even when no record exists.
            val candidates = LinkedHashSet<String>(records.keys)
            candidates.addAll(ipDomains.values)
            for (key in blockedAnswerUntil.keys) {
                candidates.add(key.substringBeforeLast('|'))
            }
            val stale = candidates.filter { domain ->
                exactDomains.contains(domain) ||
                    patternHosts.any { it.canHandle(domain, 1) || it.canHandle(domain, 28) }
            }
            if (stale.isNotEmpty()) {
                var removed = false
                for (domain in stale) {
                    if (records.remove(domain) != null) {
                        removed = true
                    }
                    removeReverseRecords(domain)
                    blockedAnswerUntil.remove("$domain|4")
                    blockedAnswerUntil.remove("$domain|6")
                }
                // Only a removed record triggers a push; dropping just reverse entries or blocked
                // answers does not.
                if (removed) {
                    pushDNSRecordLocked()
                }
            }
        }
    }

    /** Removes the addresses of one family from a record once that family has expired. */
    private fun dropExpiredFamily(ipv6: Boolean, domain: String, generation: Long) {
        val key = domain.lowercase()
        if (key.isEmpty()) {
            return
        }
        recordQueue.dispatch {
            synchronized(recordLock) {
                // A hosts change after this drop was scheduled bumps the generation, so a stale
                // drop does nothing.
                if (generation == hostsGeneration) {
                    val record = records[key]
                    if (record != null) {
                        val expiry = if (ipv6) record.ipv6Expiry else record.ipv4Expiry
                        // A family without its own expiry falls back to the record's updateDate.
                        if ((expiry ?: record.updateDate).time <= System.currentTimeMillis()) {
                            val kept = record.ips.filter { KLUtils.isIPv6(it) != ipv6 }
                            if (kept.size != record.ips.size) {
                                // The old reverse entries are dropped before the kept addresses
                                // are registered again.
                                removeReverseRecords(key)
                                if (kept.isEmpty()) {
                                    records.remove(key)
                                    pushDNSRecordLocked()
                                } else {
                                    val otherExpiry = if (ipv6) record.ipv4Expiry else record.ipv6Expiry
                                    if (ipv6) {
                                        record.ipv6Expiry = null
                                    } else {
                                        record.ipv4Expiry = null
                                    }
                                    record.ips = kept
                                    // The record now lives until the remaining family expires,
                                    // e.g. IPv4 dropped at 10:00 with an IPv6 expiry of 10:05
                                    // makes updateDate 10:05.
                                    if (otherExpiry != null) {
                                        record.updateDate = otherExpiry
                                    }
                                    // lastIP must stay one of the record's addresses.
                                    if (record.lastIP != null && !kept.contains(record.lastIP)) {
                                        record.lastIP = null
                                    }
                                    updateReverseRecords(key, kept)
                                    pushDNSRecordLocked()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun dropSyslibWaiterOf(redirect: KLLocalRedirect): Boolean {
        return synchronized(redirectLock) {
            // Waiters are matched by identity; returns true when at least one was removed.
            syslibWaiting.removeAll { it.redirect === redirect }
        }
    }

    /** DoH upstreams of the first non-static rule that handles HTTPS (type 65) queries for [name]. */
    private fun echDoHServicesFor(name: String): List<String>? {
        for (host in rules) {
            // The first rule that handles the name decides; script and static rules never supply
            // DoH upstreams.
            if (host.type == KLHostType.Script || isStaticMapping(host) || !host.canHandle(name, 65)) {
                continue
            }
            if (host.serverEntries.isNotEmpty()) {
                val dohEntries = host.serverEntries.filter {
                    parseUpstreamEntry(it).entry.startsWith("https://", ignoreCase = true)
                }
                if (dohEntries.isEmpty()) {
                    return null
                }
                return dohEntries
            }
            if (host.type == KLHostType.DoHService && !host.doHService.isBlank()) {
                return listOf(host.doHService)
            }
            // A matching rule without DoH upstreams ends the search.
            break
        }
        return null
    }

    /** Applies the active plain / encrypted server overrides on top of [config]. */
    private fun effectiveConfigFrom(config: KLDNSConfig): KLDNSConfig {
        if (!config.overrideActive) {
            return config
        }
        var effective = config
        // An empty override list counts as no override.
        val plainServers = config.overridePlainServers?.takeIf { it.isNotEmpty() }
        if (plainServers != null) {
            val breakdown = breakdownPlainServers(plainServers, config.systemServers)
            effective = config.copy(
                ipv4Servers = boundedConfiguredEndpoints(breakdown.ipv4, "IPv4 DNS"),
                ipv6Servers = boundedConfiguredEndpoints(breakdown.ipv6, "IPv6 DNS"),
                proxiedServers = boundedConfiguredEndpoints(breakdown.proxied, "DNS over policy (TCP)"),
                tcpServices = boundedConfiguredEndpoints(breakdown.tcp, "DNS over TCP"),
                useSysLib = breakdown.useSysLib,
            )
        }
        // Turning encrypted DNS off wins over an encrypted override list but keeps any plain
        // override.
        if (config.overrideEncryptedOff) {
            return effective.copy(
                dotServices = emptyList(),
                dohServices = emptyList(),
                doh3Services = emptyList(),
                doqServices = emptyList(),
            )
        }
        val encryptedServers = config.overrideEncryptedServers?.takeIf { it.isNotEmpty() }
        if (encryptedServers != null) {
            val pool = poolFromMixedEntries(encryptedServers, config.systemServers)
            return effective.copy(
                dotServices = pool.dotServices,
                dohServices = pool.dohServices,
                doh3Services = pool.doh3Services,
                doqServices = pool.doqServices,
            )
        }
        return effective
    }

    /**
     * Host name (lower case, no trailing dot) of an encrypted upstream entry, or null when the entry
     * has no scheme or points at an IP literal. [defaultScheme] applies when the entry carries none.
     */
    private fun encryptedEndpointNameOf(entry: String?, defaultScheme: String?): String? {
        var value = entry?.trim() ?: ""
        if (value.isEmpty()) {
            return null
        }
        var scheme = defaultScheme
        val lowered = value.lowercase()
        for (prefix in listOf("tls://", "quic://", "h3://")) {
            if (lowered.startsWith(prefix, false)) {
                value = value.substring(prefix.length)
                scheme = prefix
                break
            }
        }
        if (lowered.startsWith("https://", false)) {
            scheme = "https://"
        }
        if (scheme == null) {
            return null
        }
        val targetHost: String? = when (scheme) {
            "tls://", "quic://" -> tlsServiceTarget(value, 853).first
            "" -> return null
            else -> {
                var dohEntry = parseUpstreamEntry(value).entry
                // When the wire host parses as a DoH endpoint, its normalized form replaces the
                // entry.
                KLDoHEndpoint.parse(KLDoHUtils.wireHost(dohEntry))?.toString()?.let { dohEntry = it }
                doh3ServiceTarget(dohEntry)?.host
            }
        }
        // For example "Dns.Example." becomes "dns.example".
        val name = targetHost?.trim()?.removeSuffix(".")?.lowercase() ?: ""
        // An IP literal has no name to resolve, so it yields null.
        if (name.isNotEmpty() && !KLUtils.isIP(name)) {
            return name
        }
        return null
    }

    private fun encryptedEndpointNamesOfHosts(hosts: List<KLHost>): Set<String> {
        val names = HashSet<String>()
        for (host in hosts) {
            if (host.type == KLHostType.DoTService) {
                encryptedEndpointNameOf(host.DNSHost, "tls://")?.let { names.add(it) }
            }
            encryptedEndpointNameOf(host.doQService, "quic://")?.let { names.add(it) }
            encryptedEndpointNameOf(host.doHService, "https://")?.let { names.add(it) }
            encryptedEndpointNameOf(host.doH3Service, "https://")?.let { names.add(it) }
            for (serverEntry in host.serverEntries) {
                encryptedEndpointNameOf(serverEntry, null)?.let { names.add(it) }
            }
        }
        return names
    }

    /** Decides how an encrypted upstream connection is routed when it follows the outbound mode. */
    private fun encryptedUpstreamFollowRoute(
        endpointHost: String,
        port: Int,
        protocol: String,
        queryName: String
    ): KLDNSFollowRoute {
        if (!encryptedDNSFollowOutboundMode || endpointHost.isEmpty()) {
            return KLDNSFollowRoute.Direct
        }
        // Names that must bypass proxied upstreams always go direct, whatever the outbound mode.
        if (shouldBypassProxiedUpstreamsForName(queryName)) {
            return KLDNSFollowRoute.Direct
        }
        val selectedFactory: KLAdapterFactory? = when (KLPolicyManager.outboundMode) {
            KLOutboundMode.Proxy -> KLPolicyManager.selectPolicyFactory
            KLOutboundMode.Direct -> null
            KLOutboundMode.Rule -> {
                // In rule mode a synthetic session is matched against the rules as if the upstream
                // were an ordinary connection.
                val session = KLConnectSession()
                // DoQ and DoH3 run over UDP, the other encrypted protocols over TCP
                session.transport =
                    if (!protocol.equals("DOQ", ignoreCase = true) && !protocol.equals("DOH3", ignoreCase = true))
                        KLSessionTransport.TCP
                    else
                        KLSessionTransport.UDP
                session.host = endpointHost
                session.port = port
                session.oriIsIP = KLUtils.isIP(endpointHost)
                // An IP endpoint is marked as the destination address so IP rules can match it.
                if (session.oriIsIP) {
                    session.ipAddress = endpointHost
                    session.ipAddressFromDestination = true
                }
                session.detectedProtocol = protocol
                KLRuleManager.ruleOf(session).directionFactory
            }
        }
        if (selectedFactory == null) {
            return KLDNSFollowRoute.Direct
        }
        // The applied factory only classifies the result; Policy carries the selected factory
        // itself.
        val appliedFactory = selectedFactory.applyFactory()
        if (appliedFactory is KLRejectFamilyAdapterFactory) {
            // The warning is logged once per endpoint and port.
            if (followOutboundWarned.add("reject:$endpointHost:$port")) {
                KLLogWarning { "[DNS] $protocol upstream $endpointHost:$port is routed to a reject policy" }
            }
            return KLDNSFollowRoute.Reject
        }
        if (appliedFactory === KLDirectAdapterFactory) {
            return KLDNSFollowRoute.Direct
        }
        return KLDNSFollowRoute.Policy(selectedFactory)
    }

    private fun endDNSStateReset() {
        synchronized(networkGenerationLock) {
            // Every end bumps the generation; the depth is clamped at zero, so an unmatched end
            // cannot make it negative.
            localDNSGeneration.incrementAndGet()
            val depth = dnsStateResetDepth - 1
            dnsStateResetDepth = if (depth < 0) 0 else depth
        }
    }

    private fun entryIsSystem(entry: String): Boolean {
        // For example "System # note" counts as the system entry.
        return entry.substringBefore('#').trim().equals("system", ignoreCase = true)
    }

    /** Marks every cached record as expired now and drops records without addresses. */
    fun expireRecords() {
        recordQueue.dispatch {
            synchronized(recordLock) {
                val now = System.currentTimeMillis()
                var expiredCount = 0
                val iterator = records.entries.iterator()
                while (iterator.hasNext()) {
                    val (domain, record) = iterator.next()
                    // Records without addresses are dropped along with their reverse entries.
                    if (record.ips.isEmpty()) {
                        iterator.remove()
                        removeReverseRecords(domain)
                        continue
                    }
                    // Every date is set to now and the negative-cache state is cleared, so the
                    // next lookup resolves again.
                    record.updateDate = Date(now)
                    record.ipv4Expiry = Date(now)
                    record.ipv6Expiry = Date(now)
                    record.refreshDate = null
                    record.lastIP = null
                    record.failedIPs = null
                    record.failureRefreshDate = null
                    record.noIPv4Until = null
                    record.noIPv6Until = null
                    record.nxdomain = false
                    record.nxdomainExpire = null
                    record.soaRData = null
                    expiredCount++
                }
                KLLogNotify { "[DNS] Expired $expiredCount cached records" }
                // The push runs even when nothing expired.
                pushDNSRecordLocked()
            }
        }
    }

    val MAXIMUM_JOINED_CALLERS_PER_LOOKUP: Int
        get() = MAXIMUM_LOCAL_PENDING_REQUESTS

    private fun failLocalRequest(request: KLLocalDNSRequest, reason: String) {
        val completeBlock = request.completeBlock
        // Requests without a completion block take the completeLocalFailure path, and no failure
        // memo is recorded for them.
        if (completeBlock == null) {
            completeLocalFailure(request)
            return
        }
        val domain = request.domain
        val heldIPs = KLNetworkUtils.orderIPsForCurrentNetwork(request.heldIPs)
        // Held IPs take precedence over the cache. The second flag passed to completeBlock is true
        // only when the answer comes from the fresh cache.
        if (heldIPs.isNotEmpty()) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "[KLDNSManager] lookup failed upstream but caches no fresh ips so far, using fresh values, ips=$heldIPs"
                }, KLLogLevel.Developer)
            }
            localRspQueue.dispatch { failLocalRequestNotify1(completeBlock, heldIPs, domain) }
            return
        }
        val cached = freshCachedIPs(domain, request.recordType)
        if (cached.isNotEmpty()) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "[KLDNSManager] lookup failed upstream but has fresh cached records, using fresh cache, ips=$cached"
                }, KLLogLevel.Developer)
            }
            localRspQueue.dispatch { failLocalRequestNotify2(completeBlock, cached, domain) }
            return
        }
        // Refusals caused by the local budget or by being offline are not remembered as lookup failures.
        if (!request.refusedByLocalBudget && !request.refusedOffline) rememberFailureOfLookup(request.joinKey)
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority
            && KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[KLDNSManager] lookup $domain failed with reason: $reason, with all caches empty."
            }, KLLogLevel.Warning)
        }
        // Completes with an empty list and no domain-update callback.
        localRspQueue.dispatch { failLocalRequestNotifyEmpty(completeBlock) }
    }

    private fun failLocalRequestNotify1(completeBlock: ((Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit), ips: List<String>, domain: String) {
        completeBlock(true, false, ips) { failLocalRequestUpdate1(domain, it) }
    }

    private fun failLocalRequestUpdate1(domain: String, newDomain: String?) {
        // A null replacement leaves the domain unchanged.
        if (newDomain == null) return
        updateDomain(domain, newDomain)
    }

    private fun failLocalRequestNotify2(completeBlock: ((Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit), ips: List<String>, domain: String) {
        completeBlock(true, true, ips) { failLocalRequestUpdate2(domain, it) }
    }

    private fun failLocalRequestUpdate2(domain: String, newDomain: String?) {
        if (newDomain == null) return
        updateDomain(domain, newDomain)
    }

    private fun failLocalRequestNotifyEmpty(completeBlock: ((Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit)) {
        completeBlock(false, false, emptyList(), null)
    }

    // Returns time remaining on the memo and its streak, or null when absent.
    private fun failureMemoryLookup(queryKey: String, type: KLDNSRecordType, role: KLDNSUpstreamRole): Pair<Float, Int>? {
        // The memo key is the lowercased query key, record type and upstream role joined by "|".
        val memo = failedLookups["${queryKey.lowercase()}|${type.name}|${role.name}"] ?: return null
        // A negative remaining time means the memo has expired.
        return Pair(memo.until - KLTimerManager.time, memo.streak)
    }

    private fun finishECHLookup(domain: String, config: String?, ttl: Int, final: Boolean) {
        val waiters: List<(String?) -> Unit>
        synchronized(echConfigCacheLock) {
            val now = System.currentTimeMillis()
            if (!config.isNullOrEmpty()) {
                // TTL is capped at five minutes, and a TTL of zero or less also gets five minutes.
                // For example, a TTL of 30 gives 30,000 ms and a TTL of 600 gives 300,000 ms.
                val ttlMs = if (ttl > 0) minOf(ttl * 1000L, ECH_CACHE_TTL_MILLIS) else ECH_CACHE_TTL_MILLIS
                trimECHConfigCacheLocked(now)
                echConfigCache[domain] = ECHCacheEntry(config, now + ttlMs)
            } else if (final) {
                trimECHConfigCacheLocked(now)
                echConfigCache[domain] = ECHCacheEntry(null, now + ECH_ABSENT_LIFETIME_MILLIS)
            }
            // Waiters are taken out under the lock and called after it is released, so a waiter
            // that reaches back into the ECH cache does not run while holding echConfigCacheLock.
            waiters = echWaiters.remove(domain).orEmpty()
        }
        for (waiter in waiters) {
            val error = runCatching { waiter(config) }.exceptionOrNull()
            // A failing waiter is logged and does not stop the remaining waiters.
            if (error != null) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority
                    && KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "[DNS][ECH] completion waiter failed: $domain ${error::class.simpleName ?: "Error"}"
                    }, KLLogLevel.Warning)
                }
            }
        }
    }

    private fun followRouteFor(adapterFactory: KLAdapterFactory): KLUpstreamPolicyRoute =
        KLUpstreamPolicyRoute(adapterFactory, adapterFactory.name, "outbound:${adapterFactory.name}", false)

    private fun forgetFailedLookups() {
        // The clear runs on localBlockQueue, so it is ordered with other work on that queue.
        localBlockQueue.dispatch { failedLookups.clear() }
    }

    private fun lapseFailedLookups() {
        val time = KLTimerManager.time
        for (memo in failedLookups.values) {
            // Placing until one unit before now makes every memo count as expired while keeping
            // its streak.
            memo.until = time - 1.0f
        }
    }

    /**
     * Null or empty counts as true. Only "false", "0", "no" and "off", in any case, give false;
     * for example "Off" gives false and "" gives true.
     */
    private fun fragmentValueIsTrue(value: String?): Boolean =
        value.isNullOrEmpty() || when (value.lowercase()) { "false", "0", "no", "off" -> false; else -> true }

    private fun freshCachedIPs(domain: String, recordType: KLDNSRecordType): List<String> {
        val key = domain.lowercase()
        // With caching off or an empty domain, no cached IPs are offered.
        if (noCache || key.isEmpty()) return emptyList()
        val record = recordQueue.sync { freshCachedRecordCopy(key) } ?: return emptyList()
        // A record whose updateDate is at or before now is treated as stale.
        if (record.updateDate.time <= System.currentTimeMillis()) return emptyList()
        return record.returnIPsWith(recordType)
    }

    private fun freshCachedRecordCopy(domain: String): KLDNSRecord? =
        synchronized(recordLock) { records[domain]?.copy() }

    private fun getRecord(domain: String): KLDNSRecord? {
        val key = domain.lowercase()
        // Unlike freshCachedRecordCopy, this goes through usableRecordLocked before copying.
        return synchronized(recordLock) { usableRecordLocked(key)?.copy() }
    }

    private fun hostsMapDomain(domain: String): Boolean {
        if (domain.isEmpty()) return false
        val key = domain.lowercase()
        // Record types 1 (A) and 28 (AAAA).
        val matched = rules.any { host ->
            isStaticMapping(host) && (host.canHandle(key, 1) || host.canHandle(key, 28))
        }
        // The test hook receives the lowercased key after matching has finished.
        hostsMapCheckedForTesting?.invoke(key)
        return matched
    }

    private fun isAndroidRuntime(): Boolean {
        val runtimeName = (System.getProperty("java.runtime.name") ?: "").lowercase()
        val vmName = (System.getProperty("java.vm.name") ?: "").lowercase()
        // Substring matches, so any VM name containing "art" is accepted.
        return runtimeName.contains("android") || vmName.contains("dalvik") || vmName.contains("art")
    }

    private fun isAvailableIPv4DNSServer(server: String): Boolean =
        KLUtils.isIPv4(server) && !listOf("127.0.0.1", "0.0.0.0", "198.18.0.2", "240.0.0.2").contains(server)

    private fun isBlockedAnswer(domain: String, type: KLDNSRecordType): Boolean {
        val key = domain.lowercase()
        if (noCache || key.isEmpty()) return false
        return synchronized(recordLock) {
            // Expired entries are dropped as they are found.
            fun blocked(key: String, now: Long, family: Int): Boolean {
                val memoKey = "$key|$family"
                val until = blockedAnswerUntil[memoKey]
                if (until != null) {
                    if (until > now) return true
                    blockedAnswerUntil.remove(memoKey)
                }
                return false
            }
            // An empty memo map answers without reading the clock.
            if (blockedAnswerUntil.isEmpty()) {
                false
            } else {
                val now = System.currentTimeMillis()
                // For any other type, the answer is blocked only when IPv4 is blocked and, if IPv6
                // is enabled, IPv6 is blocked as well.
                when (type) {
                    KLDNSRecordType.IPv4 -> blocked(key, now, 4)
                    KLDNSRecordType.IPv6 -> blocked(key, now, 6)
                    else -> blocked(key, now, 4) && (!isIPv6Enable || blocked(key, now, 6))
                }
            }
        }
    }

    private fun isNetworkGenerationAdmitted(generation: Int): Boolean =
        synchronized(networkGenerationLock) { dnsStateResetDepth == 0 && generation == localDNSGeneration.get() }

    private fun isRedirectActive(redirect: KLLocalRedirect): Boolean =
        synchronized(redirectLock) { isRedirectActiveLocked(redirect) }

    private fun isRedirectActiveLocked(redirect: KLLocalRedirect): Boolean =
        redirect.upstreamId >= 0 && redirects[redirect.upstreamId] === redirect

    /**
     * Static mappings are Normal or Alias hosts with no server entries.
     */
    private fun isStaticMapping(host: KLHost): Boolean =
        (host.type == KLHostType.Normal || host.type == KLHostType.Alias) && host.serverEntries.isEmpty()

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

    private fun processUpstreamResponseData(data: ByteArray, server: String, timeoutKey: String) {
        // A DNS header is 12 bytes, so anything shorter cannot be parsed, and a DNS message length
        // fits in 16 bits, so 65536 bytes or more is rejected before parsing.
        if (data.size < 12 || data.size >= 65536) {
            KLLogWarning { "Invalid DNS response from $server: ${data.size} bytes" }
            return
        }

        val response = parseDNSObject(data, "response from $server") ?: return
        val question = response.questions.firstOrNull()
        // Only a response with exactly one question is accepted, and its parsed answer list must
        // agree with the header's answer count.
        if (
            response.type != KLDNSObjectType.Response ||
            question == null ||
            response.qdCount != 1 ||
            response.questions.size != 1 ||
            (response.answers?.size ?: 0) != response.anCount
        ) {
            KLLogWarning { "Malformed DNS response from $server" }
            return
        }

        redirectQueue.dispatch {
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
                    !activeRedirect.servers.contains(server)
                ) {
                    KLLogVerbose {
                        "DNS response ID ${response.idNum()} was not expected from $server"
                    }
                    return@dispatch
                }
                val activeRequest = requestTimeout[timeoutKey]
                if (
                    activeRequest == null ||
                    activeRequest.redirect !== activeRedirect ||
                    activeRequest.source != server ||
                    activeRequest.requestId != response.idNum()
                ) {
                    KLLogVerbose {
                        "DNS timeout generation was already settled for ID ${response.idNum()} from $server"
                    }
                    return@dispatch
                }
                // The echoed question must match the one asked. Type and class must be equal, and
                // the name is compared without regard to case.
                if (
                    activeRedirect.question.qtype != question.qtype ||
                    activeRedirect.question.qclass != question.qclass ||
                    !activeRedirect.question.qname.equals(
                        question.qname,
                        ignoreCase = true,
                    )
                ) {
                    KLLogWarning {
                        "DNS response question ${question.qname} for ID ${response.idNum()} did not match ${activeRedirect.question.qname}"
                    }
                    return@dispatch
                }
                // When the sent name has upper-case letters, a server that echoes it exactly is
                // remembered as case-preserving. A later case mismatch from such a server is
                // recorded and the answer discarded. Sources prefixed "[System]" are exempt.
                val sentName = activeRedirect.sentName
                if (
                    !sentName.isNullOrEmpty() &&
                    !server.startsWith(SYSTEM_SOURCE_PREFIX) &&
                    sentName != sentName.lowercase()
                ) {
                    if (question.qname == sentName) {
                        casePreservingUpstreams.add(server)
                    } else if (server in casePreservingUpstreams) {
                        KLLogWarning {
                            "DNS name case mismatch for ID ${response.idNum()} from $server"
                        }
                        activeRedirect.spellingMismatchServers.add(server)
                        return@dispatch
                    }
                }
                // This attempt is settled before any retry decision, so its timeout can no longer
                // fire for the same request.
                removeTimeoutKeyLocked(timeoutKey, activeRedirect)
                releaseUpstreamAttemptLocked(activeRedirect, server)
                val retryHost = activeRequest.host
                // A FORMERR (rcode 1) over UDP from a server that was sent ECS is retried only
                // once per server, because the set add returns false the second time.
                if (
                    response.rcode == 1 &&
                    activeRequest.transport == KLDNSUpstreamTransport.UDP &&
                    !retryHost.isNullOrEmpty() &&
                    server in activeRedirect.ecsCarriedSources &&
                    activeRedirect.ecsDroppedSources.add(server)
                ) {
                    ecsRetryEndpoint = Pair(retryHost, activeRequest.port)
                } else if (
                    response.tc &&
                    activeRequest.transport == KLDNSUpstreamTransport.UDP &&
                    !retryHost.isNullOrEmpty()
                ) {
                    tcpRetryEndpoint = Pair(retryHost, activeRequest.port)
                }
                activeRedirect
            }

            // Retries are built outside the lock from a copy of the original request. The upstream
            // ID and question name are restored, so the stored bytes stay unchanged.
            ecsRetryEndpoint?.let { (udpHost, udpPort) ->
                val requestData = redirect.originalRequestData.copyOf()
                val freshRequest = parseDNSObject(requestData, "FORMERR from $server")
                freshRequest?.id = KLUtils.byteFromUint16(redirect.upstreamId)
                freshRequest?.questions?.firstOrNull()?.qname = redirect.question.qname
                if (freshRequest != null && admitUpstreamAttempt(redirect, server)) {
                    KLLogInfo {
                        "EDNS Client Subnet FORMERR from $server; retrying ID ${redirect.upstreamId} without ECS"
                    }
                    queryDNSWithUDPServer(freshRequest, udpHost, udpPort)
                    return@dispatch
                }
            }

            tcpRetryEndpoint?.let { (tcpHost, tcpPort) ->
                val requestData = redirect.originalRequestData.copyOf()
                val freshRequest = parseDNSObject(requestData, "truncated answer from $server")
                freshRequest?.id = KLUtils.byteFromUint16(redirect.upstreamId)
                freshRequest?.questions?.firstOrNull()?.qname = redirect.question.qname
                if (freshRequest != null) {
                    // A port of 0 or below falls back to the standard DNS port 53.
                    val port = tcpPort.takeIf { it > 0 } ?: 53
                    if (queryDNSWithTCPService(freshRequest, "tcp://" + plainEndpointString(tcpHost, port), redirect)) {
                        synchronized(redirectLock) {
                            // While the TCP retry runs, the truncated answer is kept as a
                            // fallback. It ranks 2 if it has answers or is NOERROR, otherwise 1,
                            // and it replaces the stored one only when it ranks higher.
                            val candidateRank =
                                if (!response.answers.isNullOrEmpty() || response.rcode == 0) 2 else 1
                            if (
                                redirect.bestNonTerminalResponseData == null ||
                                candidateRank > redirect.bestNonTerminalResponseRank
                            ) {
                                replaceBestResponseDataLocked(data, server, candidateRank, redirect)
                            }
                        }
                        KLLogInfo {
                            "UDP response from $server was truncated; retrying ID ${redirect.upstreamId} over TCP"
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
                val answers = response.answers
                // An answer set or NXDOMAIN (rcode 3) is final. Any other empty answer only
                // competes for the best fallback.
                if (!answers.isNullOrEmpty() || response.rcode == 3) {
                    retireRedirectLocked(redirect)
                    pendingResponse = responseData
                } else {
                    // An empty NOERROR answer ranks above any other empty answer.
                    val candidateRank = if (response.rcode == 0) 2 else 1
                    if (
                        redirect.bestNonTerminalResponseData == null ||
                        candidateRank > redirect.bestNonTerminalResponseRank
                    ) {
                        replaceBestResponseDataLocked(data, server, candidateRank, redirect)
                    }
                    // While other servers are still pending, the request waits. A 300 ms grace is
                    // started only once, and only when the best answer so far is an empty NOERROR.
                    if (redirect.servers.isNotEmpty()) {
                        KLLogVerbose {
                            "Empty DNS answer from $server for ID ${redirect.upstreamId}; waiting for another server"
                        }
                        if (redirect.bestNonTerminalResponseRank == 2 &&
                            !redirect.emptyAnswerGraceStarted
                        ) {
                            redirect.emptyAnswerGraceStarted = true
                            awaitEmptyAnswerGrace = true
                        }
                    } else {
                        // With no servers left, the best empty answer is delivered. If a plain
                        // fallback is still awaited, it is delivered only when it ranks 2;
                        // otherwise the request settles as a failure.
                        pendingResponse = redirect.bestNonTerminalResponseData
                            ?.copyOf()
                        responseSource = redirect.bestNonTerminalResponseSource
                        if (
                            pendingResponse != null &&
                            (!redirect.awaitsPlainFallback ||
                                redirect.bestNonTerminalResponseRank >= 2)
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
                dispatchAfter(redirectQueue, EMPTY_ANSWER_GRACE_MILLIS) {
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
        useSysLib = nextEffective.useSysLib
        // TLS and QUIC sessions are reset only when an override is or was active and the effective
        // DoT or DoQ list differs.
        val effectiveEncryptedChanged = (config.overrideActive ||
            previousEffective.overrideActive) &&
            (previousEffective.dotServices != nextEffective.dotServices ||
                previousEffective.doqServices != nextEffective.doqServices)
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
                    previousConfig.directPool != config.directPool ||
                    previousConfig.proxyPool != config.proxyPool ||
                    previousConfig.fallbackPool != config.fallbackPool
        if (endpointsChanged) {
            // The upstream set changed: drop the failure memory and health scores.
            forgetFailedLookups()
            synchronized(redirectLock) {
                upstreamHealth.clear()
            }
        }
    }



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
        val newRules = hosts.mapNotNull { it.setRule }
        // Only touch the rule table when the per-host rule set is or was active.
        val shouldPublishRules = newRules.isNotEmpty() || hostRuleSetRegistered
        hostRuleSetRegistered = newRules.isNotEmpty()
        if (!shouldPublishRules) return
        // The rule table is updated on the host-set queue, not on the caller's thread.
        hostSetQueue.dispatch {
            KLRuleManager.setHostRuleSetRules(newRules)
        }
    }

    private fun purgeAllRecords() = synchronized(recordLock) {
        records.clear()
        ipDomains.clear()
        blockedAnswerUntil.clear()

        KLLogNotify { "[DNS Manager] Did clear all DNS records." }
        // Pushes the now-empty record set so listeners drop their copies.
        pushDNSRecordLocked()
    }

    /** Caller must hold [recordLock]. */
    private fun pushDNSRecordLocked() {
        // The map is built while the caller holds the lock, so the notification and the callback
        // both see the same set of records.
        val cache = mutableMapOf<String, Any>()
        for ((domain, record) in records) {
            cache[domain] = record.copy().toCOMDictionary()
        }

        KLLogDeveloper { "[DNS Manager] Sending DNS records to UI Delegate: $cache" }
        KLNotificationCenter.post("klDNSRecordUpdate", mapOf("records" to cache))

        // onRecordsUpdated is read when the block runs on the queue, not when the push starts.
        localRspQueue.dispatch { onRecordsUpdated?.invoke(cache) }
    }

    /** Answers from the record cache or the blocked-answer list; returns true when [complete] was called. */
    private fun answerFromCache(
        type: KLDNSRecordType,
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        blockType: KLDNSRecordType,
        name: String,
    ): Boolean {
        val record = getRecord(name)
        val ips = record?.returnIPsWith(type, true) ?: emptyList()
        // Only a non-empty address list counts as an answer. A record with no usable addresses
        // falls through to the blocked check.
        if (ips.isNotEmpty()) {
            complete(true, true, ips) { domain ->
                if (domain != null) {
                    updateDomain(name, domain)
                }
            }
            return true
        }
        if (record != null) {
            KLLogWarning { "[DNS Manager] Record for $name has no usable addresses: $record" }
        }
        if (isBlockedAnswer(name, blockType)) {
            KLLogDeveloper { "[DNS Manager] Answer for $name is blocked." }
            // A blocked answer is reported as handled but not succeeded.
            complete(false, true, emptyList(), null)
            return true
        }
        // false tells the caller to start a real lookup.
        return false
    }

    private fun startLocalLookup(
        domain: String,
        fallbackName: String,
        checkedName: String?,
        answerFromCache: (String) -> Boolean,
        type: KLDNSRecordType,
        role: KLDNSUpstreamRole,
        qtype: Int,
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        networkGeneration: Int,
    ) {
        val question = KLDNSQuestion(domain)
        question.qtype = qtype
        val result = runDNSScriptForQuestion(question)
        // This is true only when the script ran, reported Modified and returned a result.
        val scriptModified = result.executed && result.action == KLSJSDoneAction.Modified && result.result != null
        // When the script gives no outcome, the lookup uses fallbackName instead of domain.
        val host = if (scriptOutcomeFrom(result, question) == null) fallbackName else domain
        // The cache is not checked again for a name the caller has already checked.
        if (host != checkedName && answerFromCache(host)) {
            return
        }
        if (host != domain) {
            KLLogDeveloper { "[DNS Manager] Resolving $domain as $host" }
        }
        KLLogVerbose { "[DNS Manager] Looking up $host" }
        val requestNum = nextLocalRequestNum()
        val dnsObjects = ArrayList<KLDNSObject>()
        if (type != KLDNSRecordType.IPv6) {
            dnsObjects.add(KLDNSObject(host))
        }
        // For All, AAAA is added only when IPv6 is enabled. IPv6 asks for AAAA only.
        if (type == KLDNSRecordType.IPv6 || type == KLDNSRecordType.All && isIPv6Enable) {
            dnsObjects.add(KLDNSObject(host, true))
        }
        // Script-modified answers are never shared with other callers.
        val joinKey = if (!scriptModified) "$host|${type.name}|${role.name}" else null
        val joinedBlocks = ArrayList<(Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit>()
        val request = KLLocalDNSRequest(
            host,
            dnsObjects,
            KLTimerManager.time,
            requestNum,
            type,
            { succeeded, handled, ips, update ->
                completeWithJoinedCallers(complete, joinedBlocks, host, succeeded, handled, ips, update)
            },
            role = role,
            scriptRun = result,
            joinedBlocks = joinedBlocks,
        )
        localBlockQueue.dispatch { enqueueLocalLookup(networkGeneration, complete, joinKey, request, requestNum, host) }
    }

    private fun completeWithJoinedCallers(
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        joinedBlocks: List<(Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit>,
        host: String,
        succeeded: Boolean,
        handled: Boolean,
        ips: List<String>,
        update: ((String?) -> Unit)?,
    ) {
        // The finally block makes sure joined callers are still answered when the first caller's
        // completion throws.
        try {
            complete(succeeded, handled, ips, update)
        } finally {
            // Copy the joined callers under their lock, then call them outside it, so a caller
            // that joins late cannot change the list while it is being walked.
            val callers = synchronized(joinedBlocks) { joinedBlocks.toList() }
            for (caller in callers) {
                // Each joined caller's error is caught and logged, so one failing caller does not
                // stop the rest.
                val error = runCatching { caller(succeeded, handled, ips, update) }.exceptionOrNull()
                if (error != null) {
                    KLLogWarning { "[DNS Manager] Joined caller for $host failed: $error" }
                }
            }
        }
    }

    private fun enqueueLocalLookup(
        networkGeneration: Int,
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        joinKey: String?,
        request: KLLocalDNSRequest,
        requestNum: Int,
        host: String,
    ) {
        if (!isNetworkGenerationAdmitted(networkGeneration)) {
            complete(false, false, emptyList(), null)
            return
        }
        if (joinKey != null) {
            val memo = failedLookups[joinKey]
            // A recent failure for this key answers with a failure until memo.until passes.
            // Script-modified lookups have no key, so this never applies to them.
            if (memo != null && memo.until > KLTimerManager.time) {
                KLLogDeveloper { "[DNS Manager] Lookup of $host failed recently, skip." }
                localRspQueue.dispatch { complete(false, false, emptyList(), null) }
                return
            }
            val pending = joinableLookups[joinKey]
            // A pending lookup is shared only when it comes from the same network generation.
            if (pending != null && pending.networkGeneration == request.networkGeneration) {
                val joined = synchronized(pending.joinedBlocks) {
                    // Once MAXIMUM_JOINED_CALLERS_PER_LOOKUP callers are waiting, a new caller
                    // fails at once.
                    if (pending.joinedBlocks.size >= MAXIMUM_JOINED_CALLERS_PER_LOOKUP) {
                        false
                    } else {
                        pending.joinedBlocks.add(complete)
                        true
                    }
                }
                if (!joined) {
                    KLLogWarning { "[DNS Manager] Too many callers waiting for $host." }
                    localRspQueue.dispatch { complete(false, false, emptyList(), null) }
                }
                return
            }
        }
        if (!admitLocalRequestLocked("$KLDNSLOCALBLOCKMARK:$requestNum", request)) {
            complete(false, false, emptyList(), null)
            return
        }
        // The join key is registered only after admission succeeds, so a rejected request never
        // leaves a pending entry behind.
        if (joinKey != null) {
            request.joinKey = joinKey
            joinableLookups[joinKey] = request
        }
        localRspQueue.dispatch {
            // Every DNS object in the request is sent under the same requestNum.
            for (dnsObject in request.dnsObjects) {
                queryDNSRequest(dnsObject, KLDNSLOCALBLOCKMARK, requestNum, false)
            }
        }
    }

    private fun startRawLookup(
        data: ByteArray,
        fromHost: String,
        port: Int,
        complete: (ByteArray) -> Unit,
        networkGeneration: Int,
    ) {
        KLLogVerbose { "[DNS Manager] DNS request data from $fromHost:$port" }
        val requestNum = nextLocalRequestNum()
        val dnsObject = parseDNSObject(data, "request from $fromHost:$port")
        // Data that cannot be parsed gets a format-error reply built from the original bytes.
        if (dnsObject == null) {
            complete(dnsFormatErrorResponse(data))
            return
        }
        val request = KLLocalDNSRequest(
            "$fromHost:$port",
            mutableListOf(dnsObject),
            KLTimerManager.time,
            requestNum,
            dataBlock = complete,
        )
        localBlockQueue.dispatch { enqueueRawLookup(networkGeneration, complete, data, requestNum, request) }
    }

    private fun enqueueRawLookup(
        networkGeneration: Int,
        complete: (ByteArray) -> Unit,
        data: ByteArray,
        requestNum: Int,
        request: KLLocalDNSRequest,
    ) {
        // A request from an older network generation gets a failure reply and is not queued.
        if (!isNetworkGenerationAdmitted(networkGeneration)) {
            complete(dnsFailureResponse(data))
            return
        }
        if (!admitLocalRequestLocked("$KLDNSLOCALDATABLOCKMARK:$requestNum", request)) {
            complete(dnsFailureResponse(data))
            return
        }
        localRspQueue.dispatch { queryDNSRequestData(data, KLDNSLOCALDATABLOCKMARK, requestNum) }
    }

    /**
     * DNS query 入口 : 会把 question.qname 改成 lowercase
     */
    private fun queryDNSRequest(dnsObject : KLDNSObject , mark : String, from : Int, useCache : Boolean,
                        errorResponse : Boolean = false, upstreamRoles : KLDNSUpstreamRole? = null,
                        sharedScriptRun: ScriptExecutionResult? = null,
                        synthCooldown: Boolean = false, poolFallback: Boolean = false
    ) {
        // 1. 获取 DNSQuestion, 没有得到就不处理
        val query = dnsObject.questions.firstOrNull()
        if (query == null) {
            KLLogWarning {
                "DNS Request 不包含任何 DNS 请求"
            }
            return
        }

        query.qname = query.qname.lowercase()

        // 重新解析请求数据, 解析失败就使用原始对象
        val requestData = dnsObject.toData().copyOf()
        val dataLength = requestData.size
        // A DNS header alone is 12 bytes, and 65535 is the most a DNS message length can express.
        // Anything outside that range is dropped without any reply.
        if (dataLength < 12 || dataLength >= 65536) {
            return
        }
        // The parser gets its own copy, so nothing it does to its buffer can reach requestData,
        // which is kept as originalData in the redirect.
        val filteredData = requestData.copyOf()
        val requestObject = parseDNSObject(filteredData, "query for " + query.qname) ?: dnsObject
        val requestQuestion = requestObject.questions.firstOrNull()
        // echoName falls back to the reparsed qname before the next step overwrites it, so the
        // name spelling from the request bytes is kept for the reply.
        val echoName = requestQuestion?.let { it.echoName ?: it.qname }

        // When reparsing succeeded, its question is given the lowercased name, so every later step
        // sees the same name as query.
        if (requestQuestion != null && requestObject !== dnsObject) {
            requestQuestion.qname = query.qname
        }

        val isLocalBlockDNS = mark == KLDNSLOCALBLOCKMARK
        var markedRole = KLDNSUpstreamRole.Primary
        var markedTimeout = 0
        // 本地 BLOCK 请求需要取回之前标记的 role 和超时次数
        val requestKey = if (isLocalBlockDNS || mark == KLDNSLOCALDATABLOCKMARK) {
            "$mark:$from"
        } else {
            null
        }

        // 本地 BLOCK 请求从 localBlockQueue 取回网络代数, 否则使用当前网络代数
        val connectIdentifier = if (requestKey != null) {
            // With no pending entry for this key, the request is dropped entirely and no reply is
            // sent.
            this.localBlockQueue.sync {
                val pending = localDNSBlocks[requestKey] ?: return@sync null
                markedRole = pending.role
                markedTimeout = pending.tryCnt
                pending.networkGeneration
            } ?: return
        } else {
            this.currentNetworkGeneration()
        }

        // Role precedence runs from weakest to strongest: Primary, then a direct binding (skipped
        // for block requests), then ProxyServer for policy server hosts, then an explicit
        // upstreamRoles. The timeout fallbacks below apply only when no explicit role was given.
        var forcedRole : KLDNSUpstreamRole = if (isLocalBlockDNS) markedRole else KLDNSUpstreamRole.Primary
        // 优先级 upstreamRoles > Policy server > domain bind > system
        if (!isLocalBlockDNS &&  this.dnsConfig.directPool != null && this.domainIsDirectBound(query.qname)) {
            forcedRole = KLDNSUpstreamRole.Direct
        }
        if (forcedRole != KLDNSUpstreamRole.ProxyServer
            && roleHasDedicatedPool(KLDNSUpstreamRole.ProxyServer)
            && KLPolicyManager.isPolicyServerHost(query.qname)) {
            forcedRole = KLDNSUpstreamRole.ProxyServer
        }
        // A role with a dedicated pool that timed out before falls back to Primary. Primary itself
        // falls back to the fallback pool, but only when one is configured.
        if (upstreamRoles != null) {
            forcedRole = upstreamRoles
        } else if (errorResponse
            && markedTimeout > 0
            && roleHasDedicatedPool(forcedRole)) {
            KLLogInfo {
                "DNS query for ${query.qname} timed out before via $forcedRole; retrying via the system DNS instead"
            }
            // 如果是 Proxy 或 directBound, 但是超时, 需要 fallback 到 system default
            forcedRole = KLDNSUpstreamRole.Primary
        } else if (errorResponse
            && markedTimeout > 0
            && forcedRole == KLDNSUpstreamRole.Primary
            // fallback dns server pool
            && this.dnsConfig.fallbackPool != null) {
            KLLogInfo {
                "DNS query for ${query.qname} timed out on the system DNS; retrying via the configured fallback server.."
            }

            forcedRole = KLDNSUpstreamRole.Fallback
        }

        val redirect = KLLocalRedirect(
            host = mark,
            port = from,
            question = query,
            id = requestObject.id.copyOf(),
            originalRequestData = requestData,
            networkGeneration = connectIdentifier,
            role = forcedRole,
        )
        query.echoName = echoName
        redirect.poolFallbackIssued = poolFallback

        // 3. 本地不支持 IPv6 就直接返回 : 除非是 KLDNSLOCALBLOCKMARK 本地 BLOCK 请求
        if (!isIPv6Enable && query.qtype == 28) {
            if (mark != KLDNSLOCALBLOCKMARK) {
                this.redirectQueue.dispatch { this.sendEmptyLocalResponse(redirect) }
                return
            }
        }

        // 4. 不允许 SVCB 或 HTTPS 请求时直接返回
        if (!allowDNSSVCB && (query.qtype == 64 || query.qtype == 65)) {
            if (!isLocalBlockDNS) {
                KLLogDeveloper {
                    "SVCB/HTTPS query refused for ${query.qname}; allowDNSSVCB is off"
                }
                this.redirectQueue.dispatch { this.sendEmptyLocalResponse(redirect) }
                return
            }
        }

        // 5. 域名是 http(s) URL 的请求不做解析, 直接返回
        if (query.qname.startsWith("https://")
            || query.qname.startsWith("http://")) {
            KLLogInfo {
                "DNS 请求的域名是 URL, 不做解析"
            }
            // URL-shaped names are answered NXDOMAIN.
            this.redirectQueue.dispatch { this.sendEmptyNXDOMAIN(redirect) }
            return
        }

        // 6. IPv6 退化时, 已有 IPv4 记录的 AAAA 请求不返回数据 : BLOCK 请求("KLDNSLOCALBLOCKMARK") 和 不返回响应数据的请求("KLDNSNORETURNMARK")除外
        if (query.qtype == 28
            && mark != KLDNSLOCALBLOCKMARK
            && mark != KLDNSNORETURNMARK) {
            if (KLAddressFamilyHealth.ipv6Degraded) {
                // Names answered with fake IPs are never withheld here. Only names with a cached
                // IPv4 record are.
                if (!answersWithFakeIP(query.qname) && this.recordHoldsIPv4(query.qname)) {
                    KLLogDeveloper {
                        "IPv6 교차 해석으로 판단됨: ${query.qname}"
                    }
                    KLAddressFamilyHealth.noteAAAAAnswerWithheld()
                    this.redirectQueue.dispatch { this.sendEmptyLocalResponse(redirect) }
                    return
                }
            }

        }

        // 7. 查找本地是否已经持有对应的 DNSRecord, 有的话就立刻返回, useCache 是能否使用本地缓存(如果这次请求是因为不想使用缓存重新请求的, useCache 就会变成 false)
        if (!noCache
            && useCache
            && mark != KLDNSNORETURNMARK
            && mark != KLDNSLOCALBLOCKMARK
            && (query.qtype == 1 || query.qtype == 28)) {
            val dnsRecord: KLDNSRecord? = this.getRecord(query.qname)
            if (dnsRecord != null) {
                // NXDOMAIN 返回
                if (dnsRecord.nxdomain) {
                    KLLogVerbose {
                        "DNS NXDOMAIN return for ${query.qname}"
                    }
                    val expire = dnsRecord.nxdomainExpire
                    // Remaining lifetime in whole seconds. For example, an expiry 30500 ms from
                    // now gives 30.
                    val remaining = ((expire?.time ?: 0L) - System.currentTimeMillis()) / 1000L
                    this.redirectQueue.dispatch { this.sendCachedNXDOMAIN(
                        redirect , dnsRecord , remaining
                    ) }
                    return
                }

                val recordType = if (query.qtype == 28) {
                    KLDNSRecordType.IPv6
                } else {
                    KLDNSRecordType.IPv4
                }
                
                // 获取缓存结果 : 如果 answer 不为空就直接返回
                val answer = dnsRecord.returnIPsWith(recordType)
                if (answer.isNotEmpty()) {
                    KLLogVerbose {
                        "for ${query.qname}"
                    }
                    this.redirectQueue.dispatch { this.sendCachedLocalResponse(redirect, answer, dnsRecord) }
                    return
                }

                // 获取当前请求记录可以再次请求的过期时间
                val rehardline = if (query.qtype == 28) {
                    dnsRecord.noIPv6Until
                } else {
                    dnsRecord.noIPv4Until
                }
                // The "no address until" window suppresses a new lookup only while the record
                // still holds some IPs.
                if (rehardline != null && rehardline.time > System.currentTimeMillis() && dnsRecord.ips.isNotEmpty()) {
                    KLLogVerbose {
                        "我不需要返回 DNS 数据: ${query.qname}"
                    }
                    this.redirectQueue.dispatch { this.sendEmptyLocalResponse(redirect) }
                    return
                }
            }
        }

        // 8. Fake DNS mapping 返回
        if (this.fakeIPForDNSRequest
            && mark != KLDNSLOCALBLOCKMARK
            && mark != KLDNSNORETURNMARK) {
            // Proxy mode always answers with a fake IP. Rule mode does so only for domains that
            // need no real resolution, and other modes never do.
            var syntheticResponse = when (KLPolicyManager.outboundMode) {
                KLOutboundMode.Proxy -> true
                KLOutboundMode.Rule -> !KLRuleManager.domainNeedResolve(query.qname)
                else -> false
            }

            if (syntheticResponse && alwaysRealIPs.isNotEmpty()) {
                // Regex.matches needs the whole name to match, so a pattern matching only part of
                // the name does not disable the fake answer.
                alwaysRealIPs.forEach { pattern ->
                    if (pattern.matches(query.qname)) {
                        syntheticResponse = false
                    }
                }
            }

            if (syntheticResponse) {
                val fakeResponse = KLFakeDNSManager.fakeDNSRecordForDNSRequest(requestObject.toData())
                // Without a fake record, the request continues on to scripts and upstream servers.
                if (fakeResponse != null) {
                    KLLogVerbose {
                        "DNS request for ${query.qname} returns fake IP"
                    }
                    this.redirectQueue.dispatch { this.forwardToRedirect(fakeResponse, redirect) }
                    return
                }
            }
        }

        // 9. Running script
        val scriptRun = this.dnsScriptRunFor(query, requestKey, sharedScriptRun)
        redirect.scriptRun = scriptRun
        val answers = this.scriptOutcomeFrom(scriptRun, query)
        when (answers) {
            is DNSScriptOutcome.Answer -> {
                KLLogDeveloper {
                    "DNS query for ${query.qname} resolved by script to: $answers"
                }
                this.cacheRecord(query.qname, answers.addresses, answers.ttl, KLDNSFROMSCRIPT, null)
                this.redirectQueue.dispatch { this.sendScriptAnswer(redirect, answers) }
                return
            }
            is DNSScriptOutcome.Servers -> {
                KLLogDeveloper {
                    "Script routes $answers for DNS query ${query.qname}"
                }
                redirect.scriptRouted = true
                // Only requests without an explicit role count as pre-scripted.
                val preScripted = upstreamRoles == null
                val task = { this.queryScriptServers(answers, requestObject, redirect, mark, from, query) }
                this.dispatchActivatedRedirect(redirect, requestObject, preScripted, task)
                return
            }
            null -> {}

        }

        // 10. 非 Primary 的 role 打印使用的服务池
        val requestPool = this.poolForRole(forcedRole)
        if (forcedRole != KLDNSUpstreamRole.Primary) {
            KLLogDeveloper {
                "DNS request for ${query.qname} uses $forcedRole IP pool"
            }
        }

        // 11. 检查 DNS 规则是否为当前请求指定了上游服务器
        val task = mutableListOf<() -> Unit>()
        var needUseResolveServer = false

        // Every matching rule adds a task, not just the first match, and the tasks run in rule
        // order.
        for (rule in rules) {

            // 12. 这里对 Script 直接跳过处理
            if (rule.type == KLHostType.Script){
                continue
            }

            // 13. 这里必须是一个匹配的 DNS 规则
            if (!rule.canHandle(query.qname, query.qtype)) {
                continue
            }

            needUseResolveServer = true
            if (rule.serverEntries.isNotEmpty()) {
                task.add { this.queryHostServers(rule, requestObject, redirect, mark, from, query) }
                continue
            }
            
            when (rule.type) {
                KLHostType.DNSServer -> {
                    task.add { this.queryHostDNS(rule , requestObject , redirect , query , mark , from) }
                }

                KLHostType.DoHService -> {
                    task.add { this.queryHostDoH(rule , query , redirect , requestObject , mark , from) }
                }

                KLHostType.DoTService -> {
                    task.add { this.queryHostDoT(rule , query , redirect , requestObject) }
                }

                KLHostType.DoQService -> {
                    task.add { this.queryHostDoQ(rule , query , redirect , requestObject) }
                }

                KLHostType.DoH3Service -> {
                    task.add { this.queryHostDoH3(rule , query , redirect , requestObject , mark , from) }
                }

                else -> {
                    // A matching rule that names no upstream is answered locally. Tasks already
                    // collected from earlier rules are still handed on first.
                    this.flushPendingDispatches(task , redirect , requestObject , upstreamRoles)
                    this.sendLocalResponse(redirect , rule)
                    return
                }
            }
        }

        // 14. 上游 DNS 请求
        this.flushPendingDispatches(task , redirect , requestObject , upstreamRoles)

        // 15. 如果需要使用 DNS 服务器处理请求, 那么就不再向下执行
        if (needUseResolveServer) {
            return
        }

        // 16. 另一地址族有映射记录时直接返回
        val mappedRecords = this.mappingOfOtherFamily(query.qname , query.qtype)
        if (mappedRecords != null) {
            this.sendLocalResponse(redirect , mappedRecords)
            return
        }

        // 17. 检查是否有可用网络
        val networkAvailableV4 = KLSystemNetwork.ipv4Available()
        val networkAvailableV6 = KLSystemNetwork.ipv6Available()

        // IPv6 servers count only when IPv6 is enabled and an IPv6 network is available. For
        // example, 2 IPv4 and 2 IPv6 servers with no IPv6 network gives 2.
        val upstreamServerCount = (if (networkAvailableV4) requestPool.ipv4Servers.size else 0) + if (isIPv6Enable && networkAvailableV6) requestPool.ipv6Servers.size else 0
        val isAddressQuery = query.qtype == 1
                || query.qtype == 28
        val useIPv6 = isIPv6Enable && networkAvailableV6
        val attemptLimit = this.upstreamAttemptLimitForSnapshot(requestPool, networkAvailableV4, useIPv6, !errorResponse, isAddressQuery)
        // This is a full match, so "printer.local" qualifies but "local" does not. The same branch
        // also covers the case where the pool has no usable server of any kind.
        if (Pattern.compile(".*\\.local").matcher(query.qname).matches()
            || query.qname.lowercase(Locale.ROOT).equals("localhost")
            || (upstreamServerCount == 0
                    && requestPool.tcpServices.isEmpty()
                    && requestPool.dotServices.isEmpty()
                    && requestPool.dohServices.isEmpty()
                    && requestPool.doh3Services.isEmpty()
                    && requestPool.doqServices.isEmpty()
                    && requestPool.proxiedServers.isEmpty())) {
            // On an error-driven retry these names get no reply at all.
            if (errorResponse) {
                KLLogWarning {
                    "Retried ${query.qname} with real nameserver on error response"
                }
                return
            }
            // A and AAAA queries go to the system resolver with a single attempt. Other types fall
            // through to the pool query below.
            if (query.qtype == 1 || query.qtype == 28) {
                redirect.upstreamAttemptLimit = 1
                val task = { this.querySystemLibrary(redirect , requestObject , mark , from) }
                this.dispatchActivatedRedirect(redirect, requestObject, if (upstreamRoles == null) true else false, task)
                return
            }
        }

        // 18. 没有定义 bind domain, 就直接使用本地 DNS 服务进行请求
        KLLogVerbose {
            "${query.qname} will redirect to ${query.qname}"
        }

        redirect.upstreamAttemptLimit = attemptLimit

        val requestTask = { this.queryConfiguredUpstreams(
            requestPool,
            synthCooldown,
            query,
            redirect,
            networkAvailableV6,
            requestObject,
            networkAvailableV4,
            errorResponse,
            mark,
            from,
        )
        }
        this.dispatchActivatedRedirect(redirect, requestObject, if (upstreamRoles == null) true else false, requestTask)
    }

    /**
     * An upstream answer read by one of the transport services. The source token is rebuilt from
     * the service that read it, and the timeout entry from the message ID.
     */
    private fun queryDNSResponseData(
        data: ByteArray,
        fromHost: String,
        port: Int,
        service: KLDNSServerInterface,
        peerName: String? = null,
        routeKey: String? = null,
    ) {
        if (data.size < 12) return
        val transport = when (service) {
            tlsServer -> KLDNSUpstreamTransport.DoT
            quicServer -> KLDNSUpstreamTransport.DoQ
            else -> KLDNSUpstreamTransport.UDP
        }
        val server = routedSourceToken(serverToken(transport, fromHost, port, peerName), routeKey)
        val id = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        processUpstreamResponseData(data, server, timeoutKey(server, id))
    }

    /** A closed upstream connection fails every attempt still waiting on it. */
    private fun closeUpstreamRequests(transport: KLDNSUpstreamTransport, host: String, port: Int, peerName: String?) {
        val closed = synchronized(redirectLock) {
            requestTimeout.entries.filter { (_, entry) ->
                val entryTransport = if (entry.transport == KLDNSUpstreamTransport.UDP) entry.transport else KLDNSUpstreamTransport.DoT
                entryTransport == (if (transport == KLDNSUpstreamTransport.UDP) transport else KLDNSUpstreamTransport.DoT) &&
                    entry.host.equals(host, ignoreCase = true) && entry.port == port &&
                    (peerName == null || entry.peerName == null || entry.peerName.equals(peerName, ignoreCase = true))
            }.map { it.key to it.value }
        }
        for ((key, entry) in closed) {
            KLLogDeveloper { "DNS upstream ${entry.source} closed before answering ${entry.redirect.question.qname}" }
            upstreamFailed(entry.source, entry.redirect, key)
        }
    }

    /** Fails upstream attempts that outlived the timeout and runs the local retry schedule. */
    private fun expireTimedOutRedirects(now: Float) {
        localBlockQueue.dispatch { checkLocalRequestsLocked(now) }
        val expired = synchronized(redirectLock) {
            requestTimeout.entries.filter { now - it.value.startTime >= UPSTREAM_TIMEOUT_SECONDS }
                .map { it.key to it.value }
        }
        for ((key, entry) in expired) {
            val misspelled = entry.source in entry.redirect.spellingMismatchServers
            KLLogInfo {
                "DNS upstream ${entry.source} for ${entry.redirect.question.qname}(${entry.redirect.question.qtype}) timed out" +
                    if (misspelled) " (it answered with the name spelled otherwise than asked; not counted against it)" else ""
            }
            val host = entry.host
            if (entry.transport == KLDNSUpstreamTransport.UDP && host != null) {
                udpServer.upstreamTimedOut(host, entry.port)
            }
            if (misspelled) settleFailure(entry.redirect, entry.source, key) else upstreamFailed(entry.source, entry.redirect, key)
        }
    }

    /** A query message from a client, or from a raw local lookup under its marker and number. */
    private fun queryDNSRequestData(data: ByteArray, host: String, port: Int) {
        KLLogVerbose { "Receive DNS Request from $host:$port" }
        val dnsObject = parseDNSObject(data, "$host:$port") ?: run {
            sendData(dnsFormatErrorResponse(data), host, port)
            return
        }
        if (dnsObject.questions.isEmpty()) {
            KLLogWarning { "Receive bad DNS request - Zero Question" }
            return
        }
        queryDNSRequest(dnsObject, host, port, true)
    }

    private fun parseDNSObject(data: ByteArray, source: String): KLDNSObject? =
        try {
            KLDNSObject(data)
        } catch (e: Exception) {
            KLLogWarning { "Receive bad DNS packet from $source: $e" }
            null
        }

    private fun nextLocalRequestNum(): Int = localRequestNumber.incrementAndGet()

    // The TTL of local answers as the four big-endian bytes of a resource record.
    private fun localAnswerTTLBytes(): ByteArray = byteArrayOf(
        (LOCAL_ANSWER_TTL ushr 24).toByte(),
        (LOCAL_ANSWER_TTL ushr 16).toByte(),
        (LOCAL_ANSWER_TTL ushr 8).toByte(),
        LOCAL_ANSWER_TTL.toByte(),
    )

    // "host:port", with brackets around an IPv6 host; port 0 leaves the host alone.
    private fun plainEndpointString(host: String, port: Int): String = when {
        port <= 0 -> host
        KLUtils.isIPv6(host) -> "[$host]:$port"
        else -> "$host:$port"
    }

    // Evicts the oldest records until one more fits under cacheSize.
    private fun makeRoomForOneRecordLocked() {
        while (records.isNotEmpty() && records.size >= cacheSize) {
            val oldest = records.keys.first()
            records.remove(oldest)
            removeReverseRecords(oldest)
        }
    }

    // The negative-caching TTL of an SOA answer: the lower of its own TTL and its minimum field.
    private fun negativeTTLOfSOA(soa: KLDNSAnswer): Int = minOf(soa.ttl, soa.soaMinimum ?: soa.ttl).coerceAtLeast(0)

    // Answers from a hosts mapping teach the reverse map, so connections to them show the name.
    private fun learnAddressesOfMapping(domain: String, host: KLHost, qtype: Int) {
        val addresses = when (qtype) {
            1 -> host.addressesOfFamily(false)
            28 -> host.addressesOfFamily(true)
            else -> host.addressesOfFamily(false) + host.addressesOfFamily(true)
        }.filter { teachesReverseName(it) }
        updateReverseRecords(domain.lowercase(), addresses)
    }

    // A static mapping that holds only the other address family still answers the name here.
    private fun mappingOfOtherFamily(domain: String, qtype: Int): KLHost? {
        if (qtype != 1 && qtype != 28) return null
        val otherType = if (qtype == 1) 28 else 1
        return rules.firstOrNull {
            isStaticMapping(it) && it.type == KLHostType.Normal && it.canHandle(domain, otherType)
        }
    }

    private fun poolForRole(role: KLDNSUpstreamRole): KLDNSConfig {
        val config = effectiveConfig
        return when (role) {
            KLDNSUpstreamRole.Direct -> config.directPool
            KLDNSUpstreamRole.ProxyServer -> config.proxyPool
            KLDNSUpstreamRole.Fallback -> config.fallbackPool
            else -> null
        } ?: config
    }

    private fun noteRefusedByLocalBudget(redirect: KLLocalRedirect) {
        localBlockQueue.dispatch { localDNSBlocks["${redirect.host}:${redirect.port}"]?.refusedByLocalBudget = true }
    }

    private fun noteRefusedOffline(redirect: KLLocalRedirect) {
        localBlockQueue.dispatch { localDNSBlocks["${redirect.host}:${redirect.port}"]?.refusedOffline = true }
    }

    private fun refreshSystemDNSCache() {
        systemDNSCache = normalizedResolverServices(readSystemDNSServers())
    }

    /** The network identity changed: cached answers are looked up again before they are trusted. */
    private fun networkIdentityChanged(identity: KLNetworkIdentity?) {
        if (identity == null || identity.kind == KLNetworkIdentityKind.Unknown) return
        val changed = synchronized(recordsNetworkLock) {
            val known = recordsNetworkKind != KLNetworkIdentityKind.Unknown
            val same = recordsNetworkKind == identity.kind && recordsNetworkRouter == (identity.routerIP ?: "") &&
                recordsNetworkSSID == (identity.SSID ?: "")
            recordsNetworkKind = identity.kind
            recordsNetworkRouter = identity.routerIP ?: ""
            recordsNetworkSSID = identity.SSID ?: ""
            known && !same
        }
        if (!changed) return
        KLLogInfo { "DNS: the network changed, cached answers are looked up again before they are trusted" }
        expireRecords()
        forgetFailedLookups()
    }

    private fun failureMemoryLocked(domain: String, type: KLDNSRecordType, role: KLDNSUpstreamRole): Pair<Float, Int> =
        failureMemoryLookup(domain, type, role) ?: Pair(0f, 0)

    /** Sends a query to a plain UDP upstream; the redirect is found by the query's ID. */
    private fun queryDNSWithUDPServer(dnsObject: KLDNSObject, host: String, port: Int = 53) {
        val redirect = activeRedirectFor(dnsObject.idNum()) ?: return
        val token = udpServerToken(host, port)
        trackTimeout(redirect, token, KLDNSUpstreamTransport.UDP, host, port) ?: return
        // A server that answered FORMERR to the client subnet option is asked without it.
        val data = if (ecsEnabled && token in redirect.ecsDroppedSources) {
            dnsObject.toDataWithoutClientSubnet()
        } else {
            applyEDNSClientSubnet(dnsObject)
            if (ecsEnabled && dnsObject.carriesClientSubnet()) redirect.ecsCarriedSources.add(token)
            dnsObject.toData()
        }
        redirect.sentName = dnsObject.questions.firstOrNull()?.let { question ->
            runCatching { KLDNSObject(data).questions.firstOrNull()?.qname }.getOrNull() ?: question.qname
        }
        KLLogVerbose { "Send DNS Request to server $host:$port for ${redirect.question.qname}(${redirect.question.qtype})" }
        udpServer.sendData(data, host, port)
    }

    /** Sends a query to a plain DNS-over-TCP upstream ("tcp://host:port"); false when it could not. */
    private fun queryDNSWithTCPService(dnsObject: KLDNSObject, service: String, redirect: KLLocalRedirect): Boolean {
        val options = parseUpstreamEntry(service)
        val entry = if (options.entry.lowercase().startsWith("tcp://")) options.entry.substring(6) else options.entry
        val (host, port) = splitPlainEndpoint(entry) ?: return false
        if (options.viaProxy) return queryProxiedPlainServerEntry(service, dnsObject, redirect)
        val token = serverToken(KLDNSUpstreamTransport.DoT, host, port)
        if (!admitUpstreamAttempt(redirect, token)) return false
        if (trackTimeout(redirect, token, KLDNSUpstreamTransport.DoT, host, port, host) == null) {
            releaseUpstreamAttempt(redirect, token)
            return false
        }
        val data = wireQueryDataForRedirect(redirect, dnsObject) ?: run {
            upstreamFailed(token, redirect, timeoutKey(token, redirect.upstreamId))
            return false
        }
        KLLogVerbose { "[TCP]Send DNS Request to server $host:$port for ${redirect.question.qname}(${redirect.question.qtype})" }
        tlsServer.sendData(data, host, port, host, enableTLS = false)
        return true
    }

    /** Sends a query to a DoT upstream, through its policy route when it has one. */
    private fun queryDNSWithTLSServer(
        dnsObject: KLDNSObject,
        service: String,
        route: KLUpstreamPolicyRoute? = null,
        sourceToken: String,
    ) {
        val redirect = activeRedirectFor(dnsObject.idNum()) ?: return
        val (host, port, serverName) = tlsServiceTarget(service, 853)
        val peerName = serverName.ifBlank { host }
        val skipCertVerify = encryptedDNSSkipCertVerification || parseUpstreamEntry(service).skipCertVerify
        if (route != null) {
            sendDNSOverPolicy(dnsObject, redirect, host, port, peerName, route, sourceToken, true, skipCertVerify)
            return
        }
        trackTimeout(redirect, sourceToken, KLDNSUpstreamTransport.DoT, host, port, peerName) ?: return
        val data = wireQueryDataForRedirect(redirect, dnsObject) ?: run {
            upstreamFailed(sourceToken, redirect, timeoutKey(sourceToken, redirect.upstreamId))
            return
        }
        KLLogVerbose { "[TLS]Send DNS Request to server $service for ${redirect.question.qname}(${redirect.question.qtype})" }
        tlsServer.sendData(data, host, port, peerName, skipCertVerify)
    }

    /** Sends a query to a DoQ upstream, through its policy route when it has one. */
    private fun queryDNSWithQUICServer(
        dnsObject: KLDNSObject,
        service: String,
        route: KLUpstreamPolicyRoute? = null,
        sourceToken: String,
    ) {
        val redirect = activeRedirectFor(dnsObject.idNum()) ?: return
        val (host, port, serverName) = tlsServiceTarget(service, 853)
        val peerName = serverName.ifBlank { host }
        trackTimeout(redirect, sourceToken, KLDNSUpstreamTransport.DoQ, host, port, peerName) ?: return
        val data = wireQueryDataForRedirect(redirect, dnsObject) ?: run {
            upstreamFailed(sourceToken, redirect, timeoutKey(sourceToken, redirect.upstreamId))
            return
        }
        KLLogVerbose {
            "[DoQ${route?.let { " via ${it.routeKey}" } ?: ""}]Send DNS Request to server $service for ${redirect.question.qname}(${redirect.question.qtype})"
        }
        quicServer.sendData(
            data, host, port, peerName,
            skipCertVerify = encryptedDNSSkipCertVerification || parseUpstreamEntry(service).skipCertVerify,
            upstream = route?.factory,
            routeKey = route?.routeKey,
        )
    }

    /**
     * Asks the system resolver. At most 8 lookups run at once and 512 wait; false when the
     * question cannot be added.
     */
    private fun queryDNSWithSystem(dnsObject: KLDNSObject, host: String, port: Int): Boolean {
        val question = dnsObject.questions.firstOrNull() ?: return false
        if (question.qtype != 1 && question.qtype != 28) {
            KLLogWarning { "[SYS]Unsupported query for ${question.qname}(${question.qtype})" }
            return false
        }
        val redirect = activeRedirectFor(dnsObject.idNum()) ?: return false
        val source = systemServerToken()
        val key = trackTimeout(redirect, source, KLDNSUpstreamTransport.System) ?: return false
        val lookup = KLSyslibLookup(redirect, source, key, question, redirect.networkGeneration)
        val startNow = synchronized(redirectLock) {
            if (syslibLookupsOut < SYSLIB_CONCURRENCY) {
                syslibLookupsOut++
                true
            } else if (syslibWaiting.size < SYSLIB_WAITING_LIMIT) {
                lookup.waiting = true
                syslibWaiting.addLast(lookup)
                false
            } else {
                KLLogInfo { "[SYS] 8 lookups are out and 512 waiting; not adding ${KLLogManager.boundedString(question.qname, 253)}(${question.qtype})" }
                removeTimeoutKeyLocked(key, redirect)
                return false
            }
        }
        KLLogVerbose { "[SYS]Send DNS Request for ${question.qname}(${question.qtype}) from $host:$port" }
        if (startNow) startSystemLookup(lookup)
        return true
    }

    /**
     * Asks the DoT, DoQ, DoH and DoH3 upstreams of a pool. DoH names its server by host name, which
     * the system library resolves, so DoH and DoH3 are skipped along with the system library.
     */
    private fun queryEncryptedUpstreams(
        config: KLDNSConfig,
        question: KLDNSQuestion,
        dnsObject: KLDNSObject,
        redirect: KLLocalRedirect,
        skipSystemLibrary: Boolean,
        hostName: String,
        generation: Int,
    ) {
        for (service in config.dotServices) {
            if (!upstreamAcceptsQType(service, question.qtype)) continue
            val (allowed, route) = dotUpstreamRoute(service, question.qname)
            if (!allowed) continue
            val token = routedSourceToken(tlsServerToken(service), route?.routeKey)
            if (admitUpstreamAttempt(redirect, token)) {
                queryDNSWithTLSServer(dnsObject, service, route = route, sourceToken = token)
            }
        }
        for (service in config.doqServices) {
            if (!upstreamAcceptsQType(service, question.qtype)) continue
            val (targetHost, targetPort) = tlsServiceTarget(service, 853)
            val (allowed, route) = udpUpstreamRoute(service, targetHost, targetPort, "DOQ", question.qname)
            if (!allowed) continue
            val token = routedSourceToken(quicServerToken(service), route?.routeKey)
            if (admitUpstreamAttempt(redirect, token)) {
                queryDNSWithQUICServer(dnsObject, service, route = route, sourceToken = token)
            }
        }
        if (skipSystemLibrary) return
        for (service in config.dohServices) {
            if (!upstreamAcceptsQType(service, question.qtype)) continue
            val (allowed, route) = dohUpstreamRoute(service, question.qname)
            if (!allowed) continue
            val token = routedSourceToken(dohServiceToken(service), route?.routeKey)
            if (!admitUpstreamAttempt(redirect, token) || !queryDoH(dnsObject, service, hostName, generation, route, token)) {
                releaseUpstreamAttempt(redirect, token)
            }
        }
        for (service in config.doh3Services) {
            if (!upstreamAcceptsQType(service, question.qtype)) continue
            val target = doh3EntryTarget(service)
            val (allowed, route) = udpUpstreamRoute(service, target?.host, target?.port ?: 0, "DOH3", question.qname)
            if (!allowed) continue
            val token = routedSourceToken(doh3ServiceToken(service), route?.routeKey)
            if (!admitUpstreamAttempt(redirect, token) || !queryDoH3(dnsObject, service, hostName, generation, route, token)) {
                releaseUpstreamAttempt(redirect, token)
            }
        }
    }

    // The ech SvcParam (key 5) of an HTTPS record's RDATA in Base64, or null when it has none.
    private fun parseHTTPSRR(rdata: ByteArray): String? {
        // SvcPriority takes two bytes; the target name after it is never compressed.
        var cursor = 2
        while (cursor < rdata.size) {
            val length = rdata[cursor].toInt() and 0xFF
            cursor += 1 + length
            if (length == 0) break
        }
        while (cursor + 4 <= rdata.size) {
            val key = ((rdata[cursor].toInt() and 0xFF) shl 8) or (rdata[cursor + 1].toInt() and 0xFF)
            val length = ((rdata[cursor + 2].toInt() and 0xFF) shl 8) or (rdata[cursor + 3].toInt() and 0xFF)
            val end = cursor + 4 + length
            if (end > rdata.size) return null
            if (key == 5) return Base64.getEncoder().encodeToString(rdata.copyOfRange(cursor + 4, end))
            cursor = end
        }
        return null
    }

    /** The HTTPS exchange of one DoH request through the route's policy. */
    private fun policyDoHTransport(route: KLUpstreamPolicyRoute): (KLDoHPolicyRequest) -> KLDoHPolicyResponse = { request ->
        KLPolicyDoHRequest(route.factory, request).execute()
    }

    // Reads the stored request for a key; its role and try count are handed back through the refs.
    private fun storedRequestGeneration(
        key: String,
        role: Ref.ObjectRef<KLDNSUpstreamRole?>,
        tryCnt: Ref.IntRef,
    ): Int? {
        // If no request is stored, null is returned and both refs are left unchanged.
        val request = localDNSBlocks[key] ?: return null
        role.element = request.role
        tryCnt.element = request.tryCnt
        return request.networkGeneration
    }

    private fun sendEmptyLocalResponse(redirect: KLLocalRedirect) {
        sendLocalResponse(redirect, emptyList(), KLDNSFROMLOCALRECORD, 0)
    }

    private fun sendEmptyNXDOMAIN(redirect: KLLocalRedirect) {
        sendNXDOMAINResponse(redirect, null, 0)
    }

    private fun sendCachedNXDOMAIN(redirect: KLLocalRedirect, record: KLDNSRecord, remaining: Long) {
        // A remaining TTL of zero or less is sent as 1, so a cached NXDOMAIN never goes out with
        // TTL 0. For example, -5 becomes 1.
        sendNXDOMAINResponse(redirect, record.soaRData, remaining.coerceAtLeast(1L).toInt())
    }

    private fun sendCachedLocalResponse(redirect: KLLocalRedirect, addresses: List<String>, record: KLDNSRecord) {
        sendLocalResponse(redirect, addresses, KLDNSFROMLOCALRECORD, remainingTTL(record))
    }

    private fun forwardToRedirect(data: ByteArray, redirect: KLLocalRedirect) {
        sendData(data, redirect.host, redirect.port)
    }

    private fun sendScriptAnswer(redirect: KLLocalRedirect, outcome: DNSScriptOutcome) {
        // The cast throws unless the outcome is an Answer, so callers must check the kind first.
        val answer = outcome as DNSScriptOutcome.Answer
        sendLocalResponse(redirect, answer.addresses, KLDNSFROMSCRIPT, answer.ttl)
    }

    private fun queryScriptServers(
        outcome: DNSScriptOutcome,
        dnsObject: KLDNSObject,
        redirect: KLLocalRedirect,
        hostName: String,
        generation: Int,
        question: KLDNSQuestion,
    ) {
        // The cast throws unless the outcome is Servers.
        val servers = outcome as DNSScriptOutcome.Servers
        noteScriptChosenServers(servers.entries)
        var queried = false
        for (entry in servers.entries) {
            // Every entry is tried even after one accepts; the flag only records whether any did.
            if (queryHostServerEntry(entry, dnsObject, redirect, hostName, generation)) {
                queried = true
            }
        }
        if (!queried) {
            KLLogWarning { "No script-chosen server took the query for ${question.qname}: $outcome" }
        }
    }

    private fun flushPendingDispatches(
        pending: MutableList<() -> Unit>,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        role: KLDNSUpstreamRole?,
    ) {
        if (pending.isNotEmpty()) {
            // The list is copied and cleared before dispatch, so actions added while the batch
            // runs wait for a later flush and none runs twice.
            val snapshot = pending.toList()
            pending.clear()
            // The third argument is true only when no role was stored.
            dispatchActivatedRedirect(redirect, dnsObject, role == null) {
                for (action in snapshot) {
                    action()
                }
            }
        }
    }

    private fun queryHostServers(
        host: KLHost,
        dnsObject: KLDNSObject,
        redirect: KLLocalRedirect,
        hostName: String,
        generation: Int,
        question: KLDNSQuestion,
    ) {
        var queried = false
        for (entry in host.serverEntries) {
            if (queryHostServerEntry(entry, dnsObject, redirect, hostName, generation)) {
                queried = true
            }
        }
        if (!queried) {
            KLLogWarning { "No host server entry took the query for ${question.qname}" }
        }
    }

    private fun queryHostDNS(
        host: KLHost,
        dnsObject: KLDNSObject,
        redirect: KLLocalRedirect,
        question: KLDNSQuestion,
        hostName: String,
        generation: Int,
    ) {
        // "system" and "syslib" are reserved names. Any other value is used as a server address
        // and is asked nothing when its family does not match the qtype, with no warning.
        if (host.DNSHost == "system") {
            querySystemDNSServers(dnsObject, redirect, question.qtype)
        } else if (host.DNSHost == "syslib") {
            val token = systemServerToken()
            // Admission runs first, so the query never starts without a token. The token is
            // released only if it was admitted and the query could not start.
            if (admitUpstreamAttempt(redirect, token) && !queryDNSWithSystem(dnsObject, hostName, generation)) {
                releaseUpstreamAttempt(redirect, token)
            }
        } else {
            val dnsHost = host.DNSHost
            // A plain address server is only asked for its own family: qtype 1 is A, 28 is AAAA.
            if (KLUtils.isIPv4(dnsHost) && question.qtype == 1 || KLUtils.isIPv6(dnsHost) && question.qtype == 28) {
                if (admitUpstreamAttempt(redirect, udpServerToken(dnsHost))) {
                    queryDNSWithUDPServer(dnsObject, dnsHost)
                }
            }
        }
    }

    private fun queryHostDoH(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        hostName: String,
        generation: Int,
    ) {
        val doHService = host.doHService
        if (doHService.isBlank()) return
        // An entry marked for HTTP/3 takes the same route and admission steps as queryHostDoH3.
        if (parseUpstreamEntry(doHService).useH3) {
            val target = doh3EntryTarget(doHService)
            // With no parsed target, the route is looked up with a null host and port 0.
            val (allowed, route) = udpUpstreamRoute(doHService, target?.host, target?.port ?: 0, "DOH3", question.qname)
            if (!allowed) return
            val token = routedSourceToken(doh3ServiceToken(doHService), route?.routeKey)
            // Because of the ||, the token is released both when admission is refused and when the
            // query cannot be started.
            if (!admitUpstreamAttempt(redirect, token) || !queryDoH3(dnsObject, doHService, hostName, generation, route, token)) {
                releaseUpstreamAttempt(redirect, token)
            }
        } else {
            val (allowed, route) = dohUpstreamRoute(doHService, question.qname)
            if (!allowed) return
            val token = routedSourceToken(dohServiceToken(doHService), route?.routeKey)
            if (!admitUpstreamAttempt(redirect, token) || !queryDoH(dnsObject, doHService, hostName, generation, route, token)) {
                releaseUpstreamAttempt(redirect, token)
            }
        }
    }

    private fun queryHostDoT(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
    ) {
        val dnsHost = host.DNSHost
        if (dnsHost.isBlank()) return
        val (allowed, route) = dotUpstreamRoute(dnsHost, question.qname)
        if (!allowed) return
        val token = routedSourceToken(tlsServerToken(dnsHost), route?.routeKey)
        if (admitUpstreamAttempt(redirect, token)) {
            queryDNSWithTLSServer(dnsObject, dnsHost, route = route, sourceToken = token)
        }
    }

    private fun queryHostDoQ(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
    ) {
        if (host.doQService.isBlank()) return
        // 853 is the standard port for DNS over QUIC.
        val (targetHost, targetPort) = tlsServiceTarget(host.doQService, 853)
        val (allowed, route) = udpUpstreamRoute(host.doQService, targetHost, targetPort, "DOQ", question.qname)
        if (!allowed) return
        val token = routedSourceToken(quicServerToken(host.doQService), route?.routeKey)
        if (admitUpstreamAttempt(redirect, token)) {
            queryDNSWithQUICServer(dnsObject, host.doQService, route = route, sourceToken = token)
        }
    }

    private fun queryHostDoH3(
        host: KLHost,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        hostName: String,
        generation: Int,
    ) {
        if (host.doH3Service.isBlank()) return
        val target = doh3EntryTarget(host.doH3Service)
        val doH3Service = host.doH3Service
        val (allowed, route) = udpUpstreamRoute(doH3Service, target?.host, target?.port ?: 0, "DOH3", question.qname)
        if (!allowed) return
        val token = routedSourceToken(doh3ServiceToken(host.doH3Service), route?.routeKey)
        if (admitUpstreamAttempt(redirect, token)
            && !queryDoH3(dnsObject, host.doH3Service, hostName, generation, route, token)) {
            releaseUpstreamAttempt(redirect, token)
        }
    }

    private fun querySystemLibrary(
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        hostName: String,
        generation: Int,
    ) {
        val token = systemServerToken()
        if (admitUpstreamAttempt(redirect, token) && !queryDNSWithSystem(dnsObject, hostName, generation)) {
            releaseUpstreamAttempt(redirect, token)
        }
    }

    private fun queryConfiguredUpstreams(
        config: KLDNSConfig,
        plainOnly: Boolean,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        useIPv6: Boolean,
        dnsObject: KLDNSObject,
        useIPv4: Boolean,
        skipSystemLibrary: Boolean,
        hostName: String,
        generation: Int,
    ) {
        // Only encrypted upstreams that accept this qtype count, so a redirect with no matching
        // encrypted upstream takes the last branch.
        val hasEncrypted =
            (config.dotServices.asSequence() + config.doqServices + config.dohServices + config.doh3Services)
                .any { upstreamAcceptsQType(it, question.qtype) }
        synchronized(redirectLock) {
            // This is set before any query, so the first pass skips held-back upstreams; only the
            // retry below clears it.
            redirect.skipsHeldBackUpstreams = true
        }
        if (plainOnly) {
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
        } else if (hasEncrypted && config.encryptedEndpointNames.contains(question.qname.removeSuffix("."))) {
            // The encrypted endpoints' own names are resolved over plain DNS first.
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
            // Encrypted upstreams are asked only if the plain pass admitted no attempt.
            if (redirectHasNoAttempt(redirect)) {
                queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            }
        } else if (hasEncrypted) {
            synchronized(redirectLock) {
                // This stays set while the encrypted upstreams are asked and is cleared just
                // before the plain fallback.
                redirect.awaitsPlainFallback = true
            }
            queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            // Plain servers are asked when no encrypted attempt was admitted, or when the attempts
            // were only probes.
            if (redirectHasNoAttempt(redirect) || redirectAsksOnlyProbes(redirect)) {
                synchronized(redirectLock) {
                    redirect.awaitsPlainFallback = false
                }
                queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
            }
        } else {
            queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
        }
        // The retry runs only when the redirect is still active, no server was recorded and at
        // least one upstream was skipped as held back; all three are read under the lock.
        val retryHeldBack = synchronized(redirectLock) {
            isRedirectActiveLocked(redirect) && redirect.servers.isEmpty() && redirect.heldBackSkipped != 0
        }
        // Nothing was asked because every upstream was held back: ask again without holding any back.
        if (retryHeldBack) {
            synchronized(redirectLock) {
                redirect.skipsHeldBackUpstreams = false
                redirect.awaitsPlainFallback = false
            }
            queryEncryptedUpstreams(config, question, dnsObject, redirect, skipSystemLibrary, hostName, generation)
            queryPlainUpstreams(useIPv6, config, question, redirect, dnsObject, useIPv4, skipSystemLibrary, hostName, generation)
        }
    }

    private fun queryPlainUpstreams(
        useIPv6: Boolean,
        config: KLDNSConfig,
        question: KLDNSQuestion,
        redirect: KLLocalRedirect,
        dnsObject: KLDNSObject,
        useIPv4: Boolean,
        skipSystemLibrary: Boolean,
        hostName: String,
        generation: Int,
    ) {
        // IPv6 servers need both the global IPv6 switch and this call's useIPv6.
        if (isIPv6Enable && useIPv6) {
            for (server in config.ipv6Servers) {
                if (upstreamAcceptsQType(server, question.qtype)) {
                    // An entry that cannot be split into address and port is skipped.
                    val (address, port) = splitPlainEndpoint(server) ?: continue
                    if (admitUpstreamAttempt(redirect, udpServerToken(address, port))) {
                        queryDNSWithUDPServer(dnsObject, address, port)
                    }
                }
            }
        }
        if (useIPv4) {
            for (server in config.ipv4Servers) {
                if (upstreamAcceptsQType(server, question.qtype)) {
                    val (address, port) = splitPlainEndpoint(server) ?: continue
                    if (admitUpstreamAttempt(redirect, udpServerToken(address, port))) {
                        queryDNSWithUDPServer(dnsObject, address, port)
                    }
                }
            }
        }
        for (service in config.tcpServices) {
            if (upstreamAcceptsQType(service, question.qtype)) {
                // TCP services get the redirect itself; no token is admitted for them here.
                queryDNSWithTCPService(dnsObject, service, redirect)
            }
        }
        if (!skipSystemLibrary && config.useSysLib) {
            // While the timer is before syslibBackoffUntil, system library lookups are skipped.
            // The starting value of 0 means there is no backoff until one is set.
            if (KLTimerManager.time >= syslibBackoffUntil) {
                val token = systemServerToken()
                if (admitUpstreamAttempt(redirect, token) && !queryDNSWithSystem(dnsObject, hostName, generation)) {
                    releaseUpstreamAttempt(redirect, token)
                }
            } else {
                KLLogVerbose { "System library lookup for ${question.qname} skipped while backing off" }
            }
        }
    }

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
                "DoH query data unavailable for ${question.qname}"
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
            "DoH query $entry for ${question.qname}"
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
                "DoH answer for ${question.qname}"
            }
            processUpstreamResponseData(data, token, timeoutData)
            return
        }
        if (!isRedirectActive(redirect)) return
        KLLogWarning {
            "DoH query $entry failed for ${question.qname}: $error"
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
            "DoH3 query $entry for ${question.qname}"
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
                    "DoH3 query data unavailable for ${question.qname}"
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
                "DoH3 query $entry failed for ${question.qname}: status=$status, $requestError"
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
                    if (answer.atype != 65) continue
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
          route = policyRoute,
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
        queryDNSWithQUICServer(dnsObject, host, route = policyRoute, sourceToken = token)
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
    systemDNSServersProviderForTesting?.let { return it().orEmpty() }
    val servers = runCatching { KLSystemNetworkManager.systemDNSServers() }.getOrDefault(emptyList())
    if (servers.isNotEmpty()) return servers
    val file = File(RESOLV_CONF_PATH)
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
    publishConfig(dnsConfig.copy(systemServers = systemDNS()))
    reexpandSystemDNSInPools()
  }

  private fun reexpandSystemDNSInPools() {
    fun mentionsSystem(entries: List<String>?): Boolean =
      entries != null && entries.any { it.substringBefore('#').trim().equals("system", ignoreCase = true) }

    val config = dnsConfig
    if (mentionsSystem(config.directPoolEntries)) {
      directDNSServers = config.directPoolEntries ?: emptyList()
    }
    if (mentionsSystem(config.proxyPoolEntries)) {
      proxyDNSServers = config.proxyPoolEntries ?: emptyList()
    }
    if (mentionsSystem(config.fallbackPoolEntries)) {
      fallbackDNSServers = config.fallbackPoolEntries ?: emptyList()
    }
    if (config.overrideActive && mentionsSystem(config.overridePlainServers)) {
      publishConfig(dnsConfig.copy(systemServers = systemDNS()))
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
    val until = ttl.coerceIn(BLOCKED_ANSWER_MIN_SECONDS, BLOCKED_ANSWER_MAX_SECONDS) * 1000L + System.currentTimeMillis()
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
          if (blockedAnswerUntil.size >= MAXIMUM_BLOCKED_ANSWERS) {
            val now = System.currentTimeMillis()
            blockedAnswerUntil.entries.removeIf { it.value <= now }
            // Still full: drop the oldest entries.
            val iterator = blockedAnswerUntil.keys.iterator()
            while (blockedAnswerUntil.size >= MAXIMUM_BLOCKED_ANSWERS && iterator.hasNext()) {
              iterator.next()
              iterator.remove()
            }
          }
          blockedAnswerUntil[entryKey] = until
        }
      }
    }
  }

    private fun rememberFailureOfLookup(domain: String?) {
        if (domain == null || domain.length == 0) return
        val now = KLTimerManager.time.toFloat()
        // Keep the failure memo bounded: drop expired entries first, then the oldest ones.
        if (failedLookups.size > MAXIMUM_REMEMBERED_FAILURES) {
            failedLookups.entries.removeIf { it.value.until + FAILURE_STREAK_GAP_SECONDS < now }
            if (failedLookups.size > MAXIMUM_REMEMBERED_FAILURES) {
                val sort = failedLookups.entries.sortedBy { it -> it.value.until }
                // Sorted by until, so the entries that expire soonest are evicted first.
                for (item in sort.take(failedLookups.size - MAXIMUM_REMEMBERED_FAILURES)) {
                    failedLookups.remove(item.key)
                }
            }
        }
        var failureMemo = failedLookups[domain]
        if (failureMemo == null) {
            failureMemo = KLDNSFailureMemo()
            failedLookups[domain] = failureMemo
        }
        // A memo that expired more than 60 units ago starts a fresh streak instead of growing the
        // old one.
        if (failureMemo.until + FAILURE_STREAK_GAP_SECONDS < now) {
            failureMemo.streak = 0
        }
        failureMemo.streak = failureMemo.streak + 1
        // The shift is capped at 8 so the multiplier stays at 256 or less. Timeouts run 3, 6, 12,
        // 24, then 30 from the fifth failure on.
        val failureMultiplier = 1 shl minOf(failureMemo.streak - 1, 8)
        val timeout = minOf(FAILURE_MEMORY_BASE_SECONDS * failureMultiplier, FAILURE_MEMORY_MAX_SECONDS)
        failureMemo.until = now + timeout
    }

    private fun rememberNoAddressOfFamily(isIPv6: Boolean, domain: String, ttlSeconds: Int, generation: Long) {
        val domain = domain.lowercase(Locale.ROOT)
        if (domain.length == 0) return
        // ttlSeconds * 1000L is a Long multiply. A ttl of 0 or less stores null and clears the
        // family mark.
        val ttlSeconds = ttlSeconds.coerceIn(0, NO_RECORD_MEMORY_MAX_SECONDS)
        recordQueue.dispatch {
            synchronized(recordLock) {
                // The answer came from an older hosts generation, so it is dropped rather than
                // written over reloaded data.
                if (generation != hostsGeneration) return@dispatch
                val cached = records[domain]
                if (cached == null || cached.ips.isEmpty()) return@dispatch
                // A cached address of this family already exists, so nothing is remembered.
                if (cached.ips.any { its -> KLUtils.isIPv6(its) == isIPv6 }) return@dispatch
                val until = if (ttlSeconds <= 0) null else Date(System.currentTimeMillis() + ttlSeconds * 1000L)
                if (isIPv6) {
                    cached.noIPv6Until = until
                } else {
                    cached.noIPv4Until = until
                }
            }
        }
    }

    private fun removeAllReverseRecords() {
        synchronized(recordLock) { ipDomains.clear() }
    }

    private fun removeLocalRequestLocked(domain: String, exact: KLLocalDNSRequest): Boolean {
        // Identity check, so a newer request now stored under the same domain is never removed by
        // a stale one.
        if (localDNSBlocks[domain] !== exact) return false
        localDNSBlocks.remove(domain)
        val joinKey = exact.joinKey
        if (joinKey != null && joinableLookups[joinKey] === exact) {
            joinableLookups.remove(joinKey)
        }
        // admissionClaimed is cleared after release, so the counters drop only once per request
        // even if removal is repeated.
        if (!exact.admissionClaimed) return true
        localPendingRequestCount = (localPendingRequestCount - 1).coerceAtLeast(0)
        localPendingRequestBytes = (localPendingRequestBytes - exact.admittedBytes).coerceAtLeast(0L)
        exact.admissionClaimed = false
        return true
    }

    private fun removeReverseRecords(domain: String) {
        synchronized(recordLock) {
            ipDomains.entries.removeAll { it.value == domain }
        }
    }

    private fun removeTimeoutKeyLocked(key: String, redirect: KLLocalRedirect) {
        val owner = requestTimeout[key]
        // The key is removed only while it still belongs to this redirect. A key taken over by
        // another redirect is left alone.
        if (owner?.redirect === redirect) {
            requestTimeout.remove(key)
            redirect.timeoutKeys.remove(key)
        }
    }

    private fun replaceBestResponseDataLocked(responseData: ByteArray, server: String?, rank: Int, redirect: KLLocalRedirect): Boolean {
        if (!isRedirectActiveLocked(redirect) || !redirect.admissionClaimed) return false
        if (responseData.size !in 1..UShort.MAX_VALUE.toInt()) return false
        // The previous best response is taken out of the budget first, so replacing it is not
        // counted twice. With pending 10000, old best 500 and new 800, pending becomes 10300.
        val pendingWithoutReplacement = pendingRedirectBytes - redirect.bestResponseAdmissionBytes
        if (responseData.size.toLong() > MAXIMUM_PENDING_REDIRECT_BYTES - pendingWithoutReplacement.coerceAtMost(MAXIMUM_PENDING_REDIRECT_BYTES.toLong())) {
            val warningLevel = KLLogLevel.Warning
            val localOnly = KLLogManager
            // Over budget always returns false. The warning is logged only when Warning is
            // enabled.
            if (warningLevel.priority > localOnly.fileLogLevel.priority || localOnly.logSection == KLLogSection.None.mask) return false
            localOnly.logFromCaller({ "Pending redirect byte budget exceeded, best response not stored" }, warningLevel)
            return false
        }
        pendingRedirectBytes = pendingWithoutReplacement + responseData.size.toLong()
        redirect.admissionBytes = redirect.admissionBytes - redirect.bestResponseAdmissionBytes + responseData.size
        redirect.bestResponseAdmissionBytes = responseData.size
        // The bytes are copied, so later changes to the caller's buffer don't affect the stored
        // answer.
        redirect.bestNonTerminalResponseData = responseData.copyOf(responseData.size)
        redirect.bestNonTerminalResponseSource = server
        redirect.bestNonTerminalResponseRank = rank
        return true
    }

    private fun resetECHConfigCache() {
        synchronized(echConfigCacheLock) {
            echConfigCache.clear()
        }
    }

    private fun retireRedirectLocked(redirect: KLLocalRedirect) {
        // Inactive redirects return early, which makes retiring idempotent and keeps the counters
        // from going down twice.
        if (!isRedirectActiveLocked(redirect)) return
        redirects.remove(redirect.upstreamId)
        retiredRequestIDs[redirect.upstreamId] = KLTimerManager.time.toFloat()
        // Iterates over a copy, because the loop removes the matching entries from requestTimeout.
        for (timeoutKey in redirect.timeoutKeys.toList()) {
            val owner = requestTimeout[timeoutKey]?.redirect
            if (owner !== redirect) continue
            requestTimeout.remove(timeoutKey)
        }
        redirect.timeoutKeys.clear()
        pendingUpstreamAttemptCount = (pendingUpstreamAttemptCount - redirect.servers.size).coerceAtLeast(0)
        redirect.servers.clear()
        if (redirect.admissionClaimed) {
            pendingRedirectCount = (pendingRedirectCount - 1).coerceAtLeast(0)
            pendingRedirectBytes = (pendingRedirectBytes - redirect.admissionBytes).coerceAtLeast(0L)
            redirect.admissionClaimed = false
            redirect.admissionBytes = 0
            redirect.bestResponseAdmissionBytes = 0
        }
        redirect.bestNonTerminalResponseData = null
        redirect.bestNonTerminalResponseSource = null
        redirect.bestNonTerminalResponseRank = 0
    }

    private fun retryRoleAfterFailure(role: KLDNSUpstreamRole): KLDNSUpstreamRole? {
        // Direct or ProxyServer with its own pool retries on Primary. Primary moves to Fallback
        // only when that pool exists. Anything else gives null and no retry.
        if (roleHasDedicatedPool(role)) return KLDNSUpstreamRole.Primary
        if (role == KLDNSUpstreamRole.Primary && dnsConfig.fallbackPool != null) return KLDNSUpstreamRole.Fallback
        return null
    }

    private fun roleHasDedicatedPool(role: KLDNSUpstreamRole): Boolean {
        // dnsConfig is read once so both checks see the same config even if it is swapped.
        val config = dnsConfig
        return role == KLDNSUpstreamRole.Direct && config.directPool != null || (role == KLDNSUpstreamRole.ProxyServer && config.proxyPool != null)
    }

    private fun routedSourceToken(source: String, proxyName: String?): String {
        if (proxyName == null || proxyName.length == 0) return source
        return "$source via=$proxyName"
    }

    private fun runDNSScriptForQuestion(question: KLDNSQuestion): ScriptExecutionResult {
        val shared = KLSJSScriptManager.shared
        // The first Script rule in rules order that handles the name wins. With no match the
        // general DNS script runs.
        val host = scriptHostForDomain(question.qname) ?: return shared.executeDNSScriptSyncForDomain(question.qname)
        val result = shared.executeDNSScriptNamedForDomain(host.scriptName, question.qname)
        if (result.executed) return result
        val noti = KLLogManager
        val logLevel = KLLogLevel.Notify
        if (logLevel.priority > noti.fileLogLevel.priority || noti.logSection == KLLogSection.None.mask) return result
        noti.logFromCaller({ "DNS script ${host.scriptName} not executed for ${question.qname}" }, logLevel)
        return result
    }

    private fun scriptHostForDomain(domain: String): KLHost? {
        if (domain.length == 0) return null
        for (host in rules) {
            if (host.type != KLHostType.Script) continue
            if (!host.canHandle(domain)) continue
            return host
        }
        return null
    }

    private fun scriptOutcomeFrom(result: ScriptExecutionResult?, question: KLDNSQuestion): DNSScriptOutcome? {
        if (result == null) return null
        if (!result.executed) return null
        if (result.action != KLSJSDoneAction.Modified) return null
        val data = result.result ?: return null
        // "address" comes before the entries of "addresses". Non-String entries are dropped, and
        // only addresses that fit the query type are kept.
        val address = data["address"] as? String
        val list = data["addresses"] as? List<*>
        val candidates = ArrayList<String>()
        if (address != null) candidates.add(address)
        if (list != null) {
            for (next in list) {
                if (next is String) {
                    candidates.add(next)
                }
            }
        }
        val addresses = candidates.filter { it ->
            when (question.qtype) {
                // A
                1 -> KLUtils.isIPv4(it)
                // AAAA
                28 -> KLUtils.isIPv6(it)
                else -> KLUtils.isIP(it)
            }
        }
        if (addresses.isNotEmpty()) {
            // A missing or non-positive TTL falls back to 60 seconds.
            val ttlValue = data["ttl"]
            val number = if (ttlValue is Number) ttlValue else null
            var value = SCRIPT_ANSWER_DEFAULT_TTL
            if (number != null) {
                // Number.toInt truncates, so 2.9 becomes 2.
                val parsedTTL = number.toInt()
                if (parsedTTL > 0) {
                    value = parsedTTL
                }
            }
            return DNSScriptOutcome.Answer(
                addresses = addresses,
                ttl = value,
            )
        }
        // Servers are used only when no usable address remains after filtering. Blank names are
        // skipped, and null is returned when there is neither.
        val serverNames = ArrayList<String>()
        val serverValue = data["server"]
        var nonBlank = if (serverValue is String) serverValue else null
        if (nonBlank != null) {
            if (nonBlank.isBlank()) {
                nonBlank = null
            }
            if (nonBlank != null) {
                serverNames.add(nonBlank)
            }
        }
        val serversValue = data["servers"]
        val serverList = if (serversValue is List<*>) serversValue else null
        if (serverList != null) {
            for (serverName in serverList) {
                if (serverName is String && !serverName.isBlank()) {
                    serverNames.add(serverName)
                }
            }
        }
        if (serverNames.isEmpty()) return null
        return DNSScriptOutcome.Servers(serverNames)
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
                    POLICY_DNS_TIMEOUT_MILLIS,
                )
            } else if (useDoT) {
                KLPolicyDNSTLSRequest(
                    route.factory,
                    server,
                    port,
                    normalizedSni,
                    skipCertVerify,
                    data,
                ).execute(POLICY_DNS_TIMEOUT_MILLIS)
            } else {
                KLPolicyTCPSocket.queryDNSOverPolicy(
                    server,
                    port,
                    data,
                    route.policyName,
                    POLICY_DNS_TIMEOUT_MILLIS,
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
            KLDNSLOCALBLOCKMARK, KLDNSLOCALDATABLOCKMARK -> {
                localBlockQueue.dispatch {
                    // The port tells apart pending local requests that share the same marker
                    // server.
                    val key = "$server:$port"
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
                            dispatchAfter(localBlockQueue, familyWaitMillisForTesting ?: FAMILY_WAIT_MILLIS) {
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
            KLDNSNORETURNMARK -> return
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
                            upstreamDidAnswer(responseTimeoutKey)
                            return@dispatch
                        }
                        KLLogVerbose {
                            "Received DNS (DOH) response for $qname (type $qtype)."
                        }
                        processUpstreamResponseData(response, responseTimeoutKey, timeoutHandle)
                        return@dispatch
                    }
                    // Errors for an inactive redirect are dropped without marking failure.
                    if (!isRedirectActive(redirect)) return@dispatch
                    KLLogWarning {
                        "${options.entry} query for $qname (type $qtype) failed to provide a valid response. ${error}"
                    }
                    upstreamFailed(responseTimeoutKey, redirect, timeoutHandle)
                }
            }
        }
        return true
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
            val peerName = if (peer.isNullOrBlank()) host else peer
            "[${transportName(transport)}] $normHost:$port peer=${peerName.lowercase()}"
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
                queryDNSRequest(query, redirect.host, redirect.port, useCache = false,
                        errorResponse = true, upstreamRoles = redirect.role, sharedScriptRun = redirect.scriptRun,
                        synthCooldown = true, poolFallback = redirect.poolFallbackIssued)
                return
            }
        }
        val role = poolRole
        if (role != null) {
            val query = parseDNSObject(redirect.originalRequestData.copyOf(), "pool fallback for ${redirect.question.qname}")
            if (query != null) {
                KLLogInfo { "query retried for ${redirect.question.qname}: ${redirect.host}:${redirect.port} pool fallback ${role.name}" }
                queryDNSRequest(query, redirect.host, redirect.port, useCache = false,
                        errorResponse = true, upstreamRoles = role, sharedScriptRun = redirect.scriptRun,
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
                    if (syslibConsecutiveFailures >= SYSLIB_FAILURE_BACKOFF_THRESHOLD && syslibBackoffUntil < now) {
                        syslibBackoffUntil = now + SYSLIB_BACKOFF_SECONDS
                        KLLogWarning { "system lookup suppressed for 10s after $syslibConsecutiveFailures failures" }
                    }
                }
                if (failed) {
                    settleFailure(redirect, source, timeoutKey)
                } else {
                    // The reply is answered with a 60-second TTL and carries the redirect's
                    // upstream id.
                    processUpstreamResponseData(buildAddressResponseData(redirect.question, ips, SYSTEM_ANSWER_TTL,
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

    // Forgets retired request IDs that were retired at least 10 seconds ago.
    private fun sweepRetiredRequestIDsLocked(now: Float) {
        retiredRequestIDs.entries.removeIf { now - it.value >= REQUEST_ID_REUSE_DELAY_SECONDS }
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
            while (lookup == null && syslibLookupsOut < SYSLIB_CONCURRENCY) {
                val next = syslibWaiting.removeFirstOrNull() ?: break
                if (isRedirectActiveLocked(next.redirect)
                    && next.redirect.servers.contains(next.source)
                    && isNetworkGenerationAdmitted(next.networkGeneration)) {
                    syslibLookupsOut++
                    val entry = requestTimeout[next.timeoutKey]?.takeIf { it.redirect === next.redirect }
                    if (entry != null) {
                        requestTimeout[next.timeoutKey] = entry.copy(startTime = KLTimerManager.getTime())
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
                KLTimerManager.getTime(), redirect, server, transport, host, port, path ?: serverName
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
        if (echConfigCache.size < ECH_CONFIG_CACHE_LIMIT) return
        echConfigCache.entries.removeIf { it.value.expiresAt <= now }
        while (echConfigCache.size >= ECH_CONFIG_CACHE_LIMIT) {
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

    private fun updateRecordOfDomain(
        domain: String,
        v4: Boolean = true,
        v6: Boolean = true,
    ) {
        if (domain.isEmpty()) return
        if (v4) {
            // Background refresh: the marker host replaces a client. Empty answers are not
            // rejected.
            queryDNSRequest(
                dnsObject = KLDNSObject(domain),
                mark = KLDNSNORETURNMARK,
                from = nextLocalRequestNum(),
                useCache = false,
            )
        }
        // AAAA is queried only while IPv6 is enabled.
        if (v6 && KLDNSManager.isIPv6Enable) {
            queryDNSRequest(
                dnsObject = KLDNSObject(domain, true),
                mark = KLDNSNORETURNMARK,
                from = nextLocalRequestNum(),
                useCache = false,
            )
        }
    }

    private fun updateReverseRecords(domain: String, ips: List<String>) {
        synchronized(recordLock) {
            for (ip in ips) {
                if (KLUtils.isIP(ip)) {
                    // A later domain overwrites the one stored for the same IP. Entries that are
                    // not IPs are skipped.
                    ipDomains[ip] = domain // UPDATE LATEST VALUE
                }
            }
        }
    }

    private fun upstreamAcceptsQType(server: String, qtype: Int): Boolean {
        // An entry without '#' carries no options, so it accepts every query type.
        if ('#' !in server) {
            return true
        }
        return KLDNSManager.parseUpstreamEntry(server).disabledQTypes.none { disabled -> disabled == qtype }
    }

    private fun upstreamAttemptLimitForSnapshot(
        snapshot: KLDNSConfig,
        matchedDropRule: Boolean,
        canUseLocalDNS: Boolean,
        canUseCloudDNS: Boolean,
        canUseOSSystem: Boolean,
    ): Int {
        var upstreamCount = 0
        // Each upstream group adds at most 64 attempts. The system resolver adds one only when
        // both cloud DNS and the OS resolver are allowed. For example, 3 TCP and 100 DoT services
        // give 3 + 64 = 67.
        if (matchedDropRule) {
            upstreamCount += min(snapshot.ipv4Servers.size, 64)
        }
        if (canUseLocalDNS) {
            upstreamCount += min(snapshot.ipv6Servers.size, 64)
        }
        upstreamCount += min(snapshot.tcpServices.size, 64)
        upstreamCount += min(snapshot.dotServices.size, 64)
        upstreamCount += min(snapshot.doqServices.size, 64)
        upstreamCount += min(snapshot.proxiedServers.size, 64)
        if (canUseCloudDNS) {
            upstreamCount += min(snapshot.dohServices.size, 64)
            upstreamCount += min(snapshot.doh3Services.size, 64)
            if (canUseOSSystem && snapshot.useSysLib) {
                upstreamCount += 1
            }
        }
        return upstreamCount
    }

    /**
     * holdBack stays set after heldBackUntil passes, until an answer clears the entry. True means
     * the next use of this upstream is a probe.
     */
    private fun upstreamAwaitsItsProbe(server: String): Boolean = synchronized(redirectLock) {
        (upstreamHealth[server]?.holdBack ?: 0f) > 0f
    }

    private fun upstreamDidAnswer(server: String) = synchronized(redirectLock) {
        upstreamDidAnswerLocked(server)
    }

    private fun upstreamDidAnswerLocked(server: String) {
        // Any answer clears the whole health entry, so the failure count starts again from zero.
        val health = upstreamHealth.remove(server) ?: return
        if (health.holdBack > 0f) {
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "DNS upstream recovered: $server" }, level)
            }
        }
    }

    private fun upstreamDidFailLocked(server: String) {
        if (server.isEmpty()) return
        val health =
            upstreamHealth.getOrPut(server) { KLDNSUpstreamHealth() }
        health.consecutiveFailures += 1
        val now = KLTimerManager.getTime()
        // Hold-back starts after 3 consecutive failures, and never while a hold-back is still
        // running. Its length is 5, then doubles up to 60: 5, 10, 20, 40, 60, 60.
        if (health.consecutiveFailures >= UPSTREAM_FAILURE_LIMIT &&
            health.heldBackUntil <= now
        ) {
            health.holdBack = if (health.holdBack > 0f)
                min(health.holdBack * 2f, UPSTREAM_HOLD_BACK_MAX_SECONDS)
            else
                UPSTREAM_HOLD_BACK_BASE_SECONDS
            health.heldBackUntil = now + health.holdBack
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller(
                    { "DNS upstream held out of rotation: $server (consecutive failures: ${health.consecutiveFailures}, held-back duration: ${health.holdBack}s)" },
                    level
                )
            }
        }
    }

    private fun upstreamEndpoints(snapshot: KLDNSConfig): List<Any> = listOf(
        snapshot.ipv4Servers,
        snapshot.ipv6Servers,
        snapshot.proxiedServers,
        snapshot.tcpServices,
        snapshot.dotServices,
        snapshot.dohServices,
        snapshot.doh3Services,
        snapshot.doqServices,
        snapshot.useSysLib,
    )

    private fun upstreamFailed(server: String, redirect: KLLocalRedirect, id: String) {
        synchronized(redirectLock) {
            // A failure counts against the upstream only if the redirect is still active and used
            // this server. The redirect is settled in either case, outside the lock.
            if (isRedirectActiveLocked(redirect) && server in redirect.servers) {
                upstreamDidFailLocked(server)
            }
        }
        settleFailure(redirect, server, id)
    }

    private fun upstreamIsHeldBackLocked(server: String): Boolean {
        val health = upstreamHealth[server] ?: return false
        return health.heldBackUntil > KLTimerManager.getTime()
    }

    private fun upstreamRouteForPolicy(policy: String?): KLUpstreamPolicyRoute? {
        val outboundName = policy?.trim().orEmpty()
        // A blank policy falls back to the selected policy, then the final rule's factory, then
        // direct.
        val fallbackFactory: KLAdapterFactory = if (outboundName.isEmpty()) {
            KLPolicyManager.selectPolicyFactory
                ?: KLRuleManager.publishedFinalRule().directionFactory
                ?: KLDirectAdapterFactory
        } else {
            KLPolicyManager.getFactory(outboundName, "DNS #proxy upstream")
        }
        // If applyFactory throws, the unresolved factory is checked instead.
        val resolverFactory = runCatching { fallbackFactory.applyFactory() }.getOrNull()
            ?: fallbackFactory
        val routeName = fallbackFactory.name.trim()
        val usableRoute =
            resolverFactory !is KLRejectFamilyAdapterFactory && !routeName.isEmpty() && KLPolicyManager.definedFactory(
                routeName
            ) != null
        if (usableRoute) {
            return KLUpstreamPolicyRoute(
                factory = fallbackFactory,
                policyName = routeName,
                routeKey = outboundName.ifEmpty { DEFAULT_UPSTREAM_ROUTE_KEY },
                bypassPolicyServerHosts = true,
            )
        }
        val manager = KLLogManager
        // The warning is logged at most once per 60 for each policy key. Returning null makes the
        // caller use local upstreams.
        if (manager.shouldLogWarningForKey("dns-proxy-route-${outboundName.ifEmpty { "default" }}", 60.0)) {
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "无法为 DNS #proxy 解析可用出口 [$outboundName]，已回退本机 DNS 上游" }, level)
            }
        }
        return null
    }

    private fun usableRecordLocked(host: String): KLDNSRecord? {
        val record = records[host] ?: return null
        if (noCache) return null
        // A negative answer is served only until nxdomainExpire. A missing expiry counts as
        // expired, and the entry is dropped.
        if (record.nxdomain) {
            val expireDate = record.nxdomainExpire
            val manager = KLLogManager
            val level = KLLogLevel.Verbose
            if ((expireDate != null) && expireDate.time > System.currentTimeMillis()) {
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[$host] --> Activate NXDOMAIN" }, level)
                }
            } else {
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[$host] --> Release NXDOMAIN" }, level)
                }
                records.remove(host)
                return null
            }
        } else if (record.ips.isNotEmpty()) {
            val manager = KLLogManager
            val level = KLLogLevel.Verbose
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "[$host] --> ${record.ips}" }, level)
            }
            // Removing and reinserting moves the host to the end of the LinkedHashMap, so
            // iteration order follows last use.
            records.remove(host)
            records[host] = record //MOVE TO LAST

            // CHECK EXPIRED
            val now = System.currentTimeMillis()
            val updateMs = now - record.updateDate.time
            // A negative age, from an update date ahead of the clock, skips the freshness checks
            // and returns the record as is.
            if (updateMs >= 0) {
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[$host] --> Fresh" }, level)
                }
                if (optimisticDNS) {
                    // With optimistic DNS a record is served until its age passes the larger of
                    // its TTL and 300 seconds. A 60 s TTL is served for up to 300 s, and a 600 s
                    // TTL for up to 600 s.
                    if (updateMs > max(record.ttl, OPTIMISTIC_MAX_STALENESS_SECONDS) * 1000L) {
                        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                            manager.logFromCaller({ "[$host] --> Stale (optimistic DNS, age ${updateMs}ms)" }, level)
                        }
                        return null
                    }
                    // Refresh in the background at most once every 5 seconds
                    if ((record.refreshDate == null) || (now - record.refreshDate!!.time) >= 5000L) {
                        record.refreshDate = Date(now)
                        refreshRecordLocked(host)
                    }
                } else {
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "[$host] --> Nonfresh (strict record TTL)" }, level)
                    }
                    return null
                }
            }
        }
        return record
    }

    private fun warmAliasTargetsOf(newHosts: List<KLHost>) {
        val aliases = newHosts.filter { it.type == KLHostType.Alias }
        if (aliases.isEmpty()) return
        localRspQueue.dispatch {
            for (alias in aliases) {
                val target = aliasChainTarget(alias.function, 1)
                // Alias chains that end in an IP or do not resolve need no lookup.
                if (target == null || KLUtils.isIP(target)) {
                    continue
                }
                updateRecordOfDomain(target)
            }
        }
    }

    // Re-encodes the original query with the upstream id and client subnet; null if it is not a single-question query
    private fun wireQueryDataForRedirect(redirect: KLLocalRedirect, query: KLDNSObject): ByteArray? {
        // The stored original bytes are preferred. Parsing a copy leaves them unchanged when the
        // id and client subnet are rewritten.
        val requestData = redirect.originalRequestData.takeIf { it.isNotEmpty() } ?: query.toData()
        val parsed = runCatching { KLDNSObject(requestData.copyOf()) }.getOrNull()
        if (parsed == null || parsed.type != KLDNSObjectType.Query || parsed.qdCount != 1 || parsed.questions.size != 1) {
            return null
        }
        parsed.id = KLUtils.byteFromUint16(redirect.upstreamId)
        applyEDNSClientSubnet(parsed)
        val data = parsed.toData()
        // The size must fit a 16-bit DNS message length, so 1 to 65535 bytes.
        return if (data.size in 1 until 65536) data else null
    }

    fun addHost(host: KLHost?) {
        if (host != null) {
            addHosts(listOf(host))
        }
    }

    fun addHosts(newHosts: Collection<KLHost>) {
        if (newHosts.isEmpty()) return
        val added = newHosts.toList()
        // Rules are published under the lock first. Only then are cached answers and failed
        // lookups for the new hosts dropped, so no new lookup is answered from the old mapping.
        synchronized(ruleLock) {
            hosts.addAll(added)
            publishRulesLocked()
        }
        dropCachedRecordsMappedBy(added)
        forgetFailedLookups()
        warmAliasTargetsOf(added)
    }

    // Removes from the candidates the addresses of other cached domains that share the given address
    fun addressesAmong(candidates: List<String>, address: String, domain: String): List<String>? {
        val key = domain.lowercase()
        if (key.isEmpty() || address.isEmpty()) return null
        synchronized(recordLock) {
            val record = records[key]
            // Returns null when the domain's cached record does not contain the address. With no
            // cached record it still filters. For example, candidates [a, b, c] with another
            // domain cached as [a, b] and address a give [c].
            if (record == null || record.ips.contains(address)) {
                val remaining = candidates.toMutableList()
                for ((name, other) in records) {
                    if (remaining.isEmpty()) break
                    if (name != key) {
                        val ips = other.ips
                        if (ips.contains(address)) {
                            remaining.removeAll { it in ips }
                        }
                    }
                }
                return remaining
            }
        }
        return null
    }

    // Addresses answering the CNAME chain of qname (or all addresses if none do), with their lowest TTL
    internal fun addressesForQuestion(response: KLDNSObject, qname: String): Pair<List<String>, Int> {
        val answers = response.answers ?: emptyList()
        val (chainNames, chainTtl) = cnameChainForQuestion(response, qname)
        var ttl = chainTtl
        val matched = ArrayList<String>()
        val all = ArrayList<String>()
        var anyTtl = Int.MAX_VALUE
        for (answer in answers) {
            val data = answer.data
            // Only A (1) and AAAA (28) answers with data and an owner name are counted. Duplicates
            // are dropped and first order is kept.
            if ((answer.atype != 1 && answer.atype != 28) || data.isNullOrEmpty() || answer.ofDomain.isEmpty()) {
                continue
            }
            if (!all.contains(data)) {
                all.add(data)
            }
            anyTtl = min(anyTtl, answer.ttl)
            if (answer.ofDomain.lowercase() in chainNames) {
                if (!matched.contains(data)) {
                    matched.add(data)
                }
                ttl = min(ttl, answer.ttl)
            }
        }
        val noneMatched = matched.isEmpty()
        // When no answer matches the chain, the CNAME TTL is discarded and the lowest TTL of all
        // answers is used. With no address answers the TTL is 0.
        if (noneMatched) {
            ttl = anyTtl
        }
        return Pair(if (noneMatched) all else matched, if (ttl == Int.MAX_VALUE) 0 else ttl)
    }

    /** Records the current network identity as the records' network if none is known yet. */
    internal fun adoptPublishedNetwork() {
        val identity: KLNetworkIdentity = KLSystemNetworkManager.currentIdentity()
        // An unknown identity is never adopted, so the records keep waiting for a real network.
        if (identity.kind == KLNetworkIdentityKind.Unknown) return
        synchronized(recordsNetworkLock) {
            // Only the first known network is recorded, and later calls never overwrite it. A
            // missing router or SSID is stored as an empty string.
            if (recordsNetworkKind == KLNetworkIdentityKind.Unknown) {
                recordsNetworkKind = identity.kind
                recordsNetworkRouter = identity.routerIP ?: ""
                recordsNetworkSSID = identity.SSID ?: ""
            }
        }
    }

    /** Follows static alias mappings from [domain] to the final target name; null on an alias loop. */
    internal fun aliasChainTarget(domain: String, qtype: Int): String? {
        // Names are compared lowercase and without a trailing dot, so "A.Example." and "a.example"
        // follow the same rules.
        var current = domain.lowercase(Locale.ROOT).trimEnd('.')
        if (current.isEmpty()) return null
        val seen = linkedSetOf<String>()
        seen.add(current)
        val currentRules = rules
        // Bounded walk so malformed alias rules cannot loop forever.
        repeat(8) {
            val next = currentRules.firstOrNull { rule ->
                isStaticMapping(rule) && rule.canHandle(current, qtype)
            } ?: return current
            // A static mapping that is not an alias ends the chain at the current name.
            if (next.type != KLHostType.Alias) return current
            val target = next.function.lowercase(Locale.ROOT).trimEnd('.')
            // An alias whose target is an IP address makes the current name the final one.
            if (KLUtils.isIP(target)) return current
            // An alias loop is reported as null rather than as "no alias".
            if (target.isEmpty() || !seen.add(target)) return null
            current = target
        }
        // More than eight hops is treated like a loop and returns null. For example, a→b→a returns
        // null when "a" is seen a second time.
        return null
    }

    internal fun allocateUpstreamRequestIdForTesting(preferredID: Int, now: Float): Int? =
        synchronized(redirectLock) {
            // Only the low 16 bits are kept, and 0 becomes 1, so ID 0 is never requested. For
            // example, 0x10005 becomes 5, 0x10000 becomes 1, and -1 becomes 65535.
            val masked = preferredID and 0xffff
            allocateUpstreamRequestIDLocked(now, if (masked < 1) 1 else masked)
        }

    internal fun answerFromHostForTesting(qname: String, qtype: Int, host: KLHost) {
        val question = KLDNSQuestion(qname)
        question.qtype = qtype
        sendLocalResponse(
            KLLocalRedirect(KLDNSNORETURNMARK, 0, question, byteArrayOf(0, 0), question.toEchoData()),
            host
        )
    }

    internal fun awaitHostRuleSetRegistrationForTesting() {
        hostSetQueue.sync { }
    }

    internal fun buildLocalHostResponseData(
        question: KLDNSQuestion,
        localHost: KLHost,
        identifier: ByteArray
    ): ByteArray {
        // Header: ID, flags 0x8180, QDCOUNT 1, ANCOUNT 1, NSCOUNT 0, ARCOUNT 0, then the echoed question.
        var response = ByteArray(0) + identifier + bytesArrayOf(129, 128) +
            KLUtils.byteFromUint16(1) + KLUtils.byteFromUint16(1) +
            KLUtils.byteFromUint16(0) + KLUtils.byteFromUint16(0) +
            question.toEchoData()
        // A queries (1) take only IPv4 addresses and AAAA queries (28) take only IPv6. Other types
        // use all addresses, or the function text as a single address when there are none.
        val addresses: List<String> = when (question.qtype) {
            1 -> localHost.addressesOfFamily(false)
            28 -> localHost.addressesOfFamily(true)
            else -> localHost.addresses.ifEmpty {
                if (localHost.function.isNotEmpty()) listOf(localHost.function) else emptyList()
            }
        }
        // The header already claims one answer, so the count is patched afterwards whenever the
        // real number differs. For example, two valid IPv4 addresses give ANCOUNT 2.
        var answerCount = 0
        for (address in addresses) {
            val isIPv6 = KLUtils.isIPv6(address)
            val raw = runCatching { InetAddress.getByName(address).address }.getOrNull()
            // An entry is dropped when its parsed bytes are not 4 long for IPv4 text or 16 long
            // for IPv6 text.
            if (raw != null && raw.size == (if (isIPv6) 16 else 4)) {
                // 0xC00C points the answer name back at the question name at offset 12.
                response = response + byteArrayOf(-64, 12) +
                    KLUtils.byteFromUint16(if (isIPv6) 28 else 1) +
                    KLUtils.byteFromUint16(1) +
                    localAnswerTTLBytes() +
                    KLUtils.byteFromUint16(raw.size) +
                    raw
                answerCount++
                continue
            }
            KLLogWarning {
                "[DNS] Local host answer for $question skipped an invalid ${if (isIPv6) "IPv6" else "IPv4"} address"
            }
        }
        if (answerCount != 1) {
            // Patch ANCOUNT (header bytes 6-7) with the real number of answers.
            val countBytes = KLUtils.byteFromUint16(answerCount)
            response[6] = countBytes[0]
            response[7] = countBytes[1]
            // An empty address list gives a zero-answer response with no warning. The warning only
            // fires when addresses existed but none were usable.
            if (answerCount == 0 && addresses.isNotEmpty()) {
                KLLogWarning { "[DNS] Local host answer for $question has no valid address" }
            }
        }
        return response
    }

    fun cleanAll() {
        // The end call sits in finally, so the reset bracket always closes even if a step below
        // throws.
        beginDNSStateReset()
        try {
            systemDNSCache = null
            publishConfig(KLDNSConfig())
            allowDNSSVCB = false
            encryptedDNSFollowOutboundMode = false
            optimisticDNS = true
            ecsEnabled = false
            ecsSubnet = null
            lastStartedDNSPort = -1
            synchronized(ruleLock) {
                hosts.clear()
                localHosts = emptyList()
                // Rules and local hosts share the same empty list after a clean.
                rules = localHosts
                hostBoundEncryptedEndpointNames = emptySet()
                synchronized(scriptEncryptedEndpointNamesLock) {
                    scriptEncryptedEndpointNames = hostBoundEncryptedEndpointNames
                }
                // Each clean increments the generation, so its value differs from every earlier
                // one.
                hostsGeneration += 1L
                if (hostRuleSetRegistered) {
                    hostRuleSetRegistered = false
                    hostSetQueue.dispatch { cleanAllRuleSetAction() }
                }
            }
            useSysLib = false
            // This runs synchronously on the record queue, so it is ordered after record work
            // already dispatched and is finished before this method returns.
            recordQueue.sync {
                synchronized(recordLock) {
                    records.clear()
                    ipDomains.clear()
                    blockedAnswerUntil.clear()
                    pushDNSRecordLocked()
                }
            }
            udpServer.networkChange()
            tlsServer.networkChange()
            quicServer.networkChange()
            clearPendingDNSState()
            resetECHConfigCache()
        } finally {
            endDNSStateReset()
        }
        // This is logged only when every step succeeded, because an exception skips it.
        KLLogNotify { "[DNS] All DNS state cleaned" }
    }

    fun clearNetworkOverride() {
        // When no override is active, nothing is republished.
        if (dnsConfig.overrideActive) {
            publishConfig(
                dnsConfig.copy(
                    overrideActive = false,
                    overridePlainServers = null,
                    overrideEncryptedServers = null,
                    overrideEncryptedOff = false
                )
            )
            KLLogNotify { "[DNS] Network DNS override cleared" }
        }
    }

    fun configurationSnapshot(): KLDNSConfigurationSnapshot {
        // The volatile config is read once, so all six fields come from the same snapshot.
        val config = dnsConfig
        return KLDNSConfigurationSnapshot(
            config.oriServers,
            config.tcpServices,
            config.dotServices,
            config.dohServices,
            config.doh3Services,
            config.doqServices
        )
    }

    fun connectionFailedOnIP(ip: String, domain: String) {
        // The domain is lowercased to match the record cache keys.
        val normalizedDomain = domain.lowercase(Locale.ROOT)
        // An empty IP or domain is ignored.
        if (ip.isEmpty() || normalizedDomain.isEmpty()) return
        // The removal is queued, so it may still be pending when this returns.
        recordQueue.dispatch {
            synchronized(recordLock) {
                records.remove(normalizedDomain)
                ipDomains.remove(ip)
            }
        }
    }

    /** Test-only seam that feeds the UDP delegate callback without binding a live test socket. */
    internal fun deliverUDPAnswerForTesting(data: ByteArray, fromHost: String, port: Int) {
        didReceiveData(data, fromHost, port, udpServer)
    }

    /** Test-only seam for queue ordering. */
    internal fun dispatchOnRecordQueueForTesting(block: () -> Unit) {
        recordQueue.dispatch(block)
    }

    /** Test/diagnostic seam for the bound DNS listener. */
    internal fun dnsListenerAddressForTesting() =
        Pair(listener.localHost, listener.localPort)

    fun domainForIP(ip: String): String? {
        // A blank IP returns null without taking the lock.
        if (ip.isBlank()) return null
        return synchronized(recordLock) { ipDomains[ip] }
    }

    /** Drains the redirect, local-block, local-response and record queues. */
    internal fun drainQueuesForTesting() {
        // Several passes let work that one queue hands to another during a pass be drained as
        // well.
        repeat(3) {
            redirectQueue.sync { }
            localBlockQueue.sync { }
            localRspQueue.sync { }
            recordQueue.sync { }
        }
    }

    /** Test seam for the ECH config cache size. */
    internal fun echConfigCacheSizeForTesting(): Int = synchronized(echConfigCacheLock) {
        echConfigCache.size
    }

    /** Test helper for mutating a cached record after it is stored. */
    internal fun editRecordForTesting(domain: String, edit: (KLDNSRecord) -> Unit): Boolean =
        synchronized(recordLock) {
            // Lookups use the lowercased domain, like the cache keys.
            val record = records[domain.lowercase(Locale.ROOT)] ?: return@synchronized false
            edit(record)
            return@synchronized true
        }

    internal fun endUpstreamHoldBacksForTesting() {
        synchronized(redirectLock) {
            for (health in upstreamHealth.values) {
                // Setting the value to 0 ends every current hold-back.
                health.heldBackUntil = 0.0f
            }
        }
    }

    /** Test helper for simulating natural TTL expiry without sleeping. */
    internal fun expireRecordForTesting(domain: String, ageSeconds: Long): Boolean =
        synchronized(recordLock) {
            val record = records[domain.lowercase(Locale.ROOT)] ?: return@synchronized false
            // Move every cache timestamp back together.
            val backdated = Date(System.currentTimeMillis() - ageSeconds * 1_000L)
            record.updateDate = backdated
            if (record.ipv4Expiry != null) record.ipv4Expiry = backdated
            if (record.ipv6Expiry != null) record.ipv6Expiry = backdated
            // The refresh date is dropped so no pending refresh time survives the backdating.
            record.refreshDate = null
            return@synchronized true
        }

    internal fun failureMemoryForTesting(
        domain: String,
        type: KLDNSRecordType,
        role: KLDNSUpstreamRole
    ): Pair<*, *> = localBlockQueue.sync {
        failureMemoryLocked(domain, type, role)
    }

    internal fun forgetRecordsNetworkForTesting() {
        synchronized(recordsNetworkLock) {
            recordsNetworkKind = KLNetworkIdentityKind.Unknown
            recordsNetworkRouter = ""
            recordsNetworkSSID = ""
        }
    }

    internal fun h3ClientCountForTesting(): Int = h3Clients.size

    fun hostConfigCOMSnapshot(): List<Map<String, Any?>> =
        synchronized(ruleLock) { hosts.map { it.toCOMDictionary() } }

    fun hostsSnapshot(): List<String> = rules.map { it.toString() }

    // Reads the system hosts file and publishes its entries as local host rules.
    fun importDNSFromHostFile() {
        if (!readSystemHosts) return
        val path = systemHostsPathForTesting
            ?: if (System.getProperty("os.name")?.contains("win", ignoreCase = true) == true) {
                "C:\\Windows\\System32\\drivers\\etc\\hosts"
            } else {
                "/etc/hosts"
            }
        val text = try {
            File(path).readText()
        } catch (e: Exception) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // The message lambda is built only when this level is enabled and some log section is
            // active.
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "Failed to read hosts file: $e" }, level)
            }
            return
        }
        run {
            val manager = KLLogManager
            val level = KLLogLevel.Developer
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                // The full file content is logged only at Developer level.
                manager.logFromCaller({ "Hosts file content:\n$text" }, level)
            }
        }
        val list = ArrayList<KLHost>()
        for (line in text.split("\n")) {
            val compact = line.replace(" ", "")
            if (compact.isEmpty() || compact.startsWith("#")) continue
            // Everything after '#' is an inline comment; a line without '#' is kept whole.
            val content = line.substringBefore('#', line)
            if (content.isEmpty()) continue
            // Only spaces are trimmed before tabs become spaces, so the address must be the first
            // field. A line whose first character is a tab yields an empty first field and is
            // skipped.
            val fields = content.trimStart(' ').replace("\t", " ").split(" ")
            val ip = fields.first()
            if (!KLUtils.isIP(ip)) continue
            // The last non-empty name on the line maps to the address.
            val name = fields.drop(1).lastOrNull { it.isNotEmpty() }
            if (name != null) {
                try {
                    // An entry that KLHost rejects is dropped without affecting the rest of the
                    // file.
                    list.add(KLHost("$name = $ip ///etc/hosts"))
                } catch (e: Exception) {
                }
            }
        }
        val oldLocalHosts: List<KLHost>
        // ruleLock guards hosts and localHosts. Rules are republished under the same lock so
        // readers never see a half-updated set.
        synchronized(ruleLock) {
            oldLocalHosts = localHosts
            localHosts = list
            publishRulesLocked()
        }
        // Both old and new entries are passed so cached answers for removed or changed mappings do
        // not survive. This runs outside ruleLock.
        dropCachedRecordsMappedBy(oldLocalHosts + list)
        forgetFailedLookups()
        val manager = KLLogManager
        val level = KLLogLevel.Notify
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "Imported ${list.size} entries from hosts file" }, level)
        }
    }

    // Alternates entries of both lists, skipping duplicates.
    internal fun interleavedAddresses(first: List<String>, second: List<String>): List<String> {
        // For example, [a, b, c] and [x, a] give [a, x, b, c]; the second a is skipped as a
        // duplicate.
        val list = ArrayList<String>(first.size + second.size)
        val max = maxOf(first.size, second.size)
        for (index in 0 until max) {
            val a = first.getOrNull(index)
            if (a != null && !list.contains(a)) list.add(a)
            val b = second.getOrNull(index)
            if (b != null && !list.contains(b)) list.add(b)
        }
        return list
    }

    // Whether a name equals an encrypted resolver's endpoint host.
    fun isEncryptedServerHost(name: String): Boolean {
        // ROOT locale keeps lowercasing independent of the device locale. A trailing dot and
        // surrounding whitespace are ignored, and an empty name never matches.
        val canon = name.trim().removeSuffix(".").lowercase(Locale.ROOT)
        if (canon.isEmpty()) return false
        if (canon in hostBoundEncryptedEndpointNames || canon in scriptEncryptedEndpointNames) return true
        val config = dnsConfig
        // A null effectiveConfig is skipped; the configured pools are always checked.
        return listOfNotNull(effectiveConfig, config.directPool, config.proxyPool, config.fallbackPool)
            .any { canon in it.encryptedEndpointNames }
    }

    internal fun isUnroutableAnswerAddress(ip: String): Boolean {
        if (KLNetworkUtils.isTUNIP(ip)) return true
        // The wildcard addresses count as unroutable. An address that fails to parse counts as
        // routable.
        return runCatching { InetAddress.getByName(ip).isAnyLocalAddress }.getOrDefault(false)
    }

    // Runs the block and then restores the upstream health state as it was before.
    internal fun <T> keepingUpstreamHealthForTesting(block: () -> T): T {
        val saved = synchronized(redirectLock) {
            // Each health entry is copied so that changes the block makes to live entries do not
            // alter the saved state.
            upstreamHealth.mapValues {
                KLDNSUpstreamHealth(
                    it.value.consecutiveFailures,
                    it.value.heldBackUntil,
                    it.value.holdBack,
                )
            }
        }
        val result = block()
        synchronized(redirectLock) {
            upstreamHealth.clear()
            upstreamHealth.putAll(saved)
        }
        return result
    }

    internal fun lapseFailureMemoryForTesting() {
        localBlockQueue.sync { forgetFailedLookups() }
    }

    fun localHostsCOMSnapshot(): List<Map<String, Any?>> =
        synchronized(ruleLock) { localHosts.map { it.toCOMDictionary() } }

    fun localHostsSnapshot(): List<String> =
        synchronized(ruleLock) { localHosts.map { it.toString() } }

    // A query has the QR bit clear and exactly one non-empty question.
    internal fun looksLikeDNSQuery(payload: ByteArray): Boolean {
        val length = payload.size
        // 12 bytes is the fixed DNS header size, and a DNS message cannot exceed 65535 bytes.
        if (length in 12 until 65536) {
            // Bytes 2-3 are the header flags and bytes 4-5 the question count. 0x8000 is the QR
            // bit, which is clear on queries.
            val flags = (payload[2].toInt() and 0xff) shl 8 or (payload[3].toInt() and 0xff)
            val questionCount = (payload[4].toInt() and 0xff) shl 8 or (payload[5].toInt() and 0xff)
            if (flags and 0x8000 == 0 && questionCount == 1) {
                val dnsObject = try {
                    KLDNSObject(payload)
                } catch (e: Exception) {
                    return false
                }
                if (dnsObject.type == KLDNSObjectType.Query && dnsObject.questions.size == 1 &&
                    dnsObject.questions[0].qname.length > 0
                ) {
                    return true
                }
            }
        }
        return false
    }

    internal fun networkChangeCountForTesting(): Int = networkChangeCount.get()

    fun networkChanged() {
        networkChangeCount.incrementAndGet()
        beginDNSStateReset()
        // endDNSStateReset runs in finally, so the reset is closed even if a step throws.
        try {
            // Cleared first so the following steps do not reuse the server list from before the
            // change.
            systemDNSCache = null
            reexpandSystemDNS()
            udpServer.networkChange()
            tlsServer.networkChange()
            quicServer.networkChange()
            clearPendingDNSState()
            resetECHConfigCache()
            recordQueue.dispatch { purgeAllRecords() }
        } finally {
            endDNSStateReset()
        }
    }

    // Remembers script-chosen encrypted endpoints, keeping the most recent 256 names.
    internal fun noteScriptChosenServers(entries: List<String>) {
        val names = entries.mapNotNullTo(LinkedHashSet()) { encryptedEndpointNameOf(it, null) }
        if (names.isEmpty()) return
        synchronized(scriptEncryptedEndpointNamesLock) {
            val current = scriptEncryptedEndpointNames
            // Below the cap, a batch that is already fully known changes nothing, so its recency
            // is not refreshed. At the cap, it still proceeds and reorders.
            if (current.size < SCRIPT_ENCRYPTED_ENDPOINT_NAME_LIMIT && current.containsAll(names)) return
            val updated = LinkedHashSet(current)
            for (name in names) {
                // Removing and re-adding moves an already known name to the end, marking it most
                // recent in insertion order.
                updated.remove(name)
                updated.add(name)
            }
            // Keeps every name from this batch even when the batch exceeds 256, and evicts the
            // oldest first. For example, 256 stored plus 3 new names gives 259, so the 3 oldest
            // are dropped. A batch of 300 new names is kept whole.
            var excess = updated.size - maxOf(SCRIPT_ENCRYPTED_ENDPOINT_NAME_LIMIT, names.size)
            val iterator = updated.iterator()
            while (excess > 0 && iterator.hasNext()) {
                iterator.next()
                iterator.remove()
                excess--
            }
            scriptEncryptedEndpointNames = updated
        }
    }

    override fun onSecondPassed(time: Float) {
        udpServer.expiredCheckWithTime(time)
        tlsServer.expiredCheckWithTime(time)
        quicServer.expiredCheckWithTime(time)
        val empty: Boolean
        synchronized(redirectLock) {
            // Retired request IDs are swept every second, even when nothing is pending.
            sweepRetiredRequestIDsLocked(time)
            empty = requestTimeout.isEmpty()
        }
        // Skips the queue hop when no local request and no redirect is pending.
        if (localPendingRequestCount == 0 && empty) return
        redirectQueue.dispatch { expireTimedOutRedirects(time) }
    }

    fun oriDNSServersSnapshot(): List<String> = dnsConfig.oriServers

    // Parses "server#key=value&..." into the server and its options.
    internal fun parseUpstreamEntry(raw: String): KLDNSUpstreamOptions {
        val hashIndex = raw.indexOf('#')
        // Without a '#', the whole string is the server and every option keeps its default.
        if (hashIndex < 0) return KLDNSUpstreamOptions(raw)
        val fragment = raw.substring(hashIndex + 1)
        val disabledTypes = ArrayList<Int>()
        var proxy = false
        var h3 = false
        var skipCertVerify = false
        var proxyName: String? = null
        for (part in fragment.split('&')) {
            val item = part.trim()
            if (item.isEmpty()) continue
            val eq = item.indexOf('=')
            val key = (if (eq < 0) item else item.substring(0, eq)).trim().lowercase(Locale.ROOT)
            var value: String? = if (eq < 0) null else item.substring(eq + 1)
            when {
                key == "proxy" -> {
                    // A "proxy" key with no value still enables the proxy but leaves proxyName
                    // null. If percent-decoding fails, the raw value is used.
                    if (!value.isNullOrEmpty()) {
                        val decoded = KLUtils.removingPercentEncoding(value) ?: value
                        proxyName = decoded.trim().ifEmpty { null }
                    }
                    proxy = true
                }
                key == "h3" -> h3 = fragmentValueIsTrue(value)
                key == "skip-cert-verify" || key == "skip-certificate-verify" ->
                    skipCertVerify = fragmentValueIsTrue(value)
                // DNS record type 1 is A and 28 is AAAA.
                key == "disable-ipv4" -> if (fragmentValueIsTrue(value)) disabledTypes.add(1)
                key == "disable-ipv6" -> if (fragmentValueIsTrue(value)) disabledTypes.add(28)
                key.startsWith("disable-qtype") -> {
                    if (value.isNullOrEmpty()) {
                        // A bare key such as "disable-qtype-65" takes the type list from the key
                        // suffix. "disable-qtype=1,28" gives types 1 and 28. Non-numeric or
                        // non-positive entries are ignored.
                        value = key.removePrefix("disable-qtype").removePrefix("-")
                    }
                    for (type in value.split(',')) {
                        val number = type.trim().toIntOrNull()
                        if (number != null && number > 0) disabledTypes.add(number)
                    }
                }
            }
        }
        // For example, "server#proxy=My%20Proxy" yields server "server" with proxyName "My Proxy".
        return KLDNSUpstreamOptions(raw.substring(0, hashIndex), proxy, proxyName, h3, skipCertVerify, disabledTypes)
    }

    internal fun pendingAdmissionForTesting(): List<Long> {
        val local = localBlockQueue.sync { listOf(localPendingRequestCount.toLong()) } as List<Long>
        val counts = synchronized(redirectLock) {
            listOf(
                pendingRedirectCount.toLong(),
                pendingRedirectBytes,
                pendingUpstreamAttemptCount.toLong(),
                retiredRequestIDs.size.toLong(),
            )
        }
        // Order: local pending count, redirect count, redirect bytes, upstream attempts, retired
        // IDs.
        return local + counts
    }

    internal fun plainServersForTesting(): Pair<List<String>, List<String>> {
        val config = dnsConfig
        return Pair(config.ipv4Servers, config.ipv6Servers)
    }

    internal fun proxiedServersForTesting(): List<String> = dnsConfig.proxiedServers

    // Purge learned DNS records.
    fun purgeRecords() {
        // Records are purged asynchronously on recordQueue, while failure memory is cleared on the
        // calling thread without waiting.
        recordQueue.dispatch {
            purgeAllRecords()
        }
        forgetFailedLookups()
    }

    fun queryPolicyServer(domain: String, complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit) {
        this.query(domain, KLDNSRecordType.All, KLDNSUpstreamRole.ProxyServer, complete)
    }


    fun queryECHConfigForDomain(domain: String, complete: (String?) -> Unit) {
        // Trimming, dropping the trailing dot and lowercasing make "Example.COM." and
        // "example.com" share one cache entry and one waiter list.
        val name = domain.trim().removeSuffix(".").lowercase()
        if (name.isEmpty()) {
            complete(null)
            return
        }

        // Concurrent lookups for the same name wait on the first one.
        val cached = synchronized(this.echConfigCacheLock) {
            var entry = this.echConfigCache[name]
            if (entry == null || entry.expiresAt <= System.currentTimeMillis()) {
                this.echConfigCache.remove(name)
                val waiters = this.echWaiters[name]
                if (waiters != null) {
                    waiters.add(complete)
                    return
                }
                // This call becomes the one that performs the lookup. Every exit path below,
                // including the catch, calls finishECHLookup for this name.
                this.echWaiters[name] = mutableListOf(complete)
                entry = null
            }
            entry
        }
        if (cached != null) {
            complete(cached.config)
            return
        }

        try {
            val question = KLDNSQuestion().also {
                it.qname = name
                // Type 65 is the HTTPS record and class 1 is IN.
                it.qtype = 65
                it.qclass = 1
            }

            // EDNS(0) OPT record: root name, type 41, UDP payload size 4096,
            // extended RCODE and flags, empty RDATA.
            val opt = byteArrayOf(0) +
                KLUtils.byteFromUint16(41) +
                KLUtils.byteFromUint16(4096) +
                byteArrayOf(0, 0, 0, 0) +
                KLUtils.byteFromUint16(0)


            // Header: random ID, RD flag, one question, one additional record.
            val payload = Random.nextBytes(ByteArray(2)) +
                KLUtils.byteFromUint16(256) +
                KLUtils.byteFromUint16(1) +
                KLUtils.byteFromUint16(0) +
                KLUtils.byteFromUint16(0) +
                KLUtils.byteFromUint16(1) +
                question.toData() +
                opt


            // Resolvers come from echDoHServicesFor(), else the general
            // dohServices, else cloudflare.
            val services = echDoHServicesFor(name) ?: dnsConfig.dohServices.ifEmpty { listOf("cloudflare") }

            // The first entry that is not H3 and that the policy route allows is used.
            val resolver = services.firstNotNullOfOrNull { candidate ->
                val options = parseUpstreamEntry(candidate)
                if (options.entry.isEmpty()) {
                    return@firstNotNullOfOrNull null
                }
                // H3 entries are always skipped here, even when they appear first.
                if (options.useH3) {
                    KLLogDeveloper { "H3 ECH DoH lookups are not used for $name: ${options.entry}" }
                    return@firstNotNullOfOrNull null
                }
                val (ok, policyRoute) = dohUpstreamRoute(candidate, name)
                if (!ok) {
                    KLLogDeveloper { "blocked ECH DoH upstream for $name by proxy-route policy: ${options.entry}" }
                    return@firstNotNullOfOrNull null
                }
                candidate to policyRoute
            }
            if (resolver == null) {
                KLLogNotify { "No usable non-UDP ECH DOH service for $name" }
                this.finishECHLookup(name, null, 0, false)
                return
            }
            val (responseService, responsePolicyRoute) = resolver
            val parsedResponse = parseUpstreamEntry(responseService)
            // A policy transport is built only when dohUpstreamRoute returned a route. Otherwise
            // the query goes direct.
            val response = if (responsePolicyRoute != null) dohPolicyTransport(responsePolicyRoute) else null
            KLDoHUtils.query(
                parsedResponse.entry,
                payload,
                response,
                parsedResponse.skipCertVerify || (responsePolicyRoute != null && this.encryptedDNSSkipCertVerification),
            ) { data, error ->
                fun readUint8(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xff

                // A DNS header is 12 bytes, and bit 0x80 of byte 2 is the QR flag that marks a
                // response.
                fun isResponse(bytes: ByteArray) = bytes.isNotEmpty() &&
                        bytes.size >= 12 &&
                        (readUint8(bytes, 2) and 0x80) == 0x80


                fun readUint16(bytes: ByteArray, index: Int): Int? {
                    // Both bytes must be in range. With a 12-byte buffer, index 11 gives null.
                    if (index < 0 || index + 1 >= bytes.size) {
                        return null
                    }

                    return (readUint8(bytes, index) shl 8) + readUint8(bytes, index + 1)
                }


                if (data == null || !isResponse(data)) {
                    KLLogWarning { "ECH DoH returned no usable ECH config for $name, error = $error" }
                    this@KLDNSManager.finishECHLookup(name, null, 0, false)
                    return@query
                }


                // The question section starts right after the 12-byte header.
                var cursor = 12
                val qdCount = readUint16(data, 4)
                val anCount = readUint16(data, 6)
                if (qdCount == null || anCount == null) {
                    this@KLDNSManager.finishECHLookup(name, null, 0, false)
                    return@query
                }

                // Skip the question section.
                repeat(qdCount) {
                    while (cursor < data.size) {
                        val len = readUint8(data, cursor)
                        if (len == 0) {
                            cursor += 1
                            break
                        } else if ((len and 0xc0) == 0xc0) {
                            cursor += 2
                            break
                        } else {
                            cursor += 1 + len
                        }
                    }
                    // Skips the 2-byte QTYPE and the 2-byte QCLASS that follow the name.
                    cursor += 4
                }


                // Reads a (possibly compressed) name; returns it and the offset after it.
                fun readName(at: Int): Pair<String, Int> {
                    val labels = mutableListOf<String>()
                    var index = at
                    while (index < data.size) {
                        val len = readUint8(data, index)
                        if (len == 0) {
                            return labels.joinToString(".") to index + 1
                        }

                        if ((len and 0xc0) == 0xc0) {
                            if (index + 1 >= data.size) {
                                return labels.joinToString(".") to index + 2
                            }

                            // The pointer is the low 14 bits of the two bytes. For example, 0xC0
                            // 0x0C points to offset 12, the first question name.
                            val pointer = ((len and 0x3f) shl 8) + readUint8(data, index + 1)
                            if (pointer >= at) {
                                return labels.joinToString(".") to index + 2
                            }
                            val (suffix, _) = readName(pointer)
                            if (suffix.isNotEmpty()) {
                                labels += suffix
                            }

                            return labels.joinToString(".") to index + 2
                        }

                        // If a label runs past the buffer, reading stops and the labels gathered
                        // so far are returned.
                        if (index + 1 + len > data.size) {
                            return labels.joinToString(".") to index + 1
                        }

                        labels.add(
                            data.slice(index + 1 until index + 1 + len).toByteArray().decodeToString()
                        )
                        index += 1 + len
                    }

                    return labels.joinToString(".") to index
                }


                var offset = cursor
                val matchedAliases = mutableSetOf(name)
                var answers = anCount
                // After the owner name, each answer has 10 fixed bytes: type (2), class (2), TTL
                // (4) and RDLENGTH (2). That is why RDLENGTH is read at next + 8.
                while (answers-- > 0 && offset + 10 <= data.size) {
                    val (answerName, next) = readName(offset)

                    val type = readUint16(data, next)
                    val rdlength = readUint16(data, next + 8)
                    val rdataOffset = next + 10
                    if (type == null || rdlength == null || rdataOffset + rdlength > data.size) {
                        break
                    }

                    val normalizedAnswerName = answerName.lowercase().removeSuffix(".")
                    // Only records owned by the queried name, or by a TargetName collected from an
                    // earlier matched HTTPS record, are examined. An alias target is followed only
                    // if its record appears later in the answer section.
                    if (normalizedAnswerName !in matchedAliases) {
                        offset = rdataOffset + rdlength
                        continue
                    }
                    if (type == 65) {
                        // HTTPS RDATA: 2-byte SvcPriority, then the TargetName,
                        // then the SvcParams.
                        var valueOffset = rdataOffset
                        valueOffset += 2
                        val targetNameResult = readName(valueOffset)
                        val targetName = targetNameResult.first
                        val targetNameLength = targetNameResult.second
                        valueOffset = targetNameLength
                        // An empty TargetName, the root, refers to the record's own owner name.
                        if (targetName.isEmpty()) {
                            matchedAliases += normalizedAnswerName
                        } else {
                            matchedAliases.add(targetName.lowercase().removeSuffix("."))
                        }

                        // Walk only this record's SvcParams; key 5 is ech.
                        val limit = rdataOffset + rdlength
                        // SvcParams are read only up to the end of this record's RDATA, so a bad
                        // length cannot run into the next answer.
                        while (valueOffset + 4 <= limit) {
                            val key = readUint16(data, valueOffset)
                            val len = readUint16(data, valueOffset + 2)
                            if (key == null || len == null || valueOffset + 4 + len > limit) {
                                valueOffset = limit
                                break
                            }
                            if (key != 5) {
                                valueOffset += 4 + len
                                continue
                            }
                            val configs = mutableListOf<ByteArray>()
                            var configOffset = valueOffset + 4
                            val end = configOffset + len
                            // Each entry is read with a 4-byte header whose last two bytes give
                            // the content length. The stored slice includes the header.
                            while (configOffset + 4 <= end) {
                                val contentLength = readUint16(data, configOffset + 2)
                                if (contentLength == null ||
                                    configOffset + 4 + contentLength > end
                                ) {
                                    configOffset = end
                                    break
                                }
                                configs += data.slice(configOffset until configOffset + 4 + contentLength).toByteArray()
                                configOffset += 4 + contentLength
                            }
                            // The entries must fill the value exactly. Any leftover or overrun
                            // marks the whole list as invalid.
                            if (configOffset != end) {
                                KLLogWarning { "ECH DoH returned an invalid ECHConfigList for $name" }
                                valueOffset = limit
                                break
                            }
                            if (configs.isEmpty()) {
                                KLLogNotify { "ECH DoH returned no usable ECHConfig for $name" }
                                valueOffset = limit
                                break
                            }
                            this@KLDNSManager.finishECHLookup(
                                name,
                                Base64.getEncoder().encodeToString(data.copyOfRange(valueOffset + 4, end)),
                                300,
                                true
                            )
                            return@query
                        }
                        // Whatever the SvcParams held, parsing continues after this record's
                        // RDATA.
                        offset = limit
                    } else {
                        offset = rdataOffset + rdlength
                    }
                }


                // No matching ech param was found, so the lookup finishes without a config.
                this@KLDNSManager.finishECHLookup(name, null, 0, false)
            }
        } catch (error: Exception) {
            KLLogWarning { "ECH DoH lookup for $name failed: $error" }
            this.finishECHLookup(name, null, 0, false)
        }
    }

    // MARK: KLNotificationDelegate

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if (key == "KLPhysicalEgressChangedNotification") {
            this.networkChanged()
        } else if (key == "KLNetworkIdentityChangedNotification") {
            // identity is null when the key is missing or the value is not a KLNetworkIdentity.
            this.networkIdentityChanged(info["identity"] as? KLNetworkIdentity)
        }
    }


    fun recordsSnapshot(): Map<String, Map<String, Any?>> {
        val snapshot = LinkedHashMap<String, Map<String, Any?>>()
        synchronized(this.recordLock) {
            for ((domain, record) in this.records) {
                // Copies are taken under recordLock, so the snapshot is consistent and is detached
                // from later changes.
                snapshot[domain] = record.copy().toCOMDictionary()
            }
        }
        return snapshot
    }

    // MARK: KLDNSManager API (Host)
    fun scriptHostCount(): Int {
        return synchronized(this.ruleLock) {
            this.hosts.count { it.type == KLHostType.Script }
        }
    }

    fun replaceHosts(newHosts: Collection<KLHost>) {
        val replacement = newHosts.toList()
        KLLogNotify { "(replaceHosts) replacing current domain items" }

        // The host list is swapped and published under ruleLock. The cache purge and prefetch run
        // after the lock is released.
        val before = synchronized(this.ruleLock) {
            val previous = this.hosts.toList()
            this.hosts.clear()
            this.hosts.addAll(replacement)
            this.publishRulesLocked()
            previous
        }

        // Hosts are removed by list difference. A cached record mapped by a host that survives the
        // replacement stays cached.
        this.dropCachedRecordsMappedBy(before - replacement)
        this.forgetFailedLookups()

        // Prefetch the alias targets of the new hosts.
        this.warmAliasTargetsOf(replacement)
    }

    fun removeHosts(ownedHosts: Collection<KLHost>) {
        if (ownedHosts.isEmpty()) {
            return
        }

        // Hosts are matched by identity, not by equality.
        val owned = ownedHosts.toList()
        val removed = synchronized(this.ruleLock) {
            val matched = this.hosts.filter { host ->
                owned.any { it === host }
            }
            if (matched.isNotEmpty()) {
                this.hosts.removeAll { it in matched }
                this.publishRulesLocked()
            }
            matched
        }

        if (removed.isNotEmpty()) {
            this.dropCachedRecordsMappedBy(removed)
            this.forgetFailedLookups()
        }
    }

    fun removeAllHost() {
        KLLogNotify { "(removeAllHost) will remove all domain items" }

        val removed = synchronized(this.ruleLock) {
            val previous = this.hosts.toList()
            this.hosts.clear()
            this.publishRulesLocked()
            previous
        }
        this.dropCachedRecordsMappedBy(removed)
        this.forgetFailedLookups()
        KLLogNotify(RemoveAllHostsNotice())
    }

    fun removeHostFor(domain: String) {
        val removed = synchronized(this.ruleLock) {
            val matched = this.hosts.filter { it.canHandle(domain) }
            this.hosts.removeAll(matched)
            this.publishRulesLocked()
            matched
        }
        // The rules are republished even when nothing matched, but cached records are dropped only
        // if a host was removed.
        if (removed.isNotEmpty()) {
            this.dropCachedRecordsMappedBy(removed)
            this.forgetFailedLookups()
        }
    }

    // MARK: KLDNSManager API (Record)

    fun removeRecordForDomain(domain: String) {
        // Record keys are lowercase, so removal matches regardless of the caller's case.
        val key = domain.lowercase()
        this.recordQueue.dispatch {
            synchronized(this.recordLock) {
                this.records.remove(key)
            }
            KLLogNotify(DNSRecordRemovedNotice(key))
        }
        this.forgetFailedLookups()
    }

    fun recordCOMSnapshot(): List<Map<String, Any>> {
        val snapshot = ArrayList<Map<String, Any>>()
        synchronized(this.recordLock) {
            for ((_, record) in this.records) {
                snapshot.add(record.copy().toObjCComDictionary())
            }
        }
        return snapshot
    }

    internal fun recordForTesting(domain: String): KLDNSRecord? {
        synchronized(this.recordLock) {
            // A copy is returned, so callers cannot change the cached record.
            return this.records[domain.lowercase()]?.copy()
        }
    }

    fun setAlwaysRealIPs(domains: List<String>) {
        // Each invalid glob is logged and dropped by itself. The previous list is replaced
        // entirely, even when every pattern is invalid.
        this.alwaysRealIPs = domains.mapNotNull {
            try {
                KLUtils.regexForWildcard(it, true)
            } catch (e: Exception) {
                KLLogWarning { "(setAlwaysRealIPs) ignore invalid Glob pattern: $it" }
                null
            }
        }
    }

    fun setDNSServers(servers: List<String>) {
        // systemDNS is read once so the breakdown and the stored config use the same system
        // servers.
        val systemDNS = this.systemDNS()
        val breakdown = this.breakdownPlainServers(servers, systemDNS)
        val config = this.dnsConfig
        val ipv4 = this.boundedConfiguredEndpoints(breakdown.ipv4, "IPv4 DNS")
        val ipv6 = this.boundedConfiguredEndpoints(breakdown.ipv6, "IPv6 DNS")
        val proxied = this.boundedConfiguredEndpoints(breakdown.proxied, "DNS over policy (TCP)")
        val tcp = this.boundedConfiguredEndpoints(breakdown.tcp, "DNS over TCP")
        this.publishConfig(
            config.copy(
                servers.toList(),
                systemDNS,
                ipv4,
                ipv6,
                proxied,
                tcp,
                useSysLib = breakdown.useSysLib,
            )
        )
        if (ipv4.isNotEmpty()) {
            KLLogNotify { "DNS(IPv4): $ipv4" }
        }
        if (proxied.isNotEmpty()) {
            KLLogNotify { "DNS over policy (TCP): $proxied" }
        }
        if (tcp.isNotEmpty()) {
            KLLogNotify { "DNS (TCP): $tcp" }
        }
        if (ipv6.isNotEmpty()) {
            KLLogNotify { "DNS(IPv6): $ipv6" }
        }
    }

    /// Sets the direct DNS server pool; blank entries are dropped and the pool
    /// is kept only if it has a usable upstream.
    var directDNSServers: List<String> = emptyList()
        set(servers) {
        field = servers
        val mixed = servers.map { it.trim() }.filter { it.isNotEmpty() }
        val pool = mixed.takeIf { it.isNotEmpty() }
            ?.let { this.poolFromMixedEntries(it, this.systemDNS()) }
        this.publishConfig(
            this.dnsConfig.copy(
                directPool = pool?.takeIf { it.hasUpstream },
                directPoolEntries = mixed.takeIf { it.isNotEmpty() },
            )
        )
        if (pool?.hasUpstream == true) {
            KLLogNotify { "DNS(raw-UDP pool): $mixed" }
        } else if (mixed.isNotEmpty()) {
            KLLogWarning { "directDnsServers entries unusable, ignored" }
        }
    }

    fun setDoH3Services(services: List<String>) {
        val normalized = this.normalizedResolverServices(services)
        this.publishConfig(this.dnsConfig.copy(doh3Services = normalized))
        if (normalized.isNotEmpty()) {
            KLLogNotify { "DoH3 services: $normalized" }
        }
    }

    class KLDNSUpstreamHealth(
        var consecutiveFailures: Int = 0,
        var heldBackUntil: Float = 0f,
        var holdBack: Float = 0f,
    )

    /* Funcs */
    private fun normalizedResolverServices(list: List<String>): List<String> {
        // Example: [" a ", "", "  "] becomes ["a"].
        return list.map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun setDoHServices(services: List<String>) {
        val list = normalizedResolverServices(services)
        publishConfig(dnsConfig.copy(dohServices = list))
        if (list.isNotEmpty()) {
            KLLogNotify { "DoH services: $list" }
        }
    }

    fun setDoQServices(services: List<String>) {
        val list = normalizedResolverServices(services)
        publishConfig(dnsConfig.copy(doqServices = list))
        if (list.isNotEmpty()) {
            KLLogNotify { "DoQ services: $list" }
        }
    }

    fun setDoTServices(services: List<String>) {
        val list = normalizedResolverServices(services)
        publishConfig(dnsConfig.copy(dotServices = list))
        if (list.isNotEmpty()) {
            KLLogNotify { "DoT services: $list" }
        }
    }

    var fallbackDNSServers: List<String> = emptyList()
        set(servers) {
        field = servers
        val entries = servers.map { it.trim() }.filter { it.isNotEmpty() }
        // The pool is kept only when it has an upstream. The raw entries are still stored, so an
        // unusable list is remembered and logged as a warning.
        val pool = if (entries.isEmpty()) null else poolFromMixedEntries(entries, systemDNS())
        publishConfig(
            dnsConfig.copy(
                fallbackPool = if (pool != null && pool.hasUpstream) pool else null,
                fallbackPoolEntries = if (entries.isEmpty()) null else entries
            )
        )
        if (pool != null && pool.hasUpstream) {
            KLLogNotify { "Fallback DNS servers: $entries" }
        } else if (entries.isNotEmpty()) {
            KLLogWarning { "Fallback DNS servers have no usable upstream" }
        }
    }

    fun setNetworkOverride(servers: List<String>?, encryptedServers: List<String>?, encryptedOff: Boolean) {
        publishConfig(
            dnsConfig.copy(
                overrideActive = true,
                overridePlainServers = if (servers != null && servers.isNotEmpty()) servers else null,
                overrideEncryptedServers = if (encryptedServers != null && encryptedServers.isNotEmpty()) encryptedServers else null,
                overrideEncryptedOff = encryptedOff
            )
        )
        KLLogNotify { "Network DNS override: servers=$servers encrypted=$encryptedServers encryptedOff=$encryptedOff" }
    }

    var proxyDNSServers: List<String> = emptyList()
        set(servers) {
        field = servers
        val entries = servers.map { it.trim() }.filter { it.isNotEmpty() }
        val pool = if (entries.isEmpty()) null else poolFromMixedEntries(entries, systemDNS())
        publishConfig(
            dnsConfig.copy(
                proxyPool = if (pool != null && pool.hasUpstream) pool else null,
                proxyPoolEntries = if (entries.isEmpty()) null else entries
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

    override fun udpListenerDidReceiveData(listener: KLUDPListener, data: ByteArray?, endpoint: ReceivedDatagram?) {
        if (data == null || endpoint == null) return
        // Only InetSocketAddress endpoints with a resolvable host address are answered; other
        // packets are dropped silently.
        val address = endpoint.socketAddress as? InetSocketAddress ?: return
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

    /** Cache entry for an ECH config with its expiry timestamp */
    data class ECHCacheEntry(val config: String?, val expiresAt: Long)

    // -- Configuration --

    data class KLDNSConfig(
        val oriServers: List<String> = emptyList(),
        val systemServers: List<String> = emptyList(),
        val ipv4Servers: List<String> = emptyList(),
        val ipv6Servers: List<String> = emptyList(),
        val proxiedServers: List<String> = emptyList(),
        val tcpServices: List<String> = emptyList(),
        val dotServices: List<String> = emptyList(),
        val dohServices: List<String> = emptyList(),
        val doh3Services: List<String> = emptyList(),
        val doqServices: List<String> = emptyList(),
        val useSysLib: Boolean = false,
        // Pool support
        val directPool: KLDNSConfig? = null,
        val directPoolEntries: List<String>? = null,
        val proxyPool: KLDNSConfig? = null,
        val proxyPoolEntries: List<String>? = null,
        val fallbackPool: KLDNSConfig? = null,
        val fallbackPoolEntries: List<String>? = null,
        // Explicit server override
        val overrideActive: Boolean = false,
        val overridePlainServers: List<String>? = null,
        val overrideEncryptedServers: List<String>? = null,
        val overrideEncryptedOff: Boolean = false
    ) {
        /**
         * Only the upstream lists and useSysLib count here; oriServers, systemServers, pool and
         * override fields never make this true on their own.
         */
        val hasUpstream: Boolean
            get() = ipv4Servers.isNotEmpty() || ipv6Servers.isNotEmpty() ||
                    proxiedServers.isNotEmpty() || tcpServices.isNotEmpty() ||
                    dotServices.isNotEmpty() || dohServices.isNotEmpty() ||
                    doh3Services.isNotEmpty() || doqServices.isNotEmpty() ||
                    useSysLib

        /**
         * Encrypted-tier endpoint names: host names of the DoT, DoQ, DoH and DoH3
         * servers, computed once on first access.
         */
        val encryptedEndpointNames: Set<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            // With PUBLICATION, concurrent first reads may each run this block, but only one
            // result is kept. A linked set drops repeated names and keeps first-seen order: DoT,
            // then DoQ, then DoH/DoH3.
            val names = linkedSetOf<String>()
            for (server in dotServices) {
                // Entries for which encryptedEndpointNameOf returns null are skipped rather than
                // failing the whole set.
                encryptedEndpointNameOf(server, "tls://")?.let { names.add(it) }
            }
            for (server in doqServices) {
                encryptedEndpointNameOf(server, "quic://")?.let { names.add(it) }
            }
            for (server in dohServices + doh3Services) {
                encryptedEndpointNameOf(server, "https://")?.let { names.add(it) }
            }
            names
        }
    }

    data class KLDNSConfigurationSnapshot(
        val oriServers: List<String>,
        val tcpServices: List<String> = emptyList(),
        val dotServices: List<String>,
        val dohServices: List<String>,
        val doh3Services: List<String>,
        val doqServices: List<String>
    )

    // 待超时的单条任务：requestId 默认取 redirect 的上游 ID

    data class KLDNSTimeoutEntry(
        val startTime: Float,
        val redirect: KLLocalRedirect,
        val source: String,
        val transport: KLDNSUpstreamTransport,
        val host: String? = null,
        val port: Int = 0,
        val peerName: String? = null,
        val requestId: Int = redirect.upstreamId,
        val routeKey: String? = null
    )

    data class KLDNSDoH3Target(
        val host: String,
        val port: Int,
        val peerName: String,
        val path: String?,
        val authority: String
    )

    /**
     * Only entry is required. Every other option defaults to off, null or empty.
     */
    data class KLDNSUpstreamOptions(
        val entry: String,
        val viaProxy: Boolean = false,
        val policyName: String? = null,
        val useH3: Boolean = false,
        val skipCertVerify: Boolean = false,
        val disabledQTypes: List<Int> = emptyList(),
    )

    /**
     * Defaults are evaluated in order at construction. admittedBytes sums the encoded sizes, so
     * queries of 40 and 52 bytes give 92. networkGeneration is captured at creation, not when the
     * request is later read.
     */
    class KLLocalDNSRequest(
        val domain: String,
        var dnsObjects: MutableList<KLDNSObject>,
        var time: Float,
        val randomNumber: Int,
        val recordType: KLDNSRecordType = KLDNSRecordType.Unknown,
        val completeBlock: ((Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit)? = null,
        var tryCnt: Int = 0,
        var lastRetryBucket: Int = 0,
        var requestCount: Int = 0,
        val dataBlock: ((ByteArray) -> Unit)? = null,
        var heldIPs: List<String> = emptyList(),
        val answeredQuestionTypes: MutableSet<Int> = mutableSetOf(),
        val originalRequestDatas: List<ByteArray> = dnsObjects.map {
            /**
             * Each query is encoded once and its bytes copied, so later changes to the mutable
             * dnsObjects list or its objects do not alter the stored original request data.
             */
            it.toData().copyOf()
        },
        val admittedBytes: Int = originalRequestDatas.sumOf { it.size },
        val networkGeneration: Int = currentNetworkGeneration(),
        var admissionClaimed: Boolean = false,
        val role: KLDNSUpstreamRole = KLDNSUpstreamRole.Primary,
        @Volatile var scriptRun: ScriptExecutionResult? = null,
        var familyWaitStarted: Boolean = false,
        var refusedByLocalBudget: Boolean = false,
        var refusedOffline: Boolean = false,
        var joinKey: String? = null,
        val joinedBlocks: MutableList<(Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit> = mutableListOf(),
    )

    /**
     * Plain class, not data class, so equality is by identity. The network and hosts generations
     * are read once when it is built, so later changes leave them unchanged. upstreamId stays -1
     * until one is assigned, and attempts are unlimited unless upstreamAttemptLimit is lowered.
     */
    class KLLocalRedirect(
        val host: String,
        val port: Int,
        val question: KLDNSQuestion,
        val id: ByteArray,
        val originalRequestData: ByteArray,
        val networkGeneration: Int = currentNetworkGeneration(),
        val hostsGeneration: Long = currentHostsGeneration(),
        var upstreamId: Int = -1,
        var generation: Long = 0,
        var activated: Boolean = false,
        var admissionClaimed: Boolean = false,
        var admissionBytes: Int = 0,
        var bestResponseAdmissionBytes: Int = 0,
        var bestNonTerminalResponseData: ByteArray? = null,
        var bestNonTerminalResponseSource: String? = null,
        var bestNonTerminalResponseRank: Int = 0,
        var upstreamAttemptLimit: Int = Integer.MAX_VALUE,
        val servers: MutableSet<String> = mutableSetOf(),
        val timeoutKeys: MutableSet<String> = mutableSetOf(),
        var role: KLDNSUpstreamRole = KLDNSUpstreamRole.Primary,
        var poolFallbackIssued: Boolean = false,
        @Volatile var refusedOffline: Boolean = false,
        // 这个请求是否会被路由到 JS 脚本执行。
        var scriptRouted: Boolean = false,
        // 该 DNS 请求对应的脚本输出。
        @Volatile var scriptRun: ScriptExecutionResult? = null,
        var skipsHeldBackUpstreams: Boolean = false,
        var heldBackSkipped: Int = 0,
        val probes: MutableMap<String, Float> = HashMap(),
        var awaitsPlainFallback: Boolean = false,
        var emptyAnswerGraceStarted: Boolean = false,
        var sentName: String? = null,
        val spellingMismatchServers: MutableSet<String> = HashSet(),
        val ecsCarriedSources: MutableSet<String> = HashSet(),
        val ecsDroppedSources: MutableSet<String> = HashSet(),
    )

    /**
     * Data class, so two breakdowns are equal when all five fields match, including useSysLib.
     */
    data class KLPlainBreakdown(
        val ipv4: List<String>,
        val ipv6: List<String>,
        val proxied: List<String>,
        val tcp: List<String>,
        val useSysLib: Boolean,
    )

    class KLSyslibLookup(
        val redirect: KLLocalRedirect,
        val source: String,
        val timeoutKey: String,
        val question: KLDNSQuestion,
        val networkGeneration: Int
    ) {
        var waiting: Boolean = false
    }

    class KLUpstreamPolicyRoute(
        val factory: KLAdapterFactory,
        val policyName: String,
        val routeKey: String,
        val bypassPolicyServerHosts: Boolean
    )

    class KLPolicyDNSTLSRequest(
        factory: KLAdapterFactory,
        private val host: String,
        private val port: Int,
        private val peerName: String,
        private val skipCertVerify: Boolean,
        private val payload: ByteArray
    ) : KLTCPSocketDelegate, KLTLSConnection.Delegate {
        private val future: CompletableFuture<ByteArray> = CompletableFuture<ByteArray>()
        private val socket: KLPolicyTCPSocket = KLPolicyTCPSocket(factory)
        private val lock: Any =
            Any() // Guards plain and expectedLength.

        @Volatile // Visible to execute()

        private var tls: KLTLSConnection? = null

        private var expectedLength = -1

        fun execute(timeoutMillis: Int): ByteArray? {
            this.socket.delegate = this
            var response: ByteArray? = null
            try {
                this.socket.connect(this.host, this.port)
                response =
                    this.future.get(
                        if (timeoutMillis < 1) 1.toLong() else timeoutMillis.toLong(),
                        TimeUnit.MILLISECONDS
                    )
            } catch (ignored: TimeoutException) {
            } catch (ignored: ExecutionException) {
            } catch (ignored: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (ignored: Exception) {
            } finally {
                try {
                    this.socket.delegate = null
                } catch (ignored: Throwable) {
                }
                try {
                    this.tls?.close()
                } catch (ignored: Throwable) {
                }
                try {
                    this.socket.close()
                } catch (ignored: Throwable) {
                }
            }
            return response
        }

        override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
            val connection = this.tls
            if (connection != null) {
                connection.feedEncryptedData(data)
            } else {
                this.future.completeExceptionally(
                    KLPolicyTCPSocketException(
                        3,
                        "policy socket sent data before TLS was up"
                    )
                )
            }
            if (!this.future.isDone()) {
                socket.read()
            }
        }

        override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
            val engine: SSLEngine
            try {
                val context =
                    if (this.skipCertVerify) insecurePolicySSLContext else SSLContext.getDefault()
                engine = context.createSSLEngine(this.peerName, this.port)
                engine.setUseClientMode(true)
                val parameters = engine.getSSLParameters()
                if (!this.skipCertVerify) {
                    parameters.setEndpointIdentificationAlgorithm("HTTPS")
                }
                if (!KLUtils.isIP(this.peerName)) {
                    parameters.setServerNames(
                        listOf(
                            SNIHostName(
                                this.peerName
                            )
                        )
                    )
                }
                engine.setSSLParameters(parameters)
            } catch (e: Exception) {
                this.future.completeExceptionally(e)
                return
            }
            val connection = KLTLSConnection(engine, socket)
            connection.delegate = this
            this.tls = connection
            connection.startHandshake()
        }

        override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
            if (!this.future.isDone()) {
                this.future.completeExceptionally(
                    error
                        ?: KLPolicyTCPSocketException(
                            3,
                            "policy socket closed before the DNS answer arrived"
                        )
                )
            }
        }

        override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
            // Writes need no handling.
        }

        override fun tlsConnectionDidConnect(connection: KLTLSConnection) {
            // Prefix the query with its two-byte big-endian length.
            val query = this.payload
            val framed = ByteArray(2 + query.size)
            framed[0] = (query.size ushr 8).toByte()
            framed[1] = query.size.toByte()
            System.arraycopy(query, 0, framed, 2, query.size)
            connection.write(framed)
            this.socket.read()
        }

        override fun tlsConnectionDidDisconnect(connection: KLTLSConnection) {
            if (!this.future.isDone()) {
                this.future.completeExceptionally(
                    KLPolicyTCPSocketException(
                        3,
                        "TLS closed before the DNS answer arrived"
                    )
                )
            }
        }

        override fun tlsConnectionDidRead(connection: KLTLSConnection, data: ByteArray) {
            synchronized(this.lock) {
                if (this.future.isDone()) return
                this.plain = this.plain + data
                if (this.expectedLength < 0) {
                    if (this.plain.size < 2) return
                    this.expectedLength =
                        ((this.plain[0].toInt() and 0xFF) shl 8) or (this.plain[1].toInt() and 0xFF)
                    if (this.expectedLength <= 0) {
                        this.future.completeExceptionally(
                            KLPolicyTCPSocketException(
                                3,
                                "DNS-over-policy answer carried no payload"
                            )
                        )
                        return
                    }
                }
                if (this.plain.size < 2 + this.expectedLength) return
                this.future.complete(this.plain.copyOfRange(2, 2 + this.expectedLength))
            }
        }

        private var plain: ByteArray = ByteArray(0)

        companion object {
            internal val insecurePolicySSLContext: SSLContext by lazy {
                createInsecureSSLContext()
            }

            private fun createInsecureSSLContext(): SSLContext {
                val trustAll = arrayOf<TrustManager?>(object : X509TrustManager {
                    override fun checkClientTrusted(
                        chain: Array<X509Certificate?>?,
                        authType: String?
                    ) {
                    }

                    override fun checkServerTrusted(
                        chain: Array<X509Certificate?>?,
                        authType: String?
                    ) {
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate?> {
                        return arrayOf()
                    }
                })
                val context = SSLContext.getInstance("TLS")
                context.init(null, trustAll, SecureRandom())
                return context
            }
        }
    }

    /**
     * One HTTP/1.1 POST over TLS on a policy socket. The answer ends with its Content-Length, or
     * with the close of the connection.
     */
    class KLPolicyDoHRequest(factory: KLAdapterFactory, private val request: KLDoHPolicyRequest) : KLTCPSocketDelegate {
        private val future = CompletableFuture<KLDoHPolicyResponse>()
        private val port = if (request.url.port > 0) request.url.port else 443
        private val socket: KLTCPBaseSocket = KLURLSessionPolicyTLSSocket(
            KLPolicyTCPSocket(factory),
            (if (request.skipCertVerify) KLPolicyDNSTLSRequest.insecurePolicySSLContext else SSLContext.getDefault())
                .createSSLEngine(request.url.host, port).apply {
                    useClientMode = true
                    val parameters = sslParameters
                    if (!request.skipCertVerify) parameters.endpointIdentificationAlgorithm = "HTTPS"
                    if (!KLUtils.isIP(request.url.host)) parameters.serverNames = listOf(SNIHostName(request.url.host))
                    sslParameters = parameters
                },
        )
        private val lock = Any()
        private var received = ByteArray(0)

        fun execute(): KLDoHPolicyResponse {
            socket.delegate = this
            try {
                socket.connect(request.url.host, port)
                return future.get(request.timeoutMillis.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            } finally {
                runCatching { socket.delegate = null }
                runCatching { socket.close() }
            }
        }

        override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
            val path = request.url.file.ifEmpty { "/" }
            val head = StringBuilder("${request.method} $path HTTP/1.1\r\nHost: ${request.url.host}\r\n")
            for ((name, value) in request.headers) head.append("$name: $value\r\n")
            head.append("Content-Length: ${request.body.size}\r\nConnection: close\r\n\r\n")
            socket.write(head.toString().toByteArray(Charsets.ISO_8859_1) + request.body)
            socket.read()
        }

        override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
            synchronized(lock) {
                received += data
                response(complete = false)?.let { future.complete(it) }
            }
            if (!future.isDone) socket.read()
        }

        override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {}

        override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
            val response = synchronized(lock) { response(complete = true) }
            if (response != null) future.complete(response)
            else future.completeExceptionally(error ?: IOException("DoH connection closed before the answer arrived"))
        }

        // The response once it is whole; without a Content-Length only the close makes it whole.
        private fun response(complete: Boolean): KLDoHPolicyResponse? {
            val text = String(received, Charsets.ISO_8859_1)
            val headEnd = text.indexOf("\r\n\r\n")
            if (headEnd < 0) return null
            val lines = text.substring(0, headEnd).split("\r\n")
            val status = lines.first().split(' ').getOrNull(1)?.toIntOrNull() ?: return null
            val length = lines.drop(1).firstOrNull { it.startsWith("content-length:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()?.toIntOrNull()
            val body = received.copyOfRange(headEnd + 4, received.size)
            return when {
                length != null && body.size >= length -> KLDoHPolicyResponse(status, body.copyOf(length))
                length == null && complete -> KLDoHPolicyResponse(status, body)
                else -> null
            }
        }
    }
}
