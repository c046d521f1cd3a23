/*
 * Probes the host's network interfaces to decide which address families (IPv4, IPv6) are usable,
 * what kind of link (cellular, Wi-Fi or wired) carries traffic, whether a physical link is up, and
 * what the default IPv4 gateway is. Public queries take a shared lock and call refreshProbeLocked.
 * It reuses a probe result for three seconds and re-probes once the timestamp is cleared by
 * invalidatePhysicalNetworkCache, refreshAddressFamilies or a provider assignment. Injected
 * providers and a testing override take precedence over the real scan, which walks
 * NetworkInterface, drops loopback, virtual and tunnel-like interfaces, and classifies each
 * interface by name prefix, display name and, on macOS, the networksetup hardware-port map.
 * Gateway lookup reads a platform route table as text and hands it to a per-platform parser that
 * prefers the highest-ranked link kind.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

/**
 * Host network-interface probing: address families, link kind and default gateway.
 */
internal object KLSystemNetwork {
    /**
     * Three seconds in System.nanoTime units; both the family probe and the physical-link scan
     * reuse their last result for this long.
     */
    private const val CACHE_TTL_NANOS = 3_000_000_000L
    /**
     * Bound on how long a child process (networksetup, netstat, route) is awaited once its output
     * has been read.
     */
    private const val HARDWARE_PORT_PROBE_TIMEOUT_SECONDS = 3L
    @Volatile
    var addressFamilyProvider: (() -> KLAddressFamilyAvailability)? = null
        set(value) {
            // Assigning a provider clears the probe timestamp, so the next query re-probes with it
            // instead of serving a cache built without it.
            field = value
            refreshAddressFamilies()
        }
    /**
     * Zero means never probed or invalidated, which refreshProbeLocked treats as stale; guarded by
     * lock.
     */
    private var cachedAtNanos: Long = 0L
    /**
     * Timestamp of the last physical-link scan used by hasPhysicalLink; zero forces a rescan.
     */
    private var linkScannedAtNanos: Long = 0L
    @Volatile
    var networkTypeProvider: (() -> KLSystemNetworkType?)? = null
        set(value) {
            // Same invalidation as addressFamilyProvider, so a newly set type source is not masked
            // by a cached type.
            field = value
            refreshAddressFamilies()
        }
    /**
     * Replaces the physical-link scan when set; null falls back to scanning local interfaces.
     */
    @Volatile
    internal var physicalLinkScanForTesting: (() -> Boolean)? = null
    /**
     * When set, the family and link queries answer from it without probing; it is read once
     * outside the lock and again inside it.
     */
    @Volatile
    private var testingOverride: KLAddressFamilyAvailability? = null

    private val lock = Any()
    /**
     * Family availability after fail-open, never both false; it starts with both families
     * available so callers before the first probe see both.
     */
    private var cached = KLAddressFamilyAvailability(ipv4 = true, ipv6 = true)
    /**
     * The families exactly as probed, before fail-open; hasPhysicalNetwork reads this so an empty
     * probe reports false.
     */
    private var cachedRaw = KLAddressFamilyAvailability(ipv4 = true, ipv6 = true)
    private var cachedType = KLSystemNetworkType.Unknown
    private var cachedLink: Boolean = true
    /**
     * Lowercased names of usable interfaces that classified as Unknown; physicalNetworkType looks
     * them up in the hardware-port map only when the cached type is Unknown.
     */
    private var cachedUnresolvedNames: List<String> = emptyList()
    /**
     * Computed on first access, since that may spawn networksetup; later lookups reuse the same
     * map for the life of the process.
     */
    private val macOSHardwarePorts: Map<String, KLSystemNetworkType> by lazy { computeMacOSHardwarePorts() }
    private val WHITESPACE = Regex("""\s+""")
    /**
     * Prefix lists are matched with startsWith against lowercased names, cellular first, then
     * Wi-Fi, then wired, so a name matching several lists takes the first kind.
     */
    private val CELLULAR_INTERFACE_PREFIXES = listOf("pdp_ip", "rmnet", "ccmni", "wwan", "usb_rmnet", "rmnet_data")
    private val WIFI_INTERFACE_PREFIXES = listOf("wlan", "wifi", "wlp", "ath", "ra")
    private val WIRED_INTERFACE_PREFIXES = listOf("eth", "enp", "eno", "ens", "enx", "em")
    /**
     * Substrings searched for in lowercased display names and in networksetup service names.
     */
    private val WIFI_DISPLAY_NAME_MARKERS = listOf("wi-fi", "wifi", "wireless", "airport", "802.11")
    private val WIRED_DISPLAY_NAME_MARKERS = listOf("ethernet", "gigabit", "lan")
    /**
     * Prefixes marking an interface as virtual or tunnelled; such interfaces are skipped for
     * family, link and gateway decisions alike.
     */
    private val TUNNEL_INTERFACE_PREFIXES = listOf(
        "tun",
        "utun",
        "tap",
        "vpn",
        "wg",
        "tailscale",
        "zt",
        "ipsec",
        "docker",
        "br-",
        "veth",
        "virbr",
        "vmnet",
        "vbox",
        "bridge",
        "awdl",
        "llw",
        "dummy",
        "ifb",
        "sit",
        "ip6tnl",
    )

    /**
     * One probe's outcome: the families actually seen, the chosen link kind, and names left for a
     * later hardware-port lookup.
     */
    internal data class ProbeResult(
        val families: KLAddressFamilyAvailability,
        val type: KLSystemNetworkType,
        val unresolvedNames: List<String> = emptyList(),
    )
    /**
     * Fail open: if neither host family is positively observed,
     * presume both available rather than blocking on the signal.
     */
    private fun failOpenIfEmpty(availability: KLAddressFamilyAvailability?): KLAddressFamilyAvailability {
        // Example: ipv4=false with ipv6=false, or a null input, becomes ipv4=true with ipv6=true;
        // a result with at least one true family passes through unchanged.
        if (availability == null || (!availability.ipv4 && !availability.ipv6)) {
            return KLAddressFamilyAvailability(ipv4 = true, ipv6 = true)
        }
        return availability
    }

    /** Decode Linux's little-endian IPv4 hex to dotted-quad. */
    private fun hexLittleEndianIPv4(s: String): String? {
        // Linux writes the four address bytes as eight hex digits with the first octet in the
        // lowest byte.
        if (s.length != 8) return null
        val n = s.toLongOrNull(16) ?: return null
        // Example: "0101A8C0" parses to 0x0101A8C0; the low byte C0 gives 192, then A8 gives 168,
        // then 01 and 01, giving 192.168.1.1.
        return "${n and 0xFF}.${(n shr 8) and 0xFF}.${(n shr 16) and 0xFF}.${(n shr 24) and 0xFF}"
    }

    /** Resolve an address to (interface name, link kind) of the local interface that owns it. */
    private fun interfaceForAddress(address: String): Pair<String, KLSystemNetworkType>? = runCatching {
        // A lookup that throws is turned into null by runCatching; an address owned by no local
        // interface also yields null.
        val ni = NetworkInterface.getByInetAddress(InetAddress.getByName(address)) ?: return null
        (ni.name ?: "") to networkTypeForInterface(ni)
    }.getOrNull()

    private fun isDottedIPv4(s: String): Boolean {
        val octets = s.split('.')
        if (octets.size != 4) return false
        // Rejects non-numeric parts, so "10.0.0.x" fails, while leading zeros such as "010" still
        // parse.
        return octets.all { oct ->
            val n = oct.toIntOrNull() ?: return false
            n in 0..255
        }
    }

    /**
     * A SocketException from any of the flag reads counts as down.
     */
    private fun isPhysicalInterfaceUp(ni: NetworkInterface): Boolean = runCatching {
        ni.isUp &&
            !ni.isLoopback &&
            !ni.isVirtual &&
            !isTunnelLikeInterface(ni.name)
    }.getOrDefault(false)

    /**
     * Case-insensitive prefix test; a null name becomes empty and matches no prefix.
     */
    private fun isTunnelLikeInterface(name: String?): Boolean {
        val lower = (name ?: "").lowercase()
        return TUNNEL_INTERFACE_PREFIXES.any(lower::startsWith)
    }

    /**
     * Excludes wildcard, loopback, link-local and multicast addresses, so an interface holding
     * only link-local addresses does not count as connected.
     */
    private fun isUsableAddress(address: InetAddress): Boolean {
        return !address.isAnyLocalAddress &&
            !address.isLoopbackAddress &&
            !address.isLinkLocalAddress &&
            !address.isMulticastAddress
    }

    /**
     * Lowercase `device -> kind` map from macOS hardware ports.
     * Returns an empty map on non-macOS or when the query fails.
     */
    private fun computeMacOSHardwarePorts(): Map<String, KLSystemNetworkType> {
        // On other systems networksetup is never run.
        val isMacOS = (System.getProperty("os.name") ?: "").startsWith("Mac")
        if (!isMacOS) return emptyMap()
        return runCatching { readMacOSHardwarePorts() }.getOrDefault(emptyMap())
    }

    private fun networkTypeForInterface(ni: NetworkInterface): KLSystemNetworkType {
        // Name prefixes, and on macOS the hardware-port map, are tried first; the OS display name
        // is consulted only when they give Unknown.
        val classified = linkTypeForName((ni.name ?: "").lowercase())
        if (classified != KLSystemNetworkType.Unknown) return classified
        // displayName may throw or return null; both become an empty string, which matches no
        // marker.
        val display = runCatching { ni.displayName }.getOrDefault("") ?: ""
        val lower = display.lowercase()
        // Wi-Fi markers are checked before wired ones, so a display name containing both kinds of
        // word classifies as WiFi.
        return when {
            WIFI_DISPLAY_NAME_MARKERS.any(lower::contains) -> KLSystemNetworkType.WiFi
            WIRED_DISPLAY_NAME_MARKERS.any(lower::contains) -> KLSystemNetworkType.WiredEthernet
            else -> KLSystemNetworkType.Unknown
        }
    }

    /**
     * Parse macOS `netstat -rn -f inet` and return the likeliest physical next-hop:
     * a `default` row through an enX/pdp_ip interface; the strongest link kind wins,
     * the earlier row on ties.
     */
    internal fun parseNetstatDefaultGateway(
        text: String,
        classify: (String) -> KLSystemNetworkType = ::linkTypeForName,
    ): String? {
        // The best == null check below takes the first qualifying row whatever its rank.
        var best: String? = null
        var bestRank = -1
        for (raw in text.lines()) {
            val cols = raw.trim().split(WHITESPACE)
            if (cols.size < 4 || cols[0] != "default") continue
            val gw = cols[1]
            if (!isDottedIPv4(gw)) continue
            val iface = cols.drop(2).firstOrNull { word ->
                word.first().isLetter() && word.any { it.isDigit() }
            } ?: continue
            if (isTunnelLikeInterface(iface)) continue
            val lower = iface.lowercase()
            // Only en* and pdp_ip* names are considered, which also excludes bridge and other
            // names the tunnel list does not catch.
            if (!lower.startsWith("en") && !lower.startsWith("pdp_ip")) continue
            val rank = classify(iface).rank
            // Only a strictly greater rank replaces the pick, so among equal ranks the earliest
            // row stays.
            if (best == null || rank > bestRank) {
                best = gw; bestRank = rank
            }
        }
        return best
    }

    /**
     * Parse Linux `/proc/net/route` and return the likeliest physical next-hop.
     */
    internal fun parseProcNetRouteDefaultGateway(
        text: String,
        classify: (String) -> KLSystemNetworkType = ::linkTypeForName,
    ): String? {
        var best: String? = null
        var bestRank = -1
        var bestMetric = Int.MAX_VALUE
        for (raw in text.lines()) {
            val cols = raw.trim().split(WHITESPACE)
            // Expected columns are Iface, Destination, Gateway, Flags, RefCnt, Use, Metric, Mask;
            // the header row fails the zero checks below.
            if (cols.size < 8) continue
            val iface = cols[0]
            // A zero destination together with a zero mask marks a default route; other rows are
            // ignored.
            if (cols[1] != "00000000" || cols[7] != "00000000") continue
            val flags = cols[3].toIntOrNull(16) ?: continue
            // Bits 0x1 (up) and 0x2 (gateway) must both be set, so flags 0003 pass while 0001, a
            // directly connected route, does not.
            if ((flags and 0x3) != 0x3) continue
            if (isTunnelLikeInterface(iface)) continue
            val gw = hexLittleEndianIPv4(cols[2]) ?: continue
            // An unparsable metric counts as 0, the most preferred value.
            val metric = cols[6].toIntOrNull() ?: 0
            val rank = classify(iface).rank
            // A higher link rank wins first; within a rank the lower metric wins, and on an equal
            // metric the earlier row stays.
            if (rank > bestRank || (rank == bestRank && metric < bestMetric)) {
                bestRank = rank; bestMetric = metric; best = gw
            }
        }
        return best
    }

    /**
     * Parse Windows `route print -4` and return the likeliest physical next-hop.
     */
    internal fun parseWindowsRouteDefaultGateway(
        text: String,
        interfaceFor: (String) -> Pair<String, KLSystemNetworkType>? = ::interfaceForAddress,
    ): String? {
        var best: String? = null
        var bestRank = -1
        var bestMetric = Int.MAX_VALUE
        for (raw in text.lines()) {
            val cols = raw.trim().split(WHITESPACE)
            if (cols.size < 5) continue
            if (cols[0] != "0.0.0.0" || cols[1] != "0.0.0.0") continue
            val gw = cols[2]
            // On-link routes carry a word rather than an address in the gateway column and are
            // skipped.
            if (!isDottedIPv4(gw)) continue
            // The interface column holds a local address, which is mapped back to an interface
            // name and kind; an address matching no local interface drops the row.
            val (name, kind) = interfaceFor(cols[3]) ?: continue
            if (isTunnelLikeInterface(name)) continue
            val metric = cols[4].toIntOrNull() ?: 0
            val rank = kind.rank
            if (rank > bestRank || (rank == bestRank && metric < bestMetric)) {
                bestRank = rank; bestMetric = metric; best = gw
            }
        }
        return best
    }

    /**
     * Scans every interface once, recording which families have usable addresses and the
     * highest-ranked link kind among interfaces that carry one.
     */
    private fun probeInterfaces(): ProbeResult {
        val unresolved = emptyList<String>()
        // Rank up from Unknown so the best physical kind wins; resolve slow OS lookups lazily.
        var bestType = KLSystemNetworkType.Unknown
        // Collected so physicalNetworkType can consult the hardware-port map later instead of
        // during the probe.
        val unknownNames = mutableListOf<String>()
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        var ipv4 = false
        var ipv6 = false
        for (ni in interfaces) {
            if (!isPhysicalInterfaceUp(ni)) continue
            var hasUsableAddress = false
            for (addr in ni.inetAddresses.toList()) {
                if (!isUsableAddress(addr)) continue
                hasUsableAddress = true
                // Families are combined across all physical interfaces, so one IPv4-only and one
                // IPv6-only interface together report both.
                when (addr) {
                    is Inet4Address -> ipv4 = true
                    is Inet6Address -> ipv6 = true
                    else -> hasUsableAddress = true
                }
            }
            // Only interfaces holding a usable address take part in link-kind ranking.
            if (hasUsableAddress) {
                val type = networkTypeForInterface(ni)
                if (type == KLSystemNetworkType.Unknown) {
                    unknownNames.add((ni.name ?: "").lowercase())
                } else if (type.rank > bestType.rank) {
                    bestType = type
                }
            }
        }
        // A provided type replaces the scanned one, and the unknown names are then dropped, since
        // no later lookup is needed.
        val providerType = networkTypeProvider?.invoke()
        return ProbeResult(
            families = KLAddressFamilyAvailability(ipv4 = ipv4, ipv6 = ipv6),
            type = providerType ?: bestType,
            unresolvedNames = if (providerType == null) unknownNames else unresolved,
        )
    }

    /**
     * Query macOS `networksetup` for the OS's own interface-to-service mapping.
     * Format: "Hardware Port: <service>\nDevice: <ifname>" blocks.
     */
    private fun readMacOSHardwarePorts(): Map<String, KLSystemNetworkType> {
        // Stderr is merged into stdout so a single read collects both streams.
        val process = ProcessBuilder("/usr/sbin/networksetup", "-listallhardwareports")
            .redirectErrorStream(true)
            .start()
        val output = try {
            process.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs even if reading throws; a child still alive after the timeout is killed.
            val finished = process.waitFor(HARDWARE_PORT_PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!finished) process.destroyForcibly()
        }
        val result = mutableMapOf<String, KLSystemNetworkType>()
        var service: String? = null
        var device: String?
        for (raw in output.lines()) {
            val line = raw.trim()
            when {
                // A Hardware Port line sets the pending service, which the next Device line pairs
                // with.
                line.startsWith("Hardware Port:", ignoreCase = true) ->
                    service = line.substringAfter(':', line).trim()
                line.startsWith("Device:", ignoreCase = true) -> {
                    device = line.substringAfter(':', line).trim().lowercase()
                    val svc = (service ?: "").lowercase()
                    if (device.isNotEmpty() && svc.isNotEmpty()) {
                        // Any named port that is not Wi-Fi is recorded as wired; for example,
                        // service "Wi-Fi" on device en0 maps en0 to WiFi, and service "Ethernet"
                        // on en5 maps en5 to WiredEthernet.
                        val type = if (WIFI_DISPLAY_NAME_MARKERS.any(svc::contains)) {
                            KLSystemNetworkType.WiFi
                        } else {
                            KLSystemNetworkType.WiredEthernet
                        }
                        result[device] = type
                    }
                    // Cleared after each Device line, so a Device line with no Hardware Port
                    // before it is not paired with a stale service.
                    service = null
                }
            }
        }
        return result
    }

    private fun refreshProbeLocked() {
        val now = System.nanoTime()
        // Example: data cached at time t and queried at t plus 2.9 seconds is returned unchanged;
        // at t plus 3 seconds a new probe runs.
        if (cachedAtNanos != 0L && now - cachedAtNanos < CACHE_TTL_NANOS) return
        // A set family provider replaces the interface scan entirely, with the type provider or
        // Unknown as the link kind; otherwise the scan runs.
        val result = runCatching {
            addressFamilyProvider?.let { provider ->
                ProbeResult(
                    families = provider(),
                    type = networkTypeProvider?.invoke() ?: KLSystemNetworkType.Unknown,
                )
            } ?: probeInterfaces()
        }.getOrElse {
            // fail open: treat both families available so the UI never blocks on a probe failure.
            val avail = KLAddressFamilyAvailability(ipv4 = true, ipv6 = true)
            // Both views are set to fully available, so hasPhysicalNetwork also reports true after
            // a failed probe.
            cachedRaw = avail
            cached = avail
            cachedType = KLSystemNetworkType.Unknown
            cachedUnresolvedNames = emptyList()
            // Stamped like a success, so a failing probe is not retried until the TTL passes.
            cachedAtNanos = now
            return
        }
        cachedRaw = result.families
        cachedType = result.type
        cachedUnresolvedNames = result.unresolvedNames
        // cachedRaw keeps an empty result while cached gets the fail-open value, so ipv4Available
        // can return true while hasPhysicalNetwork returns false.
        cached = failOpenIfEmpty(result.families)
        cachedAtNanos = now
    }

    /**
     * Run a command and return its combined output, or null on any failure or a
     * non-zero exit. The process is killed if it has not exited within the timeout
     * once its output is read. The caller passes the argv.
     */
    private fun runCommandOutput(command: List<String>): String? = runCatching {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = try {
            process.inputStream.bufferedReader().use { it.readText() }
        } finally {
            val finished = process.waitFor(HARDWARE_PORT_PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!finished) process.destroyForcibly()
        }
        // If a killed process has not yet exited, exitValue throws and runCatching turns that into
        // null.
        if (process.exitValue() == 0) output else null
    }.getOrNull()

    private fun scanForPhysicalLink(): Boolean {
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        // True as soon as any physical interface has a usable address; the link kind is not
        // considered.
        return interfaces.any { ni ->
            isPhysicalInterfaceUp(ni) &&
                ni.inetAddresses.toList().any(::isUsableAddress)
        }
    }

    /**
     * Physical (non-tunnel) interfaces that are up, with at most one usable
     * IPv4 and one usable IPv6 address each.
     */
    private fun scanNetworkInterfaces(): List<KLSystemNetworkInterface> {
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        // Each interface can add up to two entries, one per family.
        val result = ArrayList<KLSystemNetworkInterface>(interfaces.size)
        for (ni in interfaces) {
            if (!isPhysicalInterfaceUp(ni)) continue
            var addedV4 = false
            var addedV6 = false
            for (addr in ni.inetAddresses.toList()) {
                if (!isUsableAddress(addr)) continue
                val hostAddress = addr.hostAddress ?: continue
                when (addr) {
                    is Inet4Address -> if (!addedV4) {
                        addedV4 = true
                        // Positional arguments are the name, address and IPv6 flag, then constant
                        // true, the isTUNIP result and constant false.
                        result.add(
                            KLSystemNetworkInterface(
                                ni.name ?: "",
                                hostAddress,
                                false,
                                true,
                                KLNetworkUtils.isTUNIP(hostAddress),
                                false,
                            )
                        )
                    }
                    is Inet6Address -> if (!addedV6) {
                        addedV6 = true
                        // Drops the scope suffix, for example "2001:db8::5%2" becomes
                        // "2001:db8::5", before the TUN check and storage.
                        val clean = hostAddress.substringBefore('%')
                        result.add(
                            KLSystemNetworkInterface(
                                ni.name ?: "",
                                clean,
                                true,
                                true,
                                KLNetworkUtils.isTUNIP(clean),
                                false,
                            )
                        )
                    }
                }
            }
        }
        return result
    }

    fun addressFamilies(): KLAddressFamilyAvailability {
        // Unsynchronized fast path for the test override; checked again under the lock.
        testingOverride?.let { return it }

        // The lock serialises refresh and read, so concurrent callers share one probe per TTL
        // window.
        synchronized(lock) {
            testingOverride?.let { return it }
            refreshProbeLocked()
            return cached
        }
    }

    /**
     * Resetting both providers through their setters clears the family timestamp, and the final
     * call clears the link timestamp as well.
     */
    fun clearAddressFamilyOverrideForTesting() {
        testingOverride = null
        physicalLinkScanForTesting = null
        networkTypeProvider = null
        addressFamilyProvider = null
        invalidatePhysicalNetworkCache()
    }

    /**
     * Addresses of all interfaces that are up, without IPv6 zone suffixes.
     */
    fun currentLocalIPAddresses(): Set<String> = runCatching {
        val result = mutableSetOf<String>()
        // Unlike networkInterfaces, this keeps loopback, virtual and tunnel interfaces and every
        // address kind.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().forEach { ni ->
            if (!runCatching { ni.isUp }.getOrDefault(false)) return@forEach
            ni.inetAddresses.toList().forEach { addr ->
                val ip = addr.hostAddress?.substringBefore('%') ?: return@forEach
                if (ip.isNotEmpty()) result.add(ip)
            }
        }
        result
    }.getOrDefault(emptySet())

    fun hasPhysicalLink(): Boolean {
        // With an override, a link is reported whenever either overridden family is true.
        testingOverride?.let { return it.ipv4 || it.ipv6 }
        synchronized(lock) {
            testingOverride?.let { return it.ipv4 || it.ipv6 }
            val now = System.nanoTime()
            // Cached apart from the family probe, with its own timestamp but the same three-second
            // TTL.
            if (linkScannedAtNanos == 0L || now - linkScannedAtNanos >= CACHE_TTL_NANOS) {
                cachedLink = runCatching {
                    physicalLinkScanForTesting?.invoke() ?: scanForPhysicalLink()
                }.getOrElse { true }
                linkScannedAtNanos = now
            }
            return cachedLink
        }
    }

    fun hasPhysicalNetwork(): Boolean {
        testingOverride?.let { return it.ipv4 || it.ipv6 }
        synchronized(lock) {
            testingOverride?.let { return it.ipv4 || it.ipv6 }
            refreshProbeLocked()
            // Reads the unadjusted families, so a probe that found nothing returns false even
            // though addressFamilies reports both available.
            return cachedRaw.ipv4 || cachedRaw.ipv6
        }
    }

    fun hasPhysicalNetworkFresh(): Boolean {
        // Clears both timestamps first, so this re-probes unless a testing override answers.
        invalidatePhysicalNetworkCache()
        return hasPhysicalNetwork()
    }

    /**
     * True when the address-family provider positively reports IPv4 or IPv6 after a
     * fresh probe; false when no provider is set. A test override takes precedence.
     */
    fun hostReportsAUsableFamily(): Boolean {
        testingOverride?.let { return it.ipv4 || it.ipv6 }
        synchronized(lock) {
            testingOverride?.let { return it.ipv4 || it.ipv6 }
            if (addressFamilyProvider == null) return false
            // Clearing the timestamp forces a re-probe through the provider, bypassing the TTL;
            // the link-scan timestamp is left alone.
            cachedAtNanos = 0L
            refreshProbeLocked()
            return cachedRaw.ipv4 || cachedRaw.ipv6
        }
    }

    fun invalidatePhysicalNetworkCache() {
        synchronized(lock) {
            cachedAtNanos = 0L
            linkScannedAtNanos = 0L
        }
    }

    /**
     * Both go through addressFamilies and therefore fail open, returning true when the probe found
     * nothing.
     */
    fun ipv4Available(): Boolean = addressFamilies().ipv4

    fun ipv6Available(): Boolean = addressFamilies().ipv6

    // Best-effort link kind from an interface name, falling back to the macOS hardware-port map.
    internal fun linkTypeForName(name: String): KLSystemNetworkType {
        val lower = name.lowercase()
        return when {
            CELLULAR_INTERFACE_PREFIXES.any(lower::startsWith) -> KLSystemNetworkType.Cellular
            WIFI_INTERFACE_PREFIXES.any(lower::startsWith) -> KLSystemNetworkType.WiFi
            WIRED_INTERFACE_PREFIXES.any(lower::startsWith) -> KLSystemNetworkType.WiredEthernet
            else -> macOSHardwarePorts[lower] ?: KLSystemNetworkType.Unknown
        }
    }

    /**
     * Local IPs of Wi-Fi and wired interfaces, IPv4 before IPv6, as plain host strings.
     */
    fun localIPs(): List<String> {
        val v4 = mutableListOf<String>()
        val v6 = mutableListOf<String>()
        // Classifies by name alone, without the display-name fallback used in probing, so an
        // interface recognised only by display name is left out.
        networkInterfaces().forEach { iface ->
            val type = linkTypeForName(iface.name)
            if (type != KLSystemNetworkType.WiFi && type != KLSystemNetworkType.WiredEthernet) return@forEach
            (if (iface.isIPv6) v6 else v4).add(iface.ip)
        }
        // Within each family the order follows interface enumeration.
        return v4 + v6
    }

    /** Physical interface addresses (one IPv4 and one IPv6 per interface); empty on failure. */
    fun networkInterfaces(): List<KLSystemNetworkInterface> =
        runCatching { scanNetworkInterfaces() }.getOrDefault(emptyList())

    fun overrideAddressFamiliesForTesting(ipv4: Boolean, ipv6: Boolean) {
        // Stays in force until clearAddressFamilyOverrideForTesting; it short-circuits
        // addressFamilies, hasPhysicalLink, hasPhysicalNetwork and hostReportsAUsableFamily, but
        // not physicalNetworkType.
        testingOverride = KLAddressFamilyAvailability(ipv4 = ipv4, ipv6 = ipv6)
    }

    /**
     * Best-effort IPv4 address of the host's current default (physical) gateway, from
     * netstat on macOS, `route print` on Windows and /proc/net/route elsewhere.
     * Null when it cannot be determined.
     */
    fun physicalDefaultGatewayIPv4(): String? = runCatching {
        // Any exception from running a command or reading the file becomes null through
        // runCatching.
        val osName = System.getProperty("os.name") ?: ""
        if (osName.startsWith("Mac")) {
            // Only the IPv4 table is listed; a failed run or non-zero exit yields null before
            // parsing.
            runCommandOutput(listOf("/usr/sbin/netstat", "-rn", "-f", "inet"))?.let { parseNetstatDefaultGateway(it) }
        } else if (osName.startsWith("Windows")) {
            runCommandOutput(listOf("route", "print", "-4"))?.let { parseWindowsRouteDefaultGateway(it) }
        } else {
            // Other systems are treated as Linux-like; without a readable route file the result is
            // null.
            val routeFile = File("/proc/net/route")
            if (routeFile.canRead()) {
                parseProcNetRouteDefaultGateway(routeFile.readText())
            } else null
        }
    }.getOrNull()

    /** Link kind of the usable local path, from the strongest usable interface. */
    fun physicalNetworkType(): KLSystemNetworkType {
        // Only the cache read holds the lock; the hardware-port lookup below runs outside it,
        // since its first access may spawn a process.
        val (type, unresolvedNames) = synchronized(lock) {
            refreshProbeLocked()
            cachedType to cachedUnresolvedNames
        }
        // Each unresolved name is looked up in the hardware-port map, and the highest-ranked kind
        // found is returned, or Unknown when none is found.
        if (type == KLSystemNetworkType.Unknown && unresolvedNames.isNotEmpty()) {
            return unresolvedNames
                .map { macOSHardwarePorts[it] ?: KLSystemNetworkType.Unknown }
                .maxByOrNull { it.rank } ?: KLSystemNetworkType.Unknown
        }
        return type
    }

    fun refreshAddressFamilies() {
        synchronized(lock) {
            // Only the family probe is marked stale; the physical-link scan keeps its own
            // timestamp.
            cachedAtNanos = 0L
        }
    }

}
