package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentityKind
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.security.SecureRandom
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object KLDNSManager : KLUDPListenerDelegate,
    KLTimerDelegate,
    KLDNSServerDelegate,
    KLNotificationDelegate {
    /**
     * -1 is outside the valid port range of 0 to 65535, so it cannot be mistaken for a real bound
     * port.
     */
    private var port: Int = -1
    private var host: String = "0.0.0.0"

    private var onRecordsUpdated: ((List<KLDNSRecord>) -> Unit)? = null
    private var alwaysRealIPs: List<li.k_2> = emptyList()
    private var fakeIPForDNSRequest: Boolean = false
    private var cacheSize: Int = 200
    @Volatile private var dnsConfig: KLDNSConfig = KLDNSConfig()
    @Volatile private var effectiveConfig: KLDNSConfig = KLDNSConfig()
    @Volatile private var rules: List<KLHost> = emptyList()
    @Volatile private var hostBoundEncryptedEndpointNames: Set<String> = emptySet()
    @Volatile private var scriptEncryptedEndpointNames: Set<String> = emptySet()
    private val scriptEncryptedEndpointNamesLock = Any()
    /**
     * This is a public constant, so callers outside this object can read the same cap of 256
     * names.
     */
    const val SCRIPT_ENCRYPTED_ENDPOINT_NAME_LIMIT = 256
    private val ruleLock = Any()
    private val hosts: MutableList<KLHost> = mutableListOf()
    private var localHosts: List<KLHost> = emptyList()
    private val hostSetQueue by kLBackgroundQueueLazy()
    private var isIPv6Enable: Boolean = false
    private var listener: KLUDPListener? = KLUDPListener()
    private var lastStartedDNSPort: Int = -1
    @Volatile private var portReleasedByStop: Int = -1
    private var redirects: MutableMap<Int, KLLocalRedirect> = mutableMapOf()
    private var requestTimeout: MutableMap<String, KLDNSTimeoutEntry> = mutableMapOf()

    private val retiredRequestIDs = mutableMapOf<Int, Float>()
    private val redirectLock = Any()

    /**
     * Insertion order is kept, so iteration always starts from the oldest record still present.
     */
    private var records: LinkedHashMap<String, KLDNSRecord> = LinkedHashMap()
    private val ipDomains = hashMapOf<String, String>()
    /**
     * Insertion order is kept here too, so the oldest block entry is the first one reached.
     */
    private val blockedAnswerUntil = LinkedHashMap<String, Long>()
    private val recordLock = Any()
    @Volatile private var readSystemHosts = true
    private var systemHostsPathForTesting: String? = null
    private val RESOLV_CONF_PATH = "/etc/resolv.conf"
    private var ecsEnabled: Boolean = false
    private var ecsSubnet: String? = null
    @Volatile private var optimisticDNS: Boolean = true
    @Volatile private var encryptedDNSFollowOutboundMode: Boolean = false
    @Volatile private var encryptedDNSSkipCertVerification: Boolean = false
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
    private val FAILURE_MEMORY_BASE_SECONDS = 3.0f
    private val FAILURE_MEMORY_MAX_SECONDS = 30.0f
    private val FAILURE_STREAK_GAP_SECONDS = 60.0f

    private val DEFAULT_UPSTREAM_ROUTE_KEY = "default-outbound"
    @Volatile private var localPendingRequestCount = 0
    private var localPendingRequestBytes = 0L
    internal var pendingRedirectCount = 0
    private var pendingRedirectBytes = 0L
    internal var pendingUpstreamAttemptCount = 0
    @Volatile private var pendingUpstreamAttemptLimitForTesting: Int? = null
    @Volatile private var pendingRedirectLimitForTesting: Int? = null
    private val networkGenerationLock = Any()
    private var noCache: Boolean = false
    private var dnsStateResetDepth = 0

    private var useSysLib: Boolean = false
    private var syslibLookupsOut = 0
    private var syslibBackoffUntil = 0.0f
    private var syslibConsecutiveFailures = 0
    @Volatile private var bindAttempt: Boolean = false

    @Volatile private var bindAttemptError: Error? = null

    private val syslibWaiting = ArrayDeque<() -> Unit>()
    @Volatile private var allowDNSSVCB: Boolean = false

    private val upstreamHealth = HashMap<String, KLDNSUpstreamHealth>()
    private val casePreservingUpstreams = HashSet<String>()

    // In-flight lookups that later identical queries can join, and recently failed lookups.
    private val joinableLookups = HashMap<String, KLLocalDNSRequest>()
    private val failedLookups = HashMap<String, KLDNSFailureMemo>()
    internal class KLDNSFailureMemo(var until: Float = 0.0f, var streak: Int = 0)
    private val networkChangeCount = AtomicInteger(0)

    private val localRspQueue by kLBackgroundQueueLazy()
    private val recordQueue by kLBackgroundQueueLazy()
    private val redirectQueue by kLBackgroundQueueLazy()
    private val localBlockQueue by kLBackgroundQueueLazy()
    private val dohQueue by kLBackgroundQueueLazy()
    private val doh3Queue by kLBackgroundQueueLazy()
    private val delayScheduler by kLBackgroundQueueLazy()
    /**
     * ConcurrentHashMap lets clients be looked up and stored from different queues without an
     * outer lock.
     */
    private val h3Clients = ConcurrentHashMap<String, KLHTTP3Client>()
    private var localDNSBlocks = mutableMapOf<String, KLLocalDNSRequest>()
    private val udpServer = KLDNSUDPServer(this)
    private val tlsServer = KLDNSTLSServer(this)
    private val quicServer = KLDNSQUICServer(this)
    @Volatile private var systemResolverForTesting: ((KlRfcIntegerQType) -> List<String>?)? = null
    @Volatile private var systemDNSServersProviderForTesting: (() -> List<String>?)? = null
    @Volatile private var rulesPublishedForTesting: ((List<KLHost>) -> Unit)? = null
    @Volatile private var hostsMapCheckedForTesting: ((String) -> Unit)? = null
    private var policyDNSTransportForTesting: ((ByteArray, String) -> ByteArray?)? = null
    private var policyDoHTransportForTesting: (
        (KLHttpsDNSEndpoint, ByteArray, String) -> ByteArray?
        )? = null
    @Volatile private var doh3TargetChosenForTesting: (
        (KLHttpsDNSEndpoint, KLHttp3Authority, Int) -> Unit
        )? = null
    @Volatile private var familyWaitMillisForTesting: Long? = null
    @Volatile private var systemDNSCache: List<String>? = null
    private var dnsServerStoppedHookForTesting: (() -> Unit)? = null
    @Volatile private var hostsGeneration = 0L
    @Volatile private var hostRuleSetRegistered = false
    /**
     * This is a public constant so that observers can register for the same event name.
     */
    const val DNS_RECORD_UPDATE_EVENT = "klDNSRecordUpdate"
    private val dnsServerStartsForTesting = AtomicInteger()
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
    private val echConfigCache = HashMap<String, ECHCacheEntry>()
    private val echWaiters = HashMap<String, MutableList<(ByteArray?) -> Unit>>()
    private val echConfigCacheLock = Any()

}
