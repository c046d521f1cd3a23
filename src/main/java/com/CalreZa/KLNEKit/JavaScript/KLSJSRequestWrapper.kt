package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLHTTPHeader

/** The `$request` a script sees: URL, method, headers, body, and the connection facts around them. */
class KLSJSRequestWrapper(
    val url: String,
    val method: String,
    val headerFields: Map<String, String>?,
    val body: ByteArray?,
    val hostname: String?,
    private val extra: Map<String, Any?> = emptyMap(),
) {
    fun toJSON(): String {
        val map = linkedMapOf<String, Any?>("url" to url, "method" to method, "hostname" to hostname)
        headerFields?.let { map["headers"] = it }
        body?.let {
            map["body"] = it.toString(Charsets.UTF_8)
            map["bodyBytes"] = KLSJSBytes.wireValue(it)
        }
        map.putAll(extra)
        return KLSJSJSON.gson.toJson(map)
    }

    companion object {
        fun fromHeader(
            header: KLHTTPHeader,
            session: KLConnectSession,
            bodyData: ByteArray?,
            enableSOCKS: Boolean,
            fullHeaderMode: Boolean,
        ): KLSJSRequestWrapper {
            // fullHeaderMode hands every header line on; otherwise a repeated name keeps its last value.
            val headers = if (fullHeaderMode) {
                header.allHeaders().mapValues { it.value.joinToString(", ") }
            } else {
                header.headerFields().toMap()
            }
            return KLSJSRequestWrapper(
                url = header.absoluteURL() ?: header.path.orEmpty(),
                method = header.method ?: "GET",
                headerFields = headers,
                body = bodyData,
                hostname = header.host ?: session.host,
                extra = mapOf("id" to session.hashCode().toString(), "socks" to enableSOCKS),
            )
        }

        fun forRule(
            host: String,
            port: Int,
            processPath: String?,
            processName: String?,
            sourceIP: String?,
            inboundPort: Int,
            destinationIP: String?,
            sourcePort: Int,
            protocol: String?,
        ): KLSJSRequestWrapper = KLSJSRequestWrapper(
            url = "", method = "", headerFields = null, body = null, hostname = host,
            extra = mapOf(
                "port" to port, "processPath" to processPath, "processName" to processName,
                "sourceIP" to sourceIP, "sourcePort" to sourcePort, "inboundPort" to inboundPort,
                "destinationIP" to destinationIP, "protocol" to protocol,
            ),
        )

        fun forDNS(domain: String): KLSJSRequestWrapper =
            KLSJSRequestWrapper(url = "", method = "", headerFields = null, body = null, hostname = domain)
    }
}
