/*
 * Wraps an Event's text together with a packed selection range and an optional composition range,
 * and passes both ranges through RuleEditDialog.coerceRange with the text length during
 * construction. Equality and hashing combine all three values, so two instances match only when
 * text, selection and composition all match.
 */
package app.editor2

import app.text.Event
import app.text.TextRange
import app.ui3.RuleEditDialog

class TextFieldValue(val text: Event, selection: Long, composition: TextRange?) {
    val selection: Long
    val composition: TextRange?

    init {
        val len = text.text.length
        this.selection = RuleEditDialog.coerceRange(len, selection)
        this.composition = composition?.let { TextRange(RuleEditDialog.coerceRange(len, it.packedValue)) }
    }

    /**
     * A plain string is wrapped in a new Event, with no composition.
     */
    constructor(text: String = "", selection: Long = TextRange.Zero) : this(Event(text), selection, null)

    fun copy(text: Event = this.text, selection: Long = this.selection, composition: TextRange? = this.composition): TextFieldValue {
        return TextFieldValue(text, selection, composition)
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj !is TextFieldValue) return false
        val other = obj as TextFieldValue
        // Selection is compared through TextRange.equalValues on the packed longs, while
        // composition and text use their own equals.
        return TextRange.equalValues(selection, other.selection) && composition == other.composition && text == other.text
    }

    override fun hashCode(): Int {
        val textHash: Int = text.hashCode()
        // Example: a text hash of 1 and a selection hash of 2 give (1*31+2)*31 = 1023, and the
        // composition hash, or 0 when there is none, is then added.
        val selectionHash = (textHash * 31 + selection.hashCode()) * 31
        return selectionHash + (composition?.packedValue?.hashCode() ?: 0)
    }

    override fun toString(): String {
        val selStr = TextRange.format(selection)
        return "TextFieldValue(text='" + text + "', selection=" + selStr + ", composition=" + composition + ')'
    }
}
