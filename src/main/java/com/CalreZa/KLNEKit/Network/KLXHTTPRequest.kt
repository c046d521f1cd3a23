/*
 * Holds one HTTP request and writes it out as HTTP/1.1 bytes: the request line, Host first, the
 * other headers in case-insensitive name order, a blank line, then the body when it has bytes.
 */
package com.CalreZa.KLNEKit.Network

class KLXHTTPRequest(
    var method: String,
    var requestTarget: String,
    var headers: Map<String, String>,
    var body: ByteArray?,
    var usesChunkedBody: Boolean
) {
    var keepsContentLengthOnHTTP2 = false

    fun serializedHTTP1Request(): ByteArray {
        val builder = StringBuilder()
        builder.append("$method $requestTarget HTTP/1.1\r\n")
        val host = headers["Host"].orEmpty()
        if (host.isNotEmpty()) {
            builder.append("Host: $host\r\n")
        }
        // Sorting makes the header order independent of the map's iteration order.
        headers.keys.sortedWith(String.CASE_INSENSITIVE_ORDER).forEach { key ->
            if (!key.equals("Host", ignoreCase = true)) {
                builder.append("$key: ${headers[key]}\r\n")
            }
        }
        builder.append("\r\n")
        val header = builder.toString().toByteArray(Charsets.UTF_8)
        val body = body
        // A null or empty body yields the header bytes alone.
        return if (body == null || body.size == 0) {
            header
        } else {
            header + body
        }
    }
}
