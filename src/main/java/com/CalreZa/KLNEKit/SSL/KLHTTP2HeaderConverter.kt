package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPPipeline
import java.util.Locale

/**
 * Turns an HTTP/2 head (pseudo-headers and fields) into an HTTP/1.1 [KLHTTPHeader], so the
 * HTTP/1 rewrite and dump code can work on it, and back.
 */
object KLHTTP2HeaderConverter {
    /** An HTTP/2 head: `:method`/`:scheme`/`:authority`/`:path` or `:status`, then lower-case fields. */
    class HTTP2Head(
        val pseudoHeaders: List<Pair<String, String>>,
        val headerFields: List<Pair<String, String>>,
    )

    /** Fields that belong to one HTTP/1.1 connection and have no place in HTTP/2. */
    private val CONNECTION_FIELDS = setOf("connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade", "host")

    /** Null when a request lacks `:method` or a response lacks a numeric `:status`. */
    fun http1Header(
        pseudoHeaders: List<Pair<String, String>>,
        headerFields: List<Pair<String, String>>,
        response: Boolean,
    ): KLHTTPHeader? {
        fun pseudo(name: String) = pseudoHeaders.firstOrNull { it.first == name }?.second
        val text = StringBuilder()
        if (response) {
            val status = pseudo(":status")?.toIntOrNull() ?: return null
            text.append("HTTP/1.1 ").append(status).append(' ').append(KLHTTPPipeline.reasonPhrase(status)).append("\r\n")
        } else {
            val method = pseudo(":method") ?: return null
            val authority = pseudo(":authority")
            // CONNECT names only the authority; other requests name the path.
            val target = if (method.equals("CONNECT", ignoreCase = true)) authority ?: return null else pseudo(":path") ?: "/"
            text.append(method).append(' ').append(target).append(" HTTP/1.1\r\n")
            if (authority != null && headerFields.none { it.first.equals("host", ignoreCase = true) }) {
                text.append("Host: ").append(authority).append("\r\n")
            }
        }
        for ((name, value) in headerFields) {
            text.append(name).append(": ").append(value).append("\r\n")
        }
        text.append("\r\n")
        return KLHTTPHeader(text.toString(), response)
    }

    /** The HTTP/2 head for [header]; Host becomes `:authority` and connection fields are dropped. */
    fun convertHTTP1Header(header: KLHTTPHeader): HTTP2Head {
        val pseudo = ArrayList<Pair<String, String>>()
        if (header.isResponse) {
            pseudo.add(":status" to (header.code ?: 200).toString())
        } else {
            val method = header.method ?: "GET"
            val authority = header.headerFor("Host") ?: header.host?.let { host ->
                header.port?.let { "$host:$it" } ?: host
            }
            pseudo.add(":method" to method)
            if (!method.equals("CONNECT", ignoreCase = true)) {
                pseudo.add(":scheme" to "https")
                authority?.let { pseudo.add(":authority" to it) }
                pseudo.add(":path" to (header.path?.takeIf { it.startsWith("/") || it == "*" } ?: "/"))
            } else {
                authority?.let { pseudo.add(":authority" to it) }
            }
        }
        val fields = header.headerFields()
            .map { (name, value) -> name.lowercase(Locale.ROOT) to value }
            .filter { (name, value) ->
                name !in CONNECTION_FIELDS && !(name == "te" && !value.equals("trailers", ignoreCase = true))
            }
        return HTTP2Head(pseudo, fields)
    }
}
