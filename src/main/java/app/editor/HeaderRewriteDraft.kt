/*
 * Holds the fields of one header-rewrite rule being edited.
 */
package app.editor

data class HeaderRewriteEditorDraft(
    val mode: String,
    val regex: String,
    val header: String,
    val value: String,
    val isResponse: Boolean,
    val pattern: String
) {
    companion object {
        @JvmField
        val headerModes: List<String> = listOf("header-add", "header-del", "header-replace", "header-replace-regex")
    }
}
