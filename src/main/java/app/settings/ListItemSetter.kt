/*
 * Writes one text entry into a string list held in Compose state, either replacing the entry at a
 * position or appending a new one. It then clears two related state slots. The instance is itself
 * the (String) -> Unit handler, so it can be passed wherever a text callback is expected.
 */
package app.settings

import androidx.compose.runtime.MutableState

class ListItemSetter(
    private val onEdit: () -> Unit,
    private val index: Int,
    private val listState: MutableState<List<String>>,
    private val resultState: MutableState<Any?>,
    private val validationState: MutableState<Any?>,
    private val kind: Int
) : (String) -> Unit {

    override fun invoke(text: String) {
        when (kind) {
            0 -> {
                val newValue = text
                onEdit()
                // A negative index appends. Any other index must already be inside the list, or
                // the assignment below throws.
                if (index < 0) listState.value += newValue
                else {
                    val list = listState.value.toMutableList()
                    list[index] = newValue
                    // A new list is assigned instead of editing the held one, so the state
                    // receives a value that differs from the previous list.
                    listState.value = list
                }
                resultState.value = null
                validationState.value = null
            }
            else -> {
                // Keeps only the text before the first ",__sub__". "Home,__sub__2" becomes "Home",
                // and text without the marker, such as "Home", is kept whole.
                val newValue = text.substringBefore(",__sub__")
                onEdit()
                if (index < 0) listState.value += newValue
                else {
                    val list = listState.value.toMutableList()
                    list[index] = newValue
                    listState.value = list
                }
                resultState.value = null
                validationState.value = null
            }
        }
    }
}
