/*
 * Turns one host DNS draft into a "domain = value" line and attaches the comment through
 * BodyTypeList.withComment.
 */
package app.editor

data class HostDnsEditorDraft(
    val mode: String,
    val domain: String,
    val value: String,
    val comment: String
) {
    fun toLine(): String {
        return when (mode) {
            "local" -> {
                BodyTypeList.withComment("${domain.trim()} = ${value.trim()}", comment)
            }

            "server", "doh", "doq", "dot", "doh3" -> {
                // Server-style modes prefix the trimmed value with the mode, so doh with " x "
                // gives "doh:x"; any other mode throws IllegalStateException.
                val serverValue = "$mode:${value.trim()}"
                BodyTypeList.withComment("${domain.trim()} = $serverValue", comment)
            }

            else -> error("Unsupported host DNS mode: $mode")
        }
    }
}
