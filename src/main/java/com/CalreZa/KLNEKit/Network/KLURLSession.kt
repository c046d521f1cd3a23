package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Network.HTTP3.KLURLSessionHTTP3Pool
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.security.KeyStore
import java.util.Locale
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
        // Zero is accepted; only negative limits are rejected, before any task is created.
        require(maximumResponseSize == null || maximumResponseSize >= 0L) { "maximumResponseSize must be non-negative" }
        return KLURLSessionDataTask(request, timeout, maximumResponseSize, null, completion)
    }

    fun dataTaskWithURL(
        url: URL,
        timeout: Double = 30.0,
        maximumResponseSize: Long? = null,
        completion: (KLURLSessionResult) -> Unit,
    ): KLURLSessionDataTask {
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
        // Resolved once, so the file written to and the file handed to completion are the same
        // path even if the working directory later changes.
        val absoluteFile = destination.absoluteFile
        // Completion gets the file only when result.error is null; any error reports a null file.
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
        // Schemes other than http and https get 0 as their default port.
        val defaultPort = when (url.protocol.lowercase(Locale.ROOT)) {
            "http" -> 80
            "https" -> 443
            else -> 0
        }
        val port = if (url.port != -1) url.port else defaultPort
        return KLNetworkUtils.authorityForHost(url.host ?: "", port, defaultPort)
    }

    /** 请求头名须为 HTTP token，取值不得含 CR、LF 或 NUL。 */
    fun requestHeaderIsSendable(name: String, value: String): Boolean {
        // A CR or LF in a value would split it into extra header lines.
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
        for (c in target) {
            // Rejects space, control characters, DEL and everything above it, so non-ASCII text
            // must already be percent-encoded.
            if (c <= ' ' || c >= '\u007f') return null
        }
        if (encodesControlCharacter(url.path ?: "")) return null
        return target
    }
}
