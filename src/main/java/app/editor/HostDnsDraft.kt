/*
 * Holds one host DNS entry being edited and renders it as a config line.
 */
package app.editor

data class HostDnsEditorDraft(
    val mode: String,
    val domain: String,
    val value: String,
    val comment: String
) {
    fun toConfigLine(): String {
        // Resolver modes prefix the trimmed value, so mode doh with value " x " gives "doh:x".
        // Local keeps the value bare, and any other mode throws.
        val effectiveValue = when (mode) {
            "server", "doh", "doq", "dot", "doh3" -> "$mode:${value.trim()}"
            "local" -> value.trim()
            else -> throw IllegalStateException("Unsupported host DNS mode: $mode")
        }
        return SurgeConfigUtils.appendComment("${domain.trim()} = $effectiveValue", comment)
    }
}
