package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Network.KLHTTPHeader

/** The `$response` a script sees: status, headers and body. */
class KLSJSResponseWrapper(
    val status: Int,
    val headerFields: Map<String, String>?,
    val body: ByteArray?,
) {
    fun toJSON(): String {
        val map = linkedMapOf<String, Any?>("status" to status, "headers" to headerFields)
        body?.let {
            map["body"] = it.toString(Charsets.UTF_8)
            map["bodyBytes"] = KLSJSBytes.wireValue(it)
        }
        return KLSJSJSON.gson.toJson(map)
    }

    companion object {
        fun fromHeader(header: KLHTTPHeader, body: ByteArray?, fullHeaderMode: Boolean): KLSJSResponseWrapper {
            val headers = if (fullHeaderMode) {
                header.allHeaders().mapValues { it.value.joinToString(", ") }
            } else {
                header.headerFields().toMap()
            }
            return KLSJSResponseWrapper(header.code ?: 0, headers, body)
        }
    }
}
