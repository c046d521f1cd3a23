/*
 * Builds an on-disk SQLite table of domain rules from a DOMAIN-SET text file and answers host
 * lookups against it. buildIndexForRuleFile parses each line into a (domain, suffix) row, writes a
 * temporary database and renames it into place. open wraps that file in an instance with a
 * read-only connection and registers it with KLDomainSetIndexGovernor. matchedRuleLineForHost
 * tries an exact row first, then walks the host's parent labels looking for suffix rows, reopening
 * the connection on demand. closePooledConnection only drops the connection so a later lookup
 * reopens it, while close retires the instance for good.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.util.Locale

/**
 * 大型 DOMAIN-SET 的磁盘 SQLite 精确匹配索引。
 *
 * 查询复用同一个只读 [Connection] 和 [PreparedStatement]，
 * 并用 suffix+LIMIT 1 让 SQLite 在命中第一行时停止。
 */
class KLDomainSetIndex private constructor(private val path: String) : KLDomainSetLookup, KLPooledIndexConnection {
    /**
     * Null after closePooledConnection or close; connection() fills it lazily.
     */
    @Volatile
    private var lookupConnection: LookupConnection? = null

    /**
     * Once true, whether set by close or by a failed reopen, it is never reset, and lookups return
     * null.
     */
    @Volatile
    private var unusable = false
    /**
     * Guards lookupConnection and unusable; the instance monitor separately serializes use of the
     * shared statement.
     */
    private val connectionLock = Any()

    /**
     * One parsed rule line: suffix is true for lines written with a leading "." or "+.".
     */
    data class DomainSetLine(val domain: String, val suffix: Boolean)

    class LookupConnection(
        val connection: Connection,
        val statement: PreparedStatement
    ) {
        // Closes the statement before its connection, and rolls back the read transaction left
        // open because autoCommit is off; each step runs in runCatching so one failure does not
        // skip the rest.
        fun close() {
            runCatching { statement.close() }
            runCatching { connection.rollback() }
            runCatching { connection.close() }
        }
    }

    /**
     * 返回当前的只读连接；连接已被释放时重新打开，打开失败则把索引标记为不可用。
     */
    private fun connection(): LookupConnection? {
        synchronized(connectionLock) {
            if (unusable) return null
            lookupConnection?.let { return it }

            // A failed reopen marks the index unusable so later lookups stop retrying, while a
            // success is cached for reuse.
            return runCatching {
                openConnection(path)
            }.onFailure { error ->
                unusable = true
                // Logs only when Warning falls within the file log level and some log section is
                // enabled; the same check guards the other warnings below.
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Reopen DOMAIN-SET index fail: ${error.message.orEmpty()}" }, level)
                }
            }.getOrNull().also { opened ->
                lookupConnection = opened
            }
        }
    }

    /**
     * Binds the domain and the suffix flag as 1 or 0, and reports whether any row came back;
     * callers hold the instance monitor because the statement is shared.
     */
    private fun containsDomain(
        connection: LookupConnection,
        domain: String,
        suffix: Boolean
    ): Boolean {
        val statement = connection.statement
        statement.setString(1, domain)
        statement.setInt(2, if (suffix) 1 else 0)
        return statement.executeQuery().use { result ->
            result.next()
        }
    }

    /**
     * Unregisters first, then, under the instance monitor (so it waits for an in-flight lookup),
     * marks the index unusable and detaches the connection, closing it outside connectionLock.
     */
    override fun close() {
        KLDomainSetIndexGovernor.forget(this)
        synchronized(this) {
            val oldConnection = synchronized(connectionLock) {
                unusable = true
                lookupConnection.also {
                    lookupConnection = null
                }
            }
            oldConnection?.close()
        }
    }

    /**
     * Like close but leaves the index usable, so the next lookup reopens the connection.
     */
    override fun closePooledConnection() {
        synchronized(this) {
            val oldConnection = synchronized(connectionLock) {
                lookupConnection.also {
                    lookupConnection = null
                }
            }
            oldConnection?.close()
        }
    }

    override fun isUsable(): Boolean = !unusable

    /**
     * Example: " A.b.Example.com" becomes "a.b.example.com"; with only a suffix row "example.com",
     * the exact check fails, suffix checks on "a.b.example.com" and "b.example.com" fail, and
     * "example.com" matches, returning ".example.com".
     */
    override fun matchedRuleLineForHost(host: String): String? {
        // Recorded even when the lookup then returns null early.
        KLDomainSetIndexGovernor.noteUse(this)
        return synchronized(this) {
            var domain = host.trim().lowercase()
            if (domain.isEmpty()) return null
            val connection = connection() ?: return null

            if (containsDomain(connection, domain, suffix = false)) return domain

            while (domain.isNotEmpty()) {
                if (containsDomain(connection, domain, suffix = true)) return ".$domain"
                val dot = domain.indexOf('.')
                // Stops after the last label, e.g. "com", and never queries an empty string left
                // after a trailing dot.
                if (dot < 0 || dot + 1 >= domain.length) break
                domain = domain.substring(dot + 1)
            }
            null
        }
    }

    companion object {
        /**
         * When set, buildIndexForRuleFile returns false without touching any file.
         */
        @Volatile
        internal var failBuildsForTesting = false

        private const val LOOKUP_SQL =
            "SELECT 1 FROM domains WHERE domain=? AND suffix=? LIMIT 1"

        /**
         * Skips comments and lines of two characters or fewer, strips a BOM, removes every space
         * and lowercases; e.g. "+.Example.com" gives ("example.com", suffix) and "." gives null.
         */
        private fun normalizedDomainSetLine(line: String): DomainSetLine? {
            val trimmed = line.removePrefix("\ufeff").trim()
            if (trimmed.length <= 2 || trimmed.startsWith('#') || trimmed.startsWith("//")) return null
            val normalized = trimmed.replace(" ", "").lowercase(Locale.ROOT)
            if (normalized.isEmpty()) return null
            if (normalized.startsWith('.')) {
                val domain = normalized.drop(1)
                return if (domain.isEmpty()) null else DomainSetLine(domain, suffix = true)
            }
            if (normalized.startsWith("+.")) {
                val domain = normalized.drop(2)
                return if (domain.isEmpty()) null else DomainSetLine(domain, suffix = true)
            }
            return DomainSetLine(normalized, suffix = false)
        }

        @Throws(SQLException::class)
        private fun openConnection(path: String): LookupConnection {
            val connection = DriverManager.getConnection("jdbc:sqlite:$path")
            try {
                connection.createStatement().use { statement ->
                    statement.execute("PRAGMA query_only=ON")
                    statement.execute("PRAGMA cache_size=-128")
                    statement.execute("PRAGMA temp_store=MEMORY")
                    statement.execute("PRAGMA locking_mode=EXCLUSIVE")
                }
                // Lookups then run inside one open transaction, which LookupConnection.close rolls
                // back.
                connection.autoCommit = false
                val statement = connection.prepareStatement(LOOKUP_SQL)
                return LookupConnection(connection, statement)
            } catch (error: Exception) {
                // Closes the raw connection before rethrowing so a failed setup leaves no open
                // handle.
                runCatching { connection.close() }
                throw error
            }
        }

        /**
         * 从规则文件构建索引。先删除旧索引与临时文件，成功时临时文件被改名为 [indexPath]；
         * 失败时删除临时文件并返回 false。
         */
        fun buildIndexForRuleFile(
            filePath: String,
            indexPath: String
        ): Boolean {
            if (filePath.isBlank() || indexPath.isBlank() || failBuildsForTesting) return false
            val temporaryPath = "$indexPath.tmp"
            // Both are removed up front, so a failed build leaves no index at indexPath.
            File(temporaryPath).delete()
            File(indexPath).delete()

            return runCatching {
                DriverManager.getConnection("jdbc:sqlite:$temporaryPath").use { connection ->
                    connection.createStatement().use { statement ->
                        statement.execute("PRAGMA journal_mode=OFF")
                        statement.execute("PRAGMA synchronous=OFF")
                        statement.execute("PRAGMA locking_mode=EXCLUSIVE")
                        statement.execute("PRAGMA temp_store=MEMORY")
                        statement.execute("PRAGMA cache_size=-512")
                        // The composite key in a WITHOUT ROWID table stores rows in key order,
                        // matching the lookup's two equality columns; INSERT OR IGNORE drops
                        // duplicate lines.
                        statement.execute(
                            "CREATE TABLE domains (" +
                                "domain TEXT NOT NULL, " +
                                "suffix INTEGER NOT NULL, " +
                                "PRIMARY KEY(domain, suffix)" +
                                ") WITHOUT ROWID"
                        )
                    }
                    connection.autoCommit = false
                    connection.prepareStatement(
                        "INSERT OR IGNORE INTO domains (domain, suffix) VALUES (?, ?)"
                    ).use { insert ->
                        BufferedReader(
                            InputStreamReader(FileInputStream(File(filePath)), Charsets.UTF_8),
                            8192
                        ).useLines { linesSequence: Sequence<String> ->
                            linesSequence.forEach { line: String ->
                                val parsed = normalizedDomainSetLine(line) ?: return@forEach
                                insert.setString(1, parsed.domain)
                                insert.setInt(2, if (parsed.suffix) 1 else 0)
                                insert.addBatch()
                            }
                        }
                        // All rows go through a single batch and are committed in one transaction
                        // below.
                        insert.executeBatch()
                    }
                    connection.commit()
                    connection.createStatement().use { statement ->
                        statement.execute("PRAGMA optimize")
                    }
                }

                val temporary = File(temporaryPath)
                // The return false exits buildIndexForRuleFile directly, after removing the
                // temporary file.
                if (!temporary.renameTo(File(indexPath))) {
                    temporary.delete()
                    return false
                }
                true
            }.onFailure { error ->
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Build DOMAIN-SET index fail: ${error.message.orEmpty()}" }, level)
                }
                // Any exception also discards the partial temporary database, and the build
                // reports false.
                File(temporaryPath).delete()
            }.getOrDefault(false)
        }

        /**
         * Opens the connection eagerly, so an unreadable file yields null after a warning instead
         * of an instance that fails later.
         */
        fun open(path: String): KLDomainSetIndex? {
            return runCatching {
                KLDomainSetIndex(path).also {
                    it.lookupConnection = openConnection(path)
                    KLDomainSetIndexGovernor.noteUse(it)
                }
            }.onFailure { error ->
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Open DOMAIN-SET index fail: ${error.message.orEmpty()}" }, level)
                }
            }.getOrNull()
        }
    }
}
