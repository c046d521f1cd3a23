/*
 * Builds one mock-response rule line from an edited draft. The line is the trimmed regex, then a
 * body part chosen by dataType, then an optional status code and header part.
 * BodyTypeList.withComment attaches the comment at the end.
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
     * True only when regex is non-blank and the trimmed status code is either empty or an integer
     * in 100..599; "404" passes, while "99" or "abc" fails.
     */
    val isStatusCodeValid: Boolean
        get() = regex.isNotBlank() && (statusCode.trim().isEmpty() || statusCode.trim().toIntOrNull()?.let { it in 100..599 } == true)

    fun toRule(): String {
        val parts = mutableListOf<String>()
        // Named data types write their own data-type key; body is written as given, and only path
        // is trimmed.
        when (dataType) {
            "file" -> parts += "data-type=file data=\"${path.trim()}\""
            "base64" -> parts += "data-type=base64 data=\"$body\""
            "text" -> parts += "data-type=text data=\"$body\""
            "tiny-gif" -> parts += "data-type=tiny-gif"
            else -> when {
                // With any other dataType, the first non-empty source wins: path, then body (UTF-8
                // bytes, Base64-encoded), then the trimmed binaryBodyBase64. If all are empty, no
                // body part is added.
                path.trim().isNotEmpty() -> parts += "data=\"${path.trim()}\""
                body.isNotEmpty() -> {
                    val encoded = java.util.Base64.getEncoder().encodeToString(body.toByteArray(Charsets.UTF_8))
                    parts += "base64=\"$encoded\""
                }

                binaryBodyBase64.isNotBlank() -> {
                    parts += "base64=\"${binaryBodyBase64.trim()}\""
                }
            }
        }

        // The status code is added only when the trimmed text is non-empty.
        statusCode.trim().takeIf { it.isNotEmpty() }?.let { parts += "status-code=$it" }
        // Headers are split on "|". Entries with no colon or an empty name are dropped, and values
        // lose leading spaces, so "A:  b" becomes "A: b".
        val normalizedHeaders = headers
            .split("|")
            .mapNotNull { header ->
                val separatorIndex = header.indexOf(':')
                val key = if (separatorIndex >= 0) header.substring(0, separatorIndex) else ""
                if (key.isEmpty()) null else "$key: ${header.substring(separatorIndex + 1).trimStart()}"
            }
        if (normalizedHeaders.isNotEmpty()) {
            if (!headersAreBase64) {
                parts += "header=\"${normalizedHeaders.joinToString("|")}\""
            } else {
                // NUL-separated header block, terminated by an extra NUL
                val payload = (normalizedHeaders.joinToString("") { "$it\u0000" } + "\u0000")
                // For the single header "A: b", the encoded bytes are "A: b" followed by two NULs.
                val encoded = java.util.Base64.getEncoder().encodeToString(payload.toByteArray(Charsets.UTF_8))
                parts += "header=\"$encoded\""
            }
        }
        // The regex always comes first, and the parts follow, joined by single spaces.
        return BodyTypeList.withComment((listOf(regex.trim()) + parts).joinToString(" "), comment)
    }
}
