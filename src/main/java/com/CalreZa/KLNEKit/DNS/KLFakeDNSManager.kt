/*
 * Answers DNS queries with synthetic addresses drawn from fixed IPv4 and IPv6 ranges, and
 * remembers which name each address stands for so later traffic to that address can be mapped back
 * to its domain. A query is parsed, then filtered by type, by always-real patterns and by exempt
 * hosts; fakeIPForQuestion reuses or allocates an address, and a raw response packet is built.
 * Name records and their reverse indexes share `lock`, and the real/fake address pairs from
 * setRealIP share `realIPLock`; LRU trimming keeps each forward map near MAX_ENTRIES. Hijack rules
 * and always-real patterns are rebuilt whole in their setters and read without locking through
 * volatile fields.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.TUN.KLTunDestinationResolver
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.InetAddress
import java.util.Locale
import kotlin.random.Random

object KLFakeDNSManager {
    /**
     * Immutable snapshot of the hijack rules, replaced as a whole so needFakeDNS never sees a
     * half-built set: `endpoints` match an exact host and port, while `ports` match any host on
     * that port.
     */
    class KLHijackTable(
        val endpoints: Set<Pair<String, Int>>,
        val ports: Set<Int>
    )

    /**
     * Size bound for `records` and `realIP`; going over it triggers trimming down to 90% of this
     * value.
     */
    private const val MAX_ENTRIES = 5000
    /**
     * Inclusive bounds of the IPv4 allocation range, handled as unsigned 32-bit values in a Long.
     */
    private const val IPV4_POOL_FIRST = 3323068427L
    private const val IPV4_POOL_LAST = 3323133950L

    /**
     * Allocation cursors start at random points so addresses are not handed out in the same order
     * after every restart or cleanAll; all three are guarded by `lock`.
     */
    private var ipv4Value: Long = randomIPv4Cursor()
    private var ipv6First: Int = Random.nextInt(65534)
    private var ipv6Second: Int = Random.nextInt(65534)

    /**
     * `lock` guards the name records, their reverse indexes and the cursors, and `realIPLock`
     * guards the real/fake pair maps; no method holds both at once.
     */
    private val lock: Any = Any()
    private val realIPLock: Any = Any()

    private const val IPV6_COUNTER_LIMIT = 65535
    private const val FAKE_DNS_HOST = KLTunDestinationResolver.FAKE_DNS_IPV4_ENDPOINT
    private const val FAKE_DNS_IPV6_HOST = KLTunDestinationResolver.FAKE_DNS_IPV6_ENDPOINT_CANONICAL
    private const val FAKE_DNS_PORT = 53
    private val DEFAULT_HIJACK_ENDPOINTS: Set<Pair<String, Int>> = setOf(
        Pair(normalizeHost(FAKE_DNS_HOST), FAKE_DNS_PORT),
        Pair(normalizeHost(FAKE_DNS_IPV6_HOST), FAKE_DNS_PORT)
    )
    /**
     * Query types that can get a fake answer: A (1), AAAA (28), HTTPS (65) and ANY (255).
     */
    private val SUPPORTED_QTYPES: Set<Int> = setOf(1, 28, 65, 255)

    // LinkedHashMap with accessOrder = true gives LRU eviction order.
    private val records: LinkedHashMap<String, String> = LinkedHashMap(16, 0.75f, true)
    /**
     * Normalized fake address to the lowercase domain it was issued for.
     */
    private val reverse: HashMap<String, String> = HashMap()
    /**
     * Normalized fake address to its key in `records`, so a reverse lookup can touch the forward
     * entry and refresh its LRU position.
     */
    private val keyOfFakeIP: HashMap<String, String> = HashMap()

    /**
     * Canonical real address to canonical fake address, in access order, so a lookup through
     * getFakeIPForRealIP keeps the pair from being trimmed.
     */
    private val realIP: LinkedHashMap<String, String> = LinkedHashMap(16, 0.75f, true)
    /**
     * Reverse of `realIP`, from canonical fake address to canonical real address.
     */
    private val fakeToReal: HashMap<String, String> = HashMap()

    @Volatile
    private var alwaysRealMatchers: List<Regex> = emptyList()

    /** Endpoints and ports whose DNS traffic is hijacked. */
    @Volatile
    private var hijackTable: KLHijackTable = KLHijackTable(DEFAULT_HIJACK_ENDPOINTS, emptySet())

    /** Replace the full DNS hijack rule list ("host:port", host "*" for any host). */
    var hijackDNS: List<String> = emptyList()
        set(value) {
            field = value.toList()
            // The default local endpoints are always kept, whatever the list holds.
            val newEndpoints = DEFAULT_HIJACK_ENDPOINTS.toMutableSet()
            val newPorts = mutableSetOf<Int>()
            for (entry in value) {
                val colon = entry.lastIndexOf(':')
                if (colon <= 0 || colon == entry.lastIndex) continue
                val host = entry.take(colon)
                val port = entry.substring(colon + 1).toIntOrNull()?.takeIf { it > 0 } ?: continue
                if (host == "*") {
                    newPorts.add(port)
                    continue
                }
                if (!KLUtils.isIP(host)) continue
                newEndpoints.add(Pair(normalizeHost(host), port))
            }
            // Published once, after the loop, so readers see either the old table or the new one,
            // never a partial one.
            hijackTable = KLHijackTable(newEndpoints, newPorts)
        }

    /**
     * Domains that must always resolve to their real IP. Values are treated as
     * wildcard patterns, matched case-insensitively.
     */
    var alwaysRealIPs: List<String> = emptyList()
        set(value) {
            field = value.toList()
            // Patterns that fail to compile are logged and dropped; the remaining ones still
            // apply.
            alwaysRealMatchers = value.mapNotNull { wildcard ->
                try {
                    Regex(KLUtils.regexForWildcard(wildcard).pattern, RegexOption.IGNORE_CASE)
                } catch (e: Exception) {
                    logIfEnabled(KLLogLevel.Warning) {
                        "Error processing always-real-ip entry: ${KLLogManager.redactedString(wildcard, 96)}"
                    }
                    null
                }
            }
        }

    /**
     * The message lambda is built only when the level passes the file log level and logging is not
     * switched off by section, which saves string building on the DNS path.
     */
    private inline fun logIfEnabled(level: KLLogLevel, noinline message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    /**
     * Looks up the pair stored by setRealIP, with the address canonicalized so any textual form of
     * the same address matches.
     */
    fun realIPForFakeIP(fakeIP: String): String? {
        return synchronized(realIPLock) {
            fakeToReal[KLUtils.canonicalIPKey(fakeIP)]
        }
    }

    /**
     * A port listed under "*" matches any host; otherwise the exact pair must be in `endpoints`,
     * which are normalized, so `ip` has to arrive in the same normalized form to match.
     */
    fun needFakeDNS(ip: String, port: Int): Boolean {
        val table = hijackTable
        if (table.ports.contains(port)) return true
        return table.endpoints.contains(Pair(ip, port))
    }

    /**
     * True only for the built-in local DNS endpoints, never for endpoints added through hijackDNS.
     */
    fun toLocalDNS(ip: String, port: Int): Boolean {
        return DEFAULT_HIJACK_ENDPOINTS.contains(Pair(ip, port))
    }

    /**
     * Takes the two locks one after the other, never nested, then resets the setters, which brings
     * the hijack table back to the defaults and clears the always-real patterns.
     */
    fun cleanAll() {
        synchronized(lock) {
            records.clear()
            reverse.clear()
            keyOfFakeIP.clear()
            ipv4Value = randomIPv4Cursor()
            ipv6First = Random.nextInt(65534)
            ipv6Second = Random.nextInt(65534)
        }
        synchronized(realIPLock) {
            realIP.clear()
            fakeToReal.clear()
        }
        hijackDNS = emptyList()
        alwaysRealIPs = emptyList()
    }

    fun domainOfFakeIP(ip: String): String? {
        // IPv6 can appear in compressed/mixed forms, map both sides to one key.
        return synchronized(lock) {
            val key = KLUtils.canonicalIPKey(ip)
            // Reading the record refreshes its LRU position.
            keyOfFakeIP[key]?.let { records[it] }
            // The result is the domain for that address, or null if none was issued or it was
            // trimmed.
            reverse[key]
        }
    }

    /**
     * Returns false, without calling `completion`, for unparsable packets and non-queries;
     * otherwise calls `completion` synchronously, possibly with null when the query is left to the
     * real resolver, and returns true.
     */
    fun fakeDNSQueryData(request: ByteArray, completion: (ByteArray?) -> Unit): Boolean {
        val obj = try {
            KLDNSObject(request)
        } catch (e: Exception) {
            logIfEnabled(KLLogLevel.Warning) { "Fake DNS received bad packet." }
            return false
        }
        if (obj.type != KLDNSObjectType.Query) return false
        completion(fakeDNSRecordForParsedDNSRequest(obj))
        return true
    }

    /**
     * Same checks as fakeDNSQueryData, but null covers both a rejected packet and a query left to
     * the real resolver.
     */
    fun fakeDNSRecordForDNSRequest(request: ByteArray): ByteArray? {
        val obj = try {
            KLDNSObject(request)
        } catch (e: Exception) {
            logIfEnabled(KLLogLevel.Warning) { "Fake DNS received bad packet." }
            return null
        }
        if (obj.type != KLDNSObjectType.Query) return null
        return fakeDNSRecordForParsedDNSRequest(obj)
    }

    private fun fakeDNSRecordForParsedDNSRequest(req: KLDNSObject): ByteArray? {
        val question = req.questions.firstOrNull() ?: return null
        // The lowercased name is written back into the question, so the echoed question in the
        // response and the record key both use the lowercase form.
        val domain = question.qname
            .lowercase(Locale.ROOT)
            .also { question.qname = it }
        // HTTPS (65) and SVCB (64) queries are left to the real resolver.
        if (question.qtype == 65 || question.qtype == 64) {
            logIfEnabled(KLLogLevel.Developer) {
                "Fake DNS leaves qname=${KLLogManager.boundedString(question.qname, 253)} questionType=${question.qtype} to allow-dns-svcb"
            }
            return null
        }
        if (!SUPPORTED_QTYPES.contains(question.qtype)) {
            logIfEnabled(KLLogLevel.Info) {
                "Fake DNS received unsupported qname=${KLLogManager.boundedString(question.qname, 253)} questionType=${question.qtype}"
            }
            return null
        }
        // Checks run in order (type, always-real patterns, policy servers, encrypted DNS servers,
        // IPv6 switch), and any hit returns null so the caller forwards the query unchanged.
        if (alwaysRealMatchers.any { it.containsMatchIn(domain) }) return null
        if (KLPolicyManager.isPolicyServerHost(domain)) {
            logIfEnabled(KLLogLevel.Developer) {
                "Fake DNS exempting policy server domain ${question.qname}"
            }
            return null
        }
        // Encrypted DNS server hosts always resolve to their real address.
        if (KLDNSManager.isEncryptedServerHost(domain)) {
            logIfEnabled(KLLogLevel.Developer) {
                "Fake DNS exempting encrypted DNS server domain ${question.qname}"
            }
            return null
        }
        // With IPv6 off, AAAA gets an empty answer rather than null, so clients fall back to A
        // without asking the real resolver.
        if (question.qtype == 28 && !KLDNSManager.isIPv6Enable) {
            logIfEnabled(KLLogLevel.Developer) {
                "Fake DNS answers qname=${KLLogManager.boundedString(question.qname, 253)} AAAA with no record (ipv6 off)"
            }
            return makeNoRecordResponse(question, req.id)
        }
        // Null only when the matching allocator found no free address.
        val fake = fakeIPForQuestion(question)
        if (fake == null) {
            logIfEnabled(KLLogLevel.Warning) {
                "Fake DNS has no address left for ${KLLogManager.boundedString(question.qname, 253)}"
            }
            return null
        }
        logIfEnabled(KLLogLevel.Info) {
            "Fake DNS binding qname=${KLLogManager.boundedString(question.qname, 253)} questionType=${question.qtype} fakeIP=${KLLogManager.boundedString(fake, 96)}"
        }
        return makeFakeDNSResponse(question, fake, KLUtils.isIPv6(fake), req.id)
    }

    // Fake address already assigned to a name, the AAAA one when ipv6 is set.
    fun fakeIPForName(name: String, ipv6: Boolean): String? {
        // Reads only, never allocates; an empty name returns null without taking the lock.
        val normalized = name.lowercase(Locale.ROOT)
        if (normalized.isEmpty()) return null
        return synchronized(lock) { records[recordKey(normalized, if (ipv6) 28 else 1)] }
    }

    /**
     * Reuses an existing binding for the name and type, or allocates the next free address and
     * records it in all three maps before trimming.
     */
    private fun fakeIPForQuestion(question: KLDNSQuestion): String? {
        val normalizedName = question.qname.lowercase(Locale.ROOT)
        val wantsIPv6 = question.qtype == 28
        // ANY is looked up under the A key; when there is no A record and IPv6 is on, an existing
        // AAAA record is returned; if neither exists, an IPv4 address is allocated and stored
        // under the A key.
        val useAnyFallback = question.qtype == 65 ||
            question.qtype == 255
        return synchronized(lock) {
            val requestedKey = recordKey(normalizedName, if (useAnyFallback) 1 else question.qtype)
            // HTTPS and ANY share the A record, falling back to AAAA when IPv6 is enabled.
            val existing = records[requestedKey] ?: if (useAnyFallback && KLDNSManager.isIPv6Enable) {
                records[recordKey(normalizedName, 28)]
            } else {
                null
            }
            if (existing != null) return@synchronized existing
            val fake = if (wantsIPv6) nextFakeIPv6() else nextFakeIPv4()
            if (fake == null) return@synchronized null
            // The normalized form keys the reverse maps, so domainOfFakeIP finds it whatever
            // textual form the caller passes.
            val reverseKey = normalizeHost(fake)
            records[requestedKey] = fake
            reverse[reverseKey] = normalizedName
            keyOfFakeIP[reverseKey] = requestedKey
            // Trimming after the insert can evict older entries, but not the new one, since it is
            // now the most recently used.
            trimRecordsIfNeeded()
            fake
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while lookups continue.
     */
    fun realIPSnapShot(): Map<String, String> {
        return synchronized(realIPLock) {
            realIP.toMap()
        }
    }

    /**
     * Iterating does not change the access order; each value holds the key, domain, fake address
     * and type, for example "1_example.com" gives qtype "1" and domain "example.com".
     */
    fun recordsSnapshot(): Map<String, Map<String, Any>> {
        return synchronized(lock) {
            val result = mutableMapOf<String, Map<String, Any>>()
            for ((key, value) in records) {
                // The record key is formatted as "$qtype_$domain".
                val domain = key.substringAfter("_", key)
                val qtype = key.substringBefore("_")
                result[key] = mapOf(
                    "key" to key,
                    "domain" to domain,
                    "fake_ip" to value,
                    "qtype" to qtype
                )
            }
            result
        }
    }

    /**
     * Reads from the access-ordered `realIP`, so a hit refreshes the pair's LRU position.
     */
    fun getFakeIPForRealIP(realIP: String): String? {
        return synchronized(realIPLock) {
            this.realIP[KLUtils.canonicalIPKey(realIP)]
        }
    }

    /**
     * Both sides are stored canonicalized; a second call for the same real address overwrites its
     * fake address, and the old fake's reverse entry stays in place.
     */
    fun setRealIP(realIP: String, fakeIP: String) {
        synchronized(realIPLock) {
            val realIPKey = KLUtils.canonicalIPKey(realIP)
            val fakeIPKey = KLUtils.canonicalIPKey(fakeIP)
            this.realIP[realIPKey] = fakeIPKey
            fakeToReal[fakeIPKey] = realIPKey
            trimRealIPsIfNeeded()
        }
    }

    /**
     * Walks the cursor forward at most once around the whole range and returns the first address
     * not in `reverse`, or null if every address is in use.
     */
    private fun nextFakeIPv4(): String? {
        val total = IPV4_POOL_LAST - IPV4_POOL_FIRST + 1
        repeat(total.toInt()) {
            ipv4Value += 1
            // Also covers a cursor set outside the range through setIPv4CursorForTesting, which
            // restarts it at the first address.
            if (ipv4Value > IPV4_POOL_LAST || ipv4Value < IPV4_POOL_FIRST) {
                ipv4Value = IPV4_POOL_FIRST
            }
            val candidate = formatIPv4(ipv4Value)
            if (!reverse.containsKey(candidate)) return candidate
        }
        return null
    }

    /**
     * The two counters form a two-level odometer: `ipv6First` runs 1 to 65534, and then
     * `ipv6Second` steps and `ipv6First` restarts at 1; for example second 0 and first 65534 move
     * to second 1 and first 1.
     */
    private fun nextFakeIPv6(): String? {
        // Tries at most MAX_ENTRIES + 1 candidates before giving up with null.
        repeat(MAX_ENTRIES + 1) {
            ipv6First += 1
            if (ipv6First >= IPV6_COUNTER_LIMIT) {
                ipv6First = 1
                ipv6Second += 1
            }
            // Once `ipv6Second` reaches the limit, both counters restart at second 0, first 1.
            if (ipv6Second >= IPV6_COUNTER_LIMIT) {
                ipv6Second = 0
                ipv6First = 1
            }
            // For example second 0x1a and first 0x2b give the prefix followed by "1a:2b:1".
            val candidate = KLTunDestinationResolver.FAKE_DNS_IPV6_PREFIX + ipv6Second.toString(16) + ":" + ipv6First.toString(16) + ":1"
            val key = normalizeHost(candidate)
            if (!reverse.containsKey(key)) return candidate
        }
        return null
    }

    /**
     * If the address text cannot be turned into bytes, an empty answer is sent instead of an
     * answer with empty data.
     */
    private fun makeFakeDNSResponse(request: KLDNSQuestion, fakeAddr: String, isIPv6: Boolean, requestId: ByteArray): ByteArray {
        val addr = try {
            InetAddress.getByName(fakeAddr).address
        } catch (e: Exception) {
            logIfEnabled(KLLogLevel.Warning) { "Fake DNS: RDATA for $fakeAddr was empty; returning NODATA" }
            null
        }
        if (addr == null || addr.isEmpty()) {
            return makeNoRecordResponse(request, requestId)
        }
        // DNS wire layout: request id, response flags with no error code, one question and one
        // answer, the echoed question, then the answer name as a compression pointer to offset 12
        // (the question name right after the header), type A or AAAA, class IN, a TTL of 1 second,
        // the data length and the raw address bytes.
        return byteArrayOf() +
            requestId +
            byteArrayOf(0x81.toByte(), 0x80.toByte()) +
            KLUtils.byteFromUint16(1) +
            KLUtils.byteFromUint16(1) +
            KLUtils.byteFromUint16(0) +
            KLUtils.byteFromUint16(0) +
            request.toEchoData() +
            byteArrayOf(0xC0.toByte(), 0x0C) +
            KLUtils.byteFromUint16(if (isIPv6) 28 else 1) +
            KLUtils.byteFromUint16(1) +
            byteArrayOf(0, 0, 0, 1) +
            KLUtils.byteFromUint16(addr.size) +
            addr
    }

    /**
     * Same header and echoed question as a real answer, but with an answer count of zero, so the
     * name exists without a record of that type.
     */
    private fun makeNoRecordResponse(q: KLDNSQuestion, requestId: ByteArray): ByteArray {
        return byteArrayOf() +
            requestId +
            byteArrayOf(0x81.toByte(), 0x80.toByte()) +
            KLUtils.byteFromUint16(1) +
            KLUtils.byteFromUint16(0) +
            KLUtils.byteFromUint16(0) +
            KLUtils.byteFromUint16(0) +
            q.toEchoData()
    }

    private fun formatIPv4(value: Long): String {
        val b0 = (value ushr 24) and 0xFF
        val b1 = (value ushr 16) and 0xFF
        val b2 = (value ushr 8) and 0xFF
        val b3 = value and 0xFF
        return "$b0.$b1.$b2.$b3"
    }

    /**
     * Gives one text form per address so map keys match.
     */
    private fun normalizeHost(host: String): String {
        // IPv6 literals are compared in canonical form, since one address has several textual variants.
        if (host.contains(':')) return KLUtils.canonicalIPKey(host)
        return try {
            // For IPv4 literals this yields the dotted form; if the lookup throws, the input is
            // returned unchanged.
            InetAddress.getByName(host).hostAddress!!
        } catch (e: Exception) {
            host
        }
    }

    /**
     * Picks a uniform value in the inclusive range, so the first allocation starts one step past a
     * random point.
     */
    private fun randomIPv4Cursor(): Long =
        Random.nextLong(IPV4_POOL_LAST - IPV4_POOL_FIRST + 1) + IPV4_POOL_FIRST

    /**
     * Produces keys like "28_example.com"; recordsSnapshot splits them at the first underscore.
     */
    private fun recordKey(name: String, qtype: Int): String {
        return "${qtype}_$name"
    }

    /**
     * Evicts least recently used records and their reverse entries together, so no fake address
     * stays reserved without a record.
     */
    private fun trimRecordsIfNeeded() {
        if (records.size <= MAX_ENTRIES) return
        // With 5001 entries this removes 5001 - 4500 = 501, leaving 4500, so trimming happens in
        // batches rather than on every insert.
        val removeCount = records.size - (MAX_ENTRIES * 9 / 10)
        val keysToRemove = records.keys.take(removeCount)
        for (key in keysToRemove) {
            val fake = records.remove(key) ?: continue
            val reverseKey = normalizeHost(fake)
            reverse.remove(reverseKey)
            keyOfFakeIP.remove(reverseKey)
        }
    }

    private fun trimRealIPsIfNeeded() {
        if (realIP.size <= MAX_ENTRIES) return
        val removeCount = realIP.size - (MAX_ENTRIES * 9 / 10)
        val keysToRemove = realIP.keys.take(removeCount)
        for (key in keysToRemove) {
            // Keep forward and reverse maps symmetric when LRU entries are evicted.
            val fake = realIP.remove(key) ?: continue
            // The reverse entry is removed only if it still points at this real address, because
            // setRealIP can bind the same fake address to another real address later.
            if (fakeToReal[fake] == key) {
                fakeToReal.remove(fake)
            }
        }
    }

    @Suppress("unused")
    internal fun setIPv4CursorForTesting(address: String) {
        synchronized(lock) {
            var value = 0L
            for (part in address.split(".")) {
                value = (value shl 8) or part.toLong()
            }
            ipv4Value = value
        }
    }

    /**
     * Sets both counters directly; the allocator first advances `ipv6First` and then applies its
     * wrap rules.
     */
    @Suppress("unused")
    internal fun setIPv6CountersForTesting(second: Int, first: Int) {
        synchronized(lock) {
            ipv6Second = second
            ipv6First = first
        }
    }
}
