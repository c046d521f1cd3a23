/*
 * Holds the mode, regex and value of one URL rewrite draft.
 */
package app.editor

data class UrlRewriteEditorDraft(
    val mode: String,
    val regex: String,
    val value: String
) {
    companion object {
        val REJECT_MODES = listOf(
            "reject",
            "reject-200",
            "reject-img",
            "reject-dict",
            "reject-array",
            "reject-tinygif"
        )
        /**
         * Puts header, 302 and 307 ahead of the six reject modes.
         */
        val ALL_MODES = listOf("header", "302", "307") + REJECT_MODES
    }
}
