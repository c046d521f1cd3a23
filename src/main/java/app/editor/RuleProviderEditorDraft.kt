/*
 * Draft of a rule provider, with defaults of http, classical, mihomo-yaml and interval "86400",
 * all kept as text.
 */
package app.editor

data class RuleProviderEditorDraft(
    val name: String = "",
    val type: String = "http",
    val behavior: String = "classical",
    val url: String = "",
    val path: String = "",
    val interval: String = "86400",
    val format: String = "mihomo-yaml",
    val downloadPolicy: String = ""
)
