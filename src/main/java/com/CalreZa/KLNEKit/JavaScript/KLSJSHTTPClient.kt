package com.CalreZa.KLNEKit.JavaScript

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory

/**
 * `$httpClient` for one script run: each request runs on a worker within the time the run has
 * left, then [deliver] hands (callback id, error, response, body) back to the script; the
 * `finish` it passes marks the request settled.
 */
class KLSJSHTTPClient(
    private val remainingMillis: () -> Long,
    private val deliver: (String, String?, Map<String, Any?>?, Any?, () -> Unit) -> Unit,
) {
    private val pending = ConcurrentHashMap<String, Future<*>>()

    fun hasPendingRequests(): Boolean = pending.isNotEmpty()

    fun cancelAllPending() {
        pending.values.forEach { it.cancel(true) }
        pending.clear()
    }

    fun requestFromBridge(method: String, url: String, options: Map<String, Any?>?, callbackId: String): Boolean {
        val target = runCatching { URL(url) }.getOrNull() ?: return false
        if (target.protocol != "http" && target.protocol != "https") return false
        if (remainingMillis() <= 0 || pending.containsKey(callbackId)) return false
        pending[callbackId] = executor.submit { run(method, target, options, callbackId) }
        return true
    }

    private fun run(method: String, url: URL, options: Map<String, Any?>?, callbackId: String) {
        var error: String? = null
        var response: Map<String, Any?>? = null
        var body: Any? = null
        try {
            val timeout = remainingMillis().coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.instanceFollowRedirects = options?.get("auto-redirect") != false
            (options?.get("headers") as? Map<*, *>)?.forEach { (name, value) ->
                if (name != null && value != null) connection.setRequestProperty(name.toString(), value.toString())
            }
            val payload = options?.get("body")?.let { KLSJSBytes.bytesFromWire(it) ?: it.toString().toByteArray(Charsets.UTF_8) }
            if (payload != null && method != "GET" && method != "HEAD") {
                connection.doOutput = true
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            response = mapOf(
                "status" to status,
                "statusCode" to status,
                "headers" to connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(", ") },
            )
            body = if (options?.get("binary-mode") == true) KLSJSBytes.wireValue(bytes) else bytes.toString(Charsets.UTF_8)
            connection.disconnect()
        } catch (failure: Exception) {
            error = failure.message ?: failure.javaClass.simpleName
        }
        if (Thread.currentThread().isInterrupted) return
        deliver(callbackId, error, response, body) { pending.remove(callbackId) }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool(
            ThreadFactory { runnable -> Thread(runnable, "KL.JS.HTTPClient").apply { isDaemon = true } },
        )
    }
}
