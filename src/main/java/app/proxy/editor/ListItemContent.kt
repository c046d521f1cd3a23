package app.proxy.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A null labelOf, or a null label, shows an empty label. Picking an item also dismisses the list.
 */
fun ListItemContent(
    items: List<String>,
    labelOf: ((String) -> String?)?,
    selected: String,
onDismiss: () -> Unit,
onSelect: (String) -> Unit,
    color: Color,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
val item = items[index]
val label = labelOf?.invoke(item) ?: ""
// Selection ignores case
val isSelected = selected.equals(item, ignoreCase = true)
FilterChip(
    selected = isSelected,
    onClick = {
        onSelect(item)
        onDismiss()
    },
    label = { StatusLabel(color, label, item) },
)

}
