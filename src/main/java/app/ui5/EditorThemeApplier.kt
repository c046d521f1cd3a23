package app.ui5

/**
 * Applies theme colors and editability to the editor's color scheme and syncs its text.
 */
class EditorThemeApplier(
    val backgroundColor: Int,
    val commentColor: Int,
    val gutterColor: Int,
    val keywordColor: Int,
    val stringColor: Int,
    val numberColor: Int,
    val textColor: Int,
    val readOnly: Boolean,
    val text: String,
) : Function1<sg.c_2, Unit> {
    override fun invoke(editor: sg.c_2) {
        val scheme = editor.colorScheme
        scheme.b(4, backgroundColor)
        scheme.b(3, backgroundColor)
        scheme.b(2, commentColor)
        scheme.b(45, gutterColor)
        scheme.b(1, keywordColor)
        scheme.b(5, stringColor)
        scheme.b(9, numberColor)
        scheme.b(7, gutterColor)
        scheme.b(8, gutterColor)
        scheme.b(6, textColor)
        editor.setEditable(!readOnly)

        // Update text content only if it differs from the last synced value
        val sync = editor.tag as ColorScheme
        // The updating flag stays raised only while setText runs, and finally clears it even if
        // setText throws; currentText changes only after setText returns, so a failed set is
        // retried next time.
        if (sync.currentText != text) {
            sync.updating = true
            try {
                editor.setText(text)
                sync.currentText = text
            } finally {
                sync.updating = false
            }
        }
    }
}
