package app.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.functions.ExpandToggle
import app.icons.collapsedIcon
import app.ui3.expandedIcon

/** Expanded-log row body (group header or leaf value). */
class LogEntryRowContent(
    val items: List<ListItem>,
    val expanded: MutableState<Set<Int>>,
    private val debugColor: Color,
    private val infoColor: Color,
    private val warnColor: Color,
    private val errorColor: Color,
    private val verboseColor: Color,
) {
    /**
     * Draws one row of the expandable structured log from a flattened item list. A group row shows
     * an expand or collapse icon, an optional key, a brace or bracket placeholder and its child
     * count; tapping it toggles its id in the shared expanded set. A value row shows an optional
     * key and a value coloured by its type. Each row is indented by its depth, so the flat list
     * reads as a tree. The caller owns the expanded set, and this row reads it only to choose the
     * icon.
     */
    @Composable
    operator fun invoke(index: Int) {
        val item = items[index]
        val isGroup = item is ListItemGroup
        // The handler is remembered per expanded state and item, so a new ExpandToggle is built
        // only when either of them changes. Every row gets it, but clickable is enabled only for
        // groups.
        val onClick = remember(expanded, item) { ExpandToggle(item, 4, expanded) }
        // The indent is 14 dp per depth level; for example, depth 3 gives 42 dp of start padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = isGroup, onClick = onClick)
                .padding(start = (item.depth * 14).dp, top = 1.dp, bottom = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only ListItemGroup and ValueAction are handled; any other ListItem subtype throws
            // NoWhenBranchMatchedException.
            when (item) {
                is ListItemGroup -> {
                    val expandedIds = expanded.value
                    // Reading expanded.value here makes the row recompose when the set changes.
                    // Whether item.id is in the set picks the icon.
                    val icon = if (expandedIds.contains(item.id)) expandedIcon() else collapsedIcon()
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.width(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = buildAnnotatedString {
                            val key = item.key
                            // When the key is null, the whole prefix is left out, colon included.
                            if (key != null) {
                                withStyle(SpanStyle(color = debugColor)) {
                                    append(key)
                                }
                                append(": ")
                            }
                            // isObject picks braces or brackets around an ellipsis for the hidden
                            // children. The child count follows in the debug colour, for example
                            // "items: […] (4)".
                            append(if (item.isObject) "{\u2026}" else "[\u2026]")
                            withStyle(SpanStyle(color = debugColor)) {
                                append(" (${item.childCount})")
                            }
                        },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                is ValueAction -> {
                    // The 16 dp start padding matches the 16 dp icon width of group rows, so value
                    // text lines up with group text at the same depth.
                    Text(
                        text = buildAnnotatedString {
                            val key = item.key
                            if (key != null) {
                                withStyle(SpanStyle(color = debugColor)) {
                                    append(key)
                                }
                                append(": ")
                            }
                            // The colour comes from the ordinal of the value type: 0 is info, 1 is
                            // warn, 2 is error and 3 is verbose. Any higher ordinal throws, so a
                            // new constant in that enum needs a branch here.
                            val color = when (item.type.ordinal) {
                                0 -> infoColor
                                1 -> warnColor
                                2 -> errorColor
                                3 -> verboseColor
                                else -> throw NoWhenBranchMatchedException()
                            }
                            withStyle(SpanStyle(color = color)) {
                                append(item.value)
                            }
                        },
                        modifier = Modifier.padding(start = 16.dp),
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
