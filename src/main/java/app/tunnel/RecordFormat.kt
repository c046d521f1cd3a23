/*
 * Turns loosely typed maps of connection fields into display-ready values and text. A field may
 * hold a number or a string, so the getters try a Number cast, then string parsing, and fall back
 * to 0, false, an empty string or null. parseConnectionRecord chains these fallbacks across
 * alternative keys to build a ConnectionRecord, and uses formatBytes for its traffic line. The
 * other helpers format byte counts, durations and seconds, and split header text into entries.
 */
package app.tunnel

import app.diagnostics.DurationFormat
import java.util.Locale
import kotlin.math.roundToInt

object RecordFormat {
    fun getLong(key: String, map: Map<String, Any?>): Long {
        // Numbers are truncated, and a string such as "12.9" is parsed as a double and truncated
        // to 12; a missing or unparsable value gives 0.
        return (map[key] as? Number)?.toLong() ?: (map[key]?.toString()?.let { it.toDoubleOrNull()?.toLong() } ?: 0L)
    }

    fun getBoolean(key: String, map: Map<String, Any?>): Boolean {
        // Only a real Boolean counts, so the string "true" gives false.
        return map[key] as? Boolean ?: false
    }

    fun getString(key: String, map: Map<String, Any?>): String {
        return map[key]?.toString() ?: ""
    }

    fun getPositiveFloat(key: String, map: Map<String, Any?>): Float? {
        val value = (map[key] as? Number)?.toFloat()
            ?: (map[key]?.toString()?.toFloatOrNull())
            ?: return null
        // A negative value becomes null, just like a missing or unparsable one; zero is kept.
        return if (value < 0f) null else value
    }

    /**
     * Single-quotes the value for a POSIX shell; each embedded quote becomes '\'' so that it's
     * becomes 'it'\''s'.
     */
    fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Treats null, blank text and the literal word "null" in any letter case as empty.
     */
    fun safeString(value: Any?): String = (value?.toString()?.trim() ?: "").takeIf { !it.equals("null", true) } ?: ""

    fun parseConnectionRecord(record: Map<String, Any?>, fallbackStatus: String, isAlive: Boolean): ConnectionRecord {
        // A string id is ignored; only a numeric "id", then a numeric "endId", is used, else 0.
        val id = (record["id"] as? Number)?.toLong() ?: (record["endId"] as? Number)?.toLong() ?: 0L
        val typeStr = safeString(record["typeString"]).ifBlank {
            // A numeric string such as "3.0" maps like the number 3, to SOCKS5; otherwise a
            // non-numeric type text is used, then "network", then "Tunnel".
            when ((record["type"] as? Number)?.toInt() ?: record["type"]?.toString()?.toDoubleOrNull()?.toInt()) {
                1 -> "HTTP"
                2 -> "HTTPS"
                3 -> "SOCKS5"
                4 -> "TCP"
                5 -> "UDP"
                else -> safeString(record["type"]).takeIf { it.isNotBlank() && it.toDoubleOrNull() == null }
                    ?: safeString(record["network"]).ifBlank { "Tunnel" }
            }
        }

        // Takes the first value, in key order, that is not blank and not "null", or "--" when none
        // qualifies.
        val from = listOf("fromDescription", "source", "sourceAddress", "srcIP")
            .asSequence()
            .map(record::get)
            .map { value -> value?.toString()?.trim().orEmpty().takeIf { !it.equals("null", true) }.orEmpty() }
            .firstOrNull { it.isNotBlank() } ?: "--"

        val host = listOf("host", "serverHost", "ipAddr")
            .asSequence()
            .map(record::get)
            .map { value -> value?.toString()?.trim().orEmpty().takeIf { !it.equals("null", true) }.orEmpty() }
            .firstOrNull { it.isNotBlank() } ?: ""

        // A numeric "port" wins over "serverPort"; if "port" holds a string, that string is parsed
        // as an integer; otherwise the port is 0.
        val port = ((record["port"] ?: record["serverPort"]) as? Number)?.toInt()
            ?: (record["port"]?.toString()?.toIntOrNull() ?: 0)
        var toText = host
        // Gives host:port when both are set, the bare host when the port is 0 or less, and without
        // a host uses ipDescription or "--" and ignores the port.
        if (host.isNotBlank() && port > 0) toText = "$host:$port" else if (host.isBlank()) toText = safeString(record["ipDescription"]).ifBlank { "--" }

        // Non-numeric counters become 0 here, since strings are not parsed the way getLong parses
        // them.
        val rx = (record["rx"] as? Number)?.toLong() ?: 0L
        val tx = (record["tx"] as? Number)?.toLong() ?: 0L
        val rxS = (record["rx_speed"] as? Number)?.toLong() ?: 0L
        val txS = (record["tx_speed"] as? Number)?.toLong() ?: 0L
        val trace = listOf(
            "dns=${record["t_dns_resolved"] ?: "--"}",
            "rule=${record["t_rule_found"] ?: "--"}",
            "ready=${record["t_proxy_ready"] ?: "--"}",
            "end=${record["t_end"] ?: "--"}",
        ).joinToString(" ")

        return ConnectionRecord(
            id = id,
            typeStr = typeStr,
            fromText = from,
            toText = toText,
            processName = safeString(record["processName"]).takeIf { it.isNotBlank() },
            bundleIdentifier = safeString(record["bundleIdentifier"]).takeIf { it.isNotBlank() },
            processIdentifier = (record["processIdentifier"] as? Number)?.toLong()?.takeIf { it > 0L },
            status = safeString(record["statusString"]).ifBlank { fallbackStatus },
            policyName = safeString(record["policyName"]).ifBlank { "--" },
            ruleInfo = safeString(record["ruleInfo"]).ifBlank { "--" },
            trafficStats = "RX ${formatBytes(rx)} (${formatBytes(rxS)}/s)  TX ${formatBytes(tx)} (${formatBytes(txS)}/s)",
            traceText = trace,
            notice = safeString(record["notice"]).ifBlank { safeString(record["closeReasonString"]).takeIf { !it.equals("null", true) }.orEmpty() },
            rx = rx,
            tx = tx,
            rxSpeed = rxS,
            txSpeed = txS,
            isAlive = isAlive,
            raw = record,
        )
    }

    fun formatDuration(seconds: Long): String {
        // Joins the first two parts from DurationFormat.split with a space, trimmed at both ends.
        val parts = DurationFormat.split(seconds, false)
        return "${parts[0].trim()} ${parts[1]}".trim()
    }

    fun formatBytes(bytes: Long): String {
        // Values under 1024 stay in bytes, and negative values do too.
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unitIndex = -1
        // Divides by 1024 once per unit step, stopping at TB; 1536 becomes 1.5 and gives "1.5 KB",
        // while 1048576 becomes 1.0 and gives "1 MB" once ".0" is removed.
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }
        // At 100 or more the fraction is truncated, so 150000 bytes, which is 146.48 KB, gives
        // "146 KB".
        return (if (value >= 100.0) value.toLong().toString() else String.format(Locale.US, "%.1f", value).removeSuffix(".0")) + " " + units[unitIndex]
    }

    fun formatSeconds(value: Float): String {
        // A negative value is shown as unknown.
        if (value < 0f) return "--"
        return when {
            // For example, 0.25 gives "250 ms", 1.5 gives "1.50 s", and 125.6 rounds to 126 and
            // gives "2m 6s".
            value < 1f -> "${(value * 1000).roundToInt()} ms"
            value < 60f -> String.format(Locale.US, "%.2f s", value)
            else -> value.roundToInt().let { "${it / 60}m ${it % 60}s" }
        }
    }

    fun parseHeaderLines(headersText: String?): List<HeaderEntry> {
        if (headersText.isNullOrBlank()) return emptyList()
        // Skips the first line, then splits each remaining line at its first ':'.
        return headersText.split('\n').drop(1).mapNotNull { raw ->
            val line = raw.trim()
            if (line.isBlank()) return@mapNotNull null
            val index = line.indexOf(':')
            // Drops lines that have no colon or that begin with one; the value keeps any space
            // after the colon, so "Host: x" gives " x".
            if (index <= 0) return@mapNotNull null
            val key = line.substring(0, index)
            val value = line.substring(index + 1)
            if (key.isEmpty()) null else HeaderEntry(key, value)
        }
    }
}
