/*
 * Holds a mock-response rule being edited, checks its status code, and renders it as one
 * space-separated rule line with an optional trailing comment.
 */
package app.editor

import java.util.Base64

data class MockEditorDraft(
    val regex: String,
    val dataType: String,
    val body: String,
    val path: String,
    val headers: String,
    val statusCode: String,
    val binaryBodyBase64: String,
    val headersAreBase64: Boolean,
    val comment: String
) {
    /**
     * Passes only with a non-blank regex and a status that is empty or an integer from 100 to 599,
     * so "99" and "abc" both fail.
     */
    fun isStatusValid(): Boolean {
        if (regex.isBlank()) return false
        val raw = statusCode.trim()
        return raw.isEmpty() || raw.toIntOrNull()?.let { it in 100..599 } == true
    }

    fun renderRule(): String {
        val parts = mutableListOf<String>()
        when (dataType) {
            "text" -> parts += "data-type=text data=\"$body\""
            "base64" -> parts += "data-type=base64 data=\"$body\""
            "tiny-gif" -> parts += "data-type=tiny-gif"
            "file" -> parts += "data-type=file data=\"${path.trim()}\""
            else -> when {
                // Unknown data types fall back to the path, then to the UTF-8 text body re-encoded
                // as Base64, then to the stored binary Base64. If none is set, no data part is
                // added.
                path.trim().isNotEmpty() -> parts += "data=\"${path.trim()}\""
                body.isNotEmpty() -> parts += "base64=\"${Base64.getEncoder().encodeToString(body.toByteArray(Charsets.UTF_8))}\""
                binaryBodyBase64.isNotBlank() -> parts += "base64=\"${binaryBodyBase64.trim()}\""
            }
        }
        statusCode.trim().takeIf { it.isNotEmpty() }?.let { parts += "status-code=$it" }
        // Entries split on "|" need a non-empty name before the first colon, so "A:1|:x|B" keeps
        // only "A: 1".
        val headerPairs = headers.split("|").mapNotNull { entry ->
            val index = entry.indexOf(':')
            val name = if (index < 0) "" else entry.substring(0, index)
            if (name.isEmpty()) null else "$name: ${entry.substring(index + 1)}"
        }
        if (headerPairs.isNotEmpty()) {
            parts += if (headersAreBase64) {
                // NUL-terminated header entries with a final NUL, then Base64-encoded
                val joined = headerPairs.joinToString("") { "$it\u0000" } + "\u0000"
                "header=\"${Base64.getEncoder().encodeToString(joined.toByteArray(Charsets.UTF_8))}\""
            } else {
                "header=\"${headerPairs.joinToString("|")}\""
            }
        }
        // The trimmed regex comes first, followed by the data, status-code and header parts in
        // that order.
        return SurgeConfigUtils.appendComment((listOf(regex.trim()) + parts).joinToString(" "), comment)
    }
}
