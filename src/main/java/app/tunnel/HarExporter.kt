/*
 * Turns one tunnel's captured traffic into text when invoked as a Thunk, in a format picked by
 * mode. Mode 0 builds a HAR 1.2 log with a single entry. That entry holds request and response
 * sections built from headers, cookies, query parameters and body bytes, plus a timing waterfall
 * when start and duration are known. Any other mode gives CSV text: a header row and one data row.
 * Both formats derive absolute start times from startedAt plus the tunnel's tStart offset in
 * seconds.
 */
package app.tunnel

import ci.Thunk
import app.chute.core.TrafficBuffers
import lk.HarArray
import lk.HarObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

class HarExporter(
    val source: TunnelInfo,
    val startedAt: Long?,
    val mode: Int,
) : Thunk {
    override fun invoke(): Any = when (mode) {
        0 -> {
            // Body bytes are looked up by the tunnel id as an Int. Either lookup may return null,
            // which turns sizes into -1 and leaves out body text.
            val reqBytes = TrafficBuffers.bytes(source.tunnelId.toInt(), true)
            val resBytes = TrafficBuffers.bytes(source.tunnelId.toInt(), false)

            val reqHeaders = source.requestHeaders
            val resHeaders = source.responseHeaders
            val reqLine = source.requestText.split(" ")
            // The method is the first space-separated token of the request line, so "POST /a
            // HTTP/1.1" gives POST. A blank token falls back to GET.
            val method = reqLine.firstOrNull()?.takeIf { it.isNotBlank() } ?: "GET"

            val scheme = if (source.proxyName.uppercase(Locale.US).startsWith("HTTPS") || source.port == 443) "https" else "http"
            // A blank host falls back to the connection address cut at its first colon.
            val hostDisplay = source.host.ifBlank { source.connection.address.substringBefore(':') }
            val fullUrl = "$scheme://$hostDisplay" + (if (source.port > 0) ":${source.port}" else "") + (source.path.ifBlank { "/" })

            // request section
            val request = HarObject().apply {
                put("method", method)
                put("url", fullUrl)
                put("httpVersion", "HTTP/1.1")
                put("headers", HttpMessageUtils.headersToJson(reqHeaders))
                put("cookies", HttpMessageUtils.headersToJson(source.requestCookies))
                put("queryString", HttpMessageUtils.headersToJson(source.queryParams))
                put("headersSize", -1)
                put("bodySize", reqBytes?.size ?: -1)

                // postData is written only when request bytes exist. Bytes that decodeUtf8 rejects
                // are stored as Base64 and marked with that encoding.
                if (reqBytes != null) {
                    put("postData", HarObject().apply {
                        put("mimeType", HttpMessageUtils.getContentType(reqHeaders))
                        val text = HttpMessageUtils.decodeUtf8(reqBytes)
                        if (text != null) {
                            put("text", text)
                        } else {
                            put("text", Base64.getEncoder().encodeToString(reqBytes))
                            put("encoding", "base64")
                        }
                    })
                }
            }

            // response section
            val response = HarObject().apply {
                put("status", source.responseStatus.toIntOrNull() ?: 0)
                // Drops the first two tokens of the status line, so "HTTP/1.1 404 Not Found" gives
                // "Not Found". Fewer than three tokens give an empty string.
                put("statusText", source.responseText.split(" ").drop(2).joinToString(" "))
                put("httpVersion", "HTTP/1.1")
                put("headers", HttpMessageUtils.headersToJson(resHeaders))
                put("cookies", HttpMessageUtils.headersToJson(source.responseCookies))
                put("content", HarObject().apply {
                    put("size", resBytes?.size ?: -1)
                    put("mimeType", HttpMessageUtils.getContentType(resHeaders))
                    val text = resBytes?.let { HttpMessageUtils.decodeUtf8(it) }
                    if (text != null) {
                        put("text", text)
                    } else if (resBytes != null) {
                        put("text", Base64.getEncoder().encodeToString(resBytes))
                        put("encoding", "base64")
                    }
                })
                put("redirectURL", "")
                put("headersSize", -1)
                put("bodySize", resBytes?.size ?: -1)
            }

            // timings section
            val duration = source.duration
            val tStart = source.tStart
            // All three values must be present. Because tStart is in seconds, startedAt 1000 with
            // tStart 0.25 gives 1250 ms.
            val entryStartMs = if (duration != null && tStart != null && startedAt != null) {
                startedAt + (tStart * 1e3f).toLong()
            } else null

            val entry = HarObject().apply {
                put("request", request)
                put("response", response)
                put("cache", HarObject())
                // Without a known start, the entry carries only request, response and cache.
                if (entryStartMs != null && duration != null) {
                    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    put("startedDateTime", fmt.format(Date(entryStartMs)))
                    put("time", (duration * 1e3f).toDouble())

                    // compute waterfall
                    var dns = -1.0; var tls = -1.0; var conn = -1.0
                    // Each event overwrites its slot, so the last event of a kind wins. Phases
                    // never seen stay at -1, and sent and receiving events are ignored.
                    source.timingEvents.forEach { ev ->
                        val ms = (ev.seconds * 1e3f).toDouble()
                        when (ev.kind) {
                            TimingKind.DNS -> dns = ms
                            TimingKind.TLS -> tls = ms
                            TimingKind.CONNECTING -> conn = ms
                            TimingKind.SENT -> {}
                            TimingKind.RECEIVING -> {}
                        }
                    }

                    // wait = total - dns - tls - conn
                    val spent = listOf(dns, tls, conn).filter { it >= 0 }.sum()
                    // Wait is the total minus the known phases, floored at zero: 500 ms with dns
                    // 20, conn 30 and tls 50 gives 400. When no phase adds positive time, wait is
                    // -1.
                    val wait = if (spent > 0.0) {
                        val w = (duration * 1e3f).toDouble() - spent
                        if (w < 0) 0.0 else w
                    } else -1.0

                    put("timings", HarObject().apply {
                        put("dns", dns)
                        // HAR counts the TLS time in connect as well as in ssl.
                        put("connect", if (tls >= 0) maxOf(conn, 0.0) + tls else conn)
                        put("ssl", tls)
                        put("send", -1)
                        put("receive", -1)
                        put("wait", wait)
                    })
                }
            }

            HarObject().apply {
                put("log", HarObject().apply {
                    put("version", "1.2")
                    put("creator", HarObject().apply {
                        put("name", "ChuteAndroid")
                        put("version", "0.6.0")
                    })
                    put("entries", HarArray().apply { put(entry) })
                })
            }.toString()
        }
        else -> {
            // CSV: a header row of column names followed by one data row
            TrafficBuffers.bytes(source.tunnelId.toInt(), true)
            TrafficBuffers.bytes(source.tunnelId.toInt(), false)
            // Duration is rounded to whole milliseconds while the start is truncated. Unlike the
            // HAR path, the start does not need a duration.
            val durationMs = source.duration?.let { (it * 1000).roundToLong() }
            val tStart = source.tStart
            val startMs = if (tStart != null && startedAt != null) startedAt + (tStart * 1e3f).toLong() else null

            // Field order must match HttpMessageUtils.logColumnNames, which supplies the header
            // row. A missing duration or start becomes an empty field.
            val row = listOf(
                source.tunnelId.toString(),
                source.proxyName,
                source.process,
                source.host,
                source.port.toString(),
                source.path,
                source.policy,
                source.matchedRule,
                source.status,
                source.rxBytes.toString(),
                source.txBytes.toString(),
                durationMs?.toString() ?: "",
                startMs?.toString() ?: "",
                source.requestText.replace('\r', ' ').replace('\n', ' ').trim(),
                source.responseStatus,
            )

            // Quotes a field only when it holds a comma, double quote or newline, and doubles any
            // inner quotes: a"b,c becomes "a""b,c".
            fun csv(s: String): String {
                return if (s.any { it == ',' || it == '\"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
            }

            HttpMessageUtils.logColumnNames.joinToString(",") { csv(it) } + "\n" +
                    row.joinToString(",") { csv(it) } + "\n"
        }
    }
}
