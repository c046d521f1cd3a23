/*
 * Converts loosely typed record maps into RuntimeConnection values and supplies the lenient
 * readers and formatters they use. toConnection tries several keys for each field and falls back
 * to placeholders such as "--" or zero, building its display text through toDisplayString and
 * formatBytes. The other helpers read a key as a number or a numeric string, parse header blocks,
 * quote shell arguments and turn seconds or byte counts into short text.
 */
package app.dashboard

import app.diagnostics.NetworkUtils
import java.util.Locale
import kotlin.math.roundToInt

fun toConnection(
    defaultStatus: String,
    record: Map<String, Any?>,
    isClosed: Boolean
): RuntimeConnection {
    // Only a numeric value counts here, so an id given as text falls through to "endId" and then
    // to 0.
    val id = (record["id"] as? Number)?.toLong()
        ?: (record["endId"] as? Number)?.toLong()
        ?: 0L
    val typeString = toDisplayString(record["typeString"])
    // The protocol comes from a non-blank typeString first, then from the numeric type code, which
    // may also be text such as "2.0".
    val type = typeString.ifBlank {
        when (extractInt("type", record)) {
            1 -> "HTTP"
            2 -> "HTTPS"
            3 -> "SOCKS5"
            4 -> "TCP"
            5 -> "UDP"
            else -> toDisplayString(record["type"]).let {
                when {
                    // A non-numeric "type" such as "QUIC" is shown as it is, while an unknown code
                    // such as "7" falls back to "network", then to "Tunnel".
                    it.isNotBlank() && it.toDoubleOrNull() == null -> it
                    else -> toDisplayString(record["network"]).ifBlank { "Tunnel" }
                }
            }
        }
    }
    val source = listOf("fromDescription", "source", "sourceAddress", "srcIP")
        .map { toDisplayString(record[it]) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
    val host = listOf("host", "serverHost", "ipAddr")
        .map { toDisplayString(record[it]) }
        .firstOrNull { it.isNotBlank() }
    // A numeric port is taken from "port" or "serverPort"; text is only parsed from "port".
    val port = ((record["port"] ?: record["serverPort"]) as? Number)?.toInt()
        ?: record["port"]?.toString()?.toIntOrNull()
        ?: 0
    // For example, host "example.com" with port 443 gives "example.com:443"; a port of 0 leaves
    // the bare host.
    val destination = when {
        !host.isNullOrBlank() && port > 0 -> "$host:$port"
        !host.isNullOrBlank() -> host
        else -> toDisplayString(record["ipDescription"])
    }
    // Byte counts and speeds must be numbers; any other value counts as 0.
    val rx = (record["rx"] as? Number)?.toLong() ?: 0L
    val tx = (record["tx"] as? Number)?.toLong() ?: 0L
    val rxsp = (record["rx_speed"] as? Number)?.toLong() ?: 0L
    val txsp = (record["tx_speed"] as? Number)?.toLong() ?: 0L
    // Missing or null timestamps show as "--"; any present value is printed with its own toString.
    val timing = "dns=${record["t_dns_resolved"] ?: "--"} " +
            "rule=${record["t_rule_found"] ?: "--"} " +
            "ready=${record["t_proxy_ready"] ?: "--"} " +
            "end=${record["t_end"] ?: "--"}"
    return RuntimeConnection(
        id = id,
        protocol = type,
        source = source.ifBlank { "--" },
        destination = destination.ifBlank { "--" },
        processName = toDisplayString(record["processName"]).ifBlank { null },
        status = toDisplayString(record["statusString"]).ifBlank { defaultStatus },
        policyName = toDisplayString(record["policyName"]).ifBlank { "--" },
        ruleInfo = toDisplayString(record["ruleInfo"]).ifBlank { "--" },
        traffic = "RX ${formatBytes(rx)} (${formatBytes(rxsp)}/s)  TX ${formatBytes(tx)} (${formatBytes(txsp)}/s)",
        timing = timing,
        error = toDisplayString(record["notice"]).ifBlank {
            toDisplayString(record["closeReasonString"])
        },
        receivedBytes = rx,
        sentBytes = tx,
        receivedSpeed = rxsp,
        sentSpeed = txsp,
        closed = isClosed,
        raw = record
    )
}

/**
 * Only a real Boolean true gives true; the string "true" gives false.
 */
fun getBoolean(key: String, map: Map<String, Any?>): Boolean =
    (map[key] as? Boolean) ?: false

/**
 * Numeric strings are parsed as doubles and truncated, so "12.9" gives 12.
 */
fun extractLong(key: String, map: Map<String, Any?>): Long =
    (map[key] as? Number)?.toLong()
        ?: map[key]?.toString()?.toDoubleOrNull()?.toLong()
        ?: 0L

private fun extractInt(key: String, map: Map<String, Any?>): Int? =
    (map[key] as? Number)?.toInt() ?: map[key]?.toString()?.toDoubleOrNull()?.toInt()

/**
 * A missing or null value gives an empty string.
 */
fun getString(key: String, map: Map<String, Any?>): String =
    map[key]?.toString().orEmpty()

fun getFloat(key: String, map: Map<String, Any?>): Float? =
    ((map[key] as? Number)?.toFloat() ?: map[key]?.toString()?.toFloatOrNull())?.takeIf { it >= 0f }

fun parseHeaders(value: String): List<HeaderEntry> {
    if (value.isBlank()) return emptyList()
    // The first line is skipped; the remaining lines are read as "name:value" pairs.
    return value.split('\n').drop(1)
        .mapNotNull { line ->
            val trimmed = line.trim()
            val separator = trimmed.indexOf(':')
            // Lines with no colon, or one at the start, are dropped; the split is at the first
            // colon, so "Host: a:80" gives name "Host" and untrimmed value " a:80".
            if (separator <= 0) return@mapNotNull null
            HeaderEntry(trimmed.substring(0, separator), trimmed.substring(separator + 1))
                .takeIf { it.key.isNotEmpty() }
        }
}

/**
 * Each quote becomes '\'' inside single quotes, so it's becomes 'it'\''s'.
 */
fun shellQuote(value: String): String =
    "'${value.replace("'", "'\\''")}'"

fun positiveDifference(start: Float?, end: Float?): Float? =
    if (start == null || end == null) null else (end - start).takeIf { it > 0f }

fun formatSeconds(value: Float): String =
    when {
        value < 0f -> "--"
        // For example, 0.25 gives "250 ms", 12.5 gives "12.50 s" and 125.4 rounds to 125, giving
        // "2m 5s".
        value < 1f -> "${(value * 1000).roundToInt()} ms"
        value < 60f -> String.format(Locale.US, "%.2f s", value)
        else -> value.roundToInt().let { "${it / 60}m ${it % 60}s" }
    }

fun formatDuration(seconds: Long): String =
    NetworkUtils.formatBytes(seconds, false).let { parts -> "${parts[0].trim()} ${parts[1]}".trim() }

fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    // Starting at -1 makes the first division land on KB.
    var index = -1
    // Divide down to the largest unit that keeps the value below 1024, up to TB.
    while (value >= 1024.0 && index < 3) {
        value /= 1024.0
        index++
    }
    // For example, 1536 gives "1.5 KB", 2048 gives "2 KB" once ".0" is dropped, and 153600 gives
    // "150 KB".
    val number = if (value >= 100.0) {
        value.toLong().toString()
    } else {
        String.format(Locale.US, "%.1f", value).removeSuffix(".0")
    }
    return "$number ${units[index]}"
}

fun toDisplayString(value: Any?): String =
    value?.toString()?.trim().orEmpty()
        .let { if (it.equals("null", ignoreCase = true)) "" else it }
