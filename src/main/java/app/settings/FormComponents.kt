/*
 * Provides the Compose building blocks of a settings editor, along with string helpers that treat
 * text as a newline- or comma-separated list. The widgets talk to their host through the four
 * composition locals below. Most input widgets call LocalMarkChanged before passing an edit on.
 * ListEditor can share its query and scroll position through LocalSearchState and LocalListState.
 * EditorActionsEffect hands save and cancel to LocalEditorActions. ListEditor reports positions in
 * the unfiltered list. The line helpers apply those positions by splitting the text, editing the
 * list and joining it with "\n", which also trims every line and drops blank ones.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R
import markers.Marker
import markers.markerSize
import widgets.SearchField
import widgets.SectionCard
import widgets.fieldColors
import kotlin.math.roundToInt

// Shared search query for list editors; null lets each editor keep its own.
val LocalSearchState = staticCompositionLocalOf<SearchState?> { null }
// Shared scroll state for list editors; null lets each editor remember its own.
val LocalListState = staticCompositionLocalOf<LazyListState?> { null }
// Receives (save enabled, cancel, save) while an editor is shown and null when it leaves.
val LocalEditorActions = staticCompositionLocalOf<(Triple<Boolean, () -> Unit, () -> Unit>?) -> Unit> { {} }
// Called before any edit is passed on, so the host can mark its data as changed.
val LocalMarkChanged = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Shows each option as a chip in a horizontally scrolling row. A chip is selected only when its
 * option equals selected exactly, so a value missing from options leaves no chip selected. A click
 * calls markChanged and then onSelect, even on a chip that is already selected. optionLabel
 * changes only the shown text; onSelect always gets the raw option.
 */
@Composable
fun ChoiceChips(
    label: String,
    selected: String,
    options: List<String>,
    optionLabel: ((String) -> String)? = null,
    onSelect: (String) -> Unit
) {
    val markChanged = LocalMarkChanged.current
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(options) { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { markChanged(); onSelect(option) },
                    label = { Text(optionLabel?.invoke(option) ?: option, color = labelColor) }
                )
            }
        }
    }
}

/**
 * Shows a list of lines with add, edit, delete, an optional duplicate button and optional drag
 * reordering. Every callback gets the line's index in the full lines list, never its position in
 * the filtered view. onMove receives the start index and a signed number of rows, the same shape
 * as moveItem's (from, offset). The editor does not call LocalMarkChanged itself.
 */
@Composable
fun ListEditor(
    title: String,
    lines: List<String>,
    emptyText: String,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onMove: ((Int, Int) -> Unit)?,
    onDuplicate: ((Int) -> Unit)? = null,
    displayText: (String) -> String = { it },
    detailText: (String) -> String = { "" },
    extraActions: (@Composable (Int, String) -> Unit)? = null
) {
    val searchState = LocalSearchState.current
    val localQuery = remember { mutableStateOf("") }
    // When a host provides a SearchState, the filter reads its query, so all editors under that
    // host filter by the same text.
    val query = searchState?.query?.value ?: localQuery.value
    // Keyed on searchState so the setter always writes to whichever holder the query is currently
    // read from.
    val onQueryChange: (String) -> Unit = remember(searchState) {
        { text -> if (searchState != null) searchState.query.value = text else localQuery.value = text }
    }
    // This state is keyed on lines, so any change to the list's content (such as a completed move)
    // starts fresh. That resets dragIndex to -1 and discards heights measured for the old order.
    val dragIndex = remember(lines) { mutableStateOf(-1) }
    val dragOffset = remember(lines) { mutableStateOf(0f) }
    // Holds measured row heights in pixels, keyed by full-list index and filled by onSizeChanged.
    // A drag's end uses them to turn distance into rows.
    val itemHeights = remember(lines) { mutableStateMapOf<Int, Float>() }
    // Rows are laid out with no gap, so this adds 0 px to every drag step.
    val spacingPx = with(LocalDensity.current) { 0.dp.toPx() }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(44.dp).padding(start = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(onClick = onAdd) { Icon(Icons.Default.Add, null) }
        }
        // The field appears only for more than five lines. A non-blank shared query still filters
        // a shorter list even though no field is shown.
        if (lines.size > 5) {
            SearchField(query, onQueryChange, stringResource(R.string.el_search))
        }
        // withIndex keeps each line's original position through filtering. A line matches on its
        // raw text or its displayText, ignoring case, and a blank or whitespace-only query keeps
        // every line.
        val filtered = lines.withIndex().filter { (_, line) ->
            query.isBlank() || line.contains(query, ignoreCase = true) ||
                displayText(line).contains(query, ignoreCase = true)
        }
        // Dragging only makes sense on the full, unfiltered list.
        val reorderEnabled = onMove != null && query.isBlank()
        // If the host supplies a LazyListState, the host's scroll position is used and kept
        // instead of a per-editor one.
        val listState = LocalListState.current ?: rememberLazyListState()
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(22.dp))
                .background(MaterialTheme.colorScheme.surface),
            listState
        ) {
            // This text is shown both for an empty list and for a query that matches nothing.
            if (filtered.isEmpty()) {
                item {
                    Text(
                        emptyText,
                        Modifier.fillMaxWidth().padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                }
            }
            // Keys are full-list indexes, so identical lines still get distinct keys. After a
            // delete or move, rows are re-keyed by their new positions.
            items(filtered, key = { it.index }) { entry ->
                val index = entry.index
                val line = entry.value
                // translationY moves only the dragged row on screen. Layout and the other rows
                // stay put until onMove changes lines.
                Column(
                    Modifier.fillMaxWidth()
                        .onSizeChanged { itemHeights[index] = it.height.toFloat() }
                        .graphicsLayer { translationY = if (dragIndex.value == index) dragOffset.value else 0f }
                ) {
                    Row(
                        Modifier.fillMaxWidth().clickable { onEdit(index) }
                            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (reorderEnabled) {
                            // The menu icon is the only drag target, so taps elsewhere on the row
                            // still open the editor. pointerInput is keyed on index, so the
                            // gesture detector restarts if the row's position changes.
                            Icon(Icons.Default.Menu, null, Modifier.pointerInput(index) {
                                // On drag end, the offset is divided by the row's height and
                                // rounded. Example: a 120 px row dragged 250 px down gives 2.08,
                                // rounded to 2 rows. A drag of -50 px gives -0.42, rounded to 0,
                                // so nothing moves. An unmeasured row gives a step of 0 and no
                                // move. A target outside the list is left for onMove to handle;
                                // moveItem returns the list unchanged in that case. Only vertical
                                // movement counts, and consuming each change keeps the list from
                                // scrolling along with the finger.
                                detectDragGestures(
                                    onDragStart = { dragIndex.value = index; dragOffset.value = 0f },
                                    onDragEnd = {
                                        // Turn the dragged distance into a number of rows to move by.
                                        val step = (itemHeights[index] ?: 0f) + spacingPx
                                        val shift = if (step > 0f) (dragOffset.value / step).roundToInt() else 0
                                        if (shift != 0) onMove?.invoke(index, shift)
                                        dragIndex.value = -1
                                        dragOffset.value = 0f
                                    },
                                    onDragCancel = { dragIndex.value = -1; dragOffset.value = 0f },
                                    onDrag = { change, amount ->
                                        change.consume()
                                        dragOffset.value += amount.y
                                    }
                                )
                            })
                        }
                        Column(Modifier.weight(1f).padding(start = 8.dp)) {
                            Text(
                                displayText(line),
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The default detailText returns "", so no second line is drawn unless
                            // the caller supplies one.
                            val detail = detailText(line)
                            if (detail.isNotEmpty()) {
                                Text(
                                    detail,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // Extra actions sit before the duplicate and delete buttons and receive
                        // the full-list index and the raw line.
                        extraActions?.invoke(index, line)
                        if (onDuplicate != null) {
                            IconButton(onClick = { onDuplicate(index) }) { Icon(Icons.Default.Add, null) }
                        }
                        IconButton(onClick = { onDelete(index) }) { Icon(Icons.Default.Delete, null) }
                    }
                }
            }
        }
    }
}

/**
 * Passes everything straight to ChoiceChips. Here optionLabel has no default, so every caller must
 * pass it, even if only as null.
 */
@Composable
fun ChoiceChipsRow(
    label: String,
    selected: String,
    options: ArrayList<String>,
    optionLabel: ((String) -> String)?,
    onSelect: (String) -> Unit
) {
    ChoiceChips(label, selected, options, optionLabel, onSelect)
}

/**
 * Registers a triple of (save enabled, cancel, save) with the host and clears it with null when
 * this effect leaves composition. The effect restarts only when registerActions or enabled
 * changes; a restart sends null from onDispose before the new triple. The registered lambdas read
 * rememberUpdatedState, so newer onCancel and onSave callbacks run without re-registering.
 */
@Composable
fun EditorActionsEffect(enabled: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    val registerActions = LocalEditorActions.current
    val currentOnCancel = rememberUpdatedState(onCancel)
    val currentOnSave = rememberUpdatedState(onSave)
    DisposableEffect(registerActions, enabled) {
        registerActions(Triple(enabled, { currentOnCancel.value() }, { currentOnSave.value() }))
        onDispose { registerActions(null) }
    }
}

@Composable
fun CommaSeparatedField(title: String, value: String, placeholder: String? = null, onValueChange: (String) -> Unit) {
    // Both the draft text and the edit position are keyed on value. Any change to value, including
    // one made by this field, empties the box and leaves edit mode.
    var input by remember(value) { mutableStateOf("") }
    var editingIndex by remember(value) { mutableStateOf<Int?>(null) }
    val markChanged = LocalMarkChanged.current
    // The list is re-parsed on every composition, so "a, ,b" shows two items, a and b.
    val values = value.splitCommas()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                input,
                { input = it },
                Modifier.weight(1f),
                label = { Text(placeholder.orEmpty()) },
                singleLine = true,
                colors = fieldColors()
            )
            // The button is enabled only for non-blank input, so the trimmed entry is never empty.
            // An entry containing a comma, such as "x,y", becomes two items once the joined value
            // is split again.
            TextButton(
                onClick = {
                    val entry = input.trim()
                    val updated = values.toMutableList()
                    val index = editingIndex
                    if (index != null && index in updated.indices) {
                        updated[index] = entry
                    } else {
                        updated.add(entry)
                    }
                    markChanged()
                    onValueChange(updated.joinToString(","))
                    input = ""
                    editingIndex = null
                },
                enabled = input.isNotBlank()
            ) {
                Icon(if (editingIndex == null) Icons.Default.Add else Icons.Default.Check, null)
            }
        }
        values.forEachIndexed { index, item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Editing copies the item into the box and switches the button icon to a check;
                // the next press replaces the item in place.
                TextButton(onClick = { input = item; editingIndex = index }) { Icon(Icons.Default.Edit, null) }
                // Removal is by position, so only this occurrence of a repeated value is dropped.
                TextButton(onClick = {
                    markChanged()
                    onValueChange(values.filterIndexed { i, _ -> i != index }.joinToString(","))
                }) { Icon(Icons.Default.Delete, null) }
            }
        }
    }
}

/**
 * Renders two equal-width buttons with the platform's cancel and OK strings. Only OK follows
 * enabled; cancel can always be pressed.
 */
@Composable
fun ActionButtons(enabled: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
            Text(stringResource(android.R.string.cancel))
        }
        Button(onClick = onSave, modifier = Modifier.weight(1f), enabled = enabled) {
            Text(stringResource(android.R.string.ok))
        }
    }
}

/**
 * Renders a 50 dp row that runs onClick anywhere it is tapped. It shows the title, an optional
 * marker, the value cut to one line, and a trailing arrow.
 */
@Composable
fun ClickableRow(
    title: String,
    value: String,
    detail: String,
    showDivider: Boolean = false,
    showMarker: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).height(50.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets the title shrink to its text, so the marker sits right after the
            // title instead of at the far edge of the weighted area.
            Text(title, Modifier.weight(1f, fill = false), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            if (showMarker) {
                Marker(markerSize(15.sp), Modifier.padding(start = 6.dp, end = 8.dp))
            }
        }
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
        )
    }
    // The divider is drawn below the row, outside its 50 dp height.
    if (showDivider) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
}

/**
 * Wraps a single text field in an EditorPage with cancel and OK buttons. OK is always enabled and
 * hands onSave the text exactly as typed, untrimmed. extraContent is composed after the page and
 * receives the live text, so it can react as the user types.
 */
@Composable
fun TextInputPage(
    title: String,
    label: String,
    value: String?,
    placeholder: String? = null,
    onCancel: () -> Unit,
    extraContent: (@Composable (String) -> Unit)? = null,
    onSave: (String) -> Unit
) {
    // rememberSaveable keeps the draft across activity recreation. It resets when value changes,
    // and a null value starts the draft empty.
    val text = rememberSaveable(value) { mutableStateOf(value.orEmpty()) }
    EditorPage(title, false) {
        LabeledTextField(label, text.value, placeholder = placeholder.orEmpty(), onValueChange = { text.value = it })
        ActionButtons(true, onCancel) { onSave(text.value) }
    }
    extraContent?.invoke(text.value)
}

/**
 * Renders a read-only label and value pair; the value may wrap to two lines before it is cut off.
 */
@Composable
fun LabeledValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().heightIn(min = 50.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Renders a single-line field that masks its characters and asks for a password keyboard.
 * markChanged runs before every keystroke is passed on.
 */
@Composable
fun PasswordField(label: String, value: String, placeholder: String = "", onValueChange: (String) -> Unit) {
    val markChanged = LocalMarkChanged.current
    OutlinedTextField(
        value,
        { markChanged(); onValueChange(it) },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        colors = fieldColors()
    )
}

/**
 * Puts the content in a SectionCard as a column spaced 12 dp apart. Scrolling is opt-in; with
 * scrollable false, content taller than the card cannot be scrolled.
 */
@Composable
fun EditorPage(title: String, scrollable: Boolean = false, content: @Composable () -> Unit) {
    SectionCard(title, PaddingValues(16.dp, 8.dp, 16.dp, 8.dp)) {
        Column(
            if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            content()
        }
    }
}

/**
 * Shows the selected value, or a placeholder when it is blank, and opens a searchable dialog on
 * tap. Picking an option calls markChanged, then onSelect, then closes the dialog. The dialog has
 * no confirm button; it closes via cancel, a pick or a dismiss request.
 */
@Composable
fun SelectField(
    label: String,
    selected: String,
    options: List<String>,
    optionLabel: ((String) -> String)? = null,
    onSelect: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val markChanged = LocalMarkChanged.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        val shape = RoundedCornerShape(12.dp)
        Row(
            Modifier.fillMaxWidth().clip(shape).clickable { expanded = true }
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), shape)
                .padding(12.dp, 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (selected.isBlank()) stringResource(R.string.el_select_placeholder) else selected,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text("\u25be", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
    }
    if (expanded) {
        // The query is remembered inside the expanded branch, so it is dropped when the dialog
        // closes and every reopening starts with an empty search.
        var query by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { expanded = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SearchField(query, { query = it }, stringResource(R.string.el_search))
                    LazyColumn {
                        // An option matches on its raw value or its label, ignoring case, the same
                        // rule ListEditor uses.
                        items(options.filter {
                            query.isBlank() || it.contains(query, ignoreCase = true) ||
                                (optionLabel?.invoke(it) ?: it).contains(query, ignoreCase = true)
                        }) { option ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { markChanged(); onSelect(option); expanded = false }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // onClick is null, so taps go to the row's clickable and the radio
                                // button only shows the state.
                                RadioButton(selected = option == selected, onClick = null)
                                Text(optionLabel?.invoke(option) ?: option)
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Renders a labelled switch with an optional marker. A toggle calls markChanged and then
 * onCheckedChange, and a disabled switch ignores taps.
 */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    showMarker: Boolean = false,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    val markChanged = LocalMarkChanged.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f, fill = false), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            if (showMarker) {
                Marker(markerSize(14.sp), Modifier.padding(start = 6.dp, end = 8.dp))
            }
        }
        Switch(checked, { markChanged(); onCheckedChange(it) }, enabled = enabled)
    }
}

/**
 * Renders a full-width text field that calls markChanged before each keystroke is passed on. It
 * wraps lines by default.
 */
@Composable
fun LabeledTextField(
    label: String,
    value: String,
    singleLine: Boolean = false,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    val markChanged = LocalMarkChanged.current
    OutlinedTextField(
        value,
        { markChanged(); onValueChange(it) },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else { { Text(placeholder) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        colors = fieldColors()
    )
}

/**
 * Renders a message in the error colour inside a bordered box. A blank message falls back to the
 * el_not_validated string, and text is cut after two lines.
 */
@Composable
fun ErrorText(message: String) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), shape)
            .padding(12.dp, 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (message.isBlank()) stringResource(R.string.el_not_validated) else message,
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * lines() breaks on \n, \r\n or \r, and each piece is trimmed, with empty ones dropped. For
 * example, " a\n\n b \r\n" gives [a, b]. The helpers below join with "\n", so any edit through
 * them normalises the whole text.
 */
fun String.splitLines(): ArrayList<String> = ArrayList(lines().map { it.trim() }.filter(String::isNotEmpty))

/**
 * Trims each piece and drops empty ones, so "a, ,b," gives [a, b].
 */
fun String.splitCommas(): ArrayList<String> = ArrayList(split(",").map { it.trim() }.filter(String::isNotEmpty))

/**
 * The index counts only non-blank lines, matching the positions ListEditor reports for a list
 * built with splitLines. An out-of-range index returns the normalised text with nothing removed.
 */
fun String.removeLine(index: Int): String {
    val lines = splitLines().toMutableList()
    if (index in lines.indices) {
        lines.removeAt(index)
    }
    return lines.joinToString("\n")
}

/**
 * Keeps digits in their order, then cuts to maxLength; "12a3456" with 4 gives "1234". Char.isDigit
 * also accepts non-ASCII Unicode digits.
 */
fun String.keepDigits(maxLength: Int): String = filter(Char::isDigit).take(maxLength)

/**
 * Inserts the copy directly after the original; [a, b] with index 0 becomes [a, a, b].
 */
fun String.duplicateLine(index: Int): String {
    val lines = splitLines().toMutableList()
    if (index in lines.indices) {
        lines.add(index + 1, lines[index])
    }
    return lines.joinToString("\n")
}

fun String.isAnyAddress(): Boolean {
    val clean = trim()
    return clean == "*" || clean == "0.0.0.0"
}

// Moves the item at [from] by [offset] places; returns the list unchanged if either position is out of range.
fun <T> List<T>.moveItem(from: Int, offset: Int): List<T> {
    // The target is checked against the original size before removal. Example: in a list of 4,
    // from 1 with offset 2 gives to 3. After removeAt(1) the size is 3, so add(3) places the item
    // last, at index 3. An offset of 0 returns a copy in the same order, while a rejected move
    // returns this same instance.
    val to = offset + from
    if (from !in indices || to !in indices) return this
    val copy = toMutableList()
    copy.add(to, copy.removeAt(from))
    return copy
}

/**
 * to is an absolute position, not an offset; [a, b, c] moved from 0 to 2 becomes [b, c, a]. When
 * from equals to, or either index is out of range, the order is kept but the text is still
 * normalised.
 */
fun String.moveLine(from: Int, to: Int): String {
    val lines = splitLines().toMutableList()
    if (from in lines.indices && to in lines.indices && from != to) {
        val item = lines.removeAt(from)
        lines.add(to, item)
    }
    return lines.joinToString("\n")
}

/**
 * A null or out-of-range index appends, so "a\nb".replaceLine("c", null) gives "a\nb\nc". The new
 * line is neither trimmed nor split here, so a blank line or one containing "\n" only takes its
 * final form on the next splitLines.
 */
fun String.replaceLine(line: String, index: Int?): String {
    val lines = splitLines().toMutableList()
    if (index != null && index in lines.indices) {
        lines[index] = line
    } else {
        lines.add(line)
    }
    return lines.joinToString("\n")
}
