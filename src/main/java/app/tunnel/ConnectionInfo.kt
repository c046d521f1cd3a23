/*
 * Flattens one tunnel connection record and its details map into display-ready properties, taking
 * each value from the map by key and, for a few fields, falling back to the connection object
 * itself. Every property is computed once, in declaration order, when the object is built.
 * Properties that read others, such as the timing block reading tEnd and dnsSource or the merged
 * request and response texts reading the header fields, must stay below them. Raw timestamps are
 * turned into stage durations, which timingEvents filters and orders. buildReport then joins the
 * non-empty fields, timings and header texts into one plain-text summary.
 */
package app.tunnel

import app.util2.FlowResolver
import java.net.URLDecoder

/**
 * Parsed details of a single tunnel connection.
 */
class ConnectionInfo(val connection: ReassemblyTimeoutCallback) {
    /**
     * Details map passed to every RecordFormat reader below; each property looks up its own key in
     * it.
     */
    private val t = connection.details

    val proxyName: String = connection.proxyName
    val tunnelId: Long = connection.id
    val process: String = connection.processName ?: ""

    /**
     * A blank detail value falls back to the connection's own bundleId, and to an empty string
     * when that is null.
     */
    val bundleId: String = RecordFormat.readString("bundleIdentifier", t)
        .ifBlank { connection.bundleId ?: "" }
    val status: String? = connection.status
    val closeReason: String = RecordFormat.readString("closeReasonString", t)
    val notice: String = RecordFormat.readString("notice", t)
        .ifBlank { connection.notice }
    val policy: String = connection.policy

    val proxyChain: String = RecordFormat.readString("chainPath", t)
    val rule: String = connection.rule
    val matchedRule: String = RecordFormat.readString("matchedRuleString", t)
    val matchedRuleType: String = RecordFormat.readString("matchedRuleType", t)
    val ruleMatchSource: String = RecordFormat.readString("ruleMatchSource", t)

    init {
        RecordFormat.readString("ruleSetSource", t)
    }

    val scriptRuleResult: String = RecordFormat.readString("scriptRuleResult", t)
    val dnsSource: String = RecordFormat.readString("dnsSource", t)
    val dnsCacheHit: Boolean = RecordFormat.readBoolean("dnsCacheHit", t)
    val selectedAdapterName: String = RecordFormat.readString("selectedAdapterName", t)
    val outboundMode: String = RecordFormat.readString("outboundMode", t)

    /**
     * The connection's "--" placeholder counts as no address, so the result is blank rather than
     * "--".
     */
    val localDescription: String = RecordFormat.readString("fromDescription", t)
        .ifBlank { connection.localAddress.takeIf { it != "--" } ?: "" }
    val serverDescription: String = RecordFormat.readString("serverDescription", t)
    /**
     * The description is kept only when an ipAddr entry is present, so a stale description without
     * an address shows nothing.
     */
    val ipDescription: String =
        if (RecordFormat.readString("ipAddr", t).isNotBlank()) RecordFormat.readString("ipDescription", t)
        else ""
    val host: String = RecordFormat.readString("host", t)
    /**
     * Accepts either a number or a numeric string, so "443.0" becomes 443; a missing or unparsable
     * value gives 0.
     */
    val port: Int = (t["port"] as? Number)?.toInt() ?: (t["port"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0)
    val path: String = RecordFormat.readString("path", t)

    val rxBytes: Long = RecordFormat.readLong("rx", t)
    val txBytes: Long = RecordFormat.readLong("tx", t)
    val rxMaxSpeed: Long = RecordFormat.readLong("rx_max_speed", t)
    val txMaxSpeed: Long = RecordFormat.readLong("tx_max_speed", t)

    val tStart: Float? = RecordFormat.readFloat("t_start", t)
    val tEnd: Float? = RecordFormat.readFloat("t_end", t)
    /**
     * Turns raw timestamps into stage durations. For example, with serverReady 10, DNS 30, rule 45
     * and proxy ready 80, the first branch applies: DNS spans 10 to 30, rule matching spans 30 to
     * 45, and the remote stage spans 45 to 80.
     */
    val timings: TimingSummary = run {
        val serverReady = RecordFormat.readFloat("t_server_ready", t)
        var tDns = RecordFormat.readFloat("t_dns_resolved", t)
        var tRule = RecordFormat.readFloat("t_rule_found", t)
        val proxyReady = RecordFormat.readFloat("t_proxy_ready", t)
        val end = tEnd
        // When the DNS source is one of the untimed kinds, the DNS duration is dropped below and
        // the summary is told DNS was not timed.
        val removeDns = dnsSource in TimingSummary.untimedDnsSources
        // End of the DNS / rule stage, from which the remote stage is measured
        var dnsOut: Float? = null
        // True when rule matching is treated as happening before the DNS lookup, so the two stages
        // are listed in that order.
        var reorderDnsRule: Boolean
        // Duration of the DNS lookup
        var dnsRule: Float
        // Duration of the rule match
        var ruleDns: Float

        // A zero or negative timestamp means the step was not recorded and is treated the same as
        // a missing one.
        if (tDns != null && tDns!! > 0f) {} else tDns = null
        if (tRule != null && tRule!! > 0f) {} else tRule = null

        // DNS finished no later than the rule match: DNS is measured from serverReady, the rule
        // from the DNS end, and the remote stage from the rule time.
        if (tDns != null && tRule != null && tDns!! <= tRule!!) {
            dnsOut = tRule
            reorderDnsRule = false
            dnsRule = FlowResolver.spanOf(serverReady, tDns)
            ruleDns = FlowResolver.spanOf(tDns, tRule)
        } else if (tDns != null && tRule != null) {
            dnsOut = tDns
            reorderDnsRule = true
            dnsRule = FlowResolver.spanOf(tRule, tDns)
            ruleDns = FlowResolver.spanOf(serverReady, tRule)
        } else if (tRule != null) {
            dnsOut = tRule
            reorderDnsRule = true
            dnsRule = -1f
            ruleDns = FlowResolver.spanOf(serverReady, tRule)
        } else if (tDns != null) {
            dnsOut = null
            reorderDnsRule = false
            dnsRule = FlowResolver.spanOf(serverReady, tDns)
            ruleDns = -1f
        } else {
            dnsOut = null
            reorderDnsRule = false
            dnsRule = -1f
            ruleDns = -1f
        }
        // Applied after the branches so that it overrides any DNS duration computed above.
        if (removeDns) dnsRule = -1f

        // Arguments are positional, so swapping any two durations would put the wrong value on the
        // wrong stage.
        TimingSummary(
            FlowResolver.spanOf(tStart, serverReady),
            dnsRule,
            ruleDns,
            FlowResolver.spanOf(dnsOut, proxyReady),
            FlowResolver.spanOf(tStart, end),
            reorderDnsRule,
            !removeDns
        )
    }

    val requestHeader: String = RecordFormat.readString("headerString", t)
    val modifiedRequestHeader: String = RecordFormat.readString("modifiedHeaderString", t)
    val sslRequestHeader: String = RecordFormat.readString("SSLHeaderString", t)
    val sslModifiedRequestHeader: String = RecordFormat.readString("SSLModifiedHeaderString", t)
    val responseHeader: String = RecordFormat.readString("responseHeader", t)
    val responseCode: String = RecordFormat.readString("responseCode", t)
    val sslResponseHeader: String = RecordFormat.readString("SSLResponseHeader", t)
    val sslResponseCode: String = RecordFormat.readString("SSLResponseCode", t)
    val hasSend: Boolean = RecordFormat.readBoolean("hasSend", t)
    val hasReceive: Boolean = RecordFormat.readBoolean("hasReceive", t)
    /**
     * The plain header is preferred, and the SSL copy is used only when the plain one is blank;
     * the response fields below follow the same rule.
     */
    val request: String =
        if (requestHeader.isBlank()) sslRequestHeader else requestHeader
    val response: String =
        if (responseHeader.isBlank()) sslResponseHeader else responseHeader
    val responseStatus: String =
        if (responseCode.isBlank()) sslResponseCode else responseCode

    /**
     * The first line of each header block is the request line or the status line.
     */
    val requestText: String = request.lineSequence().firstOrNull().orEmpty().trim()
    val responseText: String = response.lineSequence().firstOrNull().orEmpty().trim()
    val requestHeaders = RecordFormat.parseHeaders(request)
    val responseHeaders = RecordFormat.parseHeaders(response)
    /**
     * Each Cookie header is split on ';'. Pieces with no '=' or with an empty name are skipped, so
     * "a=1; b=2; x" yields a=1 and b=2.
     */
    val requestCookies = requestHeaders
        .filter { it.name.equals("Cookie", ignoreCase = true) }
        .flatMap { entry -> entry.value.split(';').mapNotNull { part ->
            val s = part.trim().toString()
            val idx = s.indexOf('=')
            if (idx <= 0) null else HeaderEntry(s.substring(0, idx), s.substring(idx + 1).trim().toString())
        } }
    /**
     * One cookie per Set-Cookie header, with attributes after the first ';' dropped, so "sid=abc;
     * Path=/" yields sid=abc.
     */
    val responseCookies = responseHeaders
        .filter { it.name.equals("Set-Cookie", ignoreCase = true) }
        .mapNotNull { entry ->
            val part = entry.value
            val idx = part.indexOf('=')
            if (idx <= 0) null
            else {
                val key = part.substring(0, idx)
                val value = part.substring(idx + 1).let { v ->
                    val semi = v.indexOf(';')
                    if (semi >= 0) v.substring(0, semi) else v
                }.trim().toString()
                HeaderEntry(key, value)
            }
        }
    /**
     * Query pairs come from the second space-separated token of the request line. For example,
     * "GET /p?x=1&y HTTP/1.1" gives x=1 and y with an empty value. A target with no '?' gives one
     * blank piece, which the filter removes.
     */
    val queryParams: List<HeaderEntry> =
        request.takeIf { it.isNotBlank() }?.let { req ->
            req.lineSequence().firstOrNull().orEmpty()
                .split(' ')
                .drop(1)
                .firstOrNull()
                ?.substringAfter('?', "")
                ?.split('&')
                ?.filter { it.isNotBlank() }
                ?.map { pair ->
                    val eq = pair.indexOf('=')
                    if (eq >= 0) HeaderEntry(
                        pair.substring(0, eq).urlDecodeOrSelf(),
                        pair.substring(eq + 1).urlDecodeOrSelf()
                    ) else HeaderEntry(pair.urlDecodeOrSelf(), "")
                }
        } ?: emptyList()
    /**
     * Unlike request, this also counts the modified header variants.
     */
    val hasHeaders: Boolean = requestHeader.isNotBlank() || modifiedRequestHeader.isNotBlank() ||
        sslRequestHeader.isNotBlank() || sslModifiedRequestHeader.isNotBlank()
    val hasResponseHeaders: Boolean = responseHeader.isNotBlank() || sslResponseHeader.isNotBlank()

    val displayName: String = if (process.isNotBlank()) process else "$proxyName Tunnel #$tunnelId"

    /**
     * Malformed escapes, such as a stray '%', return the text unchanged instead of failing the
     * whole parse.
     */
    private fun String.urlDecodeOrSelf(): String =
        try { URLDecoder.decode(this, "UTF-8") } catch (e: Throwable) { this }

    /**
     * Recomputed on each read, and null unless both timestamps exist and the end is after the
     * start.
     */
    val duration: Float?
        get() {
            val s = tStart ?: return null
            val e = tEnd ?: return null
            return (e - s).takeIf { it > 0f }
        }

    /**
     * Optional lines are skipped when blank or set to a placeholder ("Unknown", "--", "unknown").
     * Status is always printed, even when null. The final trimEnd removes the trailing newline.
     */
    fun buildReport(): String {
        val sb = StringBuilder()
        sb.appendLine("$proxyName Tunnel #$tunnelId")

        if (process.isNotBlank()) sb.appendLine("Process: $process")
        sb.appendLine("Status: $status")
        if (closeReason.isNotBlank() && !closeReason.equals("Unknown", ignoreCase = true)) sb.appendLine("Close Reason: $closeReason")
        if (policy.isNotBlank() && policy != "--") sb.appendLine("Policy: $policy")
        if (proxyChain.isNotBlank()) sb.appendLine("Proxy Chain: $proxyChain")
        if (rule.isNotBlank() && rule != "--") sb.appendLine("Rule: $rule")
        if (matchedRule.isNotBlank()) sb.appendLine("Matched Rule: $matchedRule")
        if (dnsSource.isNotBlank() && dnsSource != "unknown") sb.appendLine("DNS Source: $dnsSource")
        if (localDescription.isNotBlank()) sb.appendLine("Local: $localDescription")
        if (serverDescription.isNotBlank()) sb.appendLine("Server: $serverDescription")
        if (ipDescription.isNotBlank()) sb.appendLine("Remote: $ipDescription")
        if (host.isNotBlank()) sb.appendLine("Host: $host")
        sb.appendLine("Download: ${RecordFormat.formatBytes(rxBytes)}  Upload: ${RecordFormat.formatBytes(txBytes)}")
        val timing = timingEvents()
        if (timing.isNotEmpty()) {
            // Segments share one line, separated by two spaces, in the order timingEvents returns
            // them.
            sb.appendLine("Timing: ${timing.joinToString("  ") { "${it.kind.displayLabel}:${it.milliseconds}ms" }}")
        }
        if (notice.isNotBlank()) sb.appendLine("Notice: $notice")

        if (request.isNotBlank()) {
            sb.appendLine()
            sb.appendLine("[Request]")
            sb.appendLine(request.trimEnd())
        }
        if (response.isNotBlank()) {
            sb.appendLine()
            sb.appendLine("[Response]")
            sb.appendLine(response.trimEnd())
        }

        return sb.toString().trimEnd()
    }

    /**
     * Only positive durations are listed, which drops the -1 markers and any missing stage. DNS
     * and rule appear in the order the ruleFirst flag gives.
     */
    fun timingEvents(): List<TimingSegment> = buildList {
        if (timings.proxyReady > 0f) add(TimingSegment(TimingSegment.Kind.ProxyReady, timings.proxyReady))
        val dns = timings.dnsResolve.takeIf { it > 0f }
            ?.let { TimingSegment(TimingSegment.Kind.DnsResolve, it) }
        val rule = timings.ruleMatch.takeIf { it > 0f }
            ?.let { TimingSegment(TimingSegment.Kind.RuleMatch, it) }
        addAll((if (timings.ruleFirst) listOf(rule, dns) else listOf(dns, rule)).filterNotNull())
        if (timings.remoteReady > 0f) add(TimingSegment(TimingSegment.Kind.RemoteReady, timings.remoteReady))
        if (timings.totalActive > 0f) add(TimingSegment(TimingSegment.Kind.TotalActive, timings.totalActive))
    }
}
