/*
 * Builds the GET, packet POST and chunked POST requests sent for a KLXHTTPConfig. Every request
 * starts from one browser-like header set whose Referer carries random-length padding. Caller
 * headers, then per-request extras, override those defaults in that order. targetForConfig joins
 * the configured path, an optional session ID and sequence number, and the configured query.
 */
package com.CalreZa.KLNEKit.Network

import java.util.Locale
import java.util.UUID

internal object KLXHTTPRequestBuilder {
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    fun downstreamRequest(config: KLXHTTPConfig, sessionID: String): KLXHTTPRequest =
        KLXHTTPRequest(
            method = "GET",
            requestTarget = targetForConfig(config, sessionID, -1),
            headers = headersForConfig(config, null),
            body = null,
            usesChunkedBody = false
        )

    /**
     * A lowercase random UUID, appended directly after config.path in request targets.
     */
    fun generateSessionID(): String =
        UUID.randomUUID().toString().lowercase(Locale.ROOT)

    /**
     * The target is path, session ID, "/" and seq, e.g. path "/up/", session "ab" and seq 3 give
     * "/up/ab/3"; Content-Length is added as an extra header.
     */
    fun packetRequest(
        config: KLXHTTPConfig,
        sessionID: String,
        seq: Long,
        payload: ByteArray
    ): KLXHTTPRequest =
        KLXHTTPRequest(
            method = "POST",
            requestTarget = targetForConfig(config, sessionID, seq),
            headers = headersForConfig(
                config,
                mapOf("Content-Length" to payload.size.toString())
            ),
            body = payload,
            usesChunkedBody = false
        )

    /**
     * Carries no session ID, so its target is just the path and the query.
     */
    fun streamOneRequest(config: KLXHTTPConfig): KLXHTTPRequest =
        KLXHTTPRequest(
            method = "POST",
            requestTarget = targetForConfig(config, null, -1),
            headers = headersForConfig(
                config,
                mapOf(
                    "Transfer-Encoding" to "chunked",
                    "Content-Type" to "application/grpc"
                )
            ),
            body = null,
            usesChunkedBody = true
        )

    fun streamUpRequest(
        config: KLXHTTPConfig,
        sessionID: String,
        usesHTTP2: Boolean = false
    ): KLXHTTPRequest {
        val request = KLXHTTPRequest(
            method = "POST",
            requestTarget = targetForConfig(config, sessionID, -1),
            headers = headersForConfig(
                config,
                mapOf(
                    "Transfer-Encoding" to "chunked",
                    "Content-Type" to "application/grpc"
                )
            ),
            body = null,
            usesChunkedBody = true
        )
        // Matched case-insensitively, since caller headers keep their own casing.
        val userReferer = config.headers.keys.any { it.equals("Referer", ignoreCase = true) }

        // Without a caller-supplied Referer, the padding moves from the Referer header into the
        // request target as an x_padding query parameter.
        if (usesHTTP2 && !userReferer) {
            request.headers = request.headers.filterKeys { !it.equals("Referer", ignoreCase = true) }
            // Uses "&" when the target already carries config.query.
            val separator = if (request.requestTarget.contains('?')) "&" else "?"
            request.requestTarget =
                request.requestTarget + separator + "x_padding=" + paddingOfLength(paddingLength(config))
        }
        return request
    }

    /**
     * Frames bytes as one chunk of chunked transfer coding: hex size, CRLF, data, CRLF, e.g. 26
     * bytes get a "1a\r\n" header. Null or empty input yields the terminating zero-size chunk
     * instead of a data chunk.
     */
    fun chunkedBodyFragment(bytes: ByteArray?): ByteArray {
        if (bytes == null || bytes.size == 0) return "0\r\n\r\n".toByteArray(Charsets.UTF_8)
        val header = String.format("%x\r\n", bytes.size).toByteArray(Charsets.UTF_8)
        val footer = "\r\n".toByteArray(Charsets.UTF_8)
        return header + bytes + footer
    }

    private fun headersForConfig(config: KLXHTTPConfig, extra: Map<String, String>?): Map<String, String> {
        // Later puts replace earlier ones with the same key, so config.headers overrides the
        // defaults and extra overrides both.
        val result = linkedMapOf<String, String>()
        result["User-Agent"] = USER_AGENT
        result["Accept"] = "*/*"
        result["Accept-Language"] = "en-US,en;q=0.9"
        result["Host"] = config.host
        result["Referer"] = refererForConfig(config)
        config.headers.forEach { (key, value) ->
            result[key] = value
        }
        extra?.forEach { (key, value) ->
            result[key] = value
        }
        return result
    }

    /**
     * seq is appended only with a non-empty session ID and seq >= 0; callers pass -1 for no
     * sequence. Path and ID are joined with no separator added.
     */
    private fun targetForConfig(config: KLXHTTPConfig, sessionID: String?, seq: Long): String {
        val builder = StringBuilder(config.path)
        val id = sessionID
        if (!id.isNullOrEmpty()) {
            builder.append(id)
            if (seq >= 0) {
                builder.append("/").append(seq)
            }
        }
        if (config.query.isNotEmpty()) {
            builder.append("?").append(config.query)
        }
        return builder.toString()
    }

    /**
     * The padding length is drawn again on each call, so each request gets a fresh random length.
     */
    private fun refererForConfig(config: KLXHTTPConfig): String {
        val scheme = if (config.useTLS) "https" else "http"
        val paddingLength = paddingLength(config)
        return "$scheme://${config.host}${config.path}?x_padding=" +
            paddingOfLength(paddingLength)
    }

    /**
     * Picks a uniform length from paddingMinBytes to paddingMaxBytes inclusive, e.g. min 100 and
     * max 1000 give 100 plus 0..900. If max is not above min, the length is always min.
     */
    private fun paddingLength(config: KLXHTTPConfig): Int {
        val span = if (config.paddingMaxBytes >= config.paddingMinBytes) {
            config.paddingMaxBytes - config.paddingMinBytes
        } else {
            0
        }
        var length = config.paddingMinBytes
        if (span > 0) {
            length += (0..span).random()
        }
        return length
    }

    fun paddingOfLength(length: Int): String =
        "X".repeat(length)
}
