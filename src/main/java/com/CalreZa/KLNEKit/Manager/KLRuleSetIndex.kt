/*
 * Builds and queries an SQLite index of a RULE-SET text file, so the first matching rule can be
 * found without parsing every line. buildIndexForRuleFile reads the file once and passes each
 * non-comment line through classify. Each line lands in exactly one of the domains, keywords,
 * cidrs, geoip or residual tables, keyed by its physical line number, and meta records counts and
 * the CIDR prefix lengths in use. open forces openConnection through withConnection, which loads
 * meta, all keyword rows and small residual tables into fields. matchedRuleForSession gathers
 * keyed candidates sorted by line number and merges them with residual lines, so the first
 * accepted rule is the earliest one in the file.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.File
import java.net.InetAddress
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement

/**
 * 面向 RULE-SET payload 大文件的随机访问索引。
 *
 * 格式 2 把每条物理行分拣进 **互不重叠** 的表里，查询时先按键取出少数候选行，再按
 * lineno 归并，命中次序与按行顺序评估一致。
 * address 字段标记只有在会话带有 IP 地址时才参与匹配的行。
 */
class KLRuleSetIndex private constructor(private val path: String) : KLPooledIndexConnection {
    companion object {
        /**
         * Written into meta as the version row and compared by indexAtPathIsCurrent and
         * openConnection; an index carrying any other value is rejected.
         */
        private const val FORMAT_VERSION = 2
        /**
         * Counts lines added to the batches of all five insert statements together; at this many
         * pending lines every batch is executed and the counter restarts.
         */
        private const val INSERT_BATCH_ROWS = 4096
        /**
         * Each candidate query returns at most 64 rows for one key, already in line order.
         */
        private const val CANDIDATES_SQL = "SELECT lineno, line FROM domains WHERE domain=? AND suffix=? ORDER BY lineno LIMIT 64"
        private const val CIDR_CANDIDATES_SQL = "SELECT lineno, line FROM cidrs WHERE key=? ORDER BY lineno LIMIT 64"
        private const val GEOIP_CANDIDATES_SQL = "SELECT lineno, line FROM geoip WHERE code=? ORDER BY lineno LIMIT 64"
        /**
         * With 0 for address<=? the rows flagged as address-dependent are skipped, and with 1 all
         * rows are kept. lineno>? works as a keyset cursor, so each page starts after the last
         * residual line consumed.
         */
        private const val RESIDUAL_PAGE_SQL = "SELECT lineno, line FROM residual WHERE lineno>? AND address<=? ORDER BY lineno LIMIT 256"
        /**
         * Must equal the LIMIT in RESIDUAL_PAGE_SQL, because matchPaged treats a page shorter than
         * this as the last one.
         */
        private const val RESIDUAL_PAGE_SIZE = 256
        /** residual 行数不超过此值时，在打开连接时一次读入内存。 */
        private const val RESIDENT_RESIDUAL_LIMIT = 512
        /** 仅测试使用：让索引构建直接失败。 */
        @Volatile
        internal var failBuildsForTesting = false
        /**
         * Lower-case digits used by cidrKey, so keys written at build time and keys computed at
         * lookup time compare equal as text.
         */
        private const val HEX_DIGITS = "0123456789abcdef"

        @Suppress("unused")
        sealed class Classified {
            /**
             * suffix tells DOMAIN-SUFFIX apart from exact DOMAIN and is stored as 1 or 0 in the
             * suffix column.
             */
            class Domain(val domain: String, val suffix: Boolean) : Classified()
            class Keyword(val keyword: String, val extended: Boolean) : Classified()
            /**
             * key is the cidrKey text. bits is 32 or 128 and selects which prefix-length set
             * receives prefixLength.
             */
            class CIDR(val key: String, val prefixLength: Int, val bits: Int) : Classified()
            class GEOIP(val code: String) : Classified()
            /**
             * address marks lines whose rule depends on the session address; these are skipped
             * when the session has no address.
             */
            class Residual(val address: Boolean) : Classified()
        }

        /** 把一条规则文件行分拣进互斥表。 */
        private fun classify(line: String): Classified {
            val comma = line.indexOf(',')
            // type is the text before the first comma, with spaces and tabs removed and
            // upper-cased, e.g. " domain-suffix ,x" gives "DOMAIN-SUFFIX". It is empty when the
            // comma is missing or comes first.
            val type =
                if (comma > 0) line.substring(0, comma).filter { it != ' ' && it != '\t' }.uppercase()
                else ""
            // Parsed with an empty direction only to learn type, content and extendedMatching;
            // lookups reparse the stored line with the real direction.
            val rule = KLRule.fromRuleSetLine(line, "")
            val content = rule?.content
            return when {
                // IP-CIDR content that reduces to a key goes to cidrs, with the prefix length read
                // back from after the '/' in that key. Content that does not reduce becomes an
                // address residual, so the line is still evaluated.
                rule?.type == KLRuleType.IPCIDR && content != null ->
                    cidrKeyOfContent(content)
                        ?.let { (key, bits) -> Classified.CIDR(key, key.substringAfter('/', key).toInt(), bits) }
                        ?: Classified.Residual(address = true)
                rule?.type == KLRuleType.GEOIP && !content.isNullOrEmpty() ->
                    Classified.GEOIP(content)
                // Only plain DOMAIN and DOMAIN-SUFFIX rules are found by exact key. Unparsable
                // lines, lines with empty content and extendedMatching lines stay residual and are
                // checked against every session.
                type == "DOMAIN" || type == "DOMAIN-SUFFIX" -> when {
                    rule == null || content.isNullOrEmpty() || rule.extendedMatching ->
                        Classified.Residual(address = false)
                    rule.type == KLRuleType.Domain -> Classified.Domain(content, false)
                    rule.type == KLRuleType.DomainSuffix -> Classified.Domain(content, true)
                    else -> Classified.Residual(address = false)
                }
                // DOMAIN-KEYWORD and DOMAIN-MATCH lines go to keywords only when they parse to a
                // DomainKeyword rule with content. extendedMatching is kept as the extended flag.
                type == "DOMAIN-KEYWORD" || type == "DOMAIN-MATCH" ->
                    if (rule == null || content.isNullOrEmpty() || rule.type != KLRuleType.DomainKeyword)
                        Classified.Residual(address = false)
                    else Classified.Keyword(content, rule.extendedMatching)
                else -> Classified.Residual(address = rule?.type == KLRuleType.IPCIDR ||
                    rule?.type == KLRuleType.GEOIP || rule?.type == KLRuleType.IPASN)
            }
        }

        /** 把 CIDR 内容规约为网络前缀的小写十六进制键，并附带地址位数（32 或 128）。 */
        private fun cidrKeyOfContent(content: String): Pair<String, Int>? {
            if (!KLRule.looksLikeCIDR(content)) return null
            val slash = content.indexOf('/')
            // Prefix text that is not an integer, or that exceeds the address width (e.g. /33 on
            // an IPv4 address), yields null and leaves the line residual.
            val prefixLength = content.substring(slash + 1).toIntOrNull() ?: return null
            val bytes = addressBytes(content.substring(0, slash)) ?: return null
            if (prefixLength > bytes.size * 8) return null
            return cidrKey(bytes, prefixLength) to bytes.size * 8
        }

        private fun cidrKey(address: ByteArray, prefixLength: Int): String {
            val text = StringBuilder(address.size * 2 + 4)
            for (i in address.indices) {
                val bitsInByte = prefixLength - i * 8
                // bitsInByte is the number of prefix bits that fall in byte i. At 8 or more the
                // byte is kept, at 0 or less it is zeroed, and at 1..7 that many high bits are
                // kept. The final and 0xFF drops sign extension, e.g. byte 0xC0 with 4 bits gives
                // 0xC0, not 0xFC0.
                val masked =
                    when {
                        bitsInByte >= 8 -> address[i].toInt() and 0xFF
                        bitsInByte <= 0 -> 0
                        else -> address[i].toInt() and (0xFF shl (8 - bitsInByte))
                    } and 0xFF
                text.append(HEX_DIGITS[masked ushr 4])
                text.append(HEX_DIGITS[masked and 0xF])
            }
            return text.append('/').append(prefixLength).toString()
        }

        /** 从规则文件构建格式 2 索引：先写入临时文件再改名，失败时返回 false。 */
        fun buildIndexForRuleFile(filePath: String, indexPath: String): Boolean {
            // Returns false without touching disk when either path is blank or builds are forced
            // to fail.
            if (filePath.isBlank() || indexPath.isBlank() || failBuildsForTesting) return false
            val tempPath = "$indexPath.tmp"
            // Any leftover temp file and the existing index are deleted first, so after a failed
            // build nothing remains at indexPath.
            File(tempPath).delete()
            File(indexPath).delete()
            return runCatching {
                DriverManager.getConnection("jdbc:sqlite:$tempPath").use { connection ->
                    connection.createStatement().use { statement ->
                        statement.execute("PRAGMA journal_mode=OFF")
                        statement.execute("PRAGMA synchronous=OFF")
                        statement.execute("PRAGMA locking_mode=EXCLUSIVE")
                        statement.execute("PRAGMA temp_store=MEMORY")
                        statement.execute("PRAGMA cache_size=-512")
                        // Each primary key leads with the lookup key and ends with lineno, so a
                        // candidate query is one index range already in line order. keywords and
                        // residual are keyed by lineno alone because they are read in line order.
                        statement.execute("CREATE TABLE domains (domain TEXT NOT NULL, suffix INTEGER NOT NULL, lineno INTEGER NOT NULL, line TEXT NOT NULL, PRIMARY KEY(domain, suffix, lineno)) WITHOUT ROWID")
                        statement.execute("CREATE TABLE keywords (lineno INTEGER PRIMARY KEY, keyword TEXT NOT NULL, line TEXT NOT NULL, extended INTEGER NOT NULL)")
                        statement.execute("CREATE TABLE cidrs (key TEXT NOT NULL, lineno INTEGER NOT NULL, line TEXT NOT NULL, PRIMARY KEY(key, lineno)) WITHOUT ROWID")
                        statement.execute("CREATE TABLE geoip (code TEXT NOT NULL, lineno INTEGER NOT NULL, line TEXT NOT NULL, PRIMARY KEY(code, lineno)) WITHOUT ROWID")
                        statement.execute("CREATE TABLE residual (lineno INTEGER PRIMARY KEY, line TEXT NOT NULL, address INTEGER NOT NULL)")
                        statement.execute("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                    }
                    val pendingRows =
                        object {
                            var value = 0
                        }
                    fun flushBatches(
                        domainInsert: PreparedStatement,
                        keywordInsert: PreparedStatement,
                        cidrInsert: PreparedStatement,
                        geoipInsert: PreparedStatement,
                        residualInsert: PreparedStatement
                    ) {
                        domainInsert.executeBatch()
                        keywordInsert.executeBatch()
                        cidrInsert.executeBatch()
                        geoipInsert.executeBatch()
                        residualInsert.executeBatch()
                    }
                    // The whole build is one transaction, committed only after meta is written.
                    connection.autoCommit = false
                    // Entry i becomes true once any CIDR rule with prefix length i is stored;
                    // lookups probe only those lengths.
                    val pflen4 = BooleanArray(33)
                    val pflen6 = BooleanArray(129)
                    var residual = 0L
                    var keywords = 0L
                    var geoip = 0L
                    connection.prepareStatement("INSERT INTO domains (domain, suffix, lineno, line) VALUES (?, ?, ?, ?)").use { domainInsert ->
                        connection.prepareStatement("INSERT INTO keywords (lineno, keyword, line, extended) VALUES (?, ?, ?, ?)").use { keywordInsert ->
                            connection.prepareStatement("INSERT INTO residual (lineno, line, address) VALUES (?, ?, ?)").use { residualInsert ->
                                connection.prepareStatement("INSERT INTO cidrs (key, lineno, line) VALUES (?, ?, ?)").use { cidrInsert ->
                                    connection.prepareStatement("INSERT INTO geoip (code, lineno, line) VALUES (?, ?, ?)").use { geoipInsert ->
                                        var rows = 0L
                                        File(filePath).bufferedReader(Charsets.UTF_8).use { reader ->
                                            for (rawLine in reader.lineSequence()) {
                                                // rows counts every physical line, including the
                                                // blank and comment lines skipped below, so lineno
                                                // is the 1-based line number in the file and gives
                                                // the evaluation order.
                                                rows += 1
                                            // The trimmed text is both checked for comment markers
                                            // and stored as line.
                                            val line = rawLine.trim()
                                            if (line.isEmpty() || line.startsWith('#') || line.startsWith("//")) continue
                                            when (val classified = classify(line)) {
                                                is Classified.Domain -> {
                                                    domainInsert.setString(1, classified.domain)
                                                    domainInsert.setInt(2, if (classified.suffix) 1 else 0)
                                                    domainInsert.setLong(3, rows)
                                                    domainInsert.setString(4, line)
                                                    domainInsert.addBatch()
                                                }
                                                is Classified.Keyword -> {
                                                    keywordInsert.setLong(1, rows)
                                                    keywordInsert.setString(2, classified.keyword)
                                                    keywordInsert.setString(3, line)
                                                    keywordInsert.setInt(4, if (classified.extended) 1 else 0)
                                                    keywordInsert.addBatch()
                                                    keywords += 1
                                                }
                                                is Classified.CIDR -> {
                                                    cidrInsert.setString(1, classified.key)
                                                    cidrInsert.setLong(2, rows)
                                                    cidrInsert.setString(3, line)
                                                    cidrInsert.addBatch()
                                                    (if (classified.bits == 32) pflen4 else pflen6)[classified.prefixLength] = true
                                                }
                                                is Classified.GEOIP -> {
                                                    geoipInsert.setString(1, classified.code)
                                                    geoipInsert.setLong(2, rows)
                                                    geoipInsert.setString(3, line)
                                                    geoipInsert.addBatch()
                                                    geoip += 1
                                                }
                                                is Classified.Residual -> {
                                                    residualInsert.setLong(1, rows)
                                                    residualInsert.setString(2, line)
                                                    residualInsert.setInt(3, if (classified.address) 1 else 0)
                                                    residualInsert.addBatch()
                                                    residual += 1
                                                }
                                            }
                                            // pendingRows counts stored lines across all tables;
                                            // every INSERT_BATCH_ROWS lines, all five batches are
                                            // executed.
                                            pendingRows.value += 1
                                            if (pendingRows.value >= INSERT_BATCH_ROWS) {
                                                flushBatches(domainInsert, keywordInsert, cidrInsert, geoipInsert, residualInsert)
                                                pendingRows.value = 0
                                            }
                                            }
                                        }
                                        // Executes what remains after the last full batch, before
                                        // the statements are closed.
                                        flushBatches(domainInsert, keywordInsert, cidrInsert, geoipInsert, residualInsert)
                                    }
                                }
                            }
                        }
                    }
                    // Stored as ascending comma-separated lists, e.g. "8,16,24", or as an empty
                    // string when the file has no rule of that family.
                    val prefixLengths4 = (0..32).filter { pflen4[it] }.joinToString(",")
                    val prefixLengths6 = (0..128).filter { pflen6[it] }.joinToString(",")
                    connection.prepareStatement("INSERT INTO meta (key, value) VALUES (?, ?)").use { metaInsert ->
                        val metaRows =
                            listOf(
                                "version" to FORMAT_VERSION.toString(),
                                "residual" to residual.toString(),
                                "keywords" to keywords.toString(),
                                "geoip" to geoip.toString(),
                                "pflen4" to prefixLengths4,
                                "pflen6" to prefixLengths6
                            )
                        for ((key, value) in metaRows) {
                            metaInsert.setString(1, key)
                            metaInsert.setString(2, value)
                            metaInsert.addBatch()
                        }
                        metaInsert.executeBatch()
                    }
                    // Tables and meta become visible together on commit; only after this is the
                    // file renamed into place.
                    connection.commit()
                    connection.createStatement().use { it.execute("PRAGMA optimize") }
                }
                val built = File(tempPath)
                // A failed rename deletes the built file and returns false, the same result as a
                // build error.
                if (!built.renameTo(File(indexPath))) {
                    built.delete()
                    return@runCatching false
                }
                true
            }.getOrElse { error ->
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "Build RULE-SET index fail: ${error.message.orEmpty()}" }, level)
                }
                File(tempPath).delete()
                false
            }
        }

        /**
         * True only when the file opens and its meta version row equals FORMAT_VERSION. Every
         * error, such as a missing meta table, gives false, and query_only keeps the check from
         * writing.
         */
        fun indexAtPathIsCurrent(path: String): Boolean =
            runCatching {
                DriverManager.getConnection("jdbc:sqlite:$path").use { connection ->
                    connection.createStatement().use { statement ->
                        statement.execute("PRAGMA query_only=ON")
                        statement.executeQuery("SELECT value FROM meta WHERE key='version'").use {
                            it.next() && it.getString(1) == FORMAT_VERSION.toString()
                        }
                    }
                }
            }.getOrDefault(false)

        /**
         * withConnection with an empty block forces openConnection, which validates meta and loads
         * keywords. On failure the instance is marked unusable and null is returned.
         */
        fun open(path: String): KLRuleSetIndex? {
            val index = KLRuleSetIndex(path)
            if (!index.withConnection { }) return null
            KLDomainSetIndexGovernor.noteUse(index)
            return index
        }

        /**
         * Accepts only text that KLUtils classifies as an IPv4 or IPv6 literal once any '%' suffix
         * is removed. The full text, suffix included, goes to getByName, and its exceptions become
         * null. The array length, 4 or 16, tells callers the family.
         */
        private fun addressBytes(value: String): ByteArray? {
            val literal = value.substringBefore('%', value)
            return if (KLUtils.isIPv4(literal) || KLUtils.isIPv6(literal)) runCatching { InetAddress.getByName(value).address }.getOrNull() else null
        }

        /**
         * Parses a meta list written by buildIndexForRuleFile, where null or empty means no rule
         * of that family. A non-integer, or a value outside 0..maxBits, throws; openConnection
         * lets that propagate, so the index becomes unusable. The result is sorted ascending.
         */
        private fun parsePrefixLengths(value: String?, maxBits: Int): IntArray {
            if (value.isNullOrEmpty()) return IntArray(0)
            val lengths =
                value.split(',').map { length ->
                    length.toIntOrNull() ?: error("RULE-SET index prefix lengths are malformed")
                }
            lengths.firstOrNull { it !in 0..maxBits }?.let { error("RULE-SET index prefix length $it is out of range") }
            return lengths.sorted().toIntArray()
        }
    }

    /** 一条索引连接及其预编译查询。 */
    class LookupConnection(
        val connection: Connection,
        val domainCandidates: PreparedStatement,
        val cidrCandidates: PreparedStatement,
        val geoipCandidates: PreparedStatement,
        val residualPage: PreparedStatement
    ) {
        /**
         * Each resource is closed separately, so one failure does not leave the rest open.
         * rollback ends the read transaction that exists because autoCommit is false.
         */
        fun close() {
            runCatching { domainCandidates.close() }
            runCatching { cidrCandidates.close() }
            runCatching { geoipCandidates.close() }
            runCatching { residualPage.close() }
            runCatching { connection.rollback() }
            runCatching { connection.close() }
        }
    }

    /**
     * address is set only for resident residual rows; keyed candidates and paged residual rows
     * keep the default false.
     */
    class Candidate(val lineno: Long, val line: String, val address: Boolean = false)
    /**
     * extended comes from the rule's extendedMatching, and such keyword lines become candidates
     * for any host.
     */
    class Keyword(val lineno: Long, val keyword: String, val line: String, val extended: Boolean)

    val isUsable: Boolean get() = !unusable

    /**
     * Guards lookupConnection, metaLoaded and residentLoadAttempted; openConnection is reached
     * only while this lock is held.
     */
    private val connectionLock = Any()
    private var metaLoaded = false
    /**
     * Once set, this flag is not cleared anywhere in the class, so every later lookup returns
     * null.
     */
    @Volatile
    private var unusable = false
    private var lookupConnection: LookupConnection? = null
    @Volatile
    private var residualCount = 0L
    @Volatile
    private var geoipCount = 0L
    @Volatile
    private var keywords = emptyList<Keyword>()
    @Volatile
    private var prefixLengths4 = IntArray(0)
    @Volatile
    private var prefixLengths6 = IntArray(0)
    /**
     * Parsed resident rules keyed by direction. Each array is index-aligned with resident and
     * holds null for lines that do not parse. Guarded by synchronizing on the map and cleared
     * whenever the connection is dropped.
     */
    private val residentRules = HashMap<String, Array<KLRule?>>()
    /**
     * Ensures the resident load is tried at most once per instance, even if its row count came out
     * wrong.
     */
    private var residentLoadAttempted = false
    /**
     * Non-null only when every residual row was read; matchResident then replaces paging.
     */
    @Volatile
    private var resident: List<Candidate>? = null

    /** 按行号有序插入候选，同一行只保留一份。 */
    private fun addCandidate(target: ArrayList<Candidate>, lineno: Long, line: String) {
        // binarySearch returns the index of an equal lineno, or -(insertion point)-1. Example: for
        // [3, 9], adding 5 gives -2, so 5 is inserted at 1 to make [3, 5, 9]; adding 9 again gives
        // 1 and is ignored.
        val insertAt = target.binarySearch { it.lineno.compareTo(lineno) }
        if (insertAt >= 0) return
        target.add(-insertAt - 1, Candidate(lineno, line))
    }

    /**
     * IPv4 addresses are probed with IPv4 lengths, and also with IPv6 lengths as a 16-byte value
     * with 12 leading zero bytes. A 16-byte address whose first 12 bytes are zero is also probed
     * as IPv4 from its last 4 bytes. Text that is not an IP literal skips CIDR probing but still
     * reaches GEOIP.
     */
    private fun collectAddressCandidates(connection: LookupConnection, address: String, target: ArrayList<Candidate>) {
        val bytes = addressBytes(address)
        if (bytes != null) {
            if (bytes.size == 4) {
                if (prefixLengths4.isNotEmpty()) collectCIDRCandidates(connection, bytes, prefixLengths4, target)
                if (prefixLengths6.isNotEmpty()) {
                    val mapped = ByteArray(16)
                    bytes.copyInto(mapped, 12)
                    collectCIDRCandidates(connection, mapped, prefixLengths6, target)
                }
            } else {
                if (prefixLengths6.isNotEmpty()) collectCIDRCandidates(connection, bytes, prefixLengths6, target)
                if (prefixLengths4.isNotEmpty() && (0 until 12).none { bytes[it] != 0.toByte() }) {
                    collectCIDRCandidates(connection, bytes.copyOfRange(12, 16), prefixLengths4, target)
                }
            }
        }
        if (geoipCount > 0) {
            // A null or empty country code is looked up as "UNKNOWN", so rows stored with that
            // code become the candidates for such addresses.
            val code = KLGEOIP.lookupCountryCode(address).orEmpty().ifEmpty { "UNKNOWN" }
            connection.geoipCandidates.setString(1, code)
            connection.geoipCandidates.executeQuery().use { rows ->
                while (rows.next()) addCandidate(target, rows.getLong(1), rows.getString(2))
            }
        }
    }

    private fun collectCIDRCandidates(connection: LookupConnection, bytes: ByteArray, lengths: IntArray, target: ArrayList<Candidate>) {
        for (length in lengths) {
            connection.cidrCandidates.setString(1, cidrKey(bytes, length))
            connection.cidrCandidates.executeQuery().use { rows ->
                while (rows.next()) addCandidate(target, rows.getLong(1), rows.getString(2))
            }
        }
    }

    private fun collectCandidates(connection: LookupConnection, domain: String, suffix: Boolean, target: ArrayList<Candidate>) {
        connection.domainCandidates.setString(1, domain)
        connection.domainCandidates.setInt(2, if (suffix) 1 else 0)
        connection.domainCandidates.executeQuery().use { rows ->
            while (rows.next()) addCandidate(target, rows.getLong(1), rows.getString(2))
        }
    }

    /**
     * Probes the exact domain once, then every dot-separated suffix, including the full name.
     * Example: "a.b.com" probes exact "a.b.com", then suffixes "a.b.com", "b.com" and "com". The
     * loop stops when no dot remains or the dot is the last character.
     */
    private fun collectDomainCandidates(connection: LookupConnection, domain: String, target: ArrayList<Candidate>) {
        collectCandidates(connection, domain, false, target)
        var cursor = domain
        while (cursor.isNotEmpty()) {
            collectCandidates(connection, cursor, true, target)
            val dot = cursor.indexOf('.')
            if (dot < 0 || dot + 1 >= cursor.length) break
            cursor = cursor.substring(dot + 1)
        }
    }

    /**
     * Used when there are no residual lines. Candidates are already in line order, so the first
     * accepted line is the earliest match; lines that fail to parse with this direction are
     * skipped.
     */
    private fun matchCandidatesOnly(candidates: List<Candidate>, direction: String, accepts: (KLRule) -> Boolean): KLRule? {
        for (candidate in candidates) {
            val parsed = KLRule.fromRuleSetLine(candidate.line, direction) ?: continue
            if (accepts(parsed)) return parsed
        }
        return null
    }

    /** 按游标逐页取 residual 候选再与 candidates 归并，从不整体物化。 */
    private fun matchPaged(candidates: List<Candidate>, includeAddress: Boolean, direction: String, accepts: (KLRule) -> Boolean): KLRule? {
        var page = emptyList<Candidate>()
        var pageOffset = 0
        var after = 0L
        var candidateIndex = 0
        var pageExhausted = false
        while (true) {
            // A page is fetched when the current one is used up and the previous one was full.
            // Each fetch holds connectionLock only for that query, and a failed fetch ends the
            // lookup with null.
            if (pageOffset == page.size && !pageExhausted) {
                if (!withConnection { connection ->
                        page = ArrayList<Candidate>(RESIDUAL_PAGE_SIZE).also { rows ->
                            connection.residualPage.setLong(1, after)
                            connection.residualPage.setInt(2, if (includeAddress) 1 else 0)
                            connection.residualPage.executeQuery().use { result ->
                                while (result.next()) rows.add(Candidate(result.getLong(1), result.getString(2)))
                            }
                        }
                    }
                ) return null
                pageOffset = 0
                // A page shorter than RESIDUAL_PAGE_SIZE means no residual rows remain after it.
                pageExhausted = page.size < RESIDUAL_PAGE_SIZE
            }
            // Long.MAX_VALUE marks an exhausted side, so the merge carries on with the other side;
            // when both are exhausted, nothing matched.
            val candidateLine = if (candidateIndex < candidates.size) candidates[candidateIndex].lineno else Long.MAX_VALUE
            val residualLine = if (pageOffset < page.size) page[pageOffset].lineno else Long.MAX_VALUE
            if (candidateLine == Long.MAX_VALUE && residualLine == Long.MAX_VALUE) return null
            // On a tie the candidate is taken. Otherwise the residual row is consumed and its
            // lineno saved in after, so the next page starts after it. Example: candidates 5 and
            // 40 with residual rows 3 and 12 are tried in the order 3, 5, 12, 40.
            val text = if (candidateLine <= residualLine) candidates[candidateIndex++].line else page[pageOffset].also { after = residualLine; pageOffset += 1 }.line
            val parsed = KLRule.fromRuleSetLine(text, direction) ?: continue
            if (accepts(parsed)) return parsed
        }
    }

    /**
     * 常驻的 residual 行已读入内存，与候选按行号归并；
     * 解析出的规则按方向缓存，命中时返回副本。
     */
    private fun matchResident(candidates: List<Candidate>, resident: List<Candidate>, includeAddress: Boolean, direction: String, accepts: (KLRule) -> Boolean): KLRule? {
        // All resident lines are parsed once per direction, under the residentRules lock, on the
        // first lookup with that direction.
        val parsedRules = synchronized(residentRules) { residentRules.getOrPut(direction) { Array(resident.size) { KLRule.fromRuleSetLine(resident[it].line, direction) } } }
        var candidateIndex = 0
        var residualIndex = 0
        while (candidateIndex < candidates.size || residualIndex < resident.size) {
            val candidateLine = if (candidateIndex < candidates.size) candidates[candidateIndex].lineno else Long.MAX_VALUE
            val residualLine = if (residualIndex < resident.size) resident[residualIndex].lineno else Long.MAX_VALUE
            if (candidateLine <= residualLine) {
                val parsed = KLRule.fromRuleSetLine(candidates[candidateIndex++].line, direction) ?: continue
                if (accepts(parsed)) return parsed
            } else {
                val residual = resident[residualIndex++]
                val template = parsedRules[residualIndex - 1]
                // Unparsable rows are skipped. Address-dependent rows are skipped when the session
                // has no address, which mirrors the address<=? filter used for paged rows.
                if (template == null || (residual.address && !includeAddress)) continue
                // template.copy() is returned so callers never receive the cached instance.
                if (accepts(template)) return template.copy()
            }
        }
        return null
    }

    private fun openConnection(): LookupConnection {
        var connection: Connection? = null
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:$path")
            connection.createStatement().use { statement ->
                statement.execute("PRAGMA query_only=ON")
                statement.execute("PRAGMA cache_size=-128")
                statement.execute("PRAGMA temp_store=MEMORY")
                statement.execute("PRAGMA locking_mode=EXCLUSIVE")
            }
            // With autoCommit off, reads run inside one transaction that LookupConnection.close
            // rolls back.
            connection.autoCommit = false
            // Meta, counts, prefix lengths and keywords are read only on the first successful
            // open; a reopen after closePooledConnection reuses these fields.
            if (!metaLoaded) {
                val meta = HashMap<String, String>()
                connection.createStatement().use { statement ->
                    statement.executeQuery("SELECT key, value FROM meta").use { rows ->
                        while (rows.next()) meta[rows.getString(1)] = rows.getString(2)
                    }
                }
                // Any missing or malformed meta value throws; the catch below and withConnection
                // turn that into an unusable index.
                if (meta["version"] != FORMAT_VERSION.toString()) error("RULE-SET index is not format $FORMAT_VERSION")
                val keywordCount = meta["keywords"]?.toLongOrNull() ?: error("RULE-SET index has no keyword count")
                residualCount = meta["residual"]?.toLongOrNull() ?: error("RULE-SET index has no residual count")
                geoipCount = meta["geoip"]?.toLongOrNull() ?: error("RULE-SET index has no GEOIP count")
                prefixLengths4 = parsePrefixLengths(meta["pflen4"], 32)
                prefixLengths6 = parsePrefixLengths(meta["pflen6"], 128)
                val loadedKeywords = ArrayList<Keyword>()
                connection.createStatement().use { statement ->
                    statement.executeQuery("SELECT lineno, keyword, line, extended FROM keywords ORDER BY lineno").use { rows ->
                        while (rows.next()) loadedKeywords.add(Keyword(rows.getLong(1), rows.getString(2), rows.getString(3), rows.getInt(4) != 0))
                    }
                }
                // The number of keyword rows read must equal the count recorded in meta.
                if (loadedKeywords.size.toLong() != keywordCount) error("RULE-SET keyword table has ${loadedKeywords.size} rows, meta says $keywordCount")
                keywords = loadedKeywords
                metaLoaded = true
            }
            // A residual table of 1 to 512 rows is read whole, once. If the row count differs from
            // meta, resident stays null and lookups page from SQLite.
            if (!residentLoadAttempted && residualCount in 1..RESIDENT_RESIDUAL_LIMIT) {
                residentLoadAttempted = true
                val loaded = ArrayList<Candidate>(residualCount.toInt())
                connection.createStatement().use { statement ->
                    statement.executeQuery("SELECT lineno, line, address FROM residual ORDER BY lineno").use { rows ->
                        while (rows.next()) loaded.add(Candidate(rows.getLong(1), rows.getString(2), rows.getInt(3) != 0))
                    }
                }
                if (loaded.size.toLong() == residualCount) resident = loaded
            }
            return LookupConnection(
                connection,
                connection.prepareStatement(CANDIDATES_SQL),
                connection.prepareStatement(CIDR_CANDIDATES_SQL),
                connection.prepareStatement(GEOIP_CANDIDATES_SQL),
                connection.prepareStatement(RESIDUAL_PAGE_SQL)
            )
        } catch (thrown: Exception) {
            // The partly opened connection is closed before the error is rethrown to
            // withConnection.
            runCatching { connection?.close() }
            throw thrown
        }
    }
    /**
     * Runs block on the shared connection while holding connectionLock, opening the connection on
     * first use. A failed open, or an exception from block, marks the index unusable, drops and
     * closes the connection, logs at Warning and returns false. True means block completed.
     */
    private fun withConnection(block: (LookupConnection) -> Unit): Boolean =
        synchronized(connectionLock) {
            if (unusable) return@withConnection false
            val connection =
                this.lookupConnection ?: runCatching { openConnection() }.onFailure { error ->
                    unusable = true
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "Open RULE-SET index fail: ${error.message.orEmpty()}" }, level)
                    }
                }.getOrNull()?.also { this.lookupConnection = it } ?: return@withConnection false
            runCatching { block(connection) }.onFailure { error ->
                unusable = true
                lookupConnection = null
                connection.close()
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "RULE-SET index lookup fail: ${error.message.orEmpty()}" }, level)
                }
            }.isSuccess
        }

    /**
     * Marks the instance unusable and passes it to KLDomainSetIndexGovernor.forget. The connection
     * is detached under the lock and closed outside it.
     */
    fun close() {
        KLDomainSetIndexGovernor.forget(this)
        val toClose: LookupConnection?
        synchronized(connectionLock) {
            unusable = true
            toClose = lookupConnection
            lookupConnection = null
        }
        toClose?.close()
        synchronized(residentRules) { residentRules.clear() }
    }

    /**
     * Releases only the connection and the parsed-rule cache. The index stays usable, and the next
     * withConnection reopens it without reloading meta.
     */
    override fun closePooledConnection() {
        val toClose: LookupConnection?
        synchronized(connectionLock) {
            toClose = lookupConnection
            lookupConnection = null
        }
        toClose?.close()
        synchronized(residentRules) { residentRules.clear() }
    }

    /** 返回按行顺序首个满足 test 的规则。 */
    fun matchedRuleForSession(
        session: KLConnectSession,
        direction: String,
        test: (KLRule) -> Boolean
    ): KLRule? {
        // Returns null at once after close or after an earlier failure.
        if (unusable) return null
        KLDomainSetIndexGovernor.noteUse(this)

        // Every source adds through addCandidate, so this list stays sorted by line number and
        // free of duplicates.
        val candidates = ArrayList<Candidate>()
        val host = session.host?.takeIf { it.isNotEmpty() }
        // Domain and suffix keys are probed only when the session host was not given as an IP; the
        // host is trimmed and lower-cased first.
        if (host != null && !session.oriIsIP) {
            val domain = host.trim().lowercase()
            if (domain.isNotEmpty() && !withConnection { collectDomainCandidates(it, domain, candidates) }) {
                return null
            }
        }
        if (host != null) {
            val lower = host.lowercase()
            for (keyword in keywords) {
                // Runs in memory over the keywords loaded at open. Extended keywords are added for
                // any non-empty host, even an IP; plain keywords only when a non-IP host,
                // lower-cased, contains the keyword text.
                if (keyword.extended || (!session.oriIsIP && lower.contains(keyword.keyword))) {
                    addCandidate(candidates, keyword.lineno, keyword.line)
                }
            }
        }
        val address = session.ipAddress?.takeIf { it.isNotEmpty() }
        val includeAddress = address != null
        // Address probing is skipped when the index has no CIDR lengths and no GEOIP rows.
        // includeAddress is still true for any non-empty address, so address-dependent residual
        // lines are evaluated.
        if (address != null &&
            (prefixLengths4.isNotEmpty() || prefixLengths6.isNotEmpty() || geoipCount > 0) &&
            !withConnection { collectAddressCandidates(it, address, candidates) }
        ) {
            return null
        }
        // Residual lines come from memory when resident. With no residual lines, only the keyed
        // candidates are checked; otherwise residual lines are paged from SQLite.
        resident?.let { return matchResident(candidates, it, includeAddress, direction, test) }
        if (residualCount == 0L) return matchCandidatesOnly(candidates, direction, test)
        return matchPaged(candidates, includeAddress, direction, test)
    }

}
