/*
 * Collects helpers for checking IP literals and DNS server entries, canonicalizing and compressing
 * addresses, encoding DNS names and converting bytes, alongside a bounded HTTP(S) download
 * pipeline. The one-argument download entry points pass through a shared admission gate. The gate
 * lets a few downloads run at once, queues a bounded number more and rejects the rest. The capped
 * text variant starts its download directly. Every download streams each redirect hop to a fresh
 * temporary file through KLURLSession, guided by a KLDownloadChain, while one scheduled deadline
 * covers the whole chain. A DownloadChainState lets the caller's completion run only once,
 * whichever of the transfer, an error or the deadline ends it first, and each admitted download
 * calls releaseDownload so queued work can start.
 */
package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLDownloadChain
import com.CalreZa.KLNEKit.Network.KLURLRequest
import com.CalreZa.KLNEKit.Network.KLURLSession
import com.CalreZa.KLNEKit.Network.KLURLSessionDataTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.random.Random

object KLUtils {
    /**
     * Byte cap for the data and file downloads; text downloads use the smaller runtime-dependent
     * cap below.
     */
    private const val MAXIMUM_DOWNLOAD_RESPONSE_BYTES = 256L * 1024L * 1024L
    /**
     * Text downloads are read fully into a String, so this cap is 16 MiB on an Android runtime and
     * 64 MiB elsewhere.
     */
    private val MAXIMUM_TEXT_DOWNLOAD_RESPONSE_BYTES = if (isAndroidRuntime()) {
        16L * 1024L * 1024L
    } else {
        64L * 1024L * 1024L
    }
    /**
     * Default whole-chain deadline of 30 seconds, used unless downloadTimeoutMillisForTesting or
     * an explicit positive timeout overrides it.
     */
    private const val DOWNLOAD_TIMEOUT_MILLIS = 30_000L
    /**
     * Admitted downloads allowed to run at once: 2 on Android, 4 elsewhere; later requests wait in
     * pendingDownloads.
     */
    private val MAXIMUM_CONCURRENT_DOWNLOADS = if (isAndroidRuntime()) 2 else 4
    /**
     * Once this many downloads are waiting, admitDownload rejects new ones and reports failure to
     * their callbacks.
     */
    private const val MAXIMUM_PENDING_DOWNLOADS = 32
    /**
     * Counts admitted downloads holding a slot; read and written only under downloadAdmissionLock
     * and never driven below zero.
     */
    private var activeDownloadCount = 0
    private val downloadAdmissionLock = Any()
    /**
     * FIFO of admitted but waiting work closures, guarded by downloadAdmissionLock;
     * releaseDownload starts them in arrival order.
     */
    private val pendingDownloads = ArrayDeque<() -> Unit>()
    /**
     * One daemon thread runs every chain's deadline task, so pending timeouts never keep the JVM
     * alive.
     */
    private val downloadDeadlineScheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.Download.Deadline").apply { isDaemon = true }
        }

    /**
     * When set, replaces the 30-second default for every download without its own positive
     * timeout; volatile because any thread starting a download reads it.
     */
    @Volatile
    internal var downloadTimeoutMillisForTesting: Long? = null

    internal fun maximumDownloadResponseBytesForTesting(): Long = MAXIMUM_DOWNLOAD_RESPONSE_BYTES

    internal fun maximumTextDownloadResponseBytesForTesting(): Long = MAXIMUM_TEXT_DOWNLOAD_RESPONSE_BYTES

    internal fun maximumConcurrentDownloadsForTesting(): Int = MAXIMUM_CONCURRENT_DOWNLOADS

    internal fun maximumPendingDownloadsForTesting(): Int = MAXIMUM_PENDING_DOWNLOADS

    /**
     * Paired by index with DoHSupportServiceName: both hold five entries, and entry i of one
     * corresponds to entry i of the other.
     */
    val DoHSupportService = arrayOf("cloudflare", "1111", "google", "securedns", "dnssb")

    val DoHSupportServiceName = arrayOf("CloudFlare", "1.1.1.1", "Google", "SecureDNS", "DNS.SB")

    /**
     * Requires a '/' and then lets the CIDRUtils constructor decide; any exception it throws
     * yields false.
     */
    fun isIPCIDR(entry: String?): Boolean {
        if (entry?.contains("/") != true) {
            return false
        }

        return try {
            CIDRUtils(entry)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun isEncryptedDNSEntry(entry: String?): Boolean {
        if (entry == null) {
            return false
        }

        val trimmedEntry = entry.trim()
        val dohEntry = trimmedEntry.substringBefore('#')
        // Only the scheme comparison is case-insensitive; the URI is still parsed from the
        // original text.
        val dohScheme = dohEntry.lowercase()
        if (dohScheme.startsWith("https://")) {
            val host = runCatching { URI(dohEntry).host }.getOrNull()
            return !host.isNullOrEmpty()
        }

        if (dohScheme.startsWith("h3://") ||
            dohScheme.startsWith("tls://") ||
            dohScheme.startsWith("quic://")
        ) {
            // These schemes get no parsing: the entry only needs to be longer than six characters,
            // and the rest is not checked.
            return dohEntry.length > 6
        }

        return false
    }

    fun isPlainDNSEntry(entry: String?): Boolean {
        // Valid exactly when parsePlainDNSEndpoint accepts it, which includes the keywords
        // "system" and "syslib".
        return parsePlainDNSEndpoint(entry) != null
    }

    fun isTCPDNSEntry(entry: String?): Boolean {
        if (entry == null) {
            return false
        }

        val trimmedEntry = entry.trim()
        val tcpEntry = trimmedEntry.substringBefore('#')
        if (!tcpEntry.lowercase().startsWith("tcp://")) {
            return false
        }

        val endpoint = parsePlainDNSEndpoint(tcpEntry.substring(6))
        return endpoint != null && isIP(endpoint.first)
    }

    fun isIPv4(ip: String?): Boolean {
        if (ip == null) {
            return false
        }

        return isDottedQuad(ip, 0, ip.length)
    }

    fun isIPv6(ip: String?): Boolean {
        if (ip == null) {
            return false
        }

        // A '%' zone suffix is accepted only on link-local addresses, via isLinkLocalWithZone.
        val scopeSeparator = ip.indexOf('%')
        if (scopeSeparator >= 0) {
            return isLinkLocalWithZone(ip, scopeSeparator)
        }

        // Any '.' means an embedded IPv4 tail; otherwise the string must be pure hex groups.
        return if (ip.indexOf('.') >= 0) isIPv6WithIPv4Tail(ip)
        else isHexGroups(ip, 0, ip.length)
    }

    fun isIP(ip: String?): Boolean {
        return isIPv4(ip) || isIPv6(ip)
    }

    /**
     * Matches on the lowercased runtime and VM name properties, treating a missing property as
     * empty; used at initialization to pick the smaller Android limits.
     */
    private fun isAndroidRuntime(): Boolean {
        val runtime = System.getProperty("java.runtime.name").orEmpty().lowercase(Locale.ROOT)
        val vm = System.getProperty("java.vm.name").orEmpty().lowercase(Locale.ROOT)
        return runtime.contains("android") || vm.contains("dalvik") || vm.contains("art")
    }

    // Splits on commas; after a '#', a comma followed by digits stays part of the fragment.
    fun trimmedCommaComponents(value: String): List<String> {
        // Example: "a#x,1,b" becomes "a#x,1" and "b", because the first comma lies in a fragment
        // and is followed only by digits, while the second is followed by "b". Empty pieces are
        // dropped and each split resets the fragment state.
        val components = ArrayList<String>()
        var start = 0
        var inFragment = false
        for (index in 0 until value.length) {
            val character = value[index]
            if (character == '#') {
                inFragment = true
            } else if (character == ',' && (!inFragment || !commaContinuesFragment(value, index))) {
                val component = value.substring(start, index).trim()
                if (component.isNotEmpty()) {
                    components.add(component)
                }
                start = index + 1
                inFragment = false
            }
        }
        val last = value.substring(start).trim()
        if (last.isNotEmpty()) {
            components.add(last)
        }
        return components
    }

    /**
     * Scans from just after the comma to the next '&', ',' or end; whitespace is skipped, digits
     * are counted, and any other character makes the comma a real separator.
     */
    private fun commaContinuesFragment(value: String, commaIndex: Int): Boolean {
        var index = commaIndex + 1
        while (index < value.length && value[index].isWhitespace()) {
            index++
        }
        var digits = 0
        while (index < value.length) {
            val character = value[index]
            when {
                character == '&' || character == ',' -> break
                character.isWhitespace() -> Unit
                character in '0'..'9' -> digits++
                else -> return false
            }
            index++
        }

        // A comma followed only by spaces or by '&' has no digits, so it still splits.
        return digits != 0
    }

    /**
     * Reads exactly four dot-separated decimal parts in [start, end), with no text allowed after
     * the fourth.
     */
    private fun isDottedQuad(value: String, start: Int, end: Int): Boolean {
        var index = start
        repeat(4) { part ->
            var number = 0
            val first = index
            while (index < end && value[index] in '0'..'9') {
                number = (number * 10) + (value[index] - '0')
                index++
            }
            val digits = index - first
            // A part has one to three digits, and a three-digit part must be 100 to 255, so "256"
            // and "010" are rejected while a two-digit "01" passes.
            if (digits == 0 || digits > 3 || digits == 3 && number !in 100..255) return false
            if (part == 3) return index == end
            if (index >= end || value[index] != '.') return false
            index++
        }

        // The fourth iteration always returns inside the loop, so this line is reached only in
        // theory.
        return false
    }

    private fun isHexGroups(value: String, start: Int, end: Int): Boolean {
        // Only the first "::" is used; a second one leaves an empty group on the right, which
        // hexGroupCount rejects. With compression at most seven explicit groups remain, e.g.
        // "fe80::1" has 1 + 1.
        val compression = value.indexOf("::", start)
        if (compression >= 0 && compression + 2 <= end) {
            val left = hexGroupCount(value, start, compression)
            val right = hexGroupCount(value, compression + 2, end)
            // An empty side counts as zero groups, so "::" and "::1" both pass.
            return left >= 0 && right >= 0 && left + right <= 7
        }

        // Without "::" exactly eight groups are required.
        return hexGroupCount(value, start, end) == 8
    }

    private fun isIPv6WithIPv4Tail(value: String): Boolean {
        val compression = value.indexOf("::")
        if (compression >= 0) {
            val end = value.length
            if (compression == 0) {
                return if (isDottedQuad(value, 2, end)) {
                    true
                } else if (value.startsWith("ffff:", 2)) {
                    // Index 7 is just past "::ffff:".
                    var index = 7
                    if (isDottedQuad(value, index, end)) return true
                    var suppressedZeroGroups = 0
                    while (index < end && value[index] == '0' && suppressedZeroGroups < 4) {
                        index++
                        suppressedZeroGroups++
                    }
                    suppressedZeroGroups != 0 &&
                        index < end &&
                        value[index] == ':' &&
                        isDottedQuad(value, index + 1, end)
                } else {
                    false
                }
            }

            // Here "::" is not at the start, so the left side must hold one to four groups and the
            // quad must follow "::" directly.
            val left = hexGroupCount(value, 0, compression)
            return left in 1..4 && isDottedQuad(value, compression + 2, end)
        }

        return false
    }

    /**
     * Returns the count of colon-separated groups of one to four hex digits in [start, end), -1
     * for an empty or oversized group or a trailing colon, and 0 for an empty range. Example:
     * "2001:db8" gives 2, "2001:" gives -1.
     */
    private fun hexGroupCount(value: String, start: Int, end: Int): Int {
        var index = start
        var groups = 0
        while (index < end) {
            var digits = 0
            while (index < end && isHexDigit(value[index])) {
                digits++
                index++
            }

            if (digits == 0 || digits > 4) return -1
            groups++
            if (index == end) return groups
            if (value[index] != ':') return -1
            index++
            if (index == end) return -1
        }

        return 0
    }

    /**
     * Needs a lowercase "fe80:" prefix and a non-empty zone of ASCII letters and digits, so
     * "fe80::1%eth0" passes and "fe80::1%eth_0" fails.
     */
    private fun isLinkLocalWithZone(value: String, scopeSeparator: Int): Boolean {
        if (!value.startsWith("fe80:") ||
            scopeSeparator + 1 >= value.length ||
            (scopeSeparator + 1 until value.length).any { position ->
                val character = value[position]
                character !in '0'..'9' && character !in 'a'..'z' && character !in 'A'..'Z'
            }
        ) {
            return false
        }

        // From index 5 up to '%' the text must be at most four segments, each a ':' and then zero
        // to four hex digits. Tracing "fe80::1%eth0" finds one segment ":1", so it passes.
        var index = 5
        var groups = 0
        while (index < scopeSeparator) {
            if (value[index] != ':') return false
            index++
            var digits = 0
            while (index < scopeSeparator && isHexDigit(value[index])) {
                digits++
                index++
            }

            if (digits > 4 || ++groups > 4) return false
        }

        return true
    }

    private fun isHexDigit(character: Char): Boolean =
        character in '0'..'9' || character in 'a'..'f' || character in 'A'..'F'

    fun getIpAddressFromBytes(rawBytes: ByteArray): String {
        var count = 4
        val sb = StringBuilder()
        for (raw in rawBytes) {
            sb.append(raw and 0xFF)
            if (--count > 0) {
                sb.append(".")
            }
        }
        return sb.toString()
    }

    /**
     * The '.' is escaped first, so the '.' that later replacements insert stays a wildcard. '*'
     * becomes a captured "(.*)", and '?' and '>' each match one character. No anchors are added,
     * so whole-string matching depends on how the caller applies the Regex.
     */
    fun regexForWildcard(string: String, caseInsensitive: Boolean = false): Regex {
        return string
            .replace(".", "\\.")
            .replace("*", "(.*)")
            .replace("?", ".")
            .replace(">", ".")
            .let { pattern ->
                if (caseInsensitive) {
                    Regex(pattern, RegexOption.IGNORE_CASE)
                } else {
                    Regex(pattern)
                }
            }
    }

    fun removingPercentEncoding(value: String): String? {
        // Strings without '%' are returned unchanged.
        if (value.indexOf('%') < 0) return value

        // Decoded bytes and the UTF-8 bytes of literal runs are gathered together, so a multi-byte
        // escape like "%E2%82%AC" forms one character when decoded at the end.
        val bytes = ByteArrayOutputStream(value.length)
        var index = 0
        while (index < value.length) {
            val marker = value.indexOf('%', index)
            if (marker < 0) {
                bytes.write(value.substring(index).toByteArray(Charsets.UTF_8))
                break
            }

            if (marker > index) {
                bytes.write(value.substring(index, marker).toByteArray(Charsets.UTF_8))
            }

            // A '%' without two following characters, or with non-hex ones as in "%zz", makes the
            // whole result null.
            if (marker + 2 >= value.length) return null
            val high = Character.digit(value[marker + 1], 16)
            val low = Character.digit(value[marker + 2], 16)
            if (high < 0 || low < 0) return null

            bytes.write((high shl 4) or low)
            index = marker + 3
        }

        // Strict decoding reports malformed UTF-8, so a lone "%FF" also yields null.
        return try {
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    /**
     * Blocks until the async variant calls back; the latch's countDown and await order makes the
     * written response visible here. Returns null on any failure, including rejection at
     * admission.
     */
    @Throws(InterruptedException::class)
    fun downloadContent(urlString: String): String? {
        val complete = CountDownLatch(1)
        var response: String? = null

        downloadContent(urlString) { success, value ->
            response = if (success) value else null
            complete.countDown()
        }
        complete.await()
        return response
    }

    /**
     * When both the running slots and the queue are full, complete(false, null) is dispatched
     * instead of a download.
     */
    fun downloadContent(urlString: String, complete: (Boolean, String?) -> Unit) {
        admitDownload({
            downloadContentTextBody(urlString, complete)
        }) {
            complete(false, null)
        }
    }

    /**
     * Downloads text with an explicit byte cap and timeout. A cap outside the text
     * response limit and a non-positive timeout fall back to the defaults. The
     * redirect chain is spooled on disk and has one absolute completion deadline.
     */
    fun downloadContent(
        urlString: String,
        maximumBytes: Long,
        timeoutMilliseconds: Long,
        complete: (String?, Throwable?) -> Unit,
    ) {
        // Example: a maximumBytes of 0 or above the text cap falls back to the text cap, while
        // 4096 is kept.
        val byteLimit = maximumBytes.takeIf {
            it in 1..MAXIMUM_TEXT_DOWNLOAD_RESPONSE_BYTES
        } ?: MAXIMUM_TEXT_DOWNLOAD_RESPONSE_BYTES
        // A positive timeout wins, then the test override, then the 30-second default.
        val deadline = timeoutMilliseconds.takeIf { it > 0 }
            ?: downloadTimeoutMillisForTesting
            ?: DOWNLOAD_TIMEOUT_MILLIS
        // This variant does not use admitDownload or releaseDownload, so it does not count against
        // the concurrency limit.
        streamURLToTemporaryFile(urlString, byteLimit, deadline) { temporaryPath, error ->
            val text = temporaryPath?.let { File(it).readUTF8TextFile() }
            // The temporary file is deleted whether or not reading succeeded, and a deletion
            // failure is ignored.
            runCatching { temporaryPath?.let { Files.deleteIfExists(File(it).toPath()) } }
            // Readable text always wins; otherwise the transfer error, then a non-UTF-8 file, then
            // the generic "no content" error.
            val failure = when {
                text != null -> null
                error != null -> error
                temporaryPath != null -> IOException("the response is not UTF-8 text")
                else -> IOException("no content")
            }
            complete(text, failure)
        }
    }

    @Throws(InterruptedException::class)
    fun downloadContentData(urlString: String): ByteArray? {
        val complete = CountDownLatch(1)
        var response: ByteArray? = null

        downloadContentData(urlString) { success, value ->
            response = if (success) value else null
            complete.countDown()
        }
        complete.await()
        return response
    }

    fun downloadContentData(urlString: String, complete: (Boolean, ByteArray?) -> Unit) {
        admitDownload({
            downloadContentDataBody(urlString, complete)
        }) {
            complete(false, null)
        }
    }

    /**
     * Body of an admitted text download; its completion calls releaseDownload exactly once before
     * passing the result on.
     */
    private fun downloadContentTextBody(urlString: String, complete: (Boolean, String?) -> Unit) {
        streamURLToTemporaryFile(
            urlString,
            MAXIMUM_TEXT_DOWNLOAD_RESPONSE_BYTES,
            downloadTimeoutMillisForTesting ?: DOWNLOAD_TIMEOUT_MILLIS,
        ) { temporaryPath, error ->
            val text = temporaryPath?.let { File(it).readUTF8TextFile() }
            runCatching { temporaryPath?.let { Files.deleteIfExists(File(it).toPath()) } }
            // Releasing before complete lets a queued download start even if the caller's callback
            // is slow or throws.
            releaseDownload()
            if (text == null) {
                logDownloadFailure(urlString, error, "no content")
            }
            // An empty body decodes to "" and still counts as success; only a missing or non-UTF-8
            // file fails.
            complete(text != null, text)
        }
    }

    private fun downloadContentDataBody(urlString: String, complete: (Boolean, ByteArray?) -> Unit) {
        streamURLToTemporaryFile(
            urlString,
            MAXIMUM_DOWNLOAD_RESPONSE_BYTES,
            downloadTimeoutMillisForTesting ?: DOWNLOAD_TIMEOUT_MILLIS,
        ) { temporaryPath, error ->
            val data = temporaryPath?.let { runCatching { Files.readAllBytes(File(it).toPath()) }.getOrNull() }
            runCatching { temporaryPath?.let { Files.deleteIfExists(File(it).toPath()) } }
            releaseDownload()
            if (data == null) {
                logDownloadFailure(urlString, error, "no data")
            }
            complete(data != null, data)
        }
    }

    /**
     * Blocking counterpart of downloadContentFile; returns the temporary file path or null.
     */
    @Throws(InterruptedException::class)
    fun downloadContentFile(urlString: String): String? {
        val complete = CountDownLatch(1)
        var response: String? = null

        downloadContentFile(urlString) { success, value ->
            response = if (success) value else null
            complete.countDown()
        }
        complete.await()
        return response
    }

    fun downloadContentFile(urlString: String, complete: (Boolean, String?) -> Unit) {
        admitDownload({
            downloadContentFileBody(urlString, complete)
        }) {
            complete(false, null)
        }
    }

    /**
     * Unlike the text and data variants, the spooled file is not deleted here: on success its
     * absolute path goes to the caller, who then owns the file.
     */
    private fun downloadContentFileBody(urlString: String, complete: (Boolean, String?) -> Unit) {
        streamURLToTemporaryFile(
            urlString,
            MAXIMUM_DOWNLOAD_RESPONSE_BYTES,
            downloadTimeoutMillisForTesting ?: DOWNLOAD_TIMEOUT_MILLIS,
        ) { path, error ->
            releaseDownload()
            if (path == null) {
                logDownloadFailure(urlString, error, "no file")
            }
            complete(path != null, path)
        }
    }

    /**
     * Decides under the lock but dispatches outside it, so no lock is held while work or the
     * rejection callback starts on KLBackgroundQueue. Queued work yields null here and is started
     * later by releaseDownload.
     */
    private fun admitDownload(
        work: () -> Unit,
        reject: () -> Unit,
    ) {
        val admitted = synchronized(downloadAdmissionLock) {
            when {
                // Taking a slot increments the count; releaseDownload holds the matching
                // decrement.
                activeDownloadCount < MAXIMUM_CONCURRENT_DOWNLOADS -> {
                    activeDownloadCount += 1
                    work
                }

                pendingDownloads.size < MAXIMUM_PENDING_DOWNLOADS -> {
                    pendingDownloads.addLast(work)
                    null
                }

                else -> reject
            }
        }
        admitted?.let(KLBackgroundQueue::dispatch)
    }

    /**
     * Hands the finishing download's slot straight to the oldest queued work, leaving
     * activeDownloadCount unchanged; only when nothing waits is the count lowered.
     */
    private fun releaseDownload() {
        val nextDownload = synchronized(downloadAdmissionLock) {
            if (pendingDownloads.isNotEmpty()) {
                pendingDownloads.removeFirst()
            } else {
                // Clamped at zero so an extra release cannot make the count negative.
                activeDownloadCount = (activeDownloadCount - 1).coerceAtLeast(0)
                null
            }
        }
        nextDownload?.let(KLBackgroundQueue::dispatch)
    }

    /**
     * Streams one HTTP(S) request to a temporary file, following redirects under
     * one absolute deadline.
     */
    private fun streamURLToTemporaryFile(
        urlString: String,
        byteLimit: Long,
        timeoutMilliseconds: Long,
        complete: (String?, Throwable?) -> Unit,
    ) {
        // Malformed URLs, schemes other than http or https, blank hosts and failures building
        // KLDownloadChain are reported through complete on the caller's thread, and no deadline is
        // scheduled.
        val chain = try {
            val url = URL(urlString)
            val host = url.host
            if (host.isNullOrBlank() ||
                !url.protocol.equals("http", ignoreCase = true) &&
                !url.protocol.equals("https", ignoreCase = true)
            ) {
                throw IOException("Invalid download URL")
            }
            KLDownloadChain(
                url,
                timeoutMilliseconds,
                byteLimit,
            )
        } catch (error: Throwable) {
            complete(null, error)
            return
        }
        // The deadline is scheduled once for the whole chain, so redirect hops share one time
        // budget.
        val state = DownloadChainState(complete)
        state.deadline = downloadDeadlineScheduler.schedule(
            Runnable {
                // Only the caller that wins finish cancels the running task, so a transfer that
                // completed just before is left alone.
                if (state.finish(null, SocketTimeoutException("request timed out"))) {
                    state.task?.cancel()
                }
            },
            timeoutMilliseconds,
            TimeUnit.MILLISECONDS,
        )
        downloadHop(chain, state)
    }

    private fun downloadHop(chain: KLDownloadChain, state: DownloadChainState) {
        // Stops a hop from starting once the deadline or an error has finished the chain.
        if (state.isFinished) return

        val remainingMilliseconds = try {
            // The chain reports the time left in its budget; an IOException from it ends the chain
            // with that error.
            chain.remainingMillis()
        } catch (error: IOException) {
            state.finish(null, error)
            return
        }
        // A random UUID gives each hop its own file in the JVM temporary directory, so concurrent
        // downloads never share a file.
        val destination = File(
            System.getProperty("java.io.tmpdir"),
            "kl-download-${UUID.randomUUID()}",
        ).absoluteFile
        // Read on each hop because following a redirect updates the chain's current request.
        val request = chain.request
        try {
            // The request timeout is the remaining budget in seconds, e.g. 12_500 ms becomes 12.5,
            // and the byte cap is what remains of the chain's byte budget.
            val task = KLURLSession.downloadTaskWithRequest(
                KLURLRequest(
                    url = request.url,
                    headers = request.headers,
                ),
                destination,
                remainingMilliseconds / 1_000.0,
                chain.remainingBytes,
            ) { result ->
                if (state.isFinished) {
                    // A callback that arrives after the chain finished, for example after the
                    // deadline fired, only discards its file.
                    runCatching {
                        Files.deleteIfExists(destination.toPath())
                    }
                    return@downloadTaskWithRequest
                }
                // A missing response maps to status 0, which lies outside 200..299.
                val statusCode = result.response?.statusCode ?: 0
                if (result.error == null && KLDownloadChain.isFollowedRedirect(statusCode)) {
                    // The hop's size is measured before its file is deleted and is passed to
                    // follow along with the status and Location header.
                    val transferredBytes = destination.length()
                    runCatching { Files.deleteIfExists(destination.toPath()) }
                    val followed = try {
                        // follow may refuse the redirect by throwing IOException, which ends the
                        // chain with that error.
                        chain.follow(
                            statusCode,
                            result.response?.header("Location"),
                            transferredBytes,
                        )
                    } catch (error: IOException) {
                        // Both redirect logs first check the file log level and section, and their
                        // message lambdas are built only when logging is on.
                        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "Download redirect $statusCode from ${KLLogManager.urlSummary(request.url.toExternalForm(), 160)} not followed: ${error.message}"
                            }, KLLogLevel.Developer)
                        }
                        state.finish(null, error)
                        return@downloadTaskWithRequest
                    }
                    if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "Download redirected $statusCode: ${KLLogManager.urlSummary(request.url.toExternalForm(), 160)} -> ${
                                KLLogManager.urlSummary(followed?.url?.toExternalForm() ?: "", 160)
                            }"
                        }, KLLogLevel.Developer)
                    }
                    // Starts the next hop from inside this callback with the updated request and
                    // remaining budget.
                    downloadHop(chain, state)
                } else if (result.error == null && statusCode in 200..299) {
                    // If finish returns false because the deadline won, nobody owns the file, so
                    // it is deleted.
                    if (!state.finish(result.location?.absolutePath, null)) {
                        runCatching { Files.deleteIfExists(destination.toPath()) }
                    }
                } else {
                    runCatching { Files.deleteIfExists(destination.toPath()) }
                    // Prefers the transport error; otherwise reports the HTTP status, e.g. "HTTP
                    // 404", or that no response arrived.
                    state.finish(
                        null,
                        result.error
                            ?: IOException(result.response?.let { "HTTP ${it.statusCode}" } ?: "Download returned no response"),
                    )
                }
            }
            // Stored before resume so the deadline task can cancel it.
            state.task = task
            task.resume()
            // Covers a deadline that fired before state.task was set, when its own cancel found no
            // task.
            if (state.isFinished) {
                task.cancel()
            }
        } catch (error: Throwable) {
            // Any failure creating or starting the task removes the hop's file and ends the chain;
            // if the chain already finished, finish ignores it.
            runCatching { Files.deleteIfExists(destination.toPath()) }
            state.finish(null, error)
        }
    }

    /** Holds the single completion and deadline owned by a redirect chain. */
    class DownloadChainState(
        private val complete: (String?, Throwable?) -> Unit,
    ) {
        /**
         * Flips once from false to true; compareAndSet in finish decides which of the deadline, an
         * error or the transfer completes the chain.
         */
        private val finished = AtomicBoolean(false)
        /**
         * task and deadline are written on starting or callback threads and read on the deadline
         * thread, hence volatile.
         */
        @Volatile
        var task: KLURLSessionDataTask? = null
        @Volatile
        var deadline: ScheduledFuture<*>? = null

        /**
         * Only the first call runs complete and returns true; later calls return false, which
         * callers use to delete orphaned files or skip cancelling. cancel(false) does not
         * interrupt a deadline task already running.
         */
        fun finish(path: String?, error: Throwable?): Boolean {
            if (!finished.compareAndSet(false, true)) return false
            deadline?.cancel(false)
            complete(path, error)
            return true
        }

        val isFinished: Boolean
            get() = finished.get()
    }

    /**
     * Snapshot of active and queued counts taken under the admission lock, so the pair is
     * consistent.
     */
    internal fun downloadAdmissionForTesting(): Pair<Int, Int> {
        synchronized(downloadAdmissionLock) {
            return activeDownloadCount to pendingDownloads.size
        }
    }

    /**
     * Any read failure or invalid UTF-8 becomes null; an empty file decodes to "".
     */
    private fun File.readUTF8TextFile(): String? {
        return runCatching {
            val data = Files.readAllBytes(toPath())
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        }.getOrNull()
    }

    /**
     * Skipped when warnings fall outside the file log level or sections are off; otherwise the
     * error summary is preferred over the fallback, each bounded at 160.
     */
    private fun logDownloadFailure(urlString: String, error: Throwable?, fallback: String) {
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                buildString {
                    append("Download failed for ")
                    append(KLLogManager.urlSummary(urlString, 160))
                    append(": ")
                    append(
                        error?.let { KLLogManager.errorSummary(it, 160) }
                            ?: KLLogManager.redactedString(fallback, 160),
                    )
                }
            }, KLLogLevel.Warning)
        }
    }

    /**
     * Returns null when the pattern is not "<keyword>" or the keyword is unknown, so callers can
     * tell that apart from a failed match. Brackets around the host are removed first, so "[::1]"
     * matches ipv6-address.
     */
    fun hostListKeywordMatches(pattern: String, host: String): Boolean? {
        if (pattern.length < 3 || !pattern.startsWith("<") || !pattern.endsWith(">")) return null

        val keyword = pattern.substring(1, pattern.length - 1).lowercase()
        val comparableHost = host.takeIf { it.length > 2 && it.startsWith("[") && it.endsWith("]") }
            ?.let { it.substring(1, it.length - 1) }
            ?: host
        return when (keyword) {
            "simple-hostname" -> comparableHost.isNotEmpty() && !comparableHost.contains(".") && !isIP(comparableHost)
            "ip-address" -> isIP(comparableHost)
            "ipv4-address" -> isIPv4(comparableHost)
            "ipv6-address" -> isIPv6(comparableHost)
            else -> null
        }
    }

    /**
     * Returns host and port, where port 0 means none given; "system" and "syslib" in any case come
     * back lowercased with port 0, and text after '#' is dropped.
     */
    fun parsePlainDNSEndpoint(entry: String?): Pair<String, Int>? {
        if (entry == null) return null

        val value = entry.trim().takeIf(String::isNotEmpty)?.substringBefore('#') ?: return null
        if (value.lowercase() in setOf("system", "syslib")) return value.lowercase() to 0
        if (value.startsWith("[")) {
            val closing = value.indexOf(']')
            // "[]" is rejected before the IPv6 check.
            if (closing < 2) return null
            val host = value.substring(1, closing)
            val portSuffix = value.substring(closing + 1)
            // After the bracket only nothing or ":port" in 1..65535 may follow, e.g. "[::1]:53"
            // gives ("::1", 53).
            val port = if (portSuffix.isEmpty()) 0 else {
                if (!portSuffix.startsWith(":")) return null
                portSuffix.substring(1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            }
            return if (isIPv6(host)) host to port else null
        }

        // A bare IPv6 literal is taken whole with port 0, since its own colons leave no place for
        // a port.
        if (isIPv6(value)) return value to 0
        val parts = value.split(":")
        if (parts.size == 2) {
            val port = parts[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            if (parts[1] == port.toString() && isIPv4(parts[0])) return parts[0] to port
            return null
        }
        // Otherwise only a bare IPv4 literal is accepted, with port 0.
        return value.takeIf { parts.size <= 2 && isIPv4(value) }?.let { it to 0 }
    }

    /**
     * Makes equivalent IPv6 spellings compare equal: a 16-byte address becomes eight lowercase hex
     * groups without leading zeros or "::", e.g. "::1" gives "0:0:0:0:0:0:0:1". Hosts without ':'
     * pass unchanged, and any exception falls back to the lowercased input.
     */
    fun canonicalIPKey(host: String): String {
        if (!host.contains(':')) return host
        return try {
            val resolved = InetAddress.getByName(host)
            val address = resolved.address
            if (address.size == 16) {
                address.indices.step(2).joinToString(":") { offset ->
                    ((address[offset].toInt() and 0xFF) shl 8 or (address[offset + 1].toInt() and 0xFF)).toString(16)
                }
            } else {
                // Taken when InetAddress returns a 4-byte address, as Java does for an IPv4-mapped
                // literal.
                resolved.hostAddress ?: host.lowercase()
            }
        } catch (_: Exception) {
            host.lowercase()
        }
    }

    /**
     * Rewrites a valid IPv6 literal in shortest form, keeping any '%' zone; hosts without ':', or
     * that fail validation or parsing, are returned unchanged.
     */
    fun compressedIPAddress(host: String): String {
        if (!host.contains(':')) return host

        val scopeIndex = host.indexOf('%')
        val ipAddress = if (scopeIndex >= 0) host.substring(0, scopeIndex) else host
        if (!isIPv6(ipAddress)) return host

        val bytes = runCatching { InetAddress.getByName(ipAddress).address }.getOrNull() ?: return host
        // A 4-byte result, as from an IPv4-mapped literal, is written in dotted form with the zone
        // appended again.
        if (bytes.size != 16) {
            val hostAddress = InetAddress.getByAddress(bytes).hostAddress
            val scope = if (scopeIndex >= 0) host.substring(scopeIndex) else ""

            return "$hostAddress$scope"
        }

        val shorts = IntArray(8) { index ->
            ((bytes[index * 2].toInt() and 0xFF) shl 8) or (bytes[index * 2 + 1].toInt() and 0xFF)
        }
        // Picks the longest run of at least two zero groups, keeping the first on ties. Example:
        // 2001:db8:0:0:1:0:0:1 has two runs of two, so the first is compressed, giving
        // "2001:db8::1:0:0:1".
        var bestStart = -1
        var bestLength = 0
        var runStart = 0
        while (runStart < shorts.size) {
            if (shorts[runStart] != 0) {
                runStart++
                continue
            }

            var runEnd = runStart
            while (runEnd < shorts.size && shorts[runEnd] == 0) runEnd++
            val runLength = runEnd - runStart
            if (runLength > bestLength && runLength >= 2) {
                bestStart = runStart
                bestLength = runLength
            }
            runStart = runEnd
        }

        val builder = StringBuilder()
        var index = 0
        while (index < shorts.size) {
            if (index == bestStart) {
                builder.append("::")
                index += bestLength
                continue
            }
            // A separator goes only between groups; after "::" the builder already ends with ':',
            // and an all-zero address yields "::".
            if (builder.isNotEmpty() && !builder.endsWith(":")) builder.append(':')
            builder.append(shorts[index].toString(16))
            index++
        }
        if (scopeIndex >= 0) {
            builder.append(host, scopeIndex, host.length)
        }

        return builder.toString()
    }

    fun dnsRecordTypeForAddress(address: String?): String? {
        return when {
            address.isNullOrEmpty() -> null
            isIPv4(address) -> "A"
            isIPv6(address) -> "AAAA"
            else -> null
        }
    }

    /**
     * Inserts a space after every two characters, e.g. "0AFF" becomes "0A FF ", with a trailing
     * space.
     */
    private fun getFileAddSpace(string: String?): String? {
        string ?: return null
        val pattern = Pattern.compile("(.{2})")
        val matcher = pattern.matcher(string)
        return matcher.replaceAll("$1 ")
    }

    // Ints to bytes
    fun byteFromInts(elements: IntArray): ByteArray {
        // Each Int keeps only its low eight bits, so 256 becomes 0 and 255 becomes the Byte -1.
        var data = byteArrayOf()
        for (x in elements.iterator()) {
            data += x.toByte()
        }
        return data
    }

    // Byte re arranging
    fun byteFromUint16(value: Int): ByteArray {
        // Big-endian with the high byte first, e.g. 0x1234 gives 0x12 then 0x34; bits above 16 are
        // dropped.
        return byteArrayOf(
            ((value and 0xFF00) shr 8).toByte(),
            (value and 0xFF).toByte()
        )
    }

    // Byte re arranging
    fun byteFromUint8(value: Int): ByteArray {
        return byteArrayOf(value.toByte())
    }

    // Byte re arranging
    fun byteToUint16(b: ByteArray): Int {
        // Reads two bytes big-endian as 0..65535, e.g. 01 02 gives 258; -1 marks a wrong length.
        if (b.size != 2) {
            return -1
        }

        var result = 0
        result = result or (b[1].toInt() and 255)
        result = result or (b[0].toInt() shl 8 and 65280)
        return result
    }

    // Byte re arranging
    fun byteToUint32(b: ByteArray): Int {
        // Reads four bytes big-endian into a signed Int, e.g. 00 00 01 02 gives 258, so a first
        // byte of 0x80 or more gives a negative value; -1 marks a wrong length.
        if (b.size != 4) {
            return -1
        }

        var result = 0
        result = result or (b[3].toInt() and 255)
        result = result or (b[2].toInt() shl 8 and 65280)
        result = result or (b[1].toInt() shl 16 and 16711680)
        return result or (b[0].toInt() shl 24 and -16777216)
    }

    // Byte re arranging
    fun byteToUint8(b: ByteArray): Int {
        // Returns the unsigned value 0..255, or -1 unless the array has exactly one byte.
        if (b.size != 1) {
            return -1
        }

        return b[0].toInt() and 255
    }

    fun base64Encode(string: String): String {
        return Base64.getEncoder().encodeToString(string.toByteArray(Charsets.UTF_8))
    }

    /**
     * java.util.Base64 throws IllegalArgumentException on invalid input; the decoded bytes are
     * read as UTF-8 with invalid sequences replaced, not rejected.
     */
    fun base64Decode(string: String): String {
        return String(
            Base64.getDecoder().decode(string), Charsets.UTF_8
        )
    }

    /**
     * Needs exactly one ':', a port of 1 to 65535 and a host of '*' or an IP; splitting on every
     * colon means only IPv4 hosts can pass.
     */
    fun isDNSPortFormat(entry: String?): Boolean {
        if (entry == null) return false

        return entry.contains(":") && entry.split(":").let {
            it.size == 2 && it[1].toIntOrNull()?.let { v -> v > 0 && v <= 65535 } == true &&
                    (it[0] == "*" || isIP(it[0]))
        }
    }

    // Generate stream MD5 hash
    fun md5Digest(data: ByteArray): ByteArray {
        // Exceptions from the digest lookup are rethrown unchecked, so callers get a 16-byte
        // digest or a RuntimeException.
        try {
            return MessageDigest.getInstance("MD5").digest(data)
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        }
    }

    /**
     * Increments the first unit bytes as a little-endian counter, carrying into the next byte only
     * when one wraps from 0xFF to 0. Example: FF 01 with unit 2 becomes 00 02, and all-FF bytes
     * wrap to zero. The clone is copied back, so nonce changes in place.
     */
    fun sodiumIncrement(nonce: ByteArray, unit: Int) {
        val bufClone = nonce.clone()
        for (n in 0 until unit) {
            val c = (bufClone[n].toInt() and 0xff) + 1
            if (Integer.compareUnsigned(c, 256) < 0) {
                bufClone[n] = c.toByte()
                break
            }
            bufClone[n] = 0.toByte()
        }
        System.arraycopy(bufClone, 0, nonce, 0, nonce.size)
    }

    /**
     * Encodes DNS wire-format labels, each a length byte then its bytes, ending with a zero byte;
     * empty labels, as from a trailing dot, are skipped. Example: "a.bc" gives 1 'a' 2 'b' 'c' 0.
     */
    fun buildDataOfDomain(domain: String): ByteArray {
        var data = byteArrayOf()
        // Starts at 1 for the final zero byte; each label adds its size plus its length byte, and
        // the sum is kept at most 255.
        var length = 1

        domain.split(".").forEach {
            val bytes = it.toByteArray()
            if (bytes.isEmpty()) return@forEach
            if (bytes.size > 63) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "DNS label exceeds 63 bytes, refusing to encode: ${KLLogManager.boundedString(it, 96)}"
                    }, KLLogLevel.Warning)
                }
                // An oversized label or name returns just the zero byte, the encoding of the root
                // name, instead of throwing.
                return byteArrayOf(0)
            }
            length += bytes.size + 1
            if (length > 255) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "DNS name exceeds 255 bytes, refusing to encode: ${KLLogManager.boundedString(domain, 253)}"
                    }, KLLogLevel.Warning)
                }
                return byteArrayOf(0)
            }
            data += byteFromUint8(bytes.size)
            data += bytes
        }

        data += byteFromUint8(0)

        return data
    }

    /**
     * lower is inclusive and upper exclusive; Random.nextInt throws unless upper is greater than
     * lower.
     */
    fun randomNumber(lower: Int, upper: Int): Int = Random.nextInt(lower, upper)

    private val hexArray = "0123456789ABCDEF".toCharArray()
    /**
     * Writes each byte as two uppercase hex digits, then spaces every pair, e.g. bytes 0A FF give
     * "0A FF ".
     */
    fun bytesToHex(bytes: ByteArray): String? {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v: Int = bytes[j] and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return getFileAddSpace(String(hexChars))
    }

}
