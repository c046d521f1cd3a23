/*
 * Serializes one captured connection into text, either a single-entry HAR log or a two-line CSV.
 * The kind is fixed at construction, and each call of this no-argument function re-reads both
 * bodies from ChuteCoreManager by the entry id. Header, cookie, query, content-type, UTF-8 and CSV
 * field conversion is delegated to ConnectionExport. Timing fields are added only when the entry
 * has a duration and a start offset and startedAt, the capture start in epoch milliseconds, was
 * supplied.
 */
package app.dashboard

import app.chute.core.ChuteCoreManager
import org.json.JSONArray as JsonArray
import org.json.JSONObject as JsonObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

// kind 0 builds a HAR 1.2 document, any other kind a CSV header plus one row
class HarExporter(
    val entry: ConnectionInfo,
    val startedAt: Long?,
    val kind: Int,
) : Function0<String> {
    override fun invoke(): String {
        when (kind) {
            0 -> {
                // readDumpData is read as nullable; a null body gives size -1 and no text.
                val reqBody = ChuteCoreManager.readDumpData(entry.id.toInt(), true)
                val respBody = ChuteCoreManager.readDumpData(entry.id.toInt(), false)

                val request = JsonObject()
                val reqHeaderText = entry.requestHeaderText
                val reqs = entry.requestHeaders
                val resps = entry.responseHeaders
                // The method is the first space-separated token of the request line, so "POST /a
                // HTTP/1.1" gives POST; an empty or blank token falls back to GET.
                request.put("method", reqHeaderText.split(' ').firstOrNull()?.takeUnless { it.isBlank() } ?: "GET")
                // https is chosen when the uppercased name contains HTTPS or the port is 443,
                // otherwise http.
                val scheme = run { val p = entry.name.uppercase(Locale.US); if (p.contains("HTTPS") || entry.port == 443) "https" else "http" }
                val host = if (entry.host.isBlank()) entry.connection.destination.substringBefore(':', entry.connection.destination) else entry.host
                val qs = StringBuilder()
                qs.append(scheme).append("://").append(host)
                if (entry.port > 0) qs.append(':').append(entry.port)
                qs.append(if (entry.path.isBlank()) "/" else entry.path)
                request.put("url", qs.toString())
                request.put("httpVersion", "HTTP/1.1")
                request.put("headers", ConnectionExport.headersToJson(reqs))
                request.put("cookies", ConnectionExport.headersToJson(entry.requestCookies))
                request.put("queryString", ConnectionExport.headersToJson(entry.queryParameters))
                request.put("headersSize", -1)
                request.put("bodySize", reqBody?.size ?: -1)
                if (reqBody != null) {
                    val postData = JsonObject()
                    postData.put("mimeType", ConnectionExport.contentType(reqs))
                    val text = ConnectionExport.decodeUtf8(reqBody)
                    // When decodeUtf8 returns null the bytes go out as base64 with the encoding
                    // field set, as HAR expects for binary text.
                    if (text != null) postData.put("text", text) else { postData.put("text", Base64.getEncoder().encodeToString(reqBody)); postData.put("encoding", "base64") }
                    request.put("postData", postData)
                }

                val response = JsonObject()
                val content = JsonObject()
                content.put("size", respBody?.size ?: -1)
                content.put("mimeType", ConnectionExport.contentType(resps))
                val text = if (respBody != null) ConnectionExport.decodeUtf8(respBody) else null
                if (respBody != null && text == null) {
                    content.put("text", Base64.getEncoder().encodeToString(respBody)); content.put("encoding", "base64")
                } else if (text != null) {
                    content.put("text", text)
                }
                // A non-numeric response code becomes status 0.
                response.put("status", entry.responseCode.toIntOrNull() ?: 0)
                val respStatus = entry.responseHeaderText.split(' ')
                // statusText is every token after the second, so "HTTP/1.1 404 Not Found" gives
                // "Not Found"; a line with two tokens or fewer gives an empty string.
                response.put("statusText", if (respStatus.size > 2) respStatus.drop(2).joinToString(" ") else "")
                response.put("httpVersion", "HTTP/1.1")
                response.put("headers", ConnectionExport.headersToJson(resps))
                response.put("cookies", ConnectionExport.headersToJson(entry.responseCookies))
                response.put("content", content)
                response.put("redirectURL", "")
                response.put("headersSize", -1)
                response.put("bodySize", respBody?.size ?: -1)

                val entryJson = JsonObject()
                entryJson.put("request", request)
                entryJson.put("response", response)
                entryJson.put("cache", JsonObject())
                val dur = entry.duration
                val offset = entry.startTime
                if (dur != null && offset != null && startedAt != null) {
                    // startTime is a seconds offset from startedAt, so startedAt 1000 and offset
                    // 2.5 give 3500 ms.
                    val startMs = startedAt + (offset * 1000f).toLong()
                    val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(startMs))
                    entryJson.put("startedDateTime", iso)
                    entryJson.put("time", (dur * 1000f).toDouble())
                    var dns = -1.0; var connect = -1.0; var blocked = -1.0
                    entry.getTimings().forEach { timing ->
                        val v = (timing.seconds * 1000f).toDouble()
                        // Phase ordinals 0, 1 and 3 fill blocked, dns and connect; every other
                        // phase is ignored, so unmatched fields stay at -1.
                        when (timing.phase.ordinal) {
                            0 -> blocked = v
                            1 -> dns = v
                            3 -> connect = v
                        }
                    }
                    val total = (dur * 1000f).toDouble()
                    val sum = listOf(dns, connect, blocked).filter { it >= 0.0 }.sum()
                    // wait is the total minus the known phases, clamped at 0, and -1 when none is
                    // positive; for example 0.5 s with dns 20 and connect 30 gives 450.
                    val waits = if (sum <= 0.0) -1.0 else if (total - sum < 0.0) 0.0 else total - sum
                    val timingJson = JsonObject(); timingJson.put("dns", dns); timingJson.put("connect", connect); timingJson.put("blocked", blocked)
                    timingJson.put("send", -1); timingJson.put("receive", -1); timingJson.put("wait", waits)
                    entryJson.put("timings", timingJson)
                }

                val log = JsonObject()
                log.put("version", "1.2")
                val creator = JsonObject()
                creator.put("name", "ChuteAndroid")
                creator.put("version", "0.5.0")
                log.put("creator", creator)
                val entries = JsonArray()
                entries.put(entryJson)
                log.put("entries", entries)

                val root = JsonObject()
                root.put("log", log)
                return root.toString()
            }

            else -> {
                ChuteCoreManager.readDumpData(entry.id.toInt(), true)
                ChuteCoreManager.readDumpData(entry.id.toInt(), false)
                // Seconds become rounded milliseconds, so 0.25 gives 250.
                val dur = entry.duration?.let { (it * 1000).roundToLong() }
                // The absolute start is only produced when both startTime and startedAt exist;
                // otherwise the column stays empty.
                val offset = entry.startTime?.let { st -> if (startedAt != null) startedAt + (st * 1000f).toLong() else null }
                // Line breaks in the request header text are turned into spaces so the row stays
                // on one line; values must follow ConnectionExport.columns in order.
                val values = listOf(entry.id.toString(), entry.name, entry.process, entry.host, entry.port.toString(), entry.path, entry.policy, entry.matchedRule, entry.status, entry.downloadBytes.toString(), entry.uploadBytes.toString(), dur?.toString() ?: "", offset?.toString() ?: "", entry.requestHeaderText.replace('\r', ' ').replace('\n', ' ').trim().toString(), entry.responseCode)
                // The header line and the single data row each end with a newline.
                return "${ConnectionExport.columns.joinToString(",", transform = ConnectionExport::csvEscape)}\n${values.joinToString(",", transform = ConnectionExport::csvEscape)}\n"
            }
        }
    }
}
