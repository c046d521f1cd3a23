package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
    KLNotificationDelegate {
    @Volatile
    private var systemDNSCache: List<String>? = null

    // Test override for the system DNS server list.
    @Volatile
    internal var systemDNSServersProviderForTesting: (() -> List<String>?)? = null

    // Test override for the system hosts file path.
    internal var systemHostsPathForTesting: String? = null

    // Test hook for rule publication.
    @Volatile
    internal var rulesPublishedForTesting: ((Unit) -> Unit)? = null

    // Test override for system name resolution.
    @Volatile
    internal var systemResolverForTesting: ((String) -> List<String>)? = null

    var useSysLib = false
        private set

    // When false, importDNSFromHostFile does nothing.
    @Volatile
    private var readSystemHosts = true

    var isIPv6Enable = false
        private set

    internal var host: String? = null

    @Volatile
    private var localPendingRequestCount = 0

    @Volatile
    private var dnsConfig: KLDNSConfig = KLDNSConfig()

    @Volatile
    private var effectiveConfig: KLDNSConfig? = null

    @Volatile
    private var rules: List<KLHost> = emptyList()

    @Volatile
    private var hostBoundEncryptedEndpointNames: Set<String> = emptySet()

    @Volatile
    private var scriptEncryptedEndpointNames: Set<String> = emptySet()
    private val scriptEncryptedEndpointNamesLock = Any()
    private val ruleLock = Any()
    private val hosts: MutableList<KLHost> = ArrayList()
    private var localHosts: List<KLHost> = emptyList()

    // Guarded by redirectLock.
    private var requestTimeout: MutableMap<String, KLDNSTimeoutEntry> = LinkedHashMap()

    // Guarded by redirectLock.
    private val retiredRequestIDs: MutableMap<Int, Float> = HashMap()
    private val redirectLock = Any()

    // Upstream failure memory; guarded by redirectLock.
    private val upstreamHealth = HashMap<String, KLDNSUpstreamHealth>()

    // Guarded by redirectLock.
    private var pendingRedirectBytes = 0L

    // Guarded by redirectLock.
    private var pendingRedirectCount = 0
    internal var pendingUpstreamAttemptCount = 0
    private val networkChangeCount = AtomicInteger()
    private val h3Clients = ConcurrentHashMap<String, KLHTTP3Client>()
    private val udpServer = KLDNSUDPServer()
    private val tlsServer = KLDNSTLSServer()
    private val quicServer = KLDNSQUICServer()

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
            recordQueue.dispatch { cache.clear() }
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
            if (current.size < 256 && current.containsAll(names)) return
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
            var excess = updated.size - maxOf(256, names.size)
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
            fakeIPPool.purge()
            cache.clear()
        }
        forgetFailedLookups()
    }
}
