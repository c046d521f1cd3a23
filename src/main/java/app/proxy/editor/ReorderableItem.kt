/*
 * Renders one row of a list that can be reordered by dragging. Drag state lives with the caller
 * and is shared by every row. draggedKey holds the key of the row being dragged, or -1 when no row
 * is being dragged. dragOffset is that row's vertical travel in pixels, and itemHeights maps each
 * key to its measured height. Each row reads these values to lift, shift and tint itself. Only the
 * drag handle writes them. When a drag ends, the handle turns the travel into a target position
 * and reports it through onMove.
 */
package app.proxy.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.calreza.chute.R
import kotlin.math.roundToInt

/**
 * A row of a reorderable list: the display label with either a subtitle or the
 * raw value beneath it (the raw value only when it differs from the label), an
 * optional drag handle, an overflow menu, and a divider below every row but the last.
 */
@Composable
internal fun ReorderableItem(
    rows: List<IndexedValue<String>>,
    position: Int,
    labelOf: (String) -> String,
    draggedKey: MutableState<Int>,
    dragOffset: MutableState<Float>,
    itemHeights: SnapshotStateMap<Int, Int>,
    onSelect: (Int) -> Unit,
    allRows: List<IndexedValue<String>>,
    showDragHandle: Boolean,
    keys: List<Int>,
    fallbackRowHeight: Float,
    onMove: (Int, Int) -> Unit,
    subtitleOf: (String) -> String?,
    menuItems: @Composable (Int, String, () -> Unit) -> Unit,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit
) {
    // key is the IndexedValue index and identifies the row in draggedKey and itemHeights. position
    // must be a valid index into rows.
    val (key, value) = rows[position]
    // The menu state is keyed on both key and value, so a row that now shows a different entry
    // starts with its menu closed.
    var menuExpanded by remember(key, value) { mutableStateOf(false) }
    val label = labelOf(value)
    val colorScheme = MaterialTheme.colorScheme
    // Modifier order matters here. The background comes after graphicsLayer, so the highlight
    // moves with the dragged row. clickable comes before padding, so the padded area also responds
    // to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // The dragged row renders above its neighbors.
            .zIndex(if (key == draggedKey.value) 1f else 0f)
            .graphicsLayer {
                // The row is translated in the graphics layer, so only its drawing moves. The
                // layout slots of its neighbors stay where they are until onMove reorders the
                // list.
                translationY = if (key == draggedKey.value) dragOffset.value else 0f
            }
            .onGloballyPositioned { coords -> itemHeights[key] = coords.size.height }
            .background(
                if (key == draggedKey.value) colorScheme.primary.copy(alpha = 0.12f)
                else colorScheme.surface
            )
            .clickable { onSelect(key) }
            .padding(start = 16.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = label,
                color = colorScheme.onSurface,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A non-null subtitle takes precedence over the raw value. It is drawn in the error
            // color and may wrap to three lines.
            val subtitle = subtitleOf(value)
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colorScheme.error,
                    fontSize = 12.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            } else if (label != value) {
                // The raw value is shown only when it differs from the label.
                Text(
                    text = value,
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // pointerInput restarts when key or keys changes. This keeps the gesture callbacks from
        // holding a stale keys list after a reorder.
        if (showDragHandle) {
            Icon(
                imageVector = Icons.Filled.Menu,
                contentDescription = stringResource(R.string.el_drag_to_reorder),
                modifier = Modifier
                    .padding(10.dp)
                    .pointerInput(key, keys) {
                        // The offset accumulates raw pointer deltas in pixels. Consuming each
                        // change stops parent scrollables from reacting to the same drag.
                        detectDragGestures(
                            onDragStart = {
                                draggedKey.value = key
                                dragOffset.value = 0f
                            },
                            onDrag = { change, amount ->
                                change.consume()
                                dragOffset.value += amount.y
                            },
                            onDragEnd = {
                                // The target position follows from the drag distance in row heights.
                                val from = keys.indexOf(key)
                                if (from >= 0) {
                                    // The dragged row's own height stands in for every row it
                                    // passes. fallbackRowHeight is used only if that row has not
                                    // been measured yet.
                                    val rowHeight = itemHeights[key]?.toFloat() ?: fallbackRowHeight
                                    // For example, with from = 2, a row height of 120 and an
                                    // offset of -250, -250 / 120 ≈ -2.08 rounds to -2, so to = 0.
                                    // An offset of 400 gives 3.33, which rounds to 3 for a target
                                    // of 5, but coerceIn caps it at lastIndex.
                                    val to = (from + (dragOffset.value / rowHeight).roundToInt())
                                        .coerceIn(0, keys.lastIndex)
                                    // onMove takes positions in keys, not keys. A drag shorter
                                    // than half a row rounds to zero and moves nothing. Both state
                                    // values are reset afterward so no row stays lifted.
                                    if (to != from) onMove(from, to)
                                }
                                draggedKey.value = -1
                                dragOffset.value = 0f
                            },
                            onDragCancel = {
                                draggedKey.value = -1
                                dragOffset.value = 0f
                            }
                        )
                    },
                tint = colorScheme.onSurfaceVariant
            )
        }
        // Opening the menu only flips local state. The actions themselves live in the DropdownMenu
        // below.
        IconButton(onClick = { menuExpanded = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = null)
        }
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false }
        ) {
            // Caller-supplied items come first. They receive a callback that closes the menu. Edit
            // and Delete close the menu before forwarding the key.
            menuItems(key, value) { menuExpanded = false }
            DropdownMenuItem(
                text = { Text(stringResource(R.string.el_edit)) },
                onClick = {
                    menuExpanded = false
                    onEdit(key)
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.el_delete)) },
                onClick = {
                    menuExpanded = false
                    onDelete(key)
                }
            )
        }
    }
    // The divider is skipped only for the row whose key equals the index of the last element in
    // allRows, not in rows. If allRows is empty, every row gets a divider.
    val last = allRows.lastOrNull()
    if (last == null || key != last.index) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
