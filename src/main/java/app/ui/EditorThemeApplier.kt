/*
 * Applies the given colors to a code editor's color scheme, sets its editability from readOnly,
 * and replaces its text only when it differs from the text recorded in the editor's
 * CodeEditorBinding tag.
 */
package app.ui

class EditorThemeApplier(
    val backgroundColor: Int,
    val keywordColor: Int,
    val cursorColor: Int,
    val selectionColor: Int,
    val commentColor: Int,
    val stringColor: Int,
    val numberColor: Int,
    val readOnly: Boolean,
    val text: String
) : Function1<tg.c_2, Unit> {
    override fun invoke(p1: tg.c_2) {

        val codeEditor = p1
        val colorScheme = codeEditor.getColorScheme()
        val l = backgroundColor
        // backgroundColor fills slots 4 and 3, and cursorColor fills 45, 7 and 8, so those slots
        // always share one color.
        colorScheme.b(4, l)
        colorScheme.b(3, l)
        colorScheme.b(2, keywordColor)
        val l2 = cursorColor
        colorScheme.b(45, l2)
        colorScheme.b(1, selectionColor)
        colorScheme.b(5, commentColor)
        colorScheme.b(9, stringColor)
        colorScheme.b(7, l2)
        colorScheme.b(8, l2)
        colorScheme.b(6, numberColor)
        codeEditor.setEditable(!readOnly)
        // The tag must be a CodeEditorBinding; a null tag or a tag of another type makes this cast
        // throw.
        val binding = codeEditor.getTag() as CodeEditorBinding
        val newText = text
        if (binding.text != newText) {
            // enabled is true only while setText runs, and the finally resets it even if setText
            // throws. binding.text is updated only after a successful setText, so a failure leaves
            // the old text recorded and the next invoke tries again.
            binding.enabled = true
            try {
                codeEditor.setText(newText)
                binding.text = newText
            } finally {
                binding.enabled = false
            }
        }
    }
}
