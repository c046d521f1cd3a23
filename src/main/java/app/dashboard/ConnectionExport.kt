/*
 * Turns connection data into export forms: header lists become JSON arrays of name/value objects,
 * a body type is read from the headers with a fallback, text becomes one quoted CSV cell, and
 * bytes are decoded as strict UTF-8. The helpers keep no state, so they can be called in any
 * order.
 */
package app.dashboard

import org.json.JSONArray as JsonArray
import org.json.JSONObject as JsonObject
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object ConnectionExport {
    val columns = listOf(
        "id", "protocol", "process", "host", "port", "path", "policy",
        "rule", "status", "rx", "tx", "durationMs", "startedAt",
        "requestLine", "responseCode",
    )

    fun headersToJson(headers: List<HeaderEntry>): JsonArray =
        JsonArray().apply {
            headers.forEach { header ->
                put(JsonObject().apply {
                    put("name", header.key)
                    put("value", header.value)
                })
            }
        }

    /**
     * Takes the first Content-Type header in any letter case and drops parameters, so "text/html;
     * charset=utf-8" gives "text/html"; a missing or blank type gives octet-stream.
     */
    fun contentType(headers: List<HeaderEntry>): String =
        headers.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
            ?.value?.substringBefore(';')?.takeIf(String::isNotBlank)
            ?: "application/octet-stream"

    /**
     * Line breaks become spaces and quotes are doubled, so `a"b` plus a newline becomes `"a""b"`.
     */
    fun csvEscape(value: String): String =
        "\"${value.replace('\r', ' ').replace('\n', ' ').trim().replace("\"", "\"\"")}\""

    fun decodeUtf8(bytes: ByteArray): String? {
        // REPORT makes bad bytes throw instead of being replaced, so invalid UTF-8 yields null
        // rather than altered text.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }
}
