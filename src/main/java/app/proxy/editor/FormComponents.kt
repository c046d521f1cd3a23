/*
 * Provides Compose form controls for the editor screens, plus plain string helpers that edit
 * values made of newline- or comma-separated entries. Most value-changing controls call the
 * ActionCallbackLocal callback before passing the new value to their own callback, so a host can
 * track unsaved edits. CancelSaveCard draws nothing; it hands its enabled flag and the latest
 * cancel and save actions to the host through SelectCallbackLocal and clears them with null when
 * it leaves. EditableListPanel lists lines with search, edit, copy, delete and long-press
 * reordering, and shares its list state and query with the host through FocusStateLocal and
 * SearchQueryLocal when those are provided. The index-based line helpers count positions only
 * after blank lines are dropped.
 */
package app.proxy.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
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
import app.proxy.badge.BadgeChip
import app.proxy.badge.badgeStyle
import app.proxy.ui.SearchField
import app.proxy.ui.SectionContainer
import app.proxy.ui.editorTextFieldColors
import com.calreza.chute.R
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Reusable form building blocks for the editor screens.
 */
object FormComponents {
    // Receives the current cancel/save actions of a form, or null once the form leaves the composition
    val SelectCallbackLocal = staticCompositionLocalOf<(Triple<Boolean, () -> Unit, () -> Unit>?) -> Unit> { {} }
    // Invoked whenever a field changes its value
    val ActionCallbackLocal = staticCompositionLocalOf<() -> Unit> { {} }
    // List state shared with the host; a local one is used when absent
    val FocusStateLocal = staticCompositionLocalOf<LazyListState?> { null }
    // Search query shared with the host; a local one is used when absent
    val SearchQueryLocal = staticCompositionLocalOf<SearchQueryState?> { null }

    /**
     * Wraps content in a SectionContainer with 16 dp side and 8 dp vertical padding. The enabled
     * flag only narrows the gap between children from 8 dp to 4 dp and has no other effect.
     */
    @Composable
    fun SectionCard(title: String, enabled: Boolean = false, content: @Composable () -> Unit) {
        SectionContainer(title, PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(if (enabled) 4.dp else 8.dp)) {
                content()
            }
        }
    }

    /**
     * Single-line field that masks its text with PasswordVisualTransformation and requests a
     * password keyboard. Each keystroke first calls the ActionCallbackLocal callback and then
     * onValueChange. The value is not stored here, so the caller must pass the new text back in
     * for it to appear.
     */
    @Composable
    fun LabeledTextField(label: String, value: String, placeholder: String = "", onValueChange: (String) -> Unit) {
        val markDirty = ActionCallbackLocal.current
        OutlinedTextField(
            value = value,
            onValueChange = { markDirty(); onValueChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = editorTextFieldColors()
        )
    }

    /**
     * Renders a plain, unmasked text field, which is multi-line unless singleLine is set. Each
     * edit marks the form dirty before onValueChange runs.
     */
    @Composable
    fun LabeledSwitchInput(label: String, value: String, singleLine: Boolean = false, onValueChange: (String) -> Unit) {
        val markDirty = ActionCallbackLocal.current
        OutlinedTextField(
            value = value,
            onValueChange = { markDirty(); onValueChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            singleLine = singleLine,
            colors = editorTextFieldColors()
        )
    }

    /**
     * Shows the current selection as a clickable box that opens a searchable dialog of options.
     * The box shows selected as given, without passing it through optionLabel, and shows a
     * placeholder string resource when selected is blank.
     */
    @Composable
    fun DropdownSelector(
        label: String,
        selected: String,
        options: List<String>,
        optionLabel: ((String) -> String)? = null,
        onSelect: (String) -> Unit
    ) {
        // Tracks whether the option dialog is open. It is remembered per call site, so it resets
        // to closed if this selector leaves the composition.
        val expanded = remember { mutableStateOf(false) }
        val markDirty = ActionCallbackLocal.current
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            val shape = RoundedCornerShape(12.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .clickable { expanded.value = true }
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), shape)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (selected.isBlank()) stringResource(R.string.el_select_placeholder) else selected,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text("▾", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        }
        // The dialog has no confirm button; picking an option, pressing Cancel or dismissing the
        // dialog closes it.
        if (expanded.value) {
            // Remembered inside the if block, so the query is dropped when the dialog closes and
            // each opening starts with an empty search.
            val query = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { expanded.value = false },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { expanded.value = false }) { Text("Cancel") } },
                title = { Text(label) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SearchField(query.value, { query.value = it }, stringResource(R.string.el_search))
                        // An option stays visible when the query is blank or when, ignoring case,
                        // the query matches either the raw option or its label. For example, the
                        // query "http" keeps option "h2" if its label is "HTTP/2", even though the
                        // raw text does not match.
                        val visible = options.filter { option ->
                            query.value.isBlank() || option.contains(query.value, ignoreCase = true) ||
                                (optionLabel?.invoke(option) ?: option).contains(query.value, ignoreCase = true)
                        }
                        LazyColumn {
                            items(visible) { option ->
                                Text(
                                    text = optionLabel?.invoke(option) ?: option,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Marks the form dirty, reports the raw option rather
                                            // than its label, and then closes the dialog.
                                            markDirty()
                                            onSelect(option)
                                            expanded.value = false
                                        }
                                        .padding(12.dp),
                                    color = if (option == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Lays out a label with an optional badge on the left and a Switch on the right, in a row at
     * least 56 dp tall. Toggling marks the form dirty before onCheckedChange receives the new
     * state.
     */
    @Composable
    fun CheckboxRow(label: String, checked: Boolean, showBadge: Boolean = false, onCheckedChange: (Boolean) -> Unit) {
        val markDirty = ActionCallbackLocal.current
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f, fill = false) on the label lets long text shrink while the badge stays
            // right after it, instead of being pushed to the far edge.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    label,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp
                )
                if (showBadge) {
                    BadgeChip(badgeStyle(14.sp), Modifier.padding(start = 6.dp, end = 8.dp))
                }
            }
            Switch(checked = checked, onCheckedChange = { markDirty(); onCheckedChange(it) })
        }
    }

    /**
     * Draws a fixed 50 dp row that runs onClick when tapped anywhere on it. It shows the title
     * with an optional badge, the value cut to one line, and a trailing arrow. showDivider draws a
     * divider below the row, outside the clickable area.
     */
    @Composable
    fun ClickableInfoRow(title: String, value: String, detail: String, showDivider: Boolean = false, showBadge: Boolean = false, onClick: () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp
                )
                if (showBadge) {
                    BadgeChip(badgeStyle(15.sp), Modifier.padding(start = 6.dp, end = 8.dp))
                }
            }
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            )
        }
        if (showDivider) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        }
    }

    /**
     * Shows message in the error color, cut to two lines. A blank message is replaced by a
     * not-validated string resource.
     */
    @Composable
    fun ErrorText(message: String) {
        val shape = RoundedCornerShape(8.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), shape)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (message.isBlank()) stringResource(R.string.el_not_validated) else message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }

    /**
     * Inline editor card that keeps its own draft of the text, so typing does not reach the caller
     * until Save is pressed. extraContent is drawn after the card and receives the draft on every
     * recomposition.
     */
    @Composable
    fun InputDialog(
        title: String,
        label: String,
        value: String?,
        placeholder: String? = null,
        onCancel: () -> Unit,
        extraContent: (@Composable (String) -> Unit)? = null,
        onSave: (String) -> Unit
    ) {
        // Keyed on value, so a new value from the caller replaces the draft, and rememberSaveable
        // keeps the draft across configuration changes. A null value starts the draft empty.
        val text = rememberSaveable(value) { mutableStateOf(value ?: "") }
        val markDirty = ActionCallbackLocal.current
        SectionCard(title) {
            OutlinedTextField(
                value = text.value,
                onValueChange = { markDirty(); text.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                placeholder = { placeholder?.let { Text(it) } },
                colors = editorTextFieldColors()
            )
            // Save is enabled only while the draft contains a non-blank character. onSave receives
            // the draft exactly as typed, including surrounding spaces.
            CancelSaveRow(text.value.isNotBlank(), onCancel) { onSave(text.value) }
        }
        extraContent?.invoke(text.value)
    }

    /**
     * Each entry is one element of lines, shown through labelMapper and detailMapper, with edit,
     * optional copy and delete buttons plus an optional trailing slot. Callbacks receive the
     * entry's position in lines, not in the filtered view, because filtering keeps the original
     * indices.
     */
    @Composable
    fun EditableListPanel(
        title: String,
        lines: List<String>,
        emptyText: String,
        onAdd: () -> Unit,
        onEdit: (Int) -> Unit,
        onDelete: (Int) -> Unit,
        onMove: ((Int, Int) -> Unit)?,
        onDuplicate: ((Int) -> Unit)?,
        labelMapper: (String) -> String = { it },
        detailMapper: (String) -> String? = { null },
        trailing: (@Composable (Int, String) -> Unit)? = null
    ) {
        val searchState = SearchQueryLocal.current
        val localQuery = remember { mutableStateOf("") }
        // A host-provided search query takes precedence over the local one
        val query = searchState?.query?.value ?: localQuery.value
        // Writes to the host query when one exists, so the search text is shared with the page;
        // otherwise only this panel's own query changes.
        val onQueryChange: (String) -> Unit = {
            if (searchState != null) searchState.query.value = it else localQuery.value = it
        }
        // Drag state and measured heights are keyed on lines, so any change to the list, such as
        // one made after onMove, starts them fresh and stale indices are not reused.
        val dragIndex = remember(lines) { mutableStateOf(-1) }
        val dragOffset = remember(lines) { mutableStateOf(0f) }
        val itemHeights = remember(lines) { mutableStateMapOf<Int, Int>() }
        // When a gesture ends, a drag of 10 dp or less counts as no move.
        val dragThresholdPx = with(LocalDensity.current) { 10.dp.toPx() }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).padding(start = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                IconButton(onClick = onAdd) { Text("+") }
            }
            // The search field appears only when there are more than five lines, but the filter
            // below still applies whenever the query is non-blank, for example when a host query
            // was set elsewhere.
            if (lines.size > 5) {
                SearchField(query, onQueryChange, stringResource(R.string.el_search))
            }
            // Calling withIndex before filter keeps each line's original position. The query
            // matches the raw line or its mapped label, ignoring case.
            val filtered = lines.withIndex().filter { (_, line) ->
                query.isBlank() || line.contains(query, ignoreCase = true) ||
                    labelMapper(line).contains(query, ignoreCase = true)
            }
            // Reordering is only offered while the list is not filtered
            val canReorder = onMove != null && query.isBlank()
            // A host-provided state lets the host scroll or read this list; otherwise a state
            // local to this call is used.
            val listState = FocusStateLocal.current ?: rememberLazyListState()
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(MaterialTheme.colorScheme.surface),
                state = listState
            ) {
                // The empty text shows both when there are no lines and when the query matches
                // none of them.
                if (filtered.isEmpty()) {
                    item {
                        Text(emptyText, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Items are keyed by original index, so a line keeps the same key while other
                // lines are hidden by the filter.
                items(filtered, key = { it.index }) { (index, line) ->
                    val reorderModifier = if (canReorder) {
                        // Keyed on index, so the gesture handler restarts with the correct index
                        // when a row's position changes.
                        Modifier.pointerInput(index) {
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    dragIndex.value = index
                                    dragOffset.value = 0f
                                },
                                onDragEnd = {
                                    val height = itemHeights[index] ?: 0
                                    if (height > 0 && abs(dragOffset.value) > dragThresholdPx) {
                                        // The drop position is the drag offset divided by this
                                        // row's own measured height, rounded, added to the index
                                        // and clamped to the list. For example, row 1 is 50 px
                                        // tall and dragged down 130 px: 2.6 rounds to 3, so the
                                        // target is 4, or the last index if the list is shorter.
                                        // Dragged up 60 px instead, -1.2 rounds to -1 and the
                                        // target is 0. A row with no recorded height never moves.
                                        val target = (index + (dragOffset.value / height).roundToInt()).coerceIn(0, lines.lastIndex)
                                        // A move is reported only when the target differs from the
                                        // index. The list itself changes only when the caller acts
                                        // on onMove.
                                        if (target != index) onMove?.invoke(index, target)
                                    }
                                    dragIndex.value = -1
                                    dragOffset.value = 0f
                                },
                                onDragCancel = {
                                    dragIndex.value = -1
                                    dragOffset.value = 0f
                                },
                                onDrag = { change, amount ->
                                    change.consume()
                                    dragOffset.value += amount.y
                                }
                            )
                        }
                    } else {
                        Modifier
                    }
                    // onSizeChanged records the row height that converts drag distance into rows.
                    // graphicsLayer shifts only the dragged row by the drag offset without
                    // changing layout, so the other rows stay in place until the drop.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onSizeChanged { itemHeights[index] = it.height }
                            .graphicsLayer { translationY = if (dragIndex.value == index) dragOffset.value else 0f }
                            .then(reorderModifier)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                labelMapper(line),
                                color = MaterialTheme.colorScheme.onSurface,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            detailMapper(line)?.let {
                                Text(
                                    it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }
                        // The trailing slot is drawn before the action buttons and receives the
                        // original index and the raw line.
                        trailing?.invoke(index, line)
                        TextButton(onClick = { onEdit(index) }) { Text("edit") }
                        if (onDuplicate != null) {
                            TextButton(onClick = { onDuplicate(index) }) { Text("copy") }
                        }
                        TextButton(onClick = { onDelete(index) }) { Text("delete") }
                    }
                }
            }
        }
    }

    /**
     * Read-only label and value pair; the label takes the free width and the value wraps to at
     * most two lines.
     */
    @Composable
    fun LabeledValueRow(label: String, value: String) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }

    /**
     * Edits a comma-separated value as a list of entries. The text field holds a new entry, +
     * appends it, and each - removes one entry. The result is always rebuilt from splitCommaList,
     * so spaces around entries and empty entries are dropped. For example, value "a, ,b" with new
     * entry " c " becomes "a,b,c".
     */
    @Composable
    fun ListInputField(title: String, value: String, placeholder: String? = null, onValueChange: (String) -> Unit) {
        // Keyed on value, so the draft entry is cleared whenever the caller supplies a new value,
        // including right after an add.
        val input = remember(value) { mutableStateOf("") }
        val markDirty = ActionCallbackLocal.current
        val items = splitCommaList(value)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    label = { placeholder?.let { Text(it) } },
                    singleLine = true,
                    colors = editorTextFieldColors()
                )
                // Appends the trimmed entry and rewrites the whole value with plain commas. The
                // button stays disabled while the draft is blank.
                TextButton(
                    onClick = {
                        markDirty()
                        onValueChange((items + input.value.trim()).joinToString(","))
                        input.value = ""
                    },
                    enabled = input.value.isNotBlank()
                ) { Text("+") }
            }
            items.forEachIndexed { index, item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        item,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Removal is by position, so when entries are duplicated only the tapped one
                    // is removed.
                    TextButton(onClick = {
                        markDirty()
                        onValueChange(items.filterIndexed { i, _ -> i != index }.joinToString(","))
                    }) { Text("-") }
                }
            }
        }
    }

    /**
     * Shows every option as a chip in a horizontal lazy row, with the chip equal to selected in
     * primary container colors. Tapping any chip, even the selected one, marks the form dirty and
     * calls onSelect with the raw option.
     */
    @Composable
    fun SelectField(label: String, selected: String, options: List<String>, optionLabel: ((String) -> String)? = null, onSelect: (String) -> Unit) {
        val markDirty = ActionCallbackLocal.current
        val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(options) { option ->
                    val isSelected = option == selected
                    Text(
                        text = optionLabel?.invoke(option) ?: option,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                            .clickable { markDirty(); onSelect(option) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else labelColor,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }

    /**
     * Draws two equal-width buttons. Only Save depends on enabled; Cancel is always active.
     */
    @Composable
    fun CancelSaveRow(enabled: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("Cancel") }
            Button(onClick = onSave, modifier = Modifier.weight(1f), enabled = enabled) { Text("Save") }
        }
    }

    /**
     * Forwards to SelectField unchanged; it differs only in taking an ArrayList and requiring
     * optionLabel to be passed explicitly.
     */
    @Composable
    fun SimpleSelectField(label: String, selected: String, options: ArrayList<String>, optionLabel: ((String) -> String)?, onSelect: (String) -> Unit) {
        SelectField(label, selected, options, optionLabel, onSelect)
    }

    /**
     * Draws nothing; it lets the host show and trigger the form's cancel and save actions.
     * rememberUpdatedState makes the registered lambdas call the newest onCancel and onSave, so
     * new lambdas from a recomposition do not need a new registration.
     */
    @Composable
    fun CancelSaveCard(enabled: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
        val register = SelectCallbackLocal.current
        val currentOnCancel = rememberUpdatedState(onCancel)
        val currentOnSave = rememberUpdatedState(onSave)
        // Hands the latest cancel/save actions to the host while this form is shown
        DisposableEffect(register, enabled) {
            // When enabled or the register callback changes, the effect first runs onDispose,
            // which clears the registration with null, and then registers a new Triple of enabled,
            // cancel and save, in that order.
            register(Triple(enabled, { currentOnCancel.value() }, { currentOnSave.value() }))
            // Clearing on dispose keeps the host from calling the actions of a form that is no
            // longer shown.
            onDispose { register(null) }
        }
    }

    /**
     * Splits on line breaks, trims each line and drops empty ones, so "a\n\n  b " gives [a, b].
     * The index-based helpers below all count positions in this cleaned list.
     */
    fun toNonEmptyLines(value: String): ArrayList<String> =
        value.lines().map { it.trim() }.filterTo(ArrayList()) { it.isNotEmpty() }
    /**
     * Applies the same cleanup around commas: " x, ,y," gives [x, y], and an empty string gives an
     * empty list.
     */
    fun splitCommaList(value: String): ArrayList<String> =
        value.split(",").map { it.trim() }.filterTo(ArrayList()) { it.isNotEmpty() }
    /**
     * The text is always rebuilt from the cleaned lines. Even an out-of-range index returns the
     * value trimmed, without blank lines, and joined with "\n".
     */
    fun removeLineAt(index: Int, value: String): String {
        val lines = toNonEmptyLines(value).toMutableList()
        if (index in lines.indices) lines.removeAt(index)
        return lines.joinToString("\n")
    }
    /**
     * Removes the line and reinserts it at target in the shortened list, so target is its final
     * position: moving 0 to 2 in a, b, c gives b, c, a. Invalid or equal indices keep the order
     * but still normalize the text.
     */
    fun moveLine(index: Int, target: Int, value: String): String {
        val lines = toNonEmptyLines(value).toMutableList()
        if (index in lines.indices && target in lines.indices && index != target) {
            val item = lines.removeAt(index)
            lines.add(target, item)
        }
        return lines.joinToString("\n")
    }
    /**
     * Replaces the line at index when index is a valid position. A null or out-of-range index
     * appends the line instead, so ("a\nb", "c", 5) gives "a\nb\nc".
     */
    fun setOrAppendLine(value: String, line: String, index: Int?): String {
        val lines = toNonEmptyLines(value).toMutableList()
        if (index != null && index in lines.indices) lines[index] = line else lines.add(line)
        return lines.joinToString("\n")
    }
    /**
     * Inserts a copy directly after the original, so duplicating index 0 in a, b gives a, a, b.
     */
    fun duplicateLineAt(index: Int, value: String): String {
        val lines = toNonEmptyLines(value).toMutableList()
        if (index in lines.indices) lines.add(index + 1, lines[index])
        return lines.joinToString("\n")
    }
    /**
     * Moves one element by direction steps, for example -1 or 1, so ([x, y, z], 2, -1) gives [x,
     * z, y]. If the start or the resulting position is outside the list, the same list object is
     * returned without copying.
     */
    fun <T> moveItem(list: List<T>, index: Int, direction: Int): List<T> {
        val target = index + direction
        if (index !in list.indices || target !in list.indices) return list
        return list.toMutableList().apply { add(target, removeAt(index)) }
    }
    fun isAnyAddress(value: String): Boolean = value.trim() == "*" || value.trim() == "0.0.0.0"
    /**
     * Keeps digits from anywhere in the text, then takes the first max of them: (3, "a1b2c34")
     * gives "123". A max of 0 gives an empty string, and a negative max makes take throw.
     */
    fun keepLeadingDigits(max: Int, value: String): String = value.filter { it.isDigit() }.take(max)
}

/** A search query shared by a page with the lists inside it. */
class SearchQueryState(val query: androidx.compose.runtime.MutableState<String>)
