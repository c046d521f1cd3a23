/*
 * Keeps in-memory registries of server host names, IPv4 and IPv6 addresses, host:port spellings,
 * profile URLs and free-form values, and rewrites text by replacing each registered occurrence
 * with a token built from an HMAC-SHA256 under a key drawn at startup. Registration runs through
 * readHost and register, or through addValue; each newly added entry is turned into a tagged line
 * and queued for a registry store or file, and registerValuesPersistedAtPath reads such lines
 * back. Redaction collects Match spans from the URL, IPv6, IPv4, domain and value scanners, sorts
 * them, and splices tokens into the text, skipping overlapping spans. Domain and value lookups
 * first test a 65536-bit filter held in an AtomicLongArray before touching the sets. Every public
 * entry point checks KLConfiguration.redactServerInfo on each call.
 */
package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Manager.KLLogManager
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLongArray
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Replaces registered server hosts, addresses, URLs and values in text with keyed hash tokens.
 */
object KLServerInfoRedactor {

    const val REGISTRY_FILE_NAME = "server-info.registry"
    /**
     * Tokens are this prefix, 12 lower-case hex digits and a closing `>`, the form
     * PLACEHOLDER_PATTERN recognises.
     */
    const val TOKEN_PREFIX = "<redacted:"

    /**
     * Free-form registered strings of at least four characters, matched verbatim and
     * case-sensitively by findValues; each new entry marks valueIndexDirty.
     */
    private val values = ConcurrentHashMap.newKeySet<String>()

    /**
     * Snapshot used by findValues: buckets maps the valueKey of each value's first three
     * characters to the values sharing it, longest first, and filter holds the bit of each bucket
     * key's hash.
     */
    class ValueIndex(
        val buckets: Map<Long, List<String>>,
        val filter: AtomicLongArray
    ) {
        companion object {
            /**
             * No buckets, so findValues returns at once; the filter has 65536 / 64 = 1024 longs,
             * all zero.
             */
            val EMPTY = ValueIndex(emptyMap(), AtomicLongArray(FILTER_BITS / Long.SIZE_BITS))
        }
    }

    /**
     * Replaced as a whole by currentValueIndex; being volatile, readers see either the old or the
     * new complete snapshot.
     */
    @Volatile
    private var valueIndex: ValueIndex = ValueIndex.EMPTY

    /**
     * Set by addValue and cleared in currentValueIndex before the rebuild starts, so a value added
     * during a rebuild sets it again and triggers another rebuild on the next read.
     */
    @Volatile
    private var valueIndexDirty = false

    /**
     * Maps a URL's path-redacted spelling to the URL as first registered, so findRegisteredURLs
     * gives both spellings the same token.
     */
    private val urlSpellings = ConcurrentHashMap<String, String>()

    /**
     * 32 random bytes drawn once per process, so a value gets the same token throughout a run but
     * a different one after a restart.
     */
    private val key: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Mac instances are stateful, so each thread gets its own, initialised once with the shared
     * key.
     */
    private val macs = ThreadLocal.withInitial {
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
    }

    /**
     * With FILTER_SLOT_BITS = 16, filterSlot keeps the top 16 of 32 hash bits, a slot in 0..65535
     * that matches these 65536 bits.
     */
    private const val FILTER_BITS = 1 shl 16
    private const val FILTER_SLOT_BITS = 16
    /**
     * 8 MiB; persisted text at or above this size is not read.
     */
    private const val PERSISTED_FILE_LIMIT = 8L * 1024 * 1024
    /**
     * Twelve hex digits encode the first 6 of the 32 digest bytes.
     */
    private const val TOKEN_HEX_LENGTH = 12

    /**
     * Guards changes to persistPath and installedStore, and keeps snapshot and append dispatches
     * onto persistQueue in the order they were decided.
     */
    private val persistLock = Any()

    @Volatile private var persistPath: String? = null

    @Volatile private var installedStore: RegistryStore? = null

    /**
     * Created lazily, so nothing is started until the first write or flush.
     */
    private val persistQueue by lazy { KLSerialQueue("KL.ServerInfo.Registry") }

    /**
     * readHost rejects hosts shorter than 3 characters; valueKey also needs 3 characters to read.
     */
    private const val MINIMUM_LENGTH = 3
    private const val MINIMUM_VALUE_LENGTH = 4

    /**
     * 253 is the longest name register accepts; longer names are dropped.
     */
    private const val MAXIMUM_DOMAIN_LENGTH = 253
    /**
     * Lower-case names without a trailing dot; domainFilter carries the bit of each name's
     * hashCode, so findDomainsInRun can skip most candidates without building a substring.
     */
    private val domains = ConcurrentHashMap.newKeySet<String>()
    private val domainFilter = AtomicLongArray(FILTER_BITS / Long.SIZE_BITS)

    /**
     * Upper bound on how far findDomainsInRun extends a candidate; it only grows, under the
     * domains lock.
     */
    @Volatile private var longestDomain = 0

    /**
     * IPv4 addresses in parseIPv4's form (no leading zeros), IPv6 addresses in canonicalIPv6 form,
     * host:port spellings with IPv6 bracketed, and URLs in urlBase form plus their redacted
     * spellings.
     */
    private val ipv4Addresses = ConcurrentHashMap.newKeySet<String>()
    private val ipv6Addresses = ConcurrentHashMap.newKeySet<String>()
    private val hostPorts = ConcurrentHashMap.newKeySet<String>()
    private val profileURLs = ConcurrentHashMap.newKeySet<String>()

    /**
     * Read on every call, so changing the configuration takes effect at once: registration becomes
     * a no-op and redaction returns the text unchanged.
     */
    private val switchOn: Boolean
        get() = KLConfiguration.redactServerInfo

    /**
     * Installing a different store writes a full snapshot into it through replace; assigning the
     * same instance again does nothing.
     */
    var registryStore: RegistryStore?
        get() = installedStore
        set(store) {
            synchronized(persistLock) {
                val old = installedStore
                installedStore = store
                if (old !== store) {
                    persistSnapshotLocked()
                }
            }
        }

    /**
     * An empty path is treated like null, and with no path persisted returns early; a non-null
     * path triggers a full snapshot write.
     */
    fun persistRegistryToPath(path: String?) {
        val normalized = path?.takeIf { it.isNotEmpty() }
        synchronized(persistLock) {
            persistPath = normalized
            persistSnapshotLocked()
        }
    }

    /**
     * Must run while holding persistLock. It writes the whole registry, replacing the store's
     * content or truncating the file, and does nothing without a path, when switched off, or when
     * the registry is empty, so an existing file is not emptied.
     */
    private fun persistSnapshotLocked() {
        val path = persistPath ?: return
        if (!switchOn) return
        val text = registryText()
        if (text.isEmpty()) return
        val store = installedStore
        if (store != null) {
            // runCatching discards store failures; the trailing let {} makes the lambda return
            // Unit.
            persistQueue.dispatch { runCatching { store.replace(text) }.let {} }
        } else {
            // The bytes are encoded on the caller's thread under the lock; the queued block only
            // writes them.
            val bytes = text.toByteArray(Charsets.UTF_8)
            persistQueue.dispatch { writeRegistryFile(path, bytes, truncate = true) }
        }
    }

    /**
     * truncate = true replaces the file's content with a snapshot, false appends one line; any
     * exception is swallowed, so a failed write is silent.
     */
    private fun writeRegistryFile(path: String, bytes: ByteArray, truncate: Boolean) {
        try {
            val file = Paths.get(path)
            val options =
                if (truncate) {
                    setOf(
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING
                    )
                } else {
                    setOf(
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND
                    )
                }
            try {
                // Creation is first tried with a POSIX permission attribute; file systems without
                // POSIX attributes throw UnsupportedOperationException and the file is opened
                // again without it.
                val attributes = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(""))
                Files.newByteChannel(file, options, attributes)
            } catch (_: UnsupportedOperationException) {
                Files.newByteChannel(file, options)
            }.use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // A channel write may write fewer bytes than remain, so it is repeated until the
                // buffer is drained.
                while (buffer.hasRemaining()) channel.write(buffer)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Clears every registry and the domain filter bits; persistPath, installedStore and the token
     * key are left as they are.
     */
    internal fun resetForTesting() {
        values.clear()
        urlSpellings.clear()
        valueIndex = ValueIndex.EMPTY
        valueIndexDirty = false
        domains.clear()
        for (index in 0 until domainFilter.length()) domainFilter.set(index, 0)
        ipv4Addresses.clear()
        ipv6Addresses.clear()
        hostPorts.clear()
        profileURLs.clear()
        longestDomain = 0
    }

    fun registerServerValue(value: String?) {
        if (!switchOn || value.isNullOrBlank()) return
        val value = value.trim()
        val reading = readHost(value)
        if (reading != null) {
            if (reading.local) return
            if (reading.kind == HostKind.Name && !reading.host.contains('.')) {
                // single-label identifier -> fall through to plain value
            } else {
                register(value)
                return
            }
        }
        if (value.length >= MINIMUM_VALUE_LENGTH && value != "/") addValue(value)
    }

    /**
     * An installed store takes precedence over the path. Store text is rejected when its char
     * count or UTF-8 byte count reaches 8 MiB; a file must be a regular non-symlink file,
     * non-empty, under the limit and valid UTF-8. Each failure silently leaves the registry
     * unchanged, since a return inside runCatching leaves the whole function.
     */
    fun registerValuesPersistedAtPath(path: String?) {
        if (!switchOn) return
        val store = registryStore
        if (store == null && (path == null || path.isEmpty())) return
        val text: String? =
            if (store != null) {
                runCatching { store.read() }.getOrNull()?.takeIf {
                    it.length < PERSISTED_FILE_LIMIT && utf8Length(it) < PERSISTED_FILE_LIMIT
                }
            } else {
                if (path == null) return
                runCatching {
                    val file = Paths.get(path)
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return
                    val size = Files.size(file)
                    if (size == 0L || size >= PERSISTED_FILE_LIMIT) return
                    val decoder =
                        Charsets.UTF_8
                            .newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                    decoder.decode(ByteBuffer.wrap(Files.readAllBytes(file))).toString()
                }.getOrNull()
            }
        if (text.isNullOrEmpty()) return
        val lines = text.split(*charArrayOf())
        // The final piece is not read.
        for (lineIndex in 0 until lines.size - 1) {
            val line = lines[lineIndex]
            // A usable line is the tag, a space and at least one character of value.
            if (line.length < 3 || line[1] != ' ') continue
            val arg = unescapedPersistValue(line.substring(2))
            when (line[0]) {
                // Names and addresses go back through register, so local or malformed entries are
                // filtered again, and only entries not already present are persisted again.
                TAG_NAME, TAG_IPV4, TAG_IPV6 -> register(arg)
                TAG_VALUE -> if (arg.length >= MINIMUM_VALUE_LENGTH && arg != "/") addValue(arg)
                // The last colon separates the port, so "[2001:db8::1]:443" gives host
                // "[2001:db8::1]", whose brackets readHost removes, and port 443.
                TAG_HOST_PORT -> {
                    val separator = arg.lastIndexOf(':')
                    if (separator <= 0) continue
                    val port = arg.substring(separator + 1).toIntOrNull() ?: continue
                    if (port !in 1..65535) continue
                    register(arg.substring(0, separator), port)
                }
                // URL lines are normalised again by urlBase, and addProfileURL recomputes the
                // redacted spelling that is not persisted.
                TAG_URL -> urlBase(arg.trim())?.let(::addProfileURL)
            }
        }
    }

    /**
     * Port 0 means none, so a port written in host is used.
     */
    fun registerHost(host: String?) = registerHost(host, 0)

    /** Registers [host] with [port]; without a valid [port], a port written in [host] is used. */
    fun registerHost(host: String?, port: Int) {
        if (!switchOn || host.isNullOrBlank()) return
        val value = host.trim()
        // For example, "db.example.com:5432" registers the name with port 5432, while an explicit
        // port of 443 overrides the 5432.
        hostOfEndpointText(value)?.let { register(it, if (port in 1..65535) port else portOfEndpointText(value)) }
    }

    /**
     * A null collection is ignored; each element goes through the single-argument registerHost.
     */
    fun registerHosts(hosts: Collection<String?>?) {
        if (!switchOn) return
        hosts?.forEach(::registerHost)
    }

    /**
     * Text without a colon is skipped because urlBase needs a scheme separator; each
     * URL_IN_TEXT_PATTERN match is normalised by urlBase and added as a profile URL.
     */
    fun registerProfileURLs(text: String?) {
        if (!switchOn || text.isNullOrBlank() || ':' !in text) return
        for (match in URL_IN_TEXT_PATTERN.findAll(text)) {
            urlBase(match.value)?.let(::addProfileURL)
        }
    }

    /** Registers the host in a URL's authority, for `scheme://` URLs and for DNS schemes written as `scheme:host`. */
    fun registerURLHost(urlText: String?) {
        if (!switchOn || urlText.isNullOrBlank()) return
        val text = urlText.trim()
        val schemeEnd = text.indexOf("://")
        val afterScheme =
            when {
                // schemeEnd > 0 requires a non-empty scheme before "://".
                schemeEnd > 0 -> text.substring(schemeEnd + 3)
                // For example, "tls:dns.example" leaves "dns.example".
                DNS_SCHEME_PREFIX.containsMatchIn(text) -> text.substringAfter(':')
                else -> return
            }
        val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        val host = authority.substringAfterLast('@')
        registerHost(host)
        // Also remember the URL's redacted spelling.
        if (isRegistered(host)) urlBase(text)?.let(::addURLSpelling)
    }

    /** Registers [resolvedAddresses] of [query], but only when [query] is null or names a registered host. */
    fun registerResolution(
        query: String?,
        resolvedAddresses: List<InetAddress>?
    ) {
        if (!switchOn || resolvedAddresses.isNullOrEmpty()) return
        // InetAddress.hostAddress may carry an IPv6 zone such as "%eth0"; parseIPv6 drops it, so
        // the stored form has no zone.
        registerResolvedAddresses(query, resolvedAddresses.map { it.hostAddress })
    }

    fun registerResolvedAddresses(
        query: String?,
        addresses: Collection<String?>?
    ) {
        // A null or empty address list returns at once.
        if (!switchOn || addresses.isNullOrEmpty()) return
        // Without a query, every address is registered.
        if (query != null && !isRegistered(query)) return
        addresses.forEach(::registerHost)
    }

    fun isRegistered(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        if (values.isNotEmpty() && host.trim() in values) return true
        val endpoint = hostOfEndpointText(host.trim()) ?: return false
        val address = parseIPv4(endpoint)
        if (address != null) return address in ipv4Addresses
        val literal = parseIPv6(endpoint)
        if (literal != null) return canonicalIPv6(literal) in ipv6Addresses
        return endpoint.lowercase(Locale.ROOT).trimEnd('.') in domains
    }

    fun redactedServerInfoInText(text: String?): String {
        // A null input yields "", not null.
        if (text.isNullOrEmpty()) return ""
        if (!switchOn) return text
        if (domains.isEmpty() && ipv4Addresses.isEmpty() && ipv6Addresses.isEmpty() && profileURLs.isEmpty() && values.isEmpty()) return text
        val replacements = mutableListOf<Match>()
        // mayHoldURL is a cheap test that avoids running the URL regex over most text; IPv6
        // scanning needs at least one colon.
        if (mayHoldURL(text)) findRegisteredURLs(text, replacements)
        if (ipv6Addresses.isNotEmpty() && text.indexOf(':') >= 0) findIPv6(text, replacements)
        if (ipv4Addresses.isNotEmpty()) findIPv4(text, replacements)
        if (domains.isNotEmpty()) findDomains(text, replacements)
        if (values.isNotEmpty()) findValues(text, replacements)
        if (replacements.isEmpty()) return text
        // At the same start the longer span sorts first, and any span starting inside an already
        // replaced one is dropped: a URL span 0..30 and a domain span 8..19 yield only the URL
        // token.
        replacements.sortWith(compareBy<Match> { it.start }.thenByDescending { it.end - it.start })
        // The capacity is an estimate; the builder grows if tokens need more room.
        val builder = StringBuilder(text.length + replacements.size * 16)
        var cursor = 0
        for (replacement in replacements) {
            if (replacement.start < cursor) continue
            builder.append(text, cursor, replacement.start).append(replacement.token)
            cursor = replacement.end
        }
        builder.append(text, cursor, text.length)
        return builder.toString()
    }

    fun textWithURLsAsTokens(text: String?): String {
        if (text.isNullOrEmpty()) return text ?: ""
        if (!switchOn || ':' !in text) return text
        return URL_IN_TEXT_PATTERN.replace(text) { tokenForValue(urlBase(it.value) ?: it.value) }
    }

    /**
     * Normalising first gives "API.Example.com." and "api.example.com" the same token, and "[::1]"
     * the same token as "::1".
     */
    fun tokenForHost(host: String): String = tokenForValue(normalizedHost(host))

    /**
     * The spelling built here ("host:port", or "[v6]:port" for IPv6) is the one withPort and
     * matchIPv6Run hash, so the token equals what redaction writes for that endpoint; a port of 0
     * or less falls back to tokenForHost.
     */
    fun tokenForEndpoint(
        host: String,
        port: Int
    ): String {
        if (port <= 0) return tokenForHost(host)
        val literal = normalizedHost(host)
        return tokenForValue(if (':' in literal) "[$literal]:$port" else "$literal:$port")
    }

    /**
     * The UTF-8 bytes go through HMAC-SHA256 with the per-thread Mac; doFinal also resets the Mac
     * for the next call.
     */
    fun tokenForValue(value: String): String {
        val mac = macs.get()
        val digest = mac.doFinal(value.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(TOKEN_HEX_LENGTH)
        for (index in 0 until 6) {
            // Masking turns a signed byte such as -1 into 255, written as "ff".
            val byte = digest[index].toInt() and 0xFF
            hex.append(HEX[byte ushr 4])
            hex.append(HEX[byte and 0x0F])
        }
        return "$TOKEN_PREFIX$hex>"
    }

    internal fun flushRegistryFileForTesting() {
        // Used by tests to wait for queued registry writes, through persistQueue.sync with an
        // empty block.
        persistQueue.sync {}
    }

    fun containsPlaceholder(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false
        // The plain substring check avoids the regex for most text; the pattern accepts a bare
        // "<redacted>" or one with 12 lower-case hex digits.
        if (!text.contains("<redacted")) return false
        return PLACEHOLDER_PATTERN.containsMatchIn(text)
    }

    /**
     * Removes brackets, drops leading zeros from IPv4, canonicalises IPv6 (dropping a zone) and
     * lower-cases names without a trailing dot.
     */
    private fun normalizedHost(host: String): String {
        val value = host.trim().removePrefix("[").removeSuffix("]")
        parseIPv4(value)?.let { return it }
        parseIPv6(value)?.let { return canonicalIPv6(it) }
        return value.lowercase(Locale.ROOT).trimEnd('.')
    }

    /** Returns the host of `host`, `host:port` or `[address]:port`, or null when there is none. */
    private fun hostOfEndpointText(text: String): String? {
        if (text.isEmpty()) return null
        if (text.startsWith("[")) {
            val close = text.indexOf(']')
            // "[]" yields null because the closing bracket must come after at least one character.
            return if (close > 1) text.substring(1, close) else null
        }
        // A bare IPv6 literal is returned whole, so its colons are never taken for a port.
        if (parseIPv6(text) == null) {
            val separator = text.lastIndexOf(':')
            if (separator > 0 && text.indexOf(':') == separator) {
                val portText = text.substring(separator + 1)
                // A non-digit suffix means no port, so "host:abc" is returned whole; "host:"
                // passes the all-digit check on an empty suffix and yields "host".
                if (!portText.all { it.isAsciiDigit() }) return text
                return text.substring(0, separator)
            }
        }
        return text
    }

    /** Returns the port written in `host:port` or `[address]:port`, or 0. */
    private fun portOfEndpointText(text: String): Int {
        val portText: String
        if (text.startsWith("[")) {
            val close = text.indexOf(']')
            // The closing bracket must be followed directly by ':'.
            if (close <= 1 || !text.startsWith(":", close + 1)) return 0
            portText = text.substring(close + 2)
        } else {
            if (parseIPv6(text) != null) return 0
            val separator = text.lastIndexOf(':')
            if (separator <= 0 || text.indexOf(':') != separator) return 0
            portText = text.substring(separator + 1)
        }
        // One to five digits within 1..65535: "h:70000" gives 0, "h:08080" gives 8080.
        if (portText.length !in 1..5) return 0
        if (!portText.all { it.isAsciiDigit() }) return 0
        return portText.toInt().takeIf { it in 1..65535 } ?: 0
    }

    /**
     * Removes one pair of brackets and trailing dots, then reads an IPv4 or IPv6 literal or a
     * lower-cased name made only of letters, digits, '.', '-' and '_'. Anything else, including
     * text with a port, spaces or a scheme, gives null. "Host.Example." reads as "host.example";
     * "localhost" and names ending ".localhost" are flagged local.
     */
    private fun readHost(value: String): HostReading? {
        val trimmed = value.trim()
        val host =
            (if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.length > 2) trimmed.substring(1, trimmed.length - 1) else trimmed)
                .trimEnd('.')
        if (host.length < MINIMUM_LENGTH) return null
        parseIPv4(host)?.let { return HostReading(it, HostKind.IPv4, ipv4IsLoopbackOrUnspecified(it)) }
        parseIPv6(host)?.let { return HostReading(canonicalIPv6(it), HostKind.IPv6, ipv6IsLoopbackOrUnspecified(it)) }
        val name = host.lowercase(Locale.ROOT)
        if (!name.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' || it == '_' }) return null
        return HostReading(name, HostKind.Name, name == "localhost" || name.endsWith(".localhost"))
    }

    private fun ipv4IsLoopbackOrUnspecified(address: String): Boolean = address.startsWith("127.") || address == "0.0.0.0"

    /** Loopback or unspecified, also as an IPv4-mapped address. */
    private fun ipv6IsLoopbackOrUnspecified(bytes: ByteArray): Boolean {
        // If the first 15 bytes are all zero, the address is :: (last byte 0) or ::1 (last byte
        // 1); otherwise it must be ::ffff: followed by 127.x.x.x or 0.0.0.0.
        for (index in 0 until 15) {
            if (bytes[index].toInt() != 0) {
                if ((0 until 10).any { bytes[it].toInt() != 0 }) return false
                // -1 is the signed byte value of 0xff.
                if (bytes[10].toInt() == -1 && bytes[11].toInt() == -1) {
                    val first = bytes[12].toInt()
                    if (first == 127 || (first == 0 && bytes[13].toInt() == 0 && bytes[14].toInt() == 0 && bytes[15].toInt() == 0)) {
                        return true
                    }
                }
                return false
            }
        }
        val last = bytes[15].toInt()
        return last == 0 || last == 1
    }

    private fun parseIPv4(text: String): String? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val octets = IntArray(4)
        for ((index, part) in parts.withIndex()) {
            if (part.isEmpty() || part.length > 3) return null
            if (!part.all { it.isAsciiDigit() }) return null
            val octet = part.toInt()
            if (octet > 255) return null
            octets[index] = octet
        }
        return octets.joinToString(".")
    }

    /**
     * Returns the 16 address bytes, or null. A zone suffix after '%' is ignored, and at most one
     * "::" gap is allowed.
     */
    private fun parseIPv6(text: String): ByteArray? {
        fun parseGroup(group: String): Int? {
            if (group.isEmpty() || group.length > 4) return null
            var value = 0
            for (character in group) {
                val digit = Character.digit(character, 16)
                if (digit < 0) return null
                value = value * 16 + digit
            }
            return value
        }

        var address = text
        val zone = address.indexOf('%')
        if (zone >= 0) address = address.substring(0, zone)
        if (address.length < 2 || ':' !in address) return null
        val lastColon = address.lastIndexOf(':')
        val embeddedIPv4: String?
        if (address.indexOf('.', lastColon) >= 0) {
            val tailStart = lastColon + 1
            embeddedIPv4 = parseIPv4(address.substring(tailStart)) ?: return null
            // The dotted tail stands in for the last two groups.
            address = address.substring(0, tailStart) + "0:0"
        } else {
            embeddedIPv4 = null
        }
        val gap = address.indexOf("::")
        // A second "::" makes the text invalid.
        if (gap >= 0 && address.indexOf("::", gap + 1) >= 0) return null
        val head: List<String>
        var tail: List<String> = emptyList()
        if (gap >= 0) {
            val before = address.substring(0, gap)
            val after = address.substring(gap + 2)
            head = if (before.isEmpty()) emptyList() else before.split(*charArrayOf())
            if (after.isNotEmpty()) tail = after.split(*charArrayOf())
            // With a gap, the explicit groups may number at most 7, since the gap stands for at
            // least one zero group.
            if (tail.size + head.size > 7) return null
        } else {
            head = address.split(*charArrayOf())
            // Without a gap, exactly 8 groups are required.
            if (head.size != 8) return null
        }
        val groups = IntArray(8)
        for ((index, group) in head.withIndex()) groups[index] = parseGroup(group) ?: return null
        // Head groups fill from the front and tail groups from the back; anything between stays
        // zero.
        for ((index, group) in tail.withIndex()) groups[8 - tail.size + index] = parseGroup(group) ?: return null
        val bytes = ByteArray(16)
        for (group in 0 until 8) {
            // Each 16-bit group is stored high byte first.
            bytes[group * 2] = (groups[group] ushr 8).toByte()
            bytes[group * 2 + 1] = groups[group].toByte()
        }
        // The real IPv4 octets overwrite the zero placeholder in the last four bytes.
        embeddedIPv4?.split(*charArrayOf())?.forEachIndexed { index, octet -> bytes[12 + index] = octet.toInt().toByte() }
        return bytes
    }

    /** Lower-case hex groups, with the longest run of two or more zero groups written as `::`. */
    private fun canonicalIPv6(bytes: ByteArray): String {
        val groups = IntArray(8)
        for (group in 0 until 8) {
            val offset = group * 2
            groups[group] = ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
        }
        var bestStart = -1
        var bestLength = 0
        var index = 0
        while (index < 8) {
            if (groups[index] != 0) {
                index++
                continue
            }
            var runEnd = index
            while (runEnd < 8 && groups[runEnd] == 0) runEnd++
            val runLength = runEnd - index
            // The strict comparison keeps the first of two equally long runs, and a single zero
            // group stays "0": 2001:db8:0:0:1:0:0:1 becomes "2001:db8::1:0:0:1".
            if (runLength > bestLength && runLength >= 2) {
                bestStart = index
                bestLength = runLength
            }
            index = runEnd
        }
        val builder = StringBuilder()
        var group = 0
        while (group < 8) {
            if (group == bestStart) {
                builder.append("::")
                group += bestLength
                continue
            }
            // A separator is added unless the text is empty or already ends in "::"; all-zero
            // bytes give "::".
            if (builder.isNotEmpty() && !builder.endsWith(":")) builder.append(':')
            // toHexString writes lower-case digits without leading zeros.
            builder.append(Integer.toHexString(groups[group]))
            group++
        }
        return builder.toString()
    }

    /**
     * Counts the UTF-8 byte length without encoding: 1, 2 or 3 bytes per char, 4 for a valid
     * surrogate pair (both chars consumed), and 3 for a lone surrogate.
     */
    private fun utf8Length(text: String): Long {
        var length = 0L
        var index = 0
        while (index < text.length) {
            val character = text[index]
            length +=
                when {
                    character < '\u0080' -> 1
                    character < '\u0800' -> 2
                    Character.isHighSurrogate(character) && index + 1 < text.length && Character.isLowSurrogate(text[index + 1]) -> {
                        index++
                        4
                    }
                    else -> 3
                }
            index++
        }
        return length
    }

    /**
     * Local or unreadable values are dropped. The host:port spelling is added even when the host
     * itself was already registered, but a name over 253 characters returns before its port is
     * recorded.
     */
    private fun register(
        value: String,
        port: Int = 0
    ) {
        val reading = readHost(value)
        if (reading == null || reading.local) return
        when (reading.kind) {
            HostKind.IPv4 -> if (ipv4Addresses.add(reading.host)) persisted(TAG_IPV4, reading.host)
            HostKind.IPv6 -> if (ipv6Addresses.add(reading.host)) persisted(TAG_IPV6, reading.host)
            HostKind.Name -> {
                val host = reading.host
                if (host.length > MAXIMUM_DOMAIN_LENGTH) return
                // The filter bit is set before the name joins the set, so every name visible in
                // domains already passes filterHolds.
                markFilter(domainFilter, host.hashCode())
                if (domains.add(host)) {
                    // The lock keeps the check and the write together, so a concurrent shorter
                    // name cannot overwrite a longer value.
                    synchronized(domains) { if (host.length > longestDomain) longestDomain = host.length }
                    persisted(TAG_NAME, host)
                }
            }
        }
        if (port in 1..65535) {
            val spelling =
                if (reading.kind == HostKind.IPv6) "[${reading.host}]:$port" else "${reading.host}:$port"
            if (hostPorts.add(spelling)) persisted(TAG_HOST_PORT, spelling)
        }
    }

    /** Maps the URL's path-redacted spelling back to [url]; returns that spelling, or null when it is empty or unchanged. */
    private fun addURLSpelling(url: String): String? {
        // The path-redacted form comes from KLLogManager.redactedURLPathTokensInText.
        val redacted = KLLogManager.redactedURLPathTokensInText(url)
        if (redacted.isEmpty() || redacted == url) return null
        // putIfAbsent keeps the first URL that produced a given spelling.
        urlSpellings.putIfAbsent(redacted, url)
        return redacted
    }

    /**
     * Only the base URL is persisted; the redacted spelling is added to profileURLs in memory, so
     * text that was already path-redacted still matches, and urlSpellings maps it back to the same
     * token.
     */
    private fun addProfileURL(url: String) {
        if (profileURLs.add(url)) persisted(TAG_URL, url)
        addURLSpelling(url)?.let(profileURLs::add)
    }

    private fun addValue(value: String) {
        // Only a value not yet present marks the index dirty and is persisted.
        if (values.add(value)) {
            valueIndexDirty = true
            persisted(TAG_VALUE, value)
        }
    }

    /**
     * The unlocked null check is a fast path; the path is read again under the lock because it may
     * have been cleared in between. The lock also keeps this append ordered against a snapshot
     * replace.
     */
    private fun persisted(
        tag: Char,
        value: String
    ) {
        if (persistPath == null) return
        synchronized(persistLock) {
            val path = persistPath ?: return
            val line = persistLine(tag, value)
            val store = installedStore
            if (store != null) {
                persistQueue.dispatch { runCatching { store.append(line) }.let {} }
            } else {
                val bytes = line.toByteArray(Charsets.UTF_8)
                persistQueue.dispatch { writeRegistryFile(path, bytes, truncate = false) }
            }
        }
    }

    /**
     * Backslashes are doubled and CR and LF are removed, so each entry stays on one line: a\b is
     * written as "3 a\\b" plus a newline.
     */
    private fun persistLine(
        tag: Char,
        value: String
    ): String {
        val escaped =
            value
                .replace("\\", "\\\\")
                .replace("\n", "")
                .replace("\r", "")
        return "$tag $escaped\n"
    }

    /**
     * One line per entry, grouped by kind; used as the snapshot content for a store replace or a
     * truncating file write.
     */
    private fun registryText(): String =
        buildString {
            domains.forEach { append(persistLine(TAG_NAME, it)) }
            ipv4Addresses.forEach { append(persistLine(TAG_IPV4, it)) }
            ipv6Addresses.forEach { append(persistLine(TAG_IPV6, it)) }
            values.forEach { append(persistLine(TAG_VALUE, it)) }
            profileURLs.forEach { append(persistLine(TAG_URL, it)) }
            hostPorts.forEach { append(persistLine(TAG_HOST_PORT, it)) }
        }

    /**
     * Turns "\\" into one backslash and "\n" or "\r" into the control characters; any other
     * escape, or a trailing backslash, is kept as written.
     */
    private fun unescapedPersistValue(value: String): String {
        if ('\\' !in value) return value
        val builder = StringBuilder(value.length)
        var index = 0
        while (index < value.length) {
            val character = value[index]
            if (character != '\\' || index + 1 >= value.length) {
                builder.append(character)
                index++
                continue
            }
            when (value[index + 1]) {
                '\\' -> {
                    builder.append('\\')
                    index += 2
                }
                'n' -> {
                    builder.append('\n')
                    index += 2
                }
                'r' -> {
                    builder.append('\r')
                    index += 2
                }
                else -> {
                    builder.append(character)
                    index++
                }
            }
        }
        return builder.toString()
    }

    /** Cuts [url] back segment by segment, down to its path start, until a registered profile URL is left. */
    private fun registeredProfileURL(url: String): String? {
        // The input is in urlBase form, so "://" is present; pathStart is the first slash of the
        // path, or the end of the URL.
        val pathStart = url.indexOf('/', url.indexOf("://") + 3).takeUnless { it < 0 } ?: url.length
        var candidate = url
        while (candidate !in profileURLs) {
            val cut = candidate.indexOfLast { !it.isURLSegmentCharacter() }
            if (cut < pathStart) return null
            candidate = candidate.substring(0, cut)
        }
        return candidate
    }

    private fun urlBase(url: String): String? {
        val separator = url.indexOf("://")
        val schemeEnd = if (separator > 0) separator else url.indexOf(':')
        if (schemeEnd <= 0) return null
        val scheme = url.substring(0, schemeEnd).lowercase(Locale.ROOT)
        val afterScheme = url.substring(schemeEnd + if (separator > 0) 3 else 1)
        val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }.takeUnless { it < 0 } ?: afterScheme.length
        val authority = afterScheme.substring(0, authorityEnd)
        val userInfo = authority.substringAfterLast('@')
        val host = userInfo.lowercase(Locale.ROOT)
        if (host.isEmpty()) return null
        val rest = afterScheme.substring(authorityEnd)
        val path = rest.substringBefore('?').substringBefore('#').trimEnd('/', '.', ';', ']', '}').lowercase(Locale.ROOT)
        return "$scheme://$host$path"
    }

    /**
     * Each run of letters, digits, dots and hyphens is searched on its own, so a match never spans
     * other characters.
     */
    private fun findDomains(
        text: String,
        replacements: MutableList<Match>
    ) {
        var index = 0
        while (index < text.length) {
            if (!text[index].isDomainCharacter()) {
                index++
                continue
            }
            val runStart = index
            while (index < text.length && text[index].isDomainCharacter()) index++
            findDomainsInRun(text, runStart, index, replacements)
        }
    }

    /**
     * Candidates start only at the run start or just after a dot, so "example.com" does not match
     * inside "myexample.com". From each start every candidate ending at a dot or at the run end,
     * up to longestDomain characters long, is checked, and the longest registered one wins: in
     * "api.eu.example.com" with "example.com" registered, the starts "api" and "eu" fail and
     * "example.com" matches.
     */
    private fun findDomainsInRun(
        text: String,
        start: Int,
        end: Int,
        replacements: MutableList<Match>
    ) {
        val maximumLength = longestDomain
        var position = start
        while (position < end) {
            val limit = minOf(end, position + maximumLength)
            var hash = 0
            var match: String? = null
            var matchedEnd = -1
            var candidateEnd = position
            while (candidateEnd < limit) {
                val character = text[candidateEnd]
                // The hash is built incrementally the way String.hashCode is, over
                // ASCII-lower-cased characters, so it equals the hashCode register marked for the
                // lower-case name.
                hash = hash * 31 + (if (character in 'A'..'Z') character + ('a' - 'A') else character).code
                candidateEnd++
                if ((candidateEnd == end || text[candidateEnd] == '.') && filterHolds(domainFilter, hash)) {
                    val candidate = text.substring(position, candidateEnd).lowercase(Locale.ROOT)
                    if (candidate in domains) {
                        match = candidate
                        matchedEnd = candidateEnd
                    }
                }
            }
            if (match != null) {
                val replacement = withPort(text, position, matchedEnd, match)
                replacements.add(replacement)
                // A port may push the end past the run; the loops then stop and position leaves
                // the run.
                position = replacement.end
                while (position < end && text[position] != '.') position++
            } else {
                while (position < end && text[position] != '.') position++
            }
            // Steps over the dot to the next label start.
            position++
        }
    }

    /**
     * Scans runs of digits and dots; trailing dots such as a sentence-ending period are trimmed,
     * and exactly three dots are required, so "1.2.3.4.5" is not matched.
     */
    private fun findIPv4(
        text: String,
        replacements: MutableList<Match>
    ) {
        var index = 0
        while (index < text.length) {
            if (!text[index].isAsciiDigit()) {
                index++
                continue
            }
            val runStart = index
            while (index < text.length && (text[index].isAsciiDigit() || text[index] == '.')) index++
            if (runStart < 2 || text[runStart - 1] != '.' || !text[runStart - 2].isAsciiDigit()) {
                var runEnd = index
                while (runEnd > runStart && text[runEnd - 1] == '.') runEnd--
                val dots = (runStart until runEnd).count { text[it] == '.' }
                val literal = if (dots == 3) parseIPv4(text.substring(runStart, runEnd)) else null
                // withPort extends the span over a ":port" that follows directly.
                if (literal != null && literal in ipv4Addresses) replacements.add(withPort(text, runStart, runEnd, literal))
            }
        }
    }

    /**
     * Scans runs of hex digits, colons and dots; at least two colons are required, so a time such
     * as "12:30" is never parsed.
     */
    private fun findIPv6(
        text: String,
        replacements: MutableList<Match>
    ) {
        var index = 0
        while (index < text.length) {
            if (!text[index].isIPv6Character()) {
                index++
                continue
            }
            val runStart = index
            var colon = 0
            while (index < text.length && text[index].isIPv6Character()) {
                if (text[index] == ':') colon++
                index++
            }
            var runEnd = index
            while (runEnd > runStart && text[runEnd - 1] == '.') runEnd--
            if (colon < 2) continue
            matchIPv6Run(text, runStart, runEnd)?.let(replacements::add)
        }
    }

    /** Matches one run of IPv6 characters against the registered set: bare, bracketed with an optional port, or followed directly by `:port`. */
    private fun matchIPv6Run(
        text: String,
        runStart: Int,
        runEnd: Int
    ): Match? {
        val run = text.substring(runStart, runEnd)
        val literal = parseIPv6(run)?.let(::canonicalIPv6)
        if (literal != null && literal in ipv6Addresses) {
            // A bracketed literal consumes its brackets and an optional port, and hashes
            // "[literal]:port", the same spelling register stores in hostPorts.
            if (runStart > 0 && text[runStart - 1] == '[' && runEnd < text.length && text[runEnd] == ']') {
                portAfter(text, runEnd + 1)?.let { (port, end) ->
                    return Match(runStart - 1, end, tokenForValue("[$literal]:$port"))
                }
                return Match(runStart - 1, runEnd + 1, tokenForValue(literal))
            }
            return Match(runStart, runEnd, tokenForValue(literal))
        }
        // An address followed by an unbracketed port, `addr:port`, when the port ends the run.
        val separator = run.lastIndexOf(':')
        if (separator > 0) {
            val endpointHost = parseIPv6(run.substring(0, separator))?.let(::canonicalIPv6)
            if (endpointHost != null && endpointHost in ipv6Addresses) {
                // The port must end the run: in "2001:db8::1:443", if the full literal is not
                // registered but "2001:db8::1" is, the token is for "[2001:db8::1]:443".
                portAfter(text, runStart + separator)?.let { (port, end) ->
                    if (end == runEnd) return Match(runStart, runEnd, tokenForValue("[$endpointHost]:$port"))
                }
            }
        }
        return null
    }

    private fun findRegisteredURLs(
        text: String,
        replacements: MutableList<Match>
    ) {
        for (match in URL_IN_TEXT_PATTERN.findAll(text)) {
            val url = match.value
            // The host is found the way registerURLHost finds it; isRegistered removes any port.
            val authority =
                if ("://" in url) url.substringAfter("://") else url.substringAfter(':')
            val host =
                authority
                    .substringBefore('/')
                    .substringBefore('?')
                    .substringBefore('#')
                    .substringAfterLast('@')
            val base = urlBase(url) ?: continue
            // A URL matches by its registered host, otherwise by a registered profile URL it starts with.
            val hit =
                when {
                    host.isNotEmpty() && isRegistered(host) -> base
                    profileURLs.isNotEmpty() -> registeredProfileURL(base)
                    else -> null
                }
            // The whole match is replaced, and urlSpellings maps a redacted spelling back so both
            // spellings get the same token.
            if (hit != null) replacements.add(Match(match.range.first, match.range.last + 1, tokenForValue(urlSpellings[hit] ?: hit)))
        }
    }

    /**
     * Case-sensitive scan at every position: the first three characters are checked against the
     * filter, then bucket candidates are tried longest first. The first one that fits and passes
     * valueBoundaryHolds is replaced, and the scan resumes after it; with "token-abcd" and
     * "token-abcdef" both in the "tok" bucket, the longer one is tried first.
     */
    private fun findValues(
        text: String,
        replacements: MutableList<Match>
    ) {
        val index = currentValueIndex()
        if (index.buckets.isEmpty()) return
        var cursor = 0
        // valueKey reads three characters, so the scan stops three characters before the end.
        while (cursor + MINIMUM_LENGTH <= text.length) {
            val key = valueKey(text, cursor)
            if (filterHolds(index.filter, key.hashCode())) {
                val match =
                    index.buckets[key]?.firstOrNull { candidate ->
                        val end = cursor + candidate.length
                        end <= text.length && text.startsWith(candidate, cursor) && valueBoundaryHolds(candidate, text, cursor, end)
                    }
                if (match != null) {
                    val end = cursor + match.length
                    replacements.add(Match(cursor, end, tokenForValue(match)))
                    cursor = end
                    continue
                }
            }
            cursor++
        }
    }

    /**
     * The fast path reads without locking; the rebuild runs under the values lock and checks the
     * flag again, so only one thread rebuilds.
     */
    private fun currentValueIndex(): ValueIndex {
        if (!valueIndexDirty) return valueIndex
        synchronized(values) {
            if (valueIndexDirty) {
                // The flag is cleared before grouping, so a value added during the rebuild sets it
                // again and is picked up next time.
                valueIndexDirty = false
                val buckets = values.groupBy { valueKey(it, 0) }.mapValues { (_, group) -> group.sortedByDescending(String::length) }
                valueIndex =
                    ValueIndex(
                        buckets = buckets,
                        filter = AtomicLongArray(FILTER_BITS / Long.SIZE_BITS).apply {
                            buckets.keys.forEach { bucketKey -> markFilter(this, bucketKey.hashCode()) }
                        }
                    )
            }
            return valueIndex
        }
    }

    /**
     * Packs three UTF-16 chars into a Long at bit shifts 32, 16 and 0; "abc" gives (0x61 shl 32)
     * or (0x62 shl 16) or 0x63. The caller must ensure position + 2 is in range.
     */
    private fun valueKey(
        text: String,
        position: Int
    ): Long {
        return (text[position].code.toLong() shl 32) or
            (text[position + 1].code.toLong() shl 16) or
            text[position + 2].code.toLong()
    }

    /** A value matches only where it is not part of a longer word; a value starting with `/` may follow any character. */
    private fun valueBoundaryHolds(
        value: String,
        text: String,
        start: Int,
        end: Int
    ): Boolean {
        if (value[0] != '/') {
            // '=' is not a word character on the left, so "key=abcd" still matches the value
            // "abcd" after the '='.
            if (start > 0 && text[start - 1].isValueCharacter(allowEquals = false)) return false
        }
        // '=' counts as a word character on the right, so "abcd" does not match inside "abcd==".
        if (end < text.length && text[end].isValueCharacter(allowEquals = true)) return false
        return true
    }

    /**
     * Sets the bit with compareAndSet, retrying when another thread changed the same long; it
     * returns early when the bit is already set. Nothing clears bits except resetForTesting.
     */
    private fun markFilter(
        filter: AtomicLongArray,
        hash: Int
    ) {
        val bit = filterSlot(hash)
        val mask = 1L shl (bit and 63)
        while (true) {
            val index = bit ushr 6
            val current = filter.get(index)
            if (current and mask != 0L || filter.compareAndSet(index, current, current or mask)) return
        }
    }

    /**
     * False proves the hash was never marked; true may be a collision, which is why callers still
     * look the value up in the set.
     */
    private fun filterHolds(
        filter: AtomicLongArray,
        hash: Int
    ): Boolean {
        val bit = filterSlot(hash)
        return filter.get(bit ushr 6) and (1L shl (bit and 63)) != 0L
    }

    /**
     * Slot 130, for example, is bit 2 of long 2, since bit ushr 6 selects one of 1024 longs and
     * bit and 63 selects the bit.
     */
    private fun filterSlot(hash: Int): Int = (hash * -0x61c88647) ushr FILTER_SLOT_BITS

    /**
     * When ":port" follows directly, the span and the token include it ("host:port"), matching
     * tokenForEndpoint; "db.example.com:5432/x" yields a span ending after 5432.
     */
    private fun withPort(
        text: String,
        start: Int,
        end: Int,
        host: String
    ): Match =
        portAfter(text, end)?.let { (port, portEnd) -> Match(start, portEnd, tokenForValue("$host:$port")) }
            ?: Match(start, end, tokenForValue(host))

    private fun Char.isValueCharacter(allowEquals: Boolean): Boolean =
        this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this == '_' || this == '-' || this == '+' || (allowEquals && this == '=')

    /**
     * True when any colon is followed by "//" or preceded by one of the scheme names checked here
     * (case-insensitive); it only decides whether findRegisteredURLs runs.
     */
    private fun mayHoldURL(text: String): Boolean {
        var colon = text.indexOf(':')
        while (colon >= 0) {
            val after = colon + 1
            if (text.startsWith("//", after)) return true
            if (colon >= 3) {
                val scheme = colon - 3
                if (text.regionMatches(scheme, "", 0, 3, ignoreCase = true) ||
                    text.regionMatches(scheme, "", 0, 3, ignoreCase = true) ||
                    text.regionMatches(scheme, "dot", 0, 3, ignoreCase = true)
                ) {
                    return true
                }
                if (colon >= 4 && text.regionMatches(colon - 4, "", 0, 4, ignoreCase = true)) return true
            }
            colon = text.indexOf(':', after)
        }
        return false
    }

    /**
     * registeredProfileURL cuts each candidate at the last character outside this set.
     */
    private fun Char.isURLSegmentCharacter(): Boolean {
        return this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this == '.' || this == '_' || this == '~' || this == '%' || this == '-'
    }

    private fun Char.isDomainCharacter(): Boolean =
        this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this == '.' || this == '-'

    private fun Char.isIPv6Character(): Boolean =
        this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F' || this == ':' || this == '.'

    /** Reads `:port` at [index]; returns the port and the index after its digits. A colon without digits is no port. */
    private fun portAfter(
        text: String,
        index: Int
    ): Pair<Int, Int>? {
        if (index >= text.length || text[index] != ':') return null
        var digits = index + 1
        // At most six digits are read, enough to tell a 5-digit port from a longer number.
        while (digits < text.length && text[digits].isAsciiDigit() && digits - index <= 6) digits++
        if (digits - index - 1 !in 1..5 || (digits < text.length && text[digits].isAsciiDigit())) return null
        val port = text.substring(index + 1, digits).toInt()
        return if (port in 1..65535) port to digits else null
    }

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

    private val PLACEHOLDER_PATTERN = Regex("<redacted(?::[0-9a-f]{$TOKEN_HEX_LENGTH})?>")
    private val HEX = "0123456789abcdef".toCharArray()
    /**
     * Anchored at the start and case-insensitive, so "DoT:dns.example" also matches.
     */
    private val DNS_SCHEME_PREFIX = Regex("^(?i)(?:doh3|doh|doq|dot|quic|tls|https|h3):")
    private val URL_IN_TEXT_PATTERN = Regex("")

    /**
     * The first character of each persisted line; registerValuesPersistedAtPath ignores lines with
     * other tags.
     */
    private const val TAG_NAME = '0'
    private const val TAG_IPV4 = '1'
    private const val TAG_IPV6 = '2'
    private const val TAG_VALUE = '3'
    private const val TAG_URL = '4'
    private const val TAG_HOST_PORT = 'P'

    /**
     * host is in normalised form; local marks loopback, unspecified and localhost names, which are
     * never registered.
     */
    class HostReading(val host: String, val kind: HostKind, val local: Boolean)
    enum class HostKind { Name, IPv4, IPv6 }
    /**
     * A half-open span [start, end) of the text to be replaced by token.
     */
    class Match(val start: Int, val end: Int, val token: String)

    /**
     * read supplies the whole text for registerValuesPersistedAtPath, append receives one line per
     * newly added entry, and replace receives the full snapshot built by registryText.
     */
    interface RegistryStore {
        fun read(): String?

        fun append(line: String)

        fun replace(text: String)

        fun clear()
    }

}
