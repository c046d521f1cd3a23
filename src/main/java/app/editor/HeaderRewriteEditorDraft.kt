/*
 * Holds the text fields of one header rewrite under edit, with a flag for the response side;
 * HEADER_MODES lists the four mode strings.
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
        val HEADER_MODES = listOf(
            "header-add",
            "header-del",
            "header-replace",
            "header-replace-regex"
        )
    }
}
