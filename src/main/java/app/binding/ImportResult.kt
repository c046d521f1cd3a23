/*
 * Carries the outcome of an import: the content, warnings, unsupported field names and a converted
 * flag, plus share-link counts, an optional suggested name and optional WireGuard details.
 */
package app.binding

data class ImportResult(
    val content: String,
    val warnings: List<String>,
    val unsupportedFields: List<String>,
    val converted: Boolean,
    val shareLinkCount: Int = 0,
    val singleShareLink: Boolean = false,
    val suggestedName: String? = null,
    val wireGuard: WireGuardImport? = null,
) {
    override fun toString(): String =
        "Result(content=$content, warnings=$warnings, unsupportedFields=$unsupportedFields, converted=$converted" +
            ", shareLinkCount=$shareLinkCount, singleShareLink=$singleShareLink, suggestedName=$suggestedName" +
            ", wireGuard=$wireGuard)"
}
