/*
 * Finds which local process owns the local end of a TCP connection, using a snapshot of the system
 * socket table grouped by local port. On Linux the table comes from /proc files, and on macOS from
 * lsof output. Callers go through lookup, which hands the work to one daemon thread and waits a
 * bounded time. The result comes back either as the return value or, if the wait runs out first,
 * through a late-completion callback. The worker reuses a snapshot under a second old and rebuilds
 * it when stale or when a miss may predate the request, then narrows candidates with verifiedOwner
 * and turns the pid into a name and path.
 */
package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object KLLocalProcessLookup {

    /**
     * processPath is empty when the executable path could not be read; processName comes from the
     * socket table's command, or else from the last segment of the path.
     */
    data class ProcessInfo(
        val processIdentifier: Int,

        val processName: String,

        val processPath: String
    )

    /**
     * clientAddress and clientPort describe the local endpoint whose owner is sought; the peer
     * fields narrow the match only when given, and a peerPort of zero or less sets no peer
     * constraint.
     */
    data class Connection(
        val clientAddress: String?,

        val clientPort: Int,

        val peerAddress: String? = null,

        val peerPort: Int = 0
    )

    /**
     * One socket as seen by one process: a socket held by several processes yields one entry per
     * pid, and command is empty when it could not be read.
     */
    data class SocketEntry(
        val pid: Int,

        val command: String,

        val localAddress: String,

        val localPort: Int,

        val remoteAddress: String,

        val remotePort: Int
    )

    /**
     * Turns lookups off at runtime without changing platform detection; it is read on every call
     * through isSupported.
     */
    @Volatile
    var enabled: Boolean = true

    /**
     * Computed once on first use, so the OS and VM properties behind this flag are read only once.
     */
    private val platformSupportsLookup: Boolean by lazy {
        platform() != Platform.Unsupported
    }

    val isSupported: Boolean
        get() = enabled && platformSupportsLookup

    /**
     * When set, replaces the platform socket table and also lets lookup proceed on a platform that
     * is otherwise unsupported.
     */
    @Volatile
    internal var socketTableForTesting: (() -> List<SocketEntry>?)? = null

    @Volatile
    internal var executablePathForTesting: ((Int) -> String?)? = null

    enum class Platform { Linux, MacOS, Unsupported }

    /**
     * Normalized at initialization with the same function applied to incoming hosts, so
     * isLocalSourceAddress compares canonical text forms; an entry that fails to normalize is
     * dropped.
     */
    private val LOCAL_SOURCE_ADDRESSES: Set<String> = listOf(
        "127.0.0.1",
        "::1",
        "198.18.0.1",
        "fd12:1:1:1::1"
    ).mapNotNull(::normalizedAddress).toSet()

    /**
     * Cap on lookups queued or running on the worker thread, including ones whose callers already
     * returned Late.
     */
    private const val MAXIMUM_PENDING = 64

    /**
     * Incremented on entry to lookup and decremented either at once on refusal or in the worker's
     * finally block.
     */
    private val pending = AtomicInteger()

    /**
     * nanoTime of the last refusal warning, where zero means none yet, as read by warnAtMostEvery.
     */
    private val lastRefusalWarningNanos = AtomicLong()

    private val lastSlowWalkWarningNanos = AtomicLong()
    private val WARNING_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30)
    private const val SLOW_WALK_WARNING_MILLIS = 200L
    private const val SNAPSHOT_COMMAND_TIMEOUT_MS = 5_000L
    private const val PATH_COMMAND_TIMEOUT_MS = 1_500L

    /**
     * A single thread serializes every snapshot read and rebuild, so snapshot and pathByPid are
     * written only from here; being a daemon, it does not keep the JVM alive.
     */
    private val lookupExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "KLLocalProcessLookup").apply {
            isDaemon = true
        }
    }

    /**
     * Holds macOS ps results per pid and is cleared on each snapshot rebuild.
     */
    private val pathByPid = ConcurrentHashMap<Int, String>()

    private val snapshotBuildCount = AtomicInteger()

    /**
     * takenAtNanos is the nanoTime at which the table walk began, not when it ended, so a snapshot
     * counts as fresh for a request only if its walk started after that request.
     */
    class Snapshot(
        val takenAtNanos: Long,
        val byLocalPort: Map<Int, List<SocketEntry>>
    )

    @Volatile
    private var snapshot: Snapshot? = null

    private val SNAPSHOT_LIFETIME_NANOS = TimeUnit.SECONDS.toNanos(1)

    sealed class Owner {
        data class Found(val entry: SocketEntry) : Owner()
        object None : Owner()
        object Ambiguous : Owner()
    }

    internal fun snapshotBuildCountForTesting(): Int = snapshotBuildCount.get()

    /**
     * Answered carries the final result, which may be null for no owner; Late means the caller
     * stopped waiting and the result goes to lateCompletion instead.
     */
    sealed class Lookup {
        data class Answered(val info: ProcessInfo?) : Lookup()

        object Late : Lookup()
    }

    /**
     * Calls with an out-of-range port, with lookup unsupported and no test table, or beyond the
     * pending cap are answered null at once. A request that reaches the worker is delivered
     * exactly once: either as the return value, or through lateCompletion, which then runs on the
     * worker thread and holds up the lookups queued behind it.
     */
    fun lookup(
        connection: Connection,
        waitMillis: Long,
        lateCompletion: (ProcessInfo?) -> Unit
    ): Lookup {
        // The override skips validation, the pending cap and the worker thread.
        lookupOverrideForTesting?.let { return Lookup.Answered(it(connection.clientPort)) }

        if (connection.clientPort !in 1..65535 || (!isSupported && socketTableForTesting == null)) {
            return Lookup.Answered(null)
        }

        // Incrementing first and backing out on overflow makes the check and the reservation one
        // atomic step: with 64 pending, the 65th call sees 65 and undoes it.
        if (pending.incrementAndGet() > MAXIMUM_PENDING) {
            pending.decrementAndGet()

            warnAtMostEvery(lastRefusalWarningNanos) {
                "Local process lookup refused: $MAXIMUM_PENDING lookups are already waiting for " +
                    "the process table"
            }

            return Lookup.Answered(null)
        }

        // A connection's birth predates the attempt to attribute it. The snapshot that
        // serves this request therefore has to be no earlier than this.
        val requestedAt = System.nanoTime()

        // gate guards answer and timedOut together, so the worker's publish and the caller's
        // give-up cannot interleave.
        val gate = Any()

        var answer: Lookup? = null

        var timedOut = false

        val completed = CountDownLatch(1)

        lookupExecutor.execute {
            val processInfo = try {
                ownerOf(connection, requestedAt)
            } catch (error: Exception) {
                // Only the exception's class name is logged, and only when the log manager's file
                // level and section settings admit Developer messages; the lookup then answers
                // null.
                val manager = KLLogManager
                val level = KLLogLevel.Developer
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller(
                        {
                            "Local process lookup for port ${connection.clientPort} failed: " +
                                error.javaClass.simpleName
                        },
                        level
                    )
                }

                null
            } finally {
                pending.decrementAndGet()
            }

            // If the caller set timedOut first, it has already returned Late, so the result goes
            // to lateCompletion; otherwise the latch wakes the caller, which then finds the answer
            // stored.
            val completeLate =
                synchronized(gate) {
                    answer = Lookup.Answered(processInfo)
                    timedOut
                }

            if (completeLate) {
                lateCompletion(processInfo)
            } else {
                completed.countDown()
            }
        }

        // A negative wait is treated as no wait at all.
        val boundedWait = if (waitMillis < 0L) 0L else waitMillis

        // An interrupted wait restores the interrupt flag and is handled like an expired one,
        // unless an answer is already stored.
        runCatching { completed.await(boundedWait, TimeUnit.MILLISECONDS) }
            .onFailure { if (it is InterruptedException) Thread.currentThread().interrupt() }

        // Whichever side takes the gate first decides delivery: a stored answer is returned,
        // otherwise timedOut is set so the worker switches to lateCompletion.
        return synchronized(gate) {
            answer ?: run {
                timedOut = true

                Lookup.Late
            }
        }
    }

    /**
     * Blocks up to UNBOUNDED_WAIT_MILLIS for a port alone. It returns null both when no owner is
     * found and when the answer comes late, and the empty callback discards that late result.
     */
    fun processOwningLocalPort(port: Int): ProcessInfo? {
        lookupOverrideForTesting?.let { return it(port) }
        if (port !in 1..65535) return null

        // A bounded stand-in for waiting without a deadline.
        val boundedWait = UNBOUNDED_WAIT_MILLIS

        val answered = lookup(
            Connection(
                clientAddress = null,
                clientPort = port
            ),
            boundedWait
        ) { } as? Lookup.Answered

        return answered?.info
    }

    /**
     * Runs only on the worker thread. Example: a request at 100 ms meets a snapshot whose walk
     * began at 40 ms and is still fresh; a miss there triggers a rebuild, because the connection
     * may have opened after 40 ms. An ambiguous match answers null without a rebuild.
     */
    private fun ownerOf(
        connection: Connection,
        requestedAt: Long
    ): ProcessInfo? {
        val held = snapshot
        // Differences of nanoTime values are compared rather than the raw values, which keeps the
        // test correct across nanoTime wraparound.
        val owner = if (held != null && System.nanoTime() - held.takenAtNanos < SNAPSHOT_LIFETIME_NANOS) {
            when (val owner = verifiedOwner(held.byLocalPort[connection.clientPort], connection)) {
                is Owner.Found -> processInfo(owner.entry)
                is Owner.Ambiguous -> null

                // A miss under a snapshot taken before the request may predate the connection,
                // so the table is rebuilt. A miss under a snapshot taken at or after the request
                // is final.
                Owner.None -> if (held.takenAtNanos - requestedAt >= 0L) {
                    null
                } else {
                    rebuildThen(connection)
                }
            }
        } else {
            rebuildThen(connection)
        }

        return owner
    }

    /**
     * A failed table read answers null and leaves the previous snapshot in place; on a fresh
     * table, both ambiguity and absence are final.
     */
    private fun rebuildThen(connection: Connection): ProcessInfo? {
        val fresh = rebuildSnapshot() ?: return null

        return when (val owner = verifiedOwner(fresh.byLocalPort[connection.clientPort], connection)) {
            is Owner.Found -> processInfo(owner.entry)
            Owner.Ambiguous, Owner.None -> null
        }
    }

    /**
     * Example: pid 42 with an empty command and path /usr/bin/curl gives the name curl; with both
     * empty the result is null.
     */
    private fun processInfo(entry: SocketEntry): ProcessInfo? {
        val path = executablePath(entry.pid).orEmpty()

        val name =
            entry.command.takeIf { it.isNotEmpty() }

                // Falls back to the executable's file name; without any name there is no answer.
                ?: path.substringAfterLast('/').takeIf { it.isNotEmpty() }
                ?: return null

        return ProcessInfo(entry.pid, name, path)
    }

    /**
     * The shared snapshot is replaced and the counter bumped only when the table read succeeds. An
     * empty table still makes a valid snapshot in which every port misses.
     */
    private fun rebuildSnapshot(): Snapshot? {
        val started = System.nanoTime()

        val table = (socketTableForTesting ?: ::platformSocketTable).invoke() ?: return null

        val byLocalPort =
            table.groupBy { it.localPort }

        val snapshot = Snapshot(started, byLocalPort)

        this.snapshot = snapshot

        // Cached executable paths last only as long as the snapshot, so a reused pid is looked up
        // again.
        pathByPid.clear()

        snapshotBuildCount.incrementAndGet()

        // The elapsed time covers the table read and the grouping; at 200 ms or more a throttled
        // warning reports it along with the entry count.
        val elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)

        if (elapsed >= SLOW_WALK_WARNING_MILLIS) {
            warnAtMostEvery(lastSlowWalkWarningNanos) {
                "Local process table walk took $elapsed ms (${table.size} connections)"
            }
        }

        return snapshot
    }

    /**
     * One parsed row of /proc/net/tcp or tcp6, with addresses already normalized; the inode links
     * the socket to process file descriptors.
     */
    data class ProcNetTcpRow(
        val localAddress: String,
        val localPort: Int,
        val remoteAddress: String,
        val remotePort: Int,
        val state: Int,
        val inode: String
    )

    private const val PROC_TCP_LISTEN = 10

    private const val PROC_TCP_CLOSE = 7

    private const val PROC_TCP_TIME_WAIT = 6

    /**
     * Columns after splitting on whitespace: 1 is the local endpoint, 2 the remote endpoint, 3 the
     * state in hex and 9 the inode. The header line fails endpoint decoding and is dropped. An
     * inode of 0 is rejected because no descriptor can match it.
     */
    internal fun parseProcNetTcpRow(row: String): ProcNetTcpRow? {
        val columns = row.trim().split(Regex("\\s+"))

        if (columns.size < 10) return null

        val local = decodeProcEndpoint(columns[1]) ?: return null

        val remote = decodeProcEndpoint(columns[2]) ?: return null

        val state = columns[3].toIntOrNull(16) ?: return null

        val inode =
            columns[9].takeIf { it.isNotEmpty() && it != "0" } ?: return null

        return ProcNetTcpRow(
            local.first,
            local.second,
            remote.first,
            remote.second,
            state,
            inode
        )
    }

    private fun decodeProcEndpoint(value: String): Pair<String, Int>? {
        val address = value.substringBefore(':', "")

        // The port is not range-checked here; ports of zero are filtered later by isConnected.
        val port = value.substringAfter(':', "").toIntOrNull(16) ?: return null

        if (address.length != 8 && address.length != 32) return null

        val bytes =
            ByteArray(address.length / 2)

        // Each 32-bit word of the address is written with its bytes in reverse order.
        for (word in 0 until bytes.size / 4) {
            for (offset in 0 until 4) {
                val start = word * 8 + (3 - offset) * 2

                val generic = word * 4 + offset

                bytes[generic] =
                    address.substring(start, start + 2)
                        .toIntOrNull(16)
                        ?.toByte() ?: return null
            }
        }

        val hostAddress = runCatching {
            InetAddress.getByAddress(bytes).hostAddress
        }
            .getOrNull() ?: return null

        val normalized = normalizedAddress(hostAddress) ?: return null

        return normalized to port
    }

    /**
     * Keeps only sockets with both ports set and a state other than listening, TIME_WAIT or
     * closed, so a listener on the same port number never becomes a candidate owner.
     */
    private fun isConnected(row: ProcNetTcpRow): Boolean {
        if (row.localPort == 0 || row.remotePort == 0) return false

        return row.state != PROC_TCP_LISTEN &&
                row.state != PROC_TCP_TIME_WAIT &&
                row.state != PROC_TCP_CLOSE
    }

    /**
     * Reads the IPv4 and IPv6 tables, skipping any file that is absent, then maps socket inodes to
     * pids. Each row expands to one entry per pid holding its inode, and a row that no readable
     * process holds yields nothing. Each pid's comm file is read once per walk.
     */
    private fun linuxSocketTable(): List<SocketEntry> {
        val rows =
            listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { path ->
            val source = File(path)
            if (!source.isFile) return@flatMap emptyList<ProcNetTcpRow>()

            source.useLines { lines ->
                lines.mapNotNull(::parseProcNetTcpRow).toList()
            }
        }.filter(::isConnected)

        // Skips the costly descriptor walk when no connected socket exists.
        if (rows.isEmpty()) return emptyList()

        val processesByInode =
            pidsHoldingSocketInodes(rows.mapTo(HashSet()) { it.inode })

        val commands = HashMap<Int, String>()

        return rows.flatMap { row ->
            (processesByInode[row.inode].orEmpty()).map { pid ->
                val command = commands.getOrPut(pid) {
                    runCatching {
                        File("/proc/$pid/comm").readText(Charsets.UTF_8).trim()
                    }.getOrNull().orEmpty()
                }

                SocketEntry(
                    pid = pid,
                    command = command,
                    localAddress = row.localAddress,
                    localPort = row.localPort,
                    remoteAddress = row.remoteAddress,
                    remotePort = row.remotePort
                )
            }
        }
    }

    /**
     * Only numeric /proc entries are treated as processes, and one whose fd directory cannot be
     * listed is skipped. Descriptor links read like socket:[12345]; the bracketed number is
     * matched against the wanted inodes, and each pid is recorded once per inode.
     */
    private fun pidsHoldingSocketInodes(inodes: Set<String>): Map<String, List<Int>> {
        val result = HashMap<String, MutableList<Int>>()

        File("/proc").listFiles()?.forEach { process ->
            val pid = process.name.toIntOrNull() ?: return@forEach

            val fileDescriptors = File(process, "fd").listFiles() ?: return@forEach

            for (descriptor in fileDescriptors) {
                val link = runCatching {
                    Files.readSymbolicLink(descriptor.toPath()).toString()
                }
                    .getOrNull() ?: runCatching {
                        descriptor.canonicalFile.name
                    }
                    .getOrNull() ?: continue

                if (!link.startsWith("socket:[")) continue

                val inode = link.removePrefix("socket:[").removeSuffix("]")

                if (inode in inodes) {
                    val pids =
                        result.getOrPut(inode) {
                        mutableListOf()
                    }

                    if (pid !in pids) pids += pid
                }
            }
        }

        return result
    }

    /**
     * Recomputed from system properties on every call. A Linux os.name paired with a Dalvik VM
     * name is reported unsupported, and any os.name containing "mac" counts as macOS.
     */
    private fun platform(): Platform {
        val name =
            (System.getProperty("os.name") ?: "").lowercase(
                Locale.US
            )

        if (
            name.contains(
                "linux"
            )
        ) {
            val virtualMachine = System.getProperty("java.vm.name") ?: ""
            if (virtualMachine.contains("Dalvik")) return Platform.Unsupported
        }

        return when {
            name.contains("linux") -> Platform.Linux
            name.contains("mac") -> Platform.MacOS
            else -> Platform.Unsupported
        }
    }

    /**
     * Null means no table could be read, which rebuildSnapshot treats as a failure rather than as
     * an empty table.
     */
    private fun platformSocketTable(): List<SocketEntry>? {
        return when (platform()) {
            Platform.MacOS -> macSocketTable()
            Platform.Linux -> linuxSocketTable()
            Platform.Unsupported -> null
        }
    }

    /**
     * Lists TCP sockets with no host or port name resolution, in field form carrying pid, command
     * and name; a failed or timed-out run returns null.
     */
    private fun macSocketTable(): List<SocketEntry>? {

        val output =
            runCommand(
                listOf(
                    "lsof",
                    "-nP",
                    "-iTCP",
                    "-Fpcn"
                ),
                SNAPSHOT_COMMAND_TIMEOUT_MS
            ) ?: return null

        return parseLsofOutput(output)
    }

    internal fun parseLsofOutput(output: String): List<SocketEntry> {
        val entries =
            mutableListOf<SocketEntry>()

        var currentPid: Int? = null

        var currentCommand = ""

        output.lineSequence().forEach { field ->
            when (field.firstOrNull()) {
                'p' -> {
                    currentCommand = ""

                    currentPid =
                        field.drop(1)
                            .trim()
                            .toIntOrNull()
                }

                'c' -> currentCommand = field.drop(1).trim()

                'n' -> {
                    val pid = currentPid ?: return@forEach

                    val value =
                        field.drop(1)
                            .trim()
                            .substringBefore(' ')

                    val local = parseLsofEndpoint(value.substringBefore("->", "")) ?: return@forEach

                    val remote =
                        parseLsofEndpoint(
                            value.substringAfter("->", "")
                        )
                            ?: return@forEach

                    entries += SocketEntry(
                        pid,
                        currentCommand,
                        local.first,
                        local.second,
                        remote.first,
                        remote.second
                    )
                }
            }
        }

        return entries
    }

    /**
     * Splitting at the last colon keeps IPv6 intact: "[::1]:8080" gives the normalized address of
     * [::1] and port 8080. A missing colon, an empty address, a bad or out-of-range port, or an
     * address such as "*" all yield null.
     */
    private fun parseLsofEndpoint(value: String): Pair<String, Int>? {
        val colon = value.lastIndexOf(':')

        if (colon <= 0) return null

        val port =
            value.substring(colon + 1)
                .toIntOrNull()
                ?.takeIf {
                    it in 1..65535
                }
                ?: return null

        val address = normalizedAddress(
            value.substring(0, colon)
        )
            ?: return null

        return address to port
    }

    /**
     * On Linux the /proc exe link is resolved on every call and gives null on failure. On macOS
     * the ps result is cached per pid until the next rebuild clears pathByPid.
     */
    private fun executablePath(pid: Int): String? {
        executablePathForTesting?.let { return it(pid) }

        return when (platform()) {

            Platform.Linux ->
                runCatching {
                    File(
                        "/proc/$pid/exe"
                    ).canonicalPath
                }
                    .getOrNull()

            Platform.MacOS ->
                pathByPid[pid] ?: macExecutablePath(pid)?.also {
                    pathByPid[pid] = it
                }

            Platform.Unsupported -> null
        }
    }

    /**
     * "comm=" prints the column with no header line; blank or failed output becomes null.
     */
    private fun macExecutablePath(pid: Int): String? {
        val output =
            runCommand(
                listOf(
                    "ps",
                    "-p",
                    pid.toString(),
                    "-o",
                    "comm="
                ),
                PATH_COMMAND_TIMEOUT_MS
            )

        return output?.trim()
            ?.takeIf {
                it.isNotEmpty()
            }
    }

    /**
     * A connection field constrains the match only when given: a null or non-normalizing address,
     * or a peer port of zero or less, matches anything. Example: entries for pid 42 on IPv4 and
     * IPv6 give Found for 42, while pids 42 and 43 give Ambiguous. Found carries the first
     * matching entry for its pid.
     */
    internal fun verifiedOwner(
        candidates: List<SocketEntry>?,
        connection: Connection
    ): Owner {

        val clientAddress =
            normalizedAddress(
                connection.clientAddress
            )

        val peerAddress =
            normalizedAddress(
                connection.peerAddress
            )

        val matches =
            (candidates.orEmpty()).filter { entry ->
                entry.localPort == connection.clientPort &&
                        (clientAddress == null || entry.localAddress == clientAddress) &&
                        (connection.peerPort <= 0 || entry.remotePort == connection.peerPort) &&
                        (peerAddress == null || entry.remoteAddress == peerAddress)
            }

        val pids =
            matches.distinctBy { it.pid }

        return when (pids.size) {
            0 -> Owner.None
            1 -> Owner.Found(pids.single())

            // More than one process matches, so the owner cannot be verified.
            else -> Owner.Ambiguous
        }
    }

    /**
     * Strips brackets and any zone suffix and requires KLUtils.isIP to accept the result, then
     * rewrites it in InetAddress's text form so that equal addresses compare equal as strings.
     * Example: "[::1]" becomes "0:0:0:0:0:0:0:1". Null, blank or rejected input gives null.
     */
    internal fun normalizedAddress(
        value: String?
    ): String? {
        val address =
            value
                ?.trim()
                ?.removePrefix(
                    "["
                )
                ?.removeSuffix(
                    "]"
                )
                ?.substringBefore(
                    '%'
                )
                ?.takeIf {
                    it.isNotEmpty() && KLUtils.isIP(it)
                }
                ?: return null

        return runCatching {
            InetAddress.getByName(
                address
            )
                .hostAddress
                .substringBefore(
                    '%'
                )
        }
            .getOrNull()
    }

    /**
     * Returns standard output, or null when the command cannot start, times out or fails. Standard
     * error is discarded and standard input is closed at once, and output is drained on its own
     * daemon thread so a large output cannot fill the pipe and stall the command.
     */
    private fun runCommand(
        command: List<String>,
        timeoutMilliseconds: Long
    ): String? {

        val process =
            try {
                ProcessBuilder(command)
                    .redirectError(
                        ProcessBuilder.Redirect.DISCARD
                    )
                    .start()
            } catch (error: Exception) {
                val manager = KLLogManager
                val level = KLLogLevel.Developer
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller(
                        {
                            "Local process lookup could not run ${command.first()}: ${error.javaClass.simpleName}"
                        },
                        level
                    )
                }
                return null
            }

        val output =
            CompletableFuture<String>()

        val reader =
            Thread(
                {
                    output.complete(
                        runCatching {
                            process.inputStream.bufferedReader().readText()
                        }.getOrDefault("")
                    )
                },
                "KLLocalProcessLookup-output"
            )

        reader.isDaemon = true

        reader.start()

        return try {
            process.outputStream.close()

            // The timeout is applied twice, first to the exit and then to collecting the output,
            // so the worst case is about twice timeoutMilliseconds.
            if (process.waitFor(timeoutMilliseconds, TimeUnit.MILLISECONDS)) {
                output.get(
                    timeoutMilliseconds,
                    TimeUnit.MILLISECONDS
                )
            } else {
                process.destroyForcibly()
                null
            }
        } catch (_: Exception) {
            process.destroyForcibly()
            null
        } finally {
            // Closing the stream lets the reader thread finish even if the output never ends.
            runCatching {
                process.inputStream.close()
            }
        }
    }

    /**
     * Logs at most once per 30 seconds per reference: zero means nothing has been logged yet, and
     * compareAndSet lets only one of several racing callers claim the slot. The message is passed
     * on only once the interval has passed and the settings admit warnings.
     */
    private fun warnAtMostEvery(
        reference: AtomicLong,
        message: () -> String
    ) {
        val observed = System.nanoTime()
        val previous = reference.get()
        if ((previous == 0L || observed - previous >= WARNING_INTERVAL_NANOS) && reference.compareAndSet(previous, observed)) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ message() }, level)
            }
        }
    }

    /**
     * True for the literal "localhost" or for any address whose normalized form is in
     * LOCAL_SOURCE_ADDRESSES; null and non-normalizing hosts give false.
     */
    fun isLocalSourceAddress(
        host: String?
    ): Boolean {
        if (host == null) return false

        if (host == "localhost") return true

        return normalizedAddress(
            host
        ) in LOCAL_SOURCE_ADDRESSES
    }

    /**
     * Clears the snapshot on the worker thread, so the reset is ordered after any lookups already
     * queued. It waits up to 5 seconds and rethrows a failure or timeout; pathByPid and the build
     * counter are left unchanged.
     */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    internal fun resetForTesting() {
        lookupExecutor.submit(
            Runnable {
                snapshot = null
            }
        ).get(
            5,
            TimeUnit.SECONDS
        )
    }

    /**
     * Counts requests that have reserved a slot but not yet finished on the worker thread.
     */
    internal fun pendingCountForTesting(): Int {
        return pending.get()
    }

    /**
     * Wait used by processOwningLocalPort; once it passes, that call returns null.
     */
    private const val UNBOUNDED_WAIT_MILLIS = 10_000L

    /**
     * When set, replaces the whole lookup for both entry points and receives only the port number.
     */
    @Volatile
    internal var lookupOverrideForTesting: ((Int) -> ProcessInfo?)? = null
}
