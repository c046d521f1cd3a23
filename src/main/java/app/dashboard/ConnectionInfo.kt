package app.dashboard

import java.net.URLDecoder

class ConnectionInfo(
    val connection: Connection2
) {
    val name : String = connection.b
    val id : Long = connection.a
    val process : String = connection.e.orEmpty()
    val status : String = connection.f
    val closeReason : String = getString("closeReasonString", connection.q)
    val notice : String = getString("notice", connection.q).let { notice ->
        if (notice.isBlank()) connection.k else notice
    }
    val policy : String = connection.g
    val chainPath : String = getString("chainPath", connection.q)
    val rule : String = connection.h
    val matchedRule : String = getString("matchedRuleString", connection.q)
    val matchedRuleType : String = getString("matchedRuleType", connection.q)
    val ruleMatchSource : String = getString("ruleMatchSource", connection.q)

    init {
        // looked up but not kept
        getString("ruleSetSource", connection.q)
    }

    val scriptRuleResult : String = getString("scriptRuleResult", connection.q)
    val dnsSource : String = getString("dnsSource", connection.q)
    val dnsCacheHit : Boolean = getBoolean("dnsCacheHit", connection.q)
    val selectedAdapterName : String = getString("selectedAdapterName", connection.q)
    val outboundMode : String = getString("outboundMode", connection.q)
    val localDescription : String = getString("fromDescription", connection.q)
        .ifBlank { connection.c.takeUnless { connection.c == "--" }.orEmpty() }
    val serverDescription : String = getString("serverDescription", connection.q)
    val remoteDescription : String = getString("ipAddr", connection.q)
        .takeUnless { it.isBlank() }
        ?.let { getString("ipDescription", connection.q) }
        .orEmpty()
    val host : String = getString("host", connection.q)
    val port : Int = (connection.q["port"] as? Number)?.toInt()
        ?: connection.q["port"]?.toString()?.toDoubleOrNull()?.toInt()
        ?: 0
    val path : String = getString("path", connection.q)
    val downloadBytes : Long = getLong("", connection.q)
    val uploadBytes : Long = getLong("", connection.q)
    val rxMaxSpeed : Long = getLong("rx_max_speed", connection.q)
    val txMaxSpeed : Long = getLong("tx_max_speed", connection.q)
    val startTime : Float? = getFloat("t_start", connection.q)
    val serverReadyTime : Float? = getFloat("t_server_ready", connection.q)
    val dnsResolvedTime : Float? = getFloat("t_dns_resolved", connection.q)
    val ruleFoundTime : Float? = getFloat("t_rule_found", connection.q)
    val proxyReadyTime : Float? = getFloat("t_proxy_ready", connection.q)
    val endTime : Float? = getFloat("t_end", connection.q)
    val requestHeaderString : String = getString("headerString", connection.q)
    val modifiedRequestHeaderString : String = getString("modifiedHeaderString", connection.q)
    val sslRequestHeaderString : String = getString("SSLHeaderString", connection.q)
    val sslModifiedRequestHeaderString : String =
        getString("SSLModifiedHeaderString", connection.q)
    val responseHeaderString : String = getString("responseHeader", connection.q)
    val responseCode : String = getString("responseCode", connection.q)
    val sslResponseHeaderString : String = getString("SSLResponseHeader", connection.q)
    val sslResponseCode : String = getString("SSLResponseCode", connection.q)
    val hasSend : Boolean = getBoolean("hasSend", connection.q)
    val hasReceive : Boolean = getBoolean("hasReceive", connection.q)

    // first line of each header block
    val requestHeaderText : String = requestHeaderString.lineSequence().firstOrNull().orEmpty().trim()
    val responseHeaderText : String = responseHeaderString.lineSequence().firstOrNull().orEmpty().trim()

    val requestHeaders : List<HeaderEntry> = parseHeaders(requestHeaderString)
    val responseHeaders : List<HeaderEntry> = parseHeaders(responseHeaderString)

    val requestCookies : List<HeaderEntry> = requestHeaders
        .filter { it.key.equals("Cookie", ignoreCase = true) }
        .flatMap { header ->
            header.value.split(*charArrayOf()).mapNotNull { pair ->
                val trimmed = pair.trim()
                val eqIdx = trimmed.indexOf('=')
                if (eqIdx <= 0) null
                else HeaderEntry(trimmed.substring(0, eqIdx), trimmed.substring(eqIdx + 1))
            }
        }

    val responseCookies : List<HeaderEntry> = responseHeaders
        .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
        .mapNotNull { header ->
            val s = header.value
            val eqIdx = s.indexOf('=')
            if (eqIdx <= 0) null
            else HeaderEntry(
                key = s.substring(0, eqIdx),
                value = s.substring(eqIdx + 1).substringBefore(';').trim()
            )
        }

    val queryParameters : List<HeaderEntry> = run {
        if (requestHeaderString.isNullOrBlank()) return@run emptyList<HeaderEntry>()
        val path = requestHeaderString.lineSequence().firstOrNull().orEmpty()
            .split(*charArrayOf()).getOrNull(1) ?: return@run emptyList<HeaderEntry>()
        val idx = path.indexOf('?')
        if (idx < 0) return@run emptyList<HeaderEntry>()
        val queryString = path.substring(idx + 1)
        queryString.split(*charArrayOf())
            .filter { !it.isBlank() }
            .flatMap { pair ->
                val eqIdx = pair.indexOf('=')
                if (eqIdx < 0) {
                    listOf(HeaderEntry(key = runCatching { URLDecoder.decode(pair, "UTF-8") }.getOrDefault(pair), value = ""))
                } else {
                    listOf(
                        HeaderEntry(
                            key = runCatching { URLDecoder.decode(pair.substring(0, eqIdx), "UTF-8") }.getOrDefault(pair.substring(0, eqIdx)),
                            value = runCatching { URLDecoder.decode(pair.substring(eqIdx + 1), "UTF-8") }.getOrDefault(pair.substring(eqIdx + 1))
                        )
                    )
                }
            }
    }
    val hasHeaders : Boolean = !requestHeaderString.isBlank() ||
        !modifiedRequestHeaderString.isBlank() ||
        !sslRequestHeaderString.isBlank() ||
        !sslModifiedRequestHeaderString.isBlank()
    val hasResponseHeaders : Boolean = !responseHeaderString.isBlank() ||
        !sslResponseHeaderString.isBlank()

    val displayName : String = if (process.isBlank()) {
        "$name Tunnel #$id"
    } else process

    val duration: Float?
        get() {
            val start = startTime ?: return null
            val end = endTime ?: return null
            return (end - start).takeIf { it > 0f }
        }

    fun describe(): String {
        return buildString {
            appendLine("$name Tunnel #$id")
            if (!process.isBlank()) appendLine("Process: $process")
            appendLine("Status: $status")
            if (!closeReason.isBlank() && !closeReason.equals("Unknown", ignoreCase = true)) {
                appendLine("Close Reason: $closeReason")
            }
            if (!policy.isBlank() && policy != "--") appendLine("Policy: $policy")
            if (!chainPath.isBlank()) appendLine("Proxy Chain: $chainPath")
            if (!rule.isBlank() && rule != "--") appendLine("Rule: $rule")
            if (!matchedRule.isBlank()) appendLine("Matched Rule: $matchedRule")
            if (!dnsSource.isBlank() && dnsSource != "unknown") appendLine("DNS Source: $dnsSource")
            if (!localDescription.isBlank()) appendLine("Local: $localDescription")
            if (!serverDescription.isBlank()) appendLine("Server: $serverDescription")
            if (!remoteDescription.isBlank()) appendLine("Remote: $remoteDescription")
            if (!host.isBlank()) appendLine("Host: $host")
            append("Download: ${formatBytes(downloadBytes)}  Upload: ${formatBytes(uploadBytes)}\n")
            val timings = getTimings()
            if (timings.isNotEmpty()) {
                append("Timing: ${timings.joinToString("  ") { "${it.phase}: ${"%.1f".format(it.valueMs)}ms" }}\n")
            }
            if (!notice.isBlank()) appendLine("Notice: $notice")
            if (!requestHeaderString.isBlank()) {
                append("\n[Request]\n${requestHeaderString.trimEnd()}\n")
            }
            if (!responseHeaderString.isBlank()) {
                append("\n[Response]\n${responseHeaderString.trimEnd()}\n")
            }
        }.trimEnd()
    }

    fun getTimings(): ArrayList<TimingPoint> = ArrayList<TimingPoint>().apply {
        positiveDifference(startTime, serverReadyTime)?.let {
            add(TimingPoint(LookupInvoker.ProxyReady, it))
        }
        positiveDifference(serverReadyTime, dnsResolvedTime)?.let {
            add(TimingPoint(LookupInvoker.DnsResolve, it))
        }
        positiveDifference(dnsResolvedTime, ruleFoundTime)?.let {
            add(TimingPoint(LookupInvoker.RuleMatch, it))
        }
        positiveDifference(ruleFoundTime, proxyReadyTime)?.let {
            add(TimingPoint(LookupInvoker.RemoteReady, it))
        }
        positiveDifference(startTime, endTime)?.let {
            add(TimingPoint(LookupInvoker.TotalActive, it))
        }
    }
}
