/*
 * Turns one runtime connection record into display-ready values for a dashboard detail view. Every
 * property is computed once at construction, from the record's typed fields or from its raw
 * key/value map. Header strings are parsed into entries, cookies and query parameters, and the
 * timestamps are turned into durations. Text summaries, labelled rows for each section of the
 * view, a byte dump loaded on the IO dispatcher, and export to a file URI are all built from those
 * cached values.
 */
package app.dashboard

import android.content.Context
import android.net.Uri
import com.CalreZa.KLNEKit.Manager.KLDumpManager
import com.calreza.chute.R
import java.net.URLDecoder
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every value below is fixed when the instance is built, so a connection that changes later needs
 * a new instance.
 */
class ConnectionInfo(
    val connection: RuntimeConnection
) {
    val name : String = connection.protocol
    val id : Long = connection.id
    val process : String = connection.processName.orEmpty()
    val status : String = connection.status
    val closeReason : String = getString("closeReasonString", connection.raw)
    /**
     * An empty or blank raw notice falls back to the connection's error text.
     */
    val notice : String = getString("notice", connection.raw).let { notice ->
        if (notice.isBlank()) connection.error else notice
    }
    val policy : String = connection.policyName
    val chainPath : String = getString("chainPath", connection.raw)
    val rule : String = connection.ruleInfo
    val matchedRule : String = getString("matchedRuleString", connection.raw)
    val matchedRuleType : String = getString("matchedRuleType", connection.raw)
    val ruleMatchSource : String = getString("ruleMatchSource", connection.raw)

    init {
        // looked up but not kept
        getString("ruleSetSource", connection.raw)
    }

    val scriptRuleResult : String = getString("scriptRuleResult", connection.raw)
    val dnsSource : String = getString("dnsSource", connection.raw)
    val dnsCacheHit : Boolean = getBoolean("dnsCacheHit", connection.raw)
    val selectedAdapterName : String = getString("selectedAdapterName", connection.raw)
    val outboundMode : String = getString("outboundMode", connection.raw)
    /**
     * Uses the raw description first, then the connection's source, unless that source is the
     * placeholder "--", in which case it is empty.
     */
    val localDescription : String = getString("fromDescription", connection.raw)
        .ifBlank { connection.source.takeUnless { connection.source == "--" }.orEmpty() }
    val serverDescription : String = getString("serverDescription", connection.raw)
    /**
     * The IP description is read only when an IP address is present, so a description without an
     * address gives an empty string.
     */
    val remoteDescription : String = getString("ipAddr", connection.raw)
        .takeUnless { it.isBlank() }
        ?.let { getString("ipDescription", connection.raw) }
        .orEmpty()
    val host : String = getString("host", connection.raw)
    /**
     * A numeric value is truncated directly; otherwise the text is parsed as a double, so "443.0"
     * gives 443; anything else, or a missing key, gives 0.
     */
    val port : Int = (connection.raw["port"] as? Number)?.toInt()
        ?: connection.raw["port"]?.toString()?.toDoubleOrNull()?.toInt()
        ?: 0
    val path : String = getString("path", connection.raw)
    val downloadBytes : Long = connection.receivedBytes
    val uploadBytes : Long = connection.sentBytes
    val rxMaxSpeed : Long = extractLong("rx_max_speed", connection.raw)
    val txMaxSpeed : Long = extractLong("tx_max_speed", connection.raw)
    val startTime : Float? = getFloat("t_start", connection.raw)
    val serverReadyTime : Float? = getFloat("t_server_ready", connection.raw)
    val dnsResolvedTime : Float? = getFloat("t_dns_resolved", connection.raw)
    val ruleFoundTime : Float? = getFloat("t_rule_found", connection.raw)
    val proxyReadyTime : Float? = getFloat("t_proxy_ready", connection.raw)
    val endTime : Float? = getFloat("t_end", connection.raw)
    val requestHeaderString : String = getString("headerString", connection.raw)
    val modifiedRequestHeaderString : String = getString("modifiedHeaderString", connection.raw)
    val sslRequestHeaderString : String = getString("SSLHeaderString", connection.raw)
    val sslModifiedRequestHeaderString : String =
        getString("SSLModifiedHeaderString", connection.raw)
    val responseHeaderString : String = getString("responseHeader", connection.raw)
    val responseCode : String = getString("responseCode", connection.raw)
    val sslResponseHeaderString : String = getString("SSLResponseHeader", connection.raw)
    val sslResponseCode : String = getString("SSLResponseCode", connection.raw)
    val hasSend : Boolean = getBoolean("hasSend", connection.raw)
    val hasReceive : Boolean = getBoolean("hasReceive", connection.raw)

    // first line of each header block
    val requestHeaderText : String = requestHeaderString.lineSequence().firstOrNull().orEmpty().trim()
    val responseHeaderText : String = responseHeaderString.lineSequence().firstOrNull().orEmpty().trim()

    val requestHeaders : List<HeaderEntry> = parseHeaders(requestHeaderString)
    val responseHeaders : List<HeaderEntry> = parseHeaders(responseHeaderString)

    /**
     * Each Cookie header is split on ';' into name/value pairs. For "a=1; b=2; =x; flag", only a=1
     * and b=2 are kept: "=x" has an empty name and "flag" has no '='.
     */
    val requestCookies : List<HeaderEntry> = requestHeaders
        .filter { it.key.equals("Cookie", ignoreCase = true) }
        .flatMap { header ->
            header.value.split(';').mapNotNull { pair ->
                val trimmed = pair.trim()
                val eqIdx = trimmed.indexOf('=')
                if (eqIdx <= 0) null
                else HeaderEntry(trimmed.substring(0, eqIdx), trimmed.substring(eqIdx + 1))
            }
        }

    /**
     * Only the first name=value of each Set-Cookie header is kept, and attributes after the first
     * ';' are dropped, so "sid=abc; Path=/" gives sid=abc. A header starting with '=' or lacking
     * one is skipped.
     */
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

    /**
     * Reads the target from the second space-separated token of the first request header line. For
     * "GET /p?x=1&y HTTP/1.1" this gives x=1 and y with an empty value. The result is empty when
     * there is no request line, no second token or no '?'.
     */
    val queryParameters : List<HeaderEntry> = run {
        if (requestHeaderString.isNullOrBlank()) return@run emptyList<HeaderEntry>()
        val path = requestHeaderString.lineSequence().firstOrNull().orEmpty()
            .split(' ').getOrNull(1) ?: return@run emptyList<HeaderEntry>()
        val idx = path.indexOf('?')
        if (idx < 0) return@run emptyList<HeaderEntry>()
        val queryString = path.substring(idx + 1)
        // Keys and values are URL-decoded as UTF-8. If decoding throws, for example on a malformed
        // % escape, the raw text is kept, so one bad pair never drops the list.
        queryString.split('&')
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
    /**
     * True if any of the four request header variants, plain or SSL and original or modified, has
     * text.
     */
    val hasHeaders : Boolean = !requestHeaderString.isBlank() ||
        !modifiedRequestHeaderString.isBlank() ||
        !sslRequestHeaderString.isBlank() ||
        !sslModifiedRequestHeaderString.isBlank()
    val hasResponseHeaders : Boolean = !responseHeaderString.isBlank() ||
        !sslResponseHeaderString.isBlank()

    /**
     * Falls back to a label built from protocol and id when no process name is known, for example
     * "HTTP Tunnel #12".
     */
    val displayName : String = if (process.isBlank()) {
        "$name Tunnel #$id"
    } else process

    /**
     * Recomputed on each read. It is null when either timestamp is missing or when the span is not
     * positive: start 2.5 and end 4.0 give 1.5, but end 2.5 gives null.
     */
    val duration: Float?
        get() {
            val start = startTime ?: return null
            val end = endTime ?: return null
            return (end - start).takeIf { it > 0f }
        }

    /**
     * Builds a plain-text summary of one line per known field. Blank values and the placeholders
     * "--", "unknown" and a close reason of "Unknown" are skipped. Header blocks follow under
     * [Request] and [Response], and the final trimEnd removes the trailing newline.
     */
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
                // Each phase is printed with one decimal place and an "ms" suffix, separated by
                // two spaces.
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

    /**
     * Each phase spans two consecutive timestamps, and the last one spans start to end. A phase is
     * added only when positiveDifference returns non-null, so missing timestamps leave gaps rather
     * than zero entries.
     */
    fun getTimings(): ArrayList<TimingPoint> = ArrayList<TimingPoint>().apply {
        positiveDifference(startTime, serverReadyTime)?.let {
            add(TimingPoint(TimingPhase.ProxyReady, it))
        }
        positiveDifference(serverReadyTime, dnsResolvedTime)?.let {
            add(TimingPoint(TimingPhase.DnsResolve, it))
        }
        positiveDifference(dnsResolvedTime, ruleFoundTime)?.let {
            add(TimingPoint(TimingPhase.RuleMatch, it))
        }
        positiveDifference(ruleFoundTime, proxyReadyTime)?.let {
            add(TimingPoint(TimingPhase.RemoteReady, it))
        }
        positiveDifference(startTime, endTime)?.let {
            add(TimingPoint(TimingPhase.TotalActive, it))
        }
    }

    // What the detail view shows, as (label resource, value) rows.

    val hasRequest: Boolean get() = hasHeaders
    val hasResponse: Boolean get() = hasResponseHeaders
    val requestHeader: String get() = requestHeaderString
    val modifiedHeader: String get() = modifiedRequestHeaderString
    val sslHeader: String get() = sslRequestHeaderString
    val sslModifiedHeader: String get() = sslModifiedRequestHeaderString
    val responseHeader: String get() = responseHeaderString
    val sslResponseHeader: String get() = sslResponseHeaderString
    val statusLine: String get() = responseCode
    val statusDetail: String get() = sslResponseCode

    /** [startedAtMillis]: when the run began, so the record's start (seconds into the run) gives a date. */
    fun basicFields(startedAtMillis: Long?): List<Pair<Int, String>> = buildList {
        add(R.string.dash_label_process to process)
        add(R.string.dash_label_protocol to name)
        if (!closeReason.isBlank() && !closeReason.equals("Unknown", ignoreCase = true)) {
            add(R.string.dash_label_close_reason to closeReason)
        }
        val start = startTime
        if (startedAtMillis != null && start != null) {
            add(R.string.dash_label_date to DateFormat.getDateTimeInstance().format(Date(startedAtMillis + (start * 1000).toLong())))
        }
        duration?.let { add(R.string.dash_label_duration to formatSeconds(it)) }
    }

    /**
     * Policy and rule rows always appear, even when empty. The other rows appear only when they
     * have text, and a script result of "none" or a DNS source of "unknown" is also left out.
     */
    fun policyFields(): List<Pair<Int, String>> = buildList {
        add(R.string.dash_label_policy to policy)
        if (!chainPath.isBlank()) add(R.string.dash_label_proxy_chain to chainPath)
        add(R.string.dash_label_rule to rule)
        if (!matchedRule.isBlank()) add(R.string.dash_label_matched_rule to matchedRule)
        if (!matchedRuleType.isBlank()) add(R.string.dash_label_rule_type to matchedRuleType)
        if (!ruleMatchSource.isBlank()) add(R.string.dash_label_rule_source to ruleMatchSource)
        if (!scriptRuleResult.isBlank() && scriptRuleResult != "none") add(R.string.dash_label_script_result to scriptRuleResult)
        if (!dnsSource.isBlank() && dnsSource != "unknown") add(R.string.dash_label_dns_source to dnsSource)
        if (!selectedAdapterName.isBlank()) add(R.string.dash_label_adapter to selectedAdapterName)
        if (!outboundMode.isBlank()) add(R.string.dash_label_outbound_mode to outboundMode)
    }

    /**
     * Unlike the other sections, all four rows are always returned, even when blank.
     */
    fun nodeFields(): List<Pair<Int, String>> = listOf(
        R.string.dash_label_local to localDescription,
        R.string.dash_label_server to serverDescription,
        R.string.dash_label_remote to remoteDescription,
        R.string.dash_label_host to host,
    )

    /**
     * Peak speeds reuse the byte formatter with a "/s" suffix.
     */
    fun trafficFields(): List<Pair<Int, String>> = listOf(
        R.string.dash_label_download to formatBytes(downloadBytes),
        R.string.dash_label_upload to formatBytes(uploadBytes),
        R.string.dash_label_max_download_speed to formatBytes(rxMaxSpeed) + "/s",
        R.string.dash_label_max_upload_speed to formatBytes(txMaxSpeed) + "/s",
    )

    /**
     * Labels each row with the enum constant's name rather than a string resource, and uses each
     * point's seconds value rather than the ms value that describe prints.
     */
    fun timings(): List<Pair<String, String>> = getTimings().map { it.phase.name to formatSeconds(it.seconds) }

    /** The data the engine dumped for this connection: what was sent, then what was received. */
    suspend fun loadDump(): String = withContext(Dispatchers.IO) {
        // listOfNotNull drops a missing side, so the blank-line separator appears only when both
        // sent and received data exist.
        listOfNotNull(KLDumpManager.readSendData(id.toInt()), KLDumpManager.readReceiveData(id.toInt()))
            .joinToString("\n\n") { it.toString(Charsets.UTF_8) }
    }

    /**
     * Combines protocol, id and extension, so "HTTP", 12 and "har" give "HTTP-12.har".
     */
    fun exportFileName(extension: String): String = "$name-$id.$extension"

    /** Writes the record to [uri]: as a HAR 1.2 document, or as a CSV header and row. */
    suspend fun exportTo(context: Context, uri: Uri, csv: Boolean, startedAtMillis: Long?) = withContext(Dispatchers.IO) {
        // The third argument selects the output format: 1 for CSV, 0 otherwise.
        val text = HarExporter(this@ConnectionInfo, startedAtMillis, if (csv) 1 else 0).invoke()
        // A null stream from the resolver raises IllegalStateException out of the suspend call.
        // use closes the stream after writing, including when the write throws.
        val output = context.contentResolver.openOutputStream(uri) ?: error("cannot write $uri")
        output.use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }

}
