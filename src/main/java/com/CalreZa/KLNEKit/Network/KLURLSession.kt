/*
 * Provides the public session entry points, which wrap requests in KLURLSessionDataTask, together
 * with file-level HTTP/1.x wire helpers. The helpers validate request targets and headers, parse
 * response heads, check Content-Length, and move fixed-length, chunked and read-to-end bodies
 * under byte and count limits. Server certificate checks go through a reflective chain: Android's
 * X509TrustManagerExtensions first, then a host-aware checkServerTrusted on the trust manager,
 * then the plain two-argument check. Each reflective lookup is cached per class. A platform-sized
 * semaphore, two daemon executors and the platform-dependent size limits are process-wide
 * singletons.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Network.HTTP3.KLURLSessionHTTP3Pool
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.URL
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * KLNEKit 的 URLSession 入口：创建数据与下载任务，并校验请求行与请求头。
 */
object KLURLSession {
    @Volatile
    internal var beforeDownloadInstallForTesting: (() -> Unit)? = null

    @Volatile
    var hostResolver: ((String) -> List<InetAddress>)? = null

    @Volatile
    internal var systemTrustManagerForTesting: X509TrustManager? = null

    @Volatile
    internal var systemTrustStoreForTesting: KeyStore? = null

    @Volatile
    internal var trustManagerExtensionsClassForTesting: String? = null

    /**
     * Reports the permits currently free in BODY_STREAM_ADMISSION, which starts at
     * MAXIMUM_BODY_STREAM_WORKERS (2 on Android, 4 elsewhere).
     */
    internal fun availableBodyStreamWorkersForTesting(): Int = BODY_STREAM_ADMISSION.availablePermits()

    internal fun bodyStreamWorkerLimitForTesting(): Int = MAXIMUM_BODY_STREAM_WORKERS

    internal fun requestBodyLimitForTesting(): Int = MAXIMUM_REQUEST_BODY_BYTES

    /** 关闭所有保留的 HTTP/1.1、HTTP/2 与 HTTP/3 连接。 */
    fun closeKeptConnections() {
        KLURLSessionConnectionPool.closeKeptConnections()
        KLURLSessionHTTP3Pool.closeConnections()
    }

    fun dataTaskWithRequest(
        request: KLURLRequest,
        timeout: Double = 30.0,
        maximumResponseSize: Long? = null,
        completion: (KLURLSessionResult) -> Unit,
    ): KLURLSessionDataTask {
        // A negative limit fails with IllegalArgumentException before any task exists; null passes
        // through, and enforceResponseLimit treats null as no limit.
        require(maximumResponseSize == null || maximumResponseSize >= 0L) { "maximumResponseSize must be non-negative" }
        return KLURLSessionDataTask(request, timeout, maximumResponseSize, null, completion)
    }

    fun dataTaskWithURL(
        url: URL,
        timeout: Double = 30.0,
        maximumResponseSize: Long? = null,
        completion: (KLURLSessionResult) -> Unit,
    ): KLURLSessionDataTask {
        // Wraps the URL in a default KLURLRequest and passes every other argument through, so the
        // same limit check applies.
        return dataTaskWithRequest(KLURLRequest(url), timeout, maximumResponseSize, completion)
    }

    /**
     * 把响应体写入 [destination]；请求失败时回调中的文件为 null。
     */
    fun downloadTaskWithRequest(
        request: KLURLRequest,
        destination: File,
        timeout: Double = 30.0,
        maximumResponseSize: Long? = null,
        completion: (KLURLSessionDownloadResult) -> Unit,
    ): KLURLSessionDataTask {
        require(maximumResponseSize == null || maximumResponseSize >= 0L) { "maximumResponseSize must be non-negative" }
        // Resolved once, at task creation, against the current working directory; the same
        // absolute File goes to the task and is reported on success.
        val absoluteFile = destination.absoluteFile
        // The adapter reports the file only when the result has no error, even if a response
        // arrived; response and error are forwarded unchanged.
        return KLURLSessionDataTask(request, timeout, maximumResponseSize, absoluteFile) { result ->
            completion(
                KLURLSessionDownloadResult(
                    if (result.error != null) null else absoluteFile,
                    result.response,
                    result.error,
                )
            )
        }
    }

    /** 生成 URL 对应的 Host 请求头取值。 */
    fun hostHeaderForURL(url: URL): String {
        val defaultPort = when (url.protocol.lowercase(Locale.ROOT)) {
            "http" -> 80
            "https" -> 443
            else -> 0
        }
        val port = if (url.port != -1) url.port else defaultPort
        return KLNetworkUtils.authorityForHost(url.host ?: "", port, defaultPort).orEmpty()
    }

    /** 请求头名须为 HTTP token，取值不得含 CR、LF 或 NUL。 */
    fun requestHeaderIsSendable(name: String, value: String): Boolean {
        // The name must pass isHttpToken; in the value only CR, LF and NUL are rejected, so tabs
        // and other control bytes still pass.
        return isHttpToken(name) && !value.contains('\r') && !value.contains('\n') && !value.contains('\u0000')
    }

    fun requestMethodIsSendable(method: String): Boolean = isHttpToken(method)

    /**
     * 返回 URL 的请求目标（路径与查询）；含空白、控制或非 ASCII 字符时返回 null。
     */
    fun requestTargetForURL(url: URL): String? {
        var target = url.file ?: ""
        if (target.isEmpty()) {
            target = "/"
        } else if (!target.startsWith("/")) {
            target = "/$target"
        }
        // Rejects space, every C0 control, DEL and any non-ASCII character in the raw target.
        for (c in target) {
            if (c <= ' ' || c >= '\u007f') return null
        }
        // Only the path is checked for percent-encoded controls, so %0A in the query is still
        // accepted while a path of /a%0A is refused.
        if (encodesControlCharacter(url.path ?: "")) return null
        return target
    }
}


private const val DEFAULT_USER_AGENT = "KLNEKit/1.0 Mozilla/5.0 (KHTML, like Gecko) Chrome Safari"

private const val DEFAULT_ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"

private const val MAXIMUM_REQUEST_HEADER_BYTES = 64 * 1024

/**
 * Matches names case-insensitively and concatenates the values of every matching key, so a map
 * holding both "Content-Length" and "content-length" yields both lists.
 */
internal fun headerValues(
    headers: Map<String, List<String>>,
    name: String
): List<String> = headers
    .filterKeys { it.equals(name, ignoreCase = true) }
    .flatMap { it.value }
/**
 * Allows visible ASCII 33..126 minus the separator set, and an empty string fails. E.g. "GET"
 * passes, while "X Y" and "a:b" fail.
 */
internal fun isHttpToken(value: String): Boolean =
    value.isNotEmpty() && value.all {
        it.code > 32 && it.code < 127 && it !in "()<>@,;:\\\"/[]?={} \t"
    }


private const val ANDROID_TRUST_MANAGER_EXTENSIONS = "android.net.http.X509TrustManagerExtensions"

/**
 * Tries three checks in order: Android's extensions class with the host, a three-argument
 * checkServerTrusted on the trust manager itself, then the plain two-argument check without the
 * host. The extensions call's return value is ignored, so only a thrown exception rejects the
 * chain.
 */
internal fun checkSystemServerTrusted(
    trustManager: X509TrustManager,
    certificates: Array<X509Certificate>,
    authType: String,
    host: String
) {
    val extensions = trustManagerExtensions(trustManager)
    if (extensions != null) {
        invokeSystemCheck {
            extensions.second.invoke(
                extensions.first,
                certificates,
                authType,
                host
            )
        }
        return
    }
    val check = hostnameAwareServerCheck(trustManager)
    if (check == null) {
        trustManager.checkServerTrusted(certificates, authType)
        return
    }
    invokeSystemCheck { check.invoke(trustManager, certificates, authType, host) }
}


/**
 * Cache keyed by trust manager class; a missing method is stored too, wrapped as null, so the
 * reflective lookup is not repeated on later calls.
 */
private val HOSTNAME_AWARE_SERVER_CHECKS = ConcurrentHashMap<Class<*>, HostnameAwareServerCheck>()

private fun hostnameAwareServerCheck(
    trustManager: X509TrustManager
): Method? = HOSTNAME_AWARE_SERVER_CHECKS
    .getOrPut(trustManager.javaClass) {
        // getOrPut on a ConcurrentMap can run this lookup more than once under contention, but
        // only one result is kept.
        HostnameAwareServerCheck(
            try {
                trustManager.javaClass.getMethod(
                    "checkServerTrusted",
                    Array<X509Certificate>::class.java,
                    String::class.java,
                    String::class.java
                )
            } catch (error: NoSuchMethodException) {
                null
            } catch (error: SecurityException) {
                null
            }
        )
    }
    .method


/**
 * Unwraps reflective failures so callers see the same exception types as a direct call would
 * raise. Certificate, runtime and Error causes are rethrown as-is; other checked causes and access
 * failures become CertificateException.
 */
private inline fun invokeSystemCheck(invoke: () -> Unit) {
    try {
        invoke()
    } catch (error: InvocationTargetException) {
        when (val cause = error.cause) {
            is CertificateException -> throw cause
            is RuntimeException -> throw cause
            is Error -> throw cause
            else -> throw CertificateException("the system's checkServerTrusted failed", cause ?: error)
        }
    } catch (error: IllegalAccessException) {
        throw CertificateException("could not call the system's host-aware checkServerTrusted", error)
    }
}


/**
 * Keyed by class name, so the testing override and the Android default are cached separately; a
 * class or method that cannot be found is cached as null members.
 */
private val TRUST_MANAGER_EXTENSIONS_APIS = ConcurrentHashMap<String, TrustManagerExtensionsAPI>()

private fun trustManagerExtensions(
    trustManager: X509TrustManager
): Pair<Any, Method>? {
    val className = KLURLSession.trustManagerExtensionsClassForTesting
        ?: ANDROID_TRUST_MANAGER_EXTENSIONS
    val api = TRUST_MANAGER_EXTENSIONS_APIS.getOrPut(className) {
        TrustManagerExtensionsAPI(
            runCatching {
                val cls = Class.forName(className)
                cls.getConstructor(X509TrustManager::class.java) to
                    cls.getMethod(
                        "checkServerTrusted",
                        Array<X509Certificate>::class.java,
                        String::class.java,
                        String::class.java
                    )
            }.getOrNull()
        )
    }
    val members = api.members ?: return null
    // A new extensions object wrapping this trust manager is built on each call; if its
    // constructor throws, null is returned and the caller falls back to the next check.
    return runCatching { members.first.newInstance(trustManager) }
        .getOrNull()
        ?.let { it to members.second }
}

private const val MAXIMUM_INFORMATIONAL_RESPONSES = 8

private const val MAXIMUM_CHUNK_COUNT = 8_192

private const val MAXIMUM_RESPONSE_HEADER_BYTES = 64 * 1024

private const val MAXIMUM_CHUNK_LINE_BYTES = 8_192

internal fun parseResponseHead(bytes: ByteArray): ParsedResponseHead {
    // The whole head is decoded as UTF-8 and split only on CRLF, so a bare LF does not start a new
    // line.
    val lines = String(bytes, Charsets.UTF_8).split("\r\n")
    val status = lines.firstOrNull().orEmpty()
    if (!status.startsWith("HTTP/")) {
        throw KLURLSessionProtocolException("Invalid HTTP response status line")
    }
    // Tokens are split on any run of whitespace, so "HTTP/1.1  204 No Content" gives version
    // "HTTP/1.1" and code "204"; the reason phrase is ignored.
    val statusParts = status.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val code = statusParts.getOrNull(1)
        ?: throw KLURLSessionProtocolException("Missing HTTP response status code")
    if (code.length != 3 || !code.all { it.isDigit() }) {
        throw KLURLSessionProtocolException("Invalid HTTP response status code")
    }
    val statusCode = code.toInt()
    // Three digits alone still allow 000..099 and 600..999, so the range is checked separately.
    if (statusCode !in 100..599) {
        throw KLURLSessionProtocolException("Invalid HTTP response status code")
    }
    val headers = mutableMapOf<String, MutableList<String>>()
    lines.drop(1).forEach { line ->
        val separator = line.indexOf(':')
        // Lines without a colon, or starting with one, are skipped, and names keep their original
        // case, so lookups go through headerValues. Values that are empty after trimming are
        // dropped, and repeated names accumulate in arrival order.
        if (separator > 0) {
            val name = line.substring(0, separator)
            val value = line.substring(separator + 1).trim()
            if (name.isNotEmpty() && value.isNotEmpty()) {
                headers.getOrPut(name) { mutableListOf() }.add(value)
            }
        }
    }
    return ParsedResponseHead(
        statusParts[0],
        statusCode,
        headers.mapValues { it.value.toList() }
    )
}

private const val HTTP3_CONNECT_TIMEOUT_MILLIS = 10_000L

/**
 * Created on first access and then shared; UNVERIFIED_TRUST_MANAGER is its only trust manager.
 */
internal val UNVERIFIED_TLS_CONTEXT: SSLContext by lazy {
    SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(UNVERIFIED_TRUST_MANAGER), SecureRandom())
    }
}

/**
 * Looks for %XY with two hex digits that decode below 0x20 or to 0x7F. E.g. "%0a" and "%7F" return
 * true and "%20" returns false, while "%zz" is skipped.
 */
internal fun encodesControlCharacter(value: String): Boolean {
    var index = 0
    // index + 2 < length keeps both digit reads in bounds, so a '%' in the last two positions is
    // never examined.
    while (index + 2 < value.length) {
        if (value[index] == '%') {
            val high = value[index + 1].hexValue()
            val low = value[index + 2].hexValue()
            if (high >= 0 && low >= 0) {
                val decoded = high * 16 + low
                if (decoded < 0x20 || decoded == 0x7F) return true
            }
        }
        index += 1
    }
    return false
}

/**
 * Every comma-separated item in every Content-Length field must be all digits and all items must
 * agree. E.g. "10, 10" returns 10, "10, 12" throws a conflict, and "" or "1e3" throws as invalid;
 * with no such field the result is null.
 */
internal fun parseContentLength(headers: Map<String, List<String>>): Int? {
    var value: Long? = null
    headerValues(headers, "Content-Length").forEach { field ->
        field.split(',').forEach { item ->
            val candidate = item.trim()
            if (candidate.isEmpty() || !candidate.all { it.isDigit() }) {
                throw KLURLSessionProtocolException("Invalid HTTP Content-Length")
            }
            val parsed = candidate.toLongOrNull()
                ?: throw KLURLSessionProtocolException("Invalid HTTP Content-Length")
            // Digit strings cannot be negative, so this rejects values above Int.MAX_VALUE, such
            // as 2147483648; strings beyond Long range already failed above as invalid.
            if (parsed !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                throw KLURLSessionProtocolException("HTTP Content-Length is too large")
            }
            if (value != null && value != parsed) {
                throw KLURLSessionProtocolException("Conflicting HTTP Content-Length values")
            }
            value = parsed
        }
    }
    return value?.toInt()
}

/**
 * Fixed at initialization from the runtime check: 4 MiB on Android, 16 MiB elsewhere.
 */
internal val MAXIMUM_REQUEST_BODY_BYTES = if (isAndroidRuntime()) {
    4 * 1024 * 1024
} else {
    16 * 1024 * 1024
}

/**
 * A port of 0 or -1 counts as absent. The URL handler's default comes next, then 443 for https,
 * with 80 as the last fallback.
 */
internal fun effectivePort(url: URL): Int = when {
    url.port > 0 -> url.port
    url.defaultPort > 0 -> url.defaultPort
    url.protocol.equals("https", ignoreCase = true) -> 443
    else -> 80
}

private fun readExactlyStrict(
    input: InputStream,
    byteCount: Int,
    maximumResponseBodyBytes: Long? = null
): ByteArray {
    // Negative counts are refused first; the whole body is then allocated up front, so the limit
    // check must run before the allocation.
    if (byteCount < 0) {
        throw KLURLSessionProtocolException("Negative HTTP body length")
    }
    enforceResponseLimit(byteCount.toLong(), maximumResponseBodyBytes)
    val result = ByteArray(byteCount)
    var offset = 0
    while (offset < byteCount) {
        val count = input.read(result, offset, byteCount - offset)
        when {
            count < 0 -> throw EOFException("Truncated HTTP body")
            // A zero-byte read is retried after yielding rather than treated as end of stream.
            count == 0 -> Thread.yield()
            else -> offset += count
        }
    }
    return result
}

/**
 * Reads one byte at a time, so nothing past the header block is consumed from the stream.
 */
internal fun readHeaderBlock(input: InputStream, maximumBytes: Int): ByteArray {
    val result = ByteArrayOutputStream(minOf(maximumBytes, 8_192))
    // Number of bytes of the CR LF CR LF terminator matched so far.
    var state = 0
    while (true) {
        val byte = input.read()
        if (byte < 0) {
            if (result.size() == 0) {
                throw EOFException("Missing HTTP response header")
            }
            throw EOFException("Truncated HTTP response header")
        }
        result.write(byte)
        // The cap counts the terminator itself, so a head of maximumBytes - 4 bytes plus CRLFCRLF
        // still fits.
        if (result.size() > maximumBytes) {
            throw KLURLSessionResponseTooLargeException(maximumBytes.toLong())
        }
        state = when {
            state == 0 && byte == '\r'.code -> 1
            state == 1 && byte == '\n'.code -> 2
            state == 2 && byte == '\r'.code -> 3
            state == 3 && byte == '\n'.code -> 4
            // A CR that breaks a partial match restarts at 1, so "\r\r\n\r\n" still ends the
            // block: the second CR resets the state to 1 and the next three bytes reach 4.
            byte == '\r'.code -> 1
            else -> 0
        }
        if (state == 4) {
            break
        }
    }
    val bytes = result.toByteArray()
    // Drops the four terminator bytes, so the last header line has no trailing CRLF when
    // parseResponseHead splits it.
    return bytes.copyOf(bytes.size - 4)
}

private fun readHttpLineStrict(
    input: InputStream,
    maximumBytes: Int
): HTTPLine {
    // maximumBytes counts line content without the CRLF; wireBytes in the result includes the
    // CRLF.
    val result = ByteArrayOutputStream(minOf(maximumBytes + 1, 1_024))
    var previous = -1
    while (true) {
        val current = input.read()
        if (current < 0) {
            throw EOFException("Truncated HTTP line")
        }
        result.write(current)
        // Only CRLF ends a line; a lone CR or LF stays in the content.
        if (previous == '\r'.code && current == '\n'.code) {
            val wireBytes = result.toByteArray()
            val contentBytes = wireBytes.size - 2
            if (contentBytes > maximumBytes) {
                throw KLURLSessionProtocolException(
                    "HTTP line exceeded $maximumBytes bytes"
                )
            }
            return HTTPLine(
                String(wireBytes.copyOf(contentBytes), Charsets.UTF_8),
                wireBytes.size
            )
        }
        // Allows maximumBytes content bytes plus one pending CR. With maximumBytes 4, "abcd\r\n"
        // passes, while a fifth content byte, as in "abcde", throws at once.
        if (
            result.size() > maximumBytes + 1 ||
            (result.size() == maximumBytes + 1 && current != '\r'.code)
        ) {
            throw KLURLSessionProtocolException("HTTP line exceeded $maximumBytes bytes")
        }
        previous = current
    }
}

/**
 * Reads to end of stream. A read that would push the total past limit throws, but exactly limit
 * bytes are accepted; e.g. with limit 10 and 8 bytes held, a 3-byte read throws.
 */
internal fun readRequestBody(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    while (true) {
        val count = input.read(buffer)
        when {
            count < 0 -> break
            count == 0 -> Thread.yield()
            else -> {
                val remaining = limit - minOf(output.size(), limit)
                if (count > remaining) {
                    throw KLURLSessionRequestTooLargeException(limit.toLong())
                }
                output.write(buffer, 0, count)
            }
        }
    }
    return output.toByteArray()
}

internal fun transferChunkedBody(input: InputStream, output: ResponseBodyWriter) {
    var chunks = 0
    var trailerBytes = 0
    while (true) {
        val line = readHttpLineStrict(input, MAXIMUM_CHUNK_LINE_BYTES)
        // Chunk extensions after ';' are ignored and the size is parsed as hex, e.g. "1a;x=y"
        // gives 26. The parser accepts a leading sign, so the range check is what rejects
        // negatives.
        val sizeToken = line.value.substringBefore(';').trim()
        val size = sizeToken.toLongOrNull(16)
            ?: throw KLURLSessionProtocolException("Invalid HTTP chunk size")
        if (size !in 0..Int.MAX_VALUE.toLong()) {
            throw KLURLSessionProtocolException("HTTP chunk is too large")
        }
        // The zero-size chunk ends the data and is not counted against MAXIMUM_CHUNK_COUNT.
        if (size == 0L) {
            break
        }
        // At most MAXIMUM_CHUNK_COUNT non-empty chunks are read; the next one throws.
        if (chunks >= MAXIMUM_CHUNK_COUNT) {
            throw KLURLSessionProtocolException("Too many HTTP response chunks")
        }
        chunks += 1
        transferExactlyStrict(input, size.toInt(), output)
        // Each chunk's data must be followed directly by CRLF.
        if (!readExactlyStrict(input, 2).contentEquals(byteArrayOf('\r'.code.toByte(), '\n'.code.toByte()))) {
            throw KLURLSessionProtocolException("Invalid HTTP chunk terminator")
        }
    }
    // Trailer lines are read and discarded until the empty line. Their wire bytes, including the
    // final CRLF, share one MAXIMUM_RESPONSE_HEADER_BYTES budget.
    while (true) {
        val trailer = readHttpLineStrict(input, MAXIMUM_RESPONSE_HEADER_BYTES)
        val remaining = MAXIMUM_RESPONSE_HEADER_BYTES - minOf(trailerBytes, MAXIMUM_RESPONSE_HEADER_BYTES)
        if (trailer.wireBytes > remaining) {
            throw KLURLSessionProtocolException("HTTP response trailers exceeded their limit")
        }
        trailerBytes += trailer.wireBytes
        if (trailer.value.isEmpty()) {
            return
        }
    }
}

/**
 * Copies every byte up to end of stream into output, with no limit check of its own; zero-byte
 * reads are retried after a yield.
 */
internal fun transferToEnd(input: InputStream, output: ResponseBodyWriter) {
    val buffer = ByteArray(8_192)
    while (true) {
        val count = input.read(buffer)
        when {
            count < 0 -> return
            count == 0 -> Thread.yield()
            else -> output.write(buffer, 0, count)
        }
    }
}

/**
 * The names are lower-case, so any lookup in this set needs lower-cased input.
 */
internal val FIELDS_FORBIDDEN_IN_HTTP3 = setOf(
    "host",
    "connection",
    "keep-alive",
    "proxy-connection",
    "transfer-encoding",
    "upgrade",
    "http2-settings",
    "content-length"
)

/**
 * 2 on Android, 4 elsewhere; this is also the initial permit count of BODY_STREAM_ADMISSION.
 */
internal val MAXIMUM_BODY_STREAM_WORKERS = if (isAndroidRuntime()) 2 else 4

/**
 * A count equal to MAXIMUM_REQUEST_BODY_BYTES is allowed; only larger ones throw.
 */
internal fun enforceRequestBodyLimit(byteCount: Long) {
    if (byteCount > MAXIMUM_REQUEST_BODY_BYTES) {
        throw KLURLSessionRequestTooLargeException(MAXIMUM_REQUEST_BODY_BYTES.toLong())
    }
}

/**
 * A null limit disables the check, and an equal count passes; e.g. 100 with limit 100 passes,
 * while 101 throws.
 */
internal fun enforceResponseLimit(byteCount: Long, limit: Long?) {
    if (limit != null && byteCount > limit) {
        throw KLURLSessionResponseTooLargeException(limit)
    }
}

/**
 * Matches by substring in the lower-cased runtime and VM names from system properties; missing
 * properties count as empty.
 */
private fun isAndroidRuntime(): Boolean {
    val runtime = System.getProperty("java.runtime.name").orEmpty().lowercase(Locale.ROOT)
    val vm = System.getProperty("java.vm.name").orEmpty().lowercase(Locale.ROOT)
    return "android" in runtime || "dalvik" in vm || "art" in vm
}

/**
 * Returns 0..15 for hex digits in either case and -1 otherwise; encodesControlCharacter uses the
 * -1 to skip malformed escapes.
 */
private fun Char.hexValue(): Int = when (this) {
    in '0'..'9' -> code - '0'.code
    in 'a'..'f' -> code - 'a'.code + 10
    in 'A'..'F' -> code - 'A'.code + 10
    else -> -1
}

private const val HTTP3_BODY_HIGH_WATER = 256 * 1024

private const val HTTP3_HEAD_START_MILLIS = 300L

internal fun transferExactlyStrict(
    input: InputStream,
    byteCount: Int,
    output: ResponseBodyWriter
) {
    if (byteCount < 0) {
        throw KLURLSessionProtocolException("Negative HTTP body length")
    }
    // Asks output whether the full count fits before any byte is read or written.
    output.ensureCanAppend(byteCount.toLong())
    // The buffer holds at least one byte, so it is valid even for a zero count; in that case the
    // loop does not run.
    val buffer = ByteArray(minOf(8_192, byteCount.coerceAtLeast(1)))
    var remaining = byteCount
    while (remaining > 0) {
        val count = input.read(buffer, 0, minOf(buffer.size, remaining))
        when {
            count < 0 -> throw EOFException("Truncated HTTP body")
            count == 0 -> Thread.yield()
            else -> {
                output.write(buffer, 0, count)
                remaining -= count
            }
        }
    }
}

private const val KEPT_CONNECTION_ANSWER_MILLIS = 1_500L

private const val HTTP3_KEPT_CONNECTION_ANSWER_MILLIS = 1_500L

// Accepts any certificate chain without checking it.
internal val UNVERIFIED_TRUST_MANAGER = object : X509TrustManager {
    override fun checkClientTrusted(certificates: Array<X509Certificate>, authType: String) = Unit
    override fun checkServerTrusted(certificates: Array<X509Certificate>, authType: String) = Unit
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/**
 * Permits equal MAXIMUM_BODY_STREAM_WORKERS; the testing helper reports how many remain free.
 */
internal val BODY_STREAM_ADMISSION = Semaphore(
    MAXIMUM_BODY_STREAM_WORKERS
)

/**
 * The cached pool creates daemon threads as needed, so pending close work does not keep the JVM
 * alive.
 */
internal val BODY_STREAM_CLOSE_EXECUTOR = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "KLURLSession.BodyStream.Close").apply { isDaemon = true }
}

private val HTTP3_BODY_LOW_WATER = 64 * 1024

private val HTTP3_SHARED_BODY_LIMIT = 64 * 1024

/**
 * One daemon thread runs every scheduled timeout in turn, so a slow action delays the ones after
 * it.
 */
internal val TASK_TIMEOUT_SCHEDULER = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "KLURLSession.Timeout").apply { isDaemon = true }
}
