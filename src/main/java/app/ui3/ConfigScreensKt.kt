/*
 * Compose building blocks for a configuration screen: a list of configuration documents with
 * selection, status badges and per-row edit and retry buttons, plus AlertDialogs that collect a
 * name, a URL or a choice and pass it to callbacks. The composables keep only local text or
 * visibility state through remember, and every effect goes out through the lambdas the caller
 * supplies. Each AlertDialog here is drawn whenever its function is called and none of them hides
 * itself, so the caller must stop calling it in response to the callbacks. Plain functions at the
 * end build and parse the managed-config header line, which links a configuration file to a remote
 * base and a path, and join strings with a separator.
 */
package app.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.core.ChuteConfigurationDocument
import app.chute.remote.ConfigItem
import remote.config.ManagedRemoteSource
import com.calreza.chute.R

/**
 * Menu dialog for one document that only forwards button presses. None of the five action buttons
 * calls onDismiss, so the caller decides whether an action also closes the menu. Only the cancel
 * button, or a tap outside the dialog, reaches onDismiss.
 */
@Composable
internal fun ConfigItemMenu(
    doc: ChuteConfigurationDocument,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column {
                TextButton(onClick = onRename) { Text("Rename") }
                TextButton(onClick = onEdit) { Text("Edit") }
                TextButton(onClick = onDelete) { Text("Delete") }
                TextButton(onClick = onDuplicate) { Text("Duplicate") }
                TextButton(onClick = onExport) { Text("Export") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text("Configuration") },
        text = { Text(doc.fileName) }
    )
}

/**
 * Titled list of documents. A row counts as selected when its fileName equals selectedName, so two
 * documents with the same fileName would both show as selected. Each row's refresh button is wired
 * to onDelete through ConfigListItem's onRetry parameter.
 */
@Composable
internal fun ConfigListSection(
    list: List<ChuteConfigurationDocument>,
    selectedName: String,
    onSelect: (ChuteConfigurationDocument) -> Unit,
    onEdit: (ChuteConfigurationDocument) -> Unit,
    onDelete: (ChuteConfigurationDocument) -> Unit,
    modifier: Modifier
) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Text(
            text = stringResource(R.string.cfg_configurations),
            modifier = Modifier.padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))
        // An empty list shows the fixed placeholder box instead of a list container.
        if (list.isEmpty()) {
            ConfigEmptyState()
        } else {
            val size = list.size
            // Short lists are laid out inline; longer ones scroll inside the remaining space.
            if (size <= 4) {
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(color = MaterialTheme.colorScheme.surface, shape = RectangleShape)) {
                    list.forEachIndexed { index, item ->
                        ConfigListItem(doc = item, selected = item.fileName == selectedName, onSelect = onSelect, onEdit = onEdit, onRetry = onDelete)
                        // Dividers go only between rows, not after the last one; three items give
                        // two dividers.
                        if (index < list.lastIndex) {
                            HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 16.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                        }
                    }
                }
            } else {
                // weight(1f) is only valid because this sits inside the outer Column's scope. It
                // lets the lazy list take the height left after the header instead of measuring
                // every row.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1.0f).clip(RoundedCornerShape(22.dp)).background(color = MaterialTheme.colorScheme.surface, shape = RectangleShape)) {
                    itemsIndexed(list) { index, item ->
                        ConfigListItem(doc = item, selected = item.fileName == selectedName, onSelect = onSelect, onEdit = onEdit, onRetry = onDelete)
                        if (index < list.lastIndex) {
                            HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 16.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * One row of the list. `selected` is the selection made on screen, while doc.selected is the
 * document's own flag. The two can differ, and the badge shows the difference.
 */
@Composable
internal fun ConfigListItem(
    doc: ChuteConfigurationDocument,
    selected: Boolean,
    onSelect: (ChuteConfigurationDocument) -> Unit,
    onEdit: (ChuteConfigurationDocument) -> Unit,
    onRetry: (ChuteConfigurationDocument) -> Unit
) {
    val isSel = doc.selected
    // Badge choice, checked case by case. If the row is chosen on screen but the document is not
    // flagged, it shows cfg_pending. If the document is flagged, it shows cfg_selected, whatever
    // the on-screen choice is. If neither holds, there is no badge.
    val badge = if (selected && !isSel) R.string.cfg_pending else if (isSel) R.string.cfg_selected else null
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surface
    // background and clickable come before heightIn and padding, so the tint and the tap area
    // cover the whole row, padding included. A tap anywhere on the row, or on the radio button,
    // calls onSelect with this document.
    val m = Modifier.fillMaxWidth().background(color = bg, shape = RectangleShape).clickable { onSelect(doc) }.heightIn(min = 72.dp)
    Row(modifier = m.padding(4.dp, 8.dp, 4.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = { onSelect(doc) })
        Column(modifier = Modifier.weight(1.0f)) {
            Text(text = doc.fileName, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(modifier = Modifier.height(3.dp))
            // Valid documents show their policy summary. Invalid ones show a formatted string
            // built from the error count and cancelSummary(), drawn in the error color on the next
            // line.
            val summary = if (doc.isValid()) doc.policySummary() else stringResource(R.string.cfg_error_count_summary, doc.errorCount(), doc.cancelSummary())
            val summaryColor = if (doc.isValid()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error
            Text(text = summary, color = summaryColor, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
        if (badge != null) {
            Spacer(modifier = Modifier.width(8.dp))
            val badgeText = stringResource(badge)
            // The pending badge uses the primary color to stand out. The selected badge uses the
            // muted onSurfaceVariant color.
            val badgeColor = if (selected && !isSel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            Text(text = badgeText, color = badgeColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // The refresh button appears only for invalid documents. It hands the document to onRetry.
        if (!doc.isValid()) {
            IconButton(onClick = { onRetry(doc) }) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
        }
        IconButton(onClick = { onEdit(doc) }) {
            Icon(Icons.Filled.Edit, contentDescription = null)
        }
    }
}

/**
 * Two-button confirmation. OK calls onDelete, while cancel and a tap outside both call onEdit.
 */
@Composable
internal fun ConfigItemActionBar(
    doc: ChuteConfigurationDocument,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onEdit,
        confirmButton = { TextButton(onClick = onDelete) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onEdit) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text("Configuration") },
        text = { Text(doc.fileName) }
    )
}

/**
 * Dialog that prefills a new name and passes the typed text to onDelete on OK. Cancel and a tap
 * outside call onCopy.
 */
@Composable
internal fun ConfigCopyButton(
    doc: ChuteConfigurationDocument,
    onCopy: () -> Unit,
    onDelete: (String) -> Unit
) {
    // The last extension is dropped before " copy.conf" is added. "a.conf" becomes "a copy.conf",
    // "a.b.conf" becomes "a.b copy.conf", and "a", which has no dot, becomes "a copy.conf".
    val prefill = doc.fileName.substringBeforeLast('.', doc.fileName) + " copy.conf"
    // Keyed on fileName, so edits survive recomposition but the field resets to the new prefill
    // when a different document is passed in.
    val value = remember(doc.fileName) { mutableStateOf(prefill) }
    AlertDialog(
        onDismissRequest = onCopy,
        confirmButton = { TextButton(onClick = { onDelete(value.value) }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onCopy) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(android.R.string.copy)) },
        text = { OutlinedTextField(value = value.value, onValueChange = { value.value = it }, singleLine = true) }
    )
}

/**
 * Fixed 160dp card that shows the given title as centered text.
 */
@Composable
internal fun ConfigHeading(title: String) {
    Box(modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(14.dp)).background(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), shape = RectangleShape)) {
        Text(text = title, modifier = Modifier.padding(18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Asks for a name that starts empty. OK passes the text exactly as typed, even if empty, to
 * onChange.
 */
@Composable
internal fun ConfigInputField(onDismiss: () -> Unit, onChange: (String) -> Unit) {
    val value = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onChange(value.value) }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text("New configuration") },
        text = { OutlinedTextField(value = value.value, onValueChange = { value.value = it }, singleLine = true) }
    )
}

/**
 * OK calls onCopy. Cancel calls onDelete and then onEdit, in that order. A tap outside calls only
 * onEdit.
 */
@Composable
internal fun ConfigItemActions(
    doc: ChuteConfigurationDocument,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onEdit,
        confirmButton = { TextButton(onClick = onCopy) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = {
            TextButton(onClick = {
                onDelete()
                onEdit()
            }) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text("Configuration") },
        text = { Text(doc.fileName) }
    )
}

/**
 * Fixed-height placeholder that ConfigListSection shows when its list is empty.
 */
@Composable
internal fun ConfigEmptyState() {
    Box(modifier = Modifier.fillMaxWidth().height(104.dp).clip(RoundedCornerShape(22.dp)).background(color = MaterialTheme.colorScheme.surface, shape = RectangleShape)) {
        Text(text = stringResource(R.string.cfg_empty_state), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * Overflow button that opens a bottom sheet of nine actions. ConfigLoadHandler receives null and a
 * content block holding the button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConfigDialogGate(
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onError: () -> Unit,
    onDone: () -> Unit,
    onFinish: () -> Unit
) {
    // Visibility flag for the sheet. It is set by the button and cleared by every entry and by
    // dismissing the sheet.
    val shown = remember { mutableStateOf(false) }
    ConfigLoadHandler(null) {
        IconButton(onClick = { shown.value = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = null)
        }
    }
    if (shown.value) {
        // Dismissing the sheet by swiping or tapping outside only hides it and runs no callback.
        ModalBottomSheet(onDismissRequest = { shown.value = false }) {
            // Each entry closes the sheet before running its action.
            TextButton(onClick = { shown.value = false; onClose() }) { Text("Close") }
            TextButton(onClick = { shown.value = false; onDismiss() }) { Text("Dismiss") }
            TextButton(onClick = { shown.value = false; onSave() }) { Text("Save") }
            TextButton(onClick = { shown.value = false; onCancel() }) { Text("Cancel") }
            TextButton(onClick = { shown.value = false; onConfirm() }) { Text("Confirm") }
            TextButton(onClick = { shown.value = false; onError() }) { Text("Errors") }
            TextButton(onClick = { shown.value = false; onDone() }) { Text("Done") }
            TextButton(onClick = { shown.value = false; onFinish() }) { Text("Finish") }
            TextButton(onClick = { shown.value = false; onOpen() }) { Text("Open") }
        }
    }
}

/**
 * OK calls onCopy and then onDelete, in that order. Cancel and a tap outside call onEdit.
 */
@Composable
internal fun ConfigItemButtons(
    doc: ChuteConfigurationDocument,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onEdit,
        confirmButton = {
            TextButton(onClick = {
                onCopy()
                onDelete()
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onEdit) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text("Configuration") },
        text = { Text(doc.fileName) }
    )
}

/**
 * Dialog with a text field and one button per item. When enabled is false, the field and both
 * buttons are disabled, but a tap outside still calls onEdit.
 */
@Composable
internal fun ConfigSourceRow(
    label: String,
    enabled: Boolean,
    description: String,
    items: List<String>,
    onToggle: (String) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: (String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onEdit,
        confirmButton = { TextButton(onClick = onDelete, enabled = enabled) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onEdit, enabled = enabled) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(description) },
        text = {
            Column {
                // The field shows `label` and reports edits through onToggle. The caller has to
                // pass the updated label back for typing to show.
                OutlinedTextField(value = label, onValueChange = onToggle, enabled = enabled, singleLine = true)
                // Each item becomes a button that passes that item's string to onCopy.
                items.forEach { item ->
                    TextButton(onClick = { onCopy(item) }, enabled = enabled) { Text(item) }
                }
            }
        }
    )
}

/**
 * Tappable card for a remote ConfigItem. When enabled is false, taps are ignored, but the card is
 * still drawn.
 */
@Composable
internal fun DownloadItemRow(item: ConfigItem, enabled: Boolean, onClick: (ConfigItem) -> Unit) {
    val m = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), shape = RectangleShape)
    Row(modifier = m.clickable(enabled = enabled) { onClick(item) }.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1.0f)) {
            val primary = item.name()
            // A blank value, including one made only of spaces, falls back to item.default as the
            // secondary line.
            val secondary = if (item.value.isBlank()) item.default else item.value
            Text(text = primary, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(text = secondary, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
        Text(text = stringResource(R.string.cfg_download), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Asks for a URL and a number as two text fields. OK passes both raw strings to onSelect without
 * parsing or checking them.
 */
@Composable
internal fun ConfigRefreshField(onRefresh: () -> Unit, onSelect: (String, String) -> Unit) {
    val url = remember { mutableStateOf("") }
    // The interval field starts filled with "86400", and the user can change it.
    val interval = remember { mutableStateOf("86400") }
    AlertDialog(
        onDismissRequest = onRefresh,
        confirmButton = { TextButton(onClick = { onSelect(url.value, interval.value) }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onRefresh) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text("Remote configuration") },
        text = {
            Column {
                OutlinedTextField(value = url.value, onValueChange = { url.value = it }, singleLine = true)
                OutlinedTextField(value = interval.value, onValueChange = { interval.value = it }, singleLine = true)
            }
        }
    )
}

/**
 * Joins items with the separator placed only between them. ["a","b"] with ", " gives "a, b", a
 * single item gives just that item, and an empty list gives "".
 */
internal fun joinStrings(list: java.util.AbstractList<String>, separator: String): String {
    val sb = StringBuilder()
    val it = list.iterator()
    var first = true
    while (it.hasNext()) {
        val item = it.next()
        if (first) first = false else sb.append(separator)
        sb.append(item)
    }
    return sb.toString()
}

private const val MANAGED_CONFIG_PREFIX = "#!MANAGED-CONFIG"

/**
 * Reads a "#!MANAGED-CONFIG <base>/configuration?path=<file>" header from the first line of [content].
 */
internal fun parseManagedConfig(content: String): ManagedRemoteSource? {
    // lines() never returns an empty list, so empty content gives "" here and fails the prefix
    // check rather than the null check.
    val first = content.lines().firstOrNull()
    if (first == null || !first.startsWith("#!MANAGED-CONFIG")) return null
    val rest = first.removePrefix("#!MANAGED-CONFIG").trim()
    // If "/configuration" is missing, baseUrl becomes the whole rest. The query below then comes
    // out empty, and the function returns null for lack of a path.
    val baseUrl = rest.substringBefore("/configuration", rest)
    if (baseUrl.isBlank()) return null
    val query = rest.substringAfter("/configuration", "").removePrefix("?")
    // Only the first "path=" parameter counts, and other parameters are ignored. For
    // "X/configuration?a=1&path=f.conf", baseUrl is "X" and rawPath is "f.conf".
    val pathParam = query.split('&')
        .firstOrNull { it.startsWith("path=") } ?: return null
    val rawPath = pathParam.removePrefix("path=")
    if (rawPath.isBlank()) return null
    return ManagedRemoteSource(baseUrl, rawPath)
}

/**
 * Builds the header line that parseManagedConfig reads. Trailing slashes are trimmed from the
 * base, so "X/" and "X" both give "X/configuration?path=name". The line reads back to the same
 * base and name as long as the name contains no '&'.
 */
internal fun buildManagedConfigUrl(baseUrl: String, fileName: String): String {
    return "$MANAGED_CONFIG_PREFIX ${baseUrl.trimEnd('/')}/configuration?path=$fileName"
}
