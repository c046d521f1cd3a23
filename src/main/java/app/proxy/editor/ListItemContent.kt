/*
 * Produces the row content for a lazy list of filter chips. The row index picks the item and its
 * optional label is looked up. A click calls onSelect with the item and then onDismiss.
 */
package app.proxy.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * labelOf may be null or may return null; either way the label is empty and only the item text is
 * shown.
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
    // The item alone, or the item, " · " and the label in color; size 12 either way.
    label = {
        Text(buildAnnotatedString {
            append(item)
            // A whitespace-only label counts as blank, so for the item "x" with label "  " the
            // chip shows just "x".
            if (label.isNotBlank()) withStyle(SpanStyle(color = color)) { append(" · $label") }
        }, fontSize = 12.sp)
    },
)

}
