/*
 * Compose building blocks for a configuration screen: a list of configuration documents with a
 * status for each row, dialogs for creating, copying, compiling, deleting and inspecting them, and
 * a standalone string formatter. The list composables own no state of their own. They read the
 * documents and the selected file name from their parameters and report taps through callbacks, so
 * the caller owns the data and decides which dialog is on screen. No dialog closes itself: every
 * button only invokes a callback, and the caller must stop composing the dialog to hide it.
 */
package app.util2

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.core.ChuteConfigurationDocument
import com.calreza.chute.R
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Shows a centred caption in a fixed 160dp-high rounded panel with a half-transparent
 * surfaceVariant background, so the height does not grow with longer titles.
 */
@Composable
fun SectionTitle(title: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            modifier = Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Dialog that asks for a name for a copy of a document. On OK it passes the edited text to onCopy
 * unchanged, so any checks on the name belong to the caller.
 */
@Composable
fun CopyConfigButton(
    document: ChuteConfigurationDocument,
    onDismiss: () -> Unit,
    onCopy: (String) -> Unit
) {
    // Drops the last extension and appends " copy.conf". For example, "home.conf" becomes "home
    // copy.conf" and "a.b.conf" becomes "a.b copy.conf". A name with no dot, such as "notes", is
    // kept whole because it is also the fallback value, giving "notes copy.conf".
    val suggested = document.fileName.substringBeforeLast('.', document.fileName) + " copy.conf"
    // The suggestion is only the starting value. Keying remember on fileName keeps the user's
    // edits across recompositions but resets the field when the dialog is shown for a different
    // document.
    var name by remember(document.fileName) { mutableStateOf(suggested) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCopy(name) }) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.cfg_copy_configuration))
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true
            )
        }
    )
}

/**
 * Controlled dialog: the text field shows the title parameter and reports edits through onSelect
 * without storing them, so typing has no visible effect unless the caller passes the new text back
 * in as title.
 */
@Composable
fun DownloadItem(
    title: String,
    expanded: Boolean,
    defaultDownload: String,
    preferredRepositories: List<String>,
    onSelect: (String) -> Unit,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    onPreferred: (String) -> Unit
) {
    // Tapping outside or pressing back calls onToggle, the same callback as the Cancel button.
    AlertDialog(
        onDismissRequest = onToggle,
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !expanded) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onToggle, enabled = !expanded) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(defaultDownload)
        },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = onSelect,
                    enabled = !expanded,
                    singleLine = true
                )
                // Adds one button per entry, in list order. An empty list adds no buttons, and
                // duplicate entries appear twice.
                preferredRepositories.forEach { repository ->
                    TextButton(onClick = { onPreferred(repository) }, enabled = !expanded) {
                        Text(repository)
                    }
                }
            }
        }
    )
}

/**
 * Confirmation dialog that shows the document's file name; OK calls onCompile and Cancel or an
 * outside tap calls onDismiss.
 */
@Composable
fun ConfigActions(
    document: ChuteConfigurationDocument,
    onDismiss: () -> Unit,
    onCompile: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onCompile) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.cfg_compile))
        },
        text = {
            Text(document.fileName)
        }
    )
}

/**
 * Lists the documents under a bold heading and marks the one whose fileName equals selectedConfig.
 * It switches layout by count: nothing shows the empty panel, up to four uses a plain Column, and
 * more uses a scrolling LazyColumn.
 */
@Composable
fun ConfigList(
    documents: List<ChuteConfigurationDocument>,
    selectedConfig: String,
    onSelect: (ChuteConfigurationDocument) -> Unit,
    onCopy: (ChuteConfigurationDocument) -> Unit,
    onDelete: (ChuteConfigurationDocument) -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 7.dp)
    ) {
        Text(
            text = stringResource(R.string.cfg_configurations),
            modifier = Modifier.padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        // With no documents, the fixed-height EmptyState panel takes the list's place.
        if (documents.isEmpty()) {
            EmptyState()
        } else if (documents.size <= 4) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(MaterialTheme.colorScheme.surface)
            ) {
                documents.forEachIndexed { index, document ->
                    ConfigItem(
                        document = document,
                        isSelected = document.fileName == selectedConfig,
                        onSelect = onSelect,
                        onCopy = onCopy,
                        onDelete = onDelete
                    )
                    // A divider goes only between rows, so three documents get two dividers. Its
                    // 56dp start inset lines it up past the radio button.
                    if (index < documents.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 56.dp, end = 16.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                        )
                    }
                }
            }
        } else {
            // weight(1f) makes the list fill the height left in the Column and scroll inside it.
            // This needs the caller's modifier to give the Column a bounded height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(MaterialTheme.colorScheme.surface),
                content = {
                    items(documents, key = { it.fileName }) { document ->
                        ConfigItem(
                            document = document,
                            isSelected = document.fileName == selectedConfig,
                            onSelect = onSelect,
                            onCopy = onCopy,
                            onDelete = onDelete
                        )
                        // Unlike the short layout, every lazy row, including the last one, is
                        // followed by a divider.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 56.dp, end = 16.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                        )
                    }
                }
            )
        }
    }
}

/**
 * Options dialog whose three action buttons share one Row in the confirm slot. Each button only
 * calls its own callback.
 */
@Composable
fun ConfigMenu(
    document: ChuteConfigurationDocument,
    onDismiss: () -> Unit,
    onCompile: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                TextButton(onClick = onCompile) {
                    Text(stringResource(R.string.cfg_compile))
                }
                TextButton(onClick = onCopy) {
                    Text(stringResource(R.string.cfg_copy))
                }
                TextButton(onClick = onDelete) {
                    Text(stringResource(R.string.delete))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.cfg_options))
        },
        text = {
            Text(document.fileName)
        }
    )
}

/**
 * Placeholder panel, 104dp high, with the same 22dp corners and surface colour as the list, so it
 * takes the list's place without a jump in style.
 */
@Composable
fun EmptyState() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.cfg_empty_state),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

/**
 * One list row. The isSelected parameter is the row the caller has picked, while
 * document.isSelected is the document's own flag. Comparing the two decides the status label, and
 * the validity and advisory counts decide the second line and the trailing icon.
 */
@Composable
fun ConfigItem(
    document: ChuteConfigurationDocument,
    isSelected: Boolean,
    onSelect: (ChuteConfigurationDocument) -> Unit,
    onCopy: (ChuteConfigurationDocument) -> Unit,
    onDelete: (ChuteConfigurationDocument) -> Unit
) {
    // Picked by the caller but not flagged on the document gives "pending". A flagged document
    // gives "selected" whether or not it is picked. Otherwise there is no label, so the Spacer and
    // Text at the end of the row are skipped.
    val status = when {
        isSelected && !document.isSelected -> R.string.cfg_pending
        document.isSelected -> R.string.cfg_selected
        else -> null
    }
    // Only the caller's choice tints the background, so a flagged but unpicked document keeps the
    // plain surface colour.
    val color = if (isSelected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    // Both the whole row and the radio button call onSelect with the same document, so a tap
    // anywhere on the row selects it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color)
            .clickable { onSelect(document) }
            .heightIn(min = 72.dp)
            .padding(4.dp, 8.dp, 4.dp, 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = isSelected,
            onClick = { onSelect(document) }
        )
        // weight(1f) lets the text column take all the width the radio button and trailing items
        // leave. The file name is cut to one line with an ellipsis, so long names never push the
        // icons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = document.fileName,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(3.dp))
            // Valid documents show summary() in the normal colour. Invalid ones show the error
            // count and errorSummary() in the error colour, cut to at most two lines.
            Text(
                text = if (document.isValid) {
                    document.summary()
                } else {
                    stringResource(
                        R.string.cfg_error_count_summary,
                        document.countErrors(),
                        document.errorSummary()
                    )
                },
                color = if (document.isValid) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // The advisory line appears only for valid documents with at least one advisory, so an
            // invalid document's errors are never shown together with its advisories.
            if (document.isValid && document.advisoryCount() > 0) {
                Text(
                    text = stringResource(R.string.cfg_warning_count, document.advisoryCount()),
                    color = MaterialTheme.colorScheme.tertiary,
                    fontSize = 11.sp
                )
            }
        }
        status?.let {
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(it),
                color = if (isSelected && !document.isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // An invalid document gets the Info icon, and a valid one with advisories gets the Warning
        // icon. A valid document with no advisories gets neither, leaving only the overflow
        // button.
        if (!document.isValid) {
            IconButton(onClick = { onDelete(document) }) {
                Icon(Icons.Default.Info, contentDescription = null)
            }
        } else if (document.advisoryCount() > 0) {
            IconButton(onClick = { onDelete(document) }) {
                Icon(Icons.Default.Warning, contentDescription = null)
            }
        }
        IconButton(onClick = { onCopy(document) }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
    }
}

/**
 * Details dialog whose actions are stacked in a Column in the confirm slot. Compile is disabled
 * while document.isValid is false, and the other actions are always enabled.
 */
@Composable
fun ConfigDetailsDialog(
    document: ChuteConfigurationDocument,
    onDismiss: () -> Unit,
    onSelect: () -> Unit,
    onCompile: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column {
                TextButton(onClick = onCompile, enabled = document.isValid) {
                    Text(stringResource(R.string.cfg_compile))
                }
                TextButton(onClick = onSelect) {
                    Text(stringResource(R.string.cfg_select))
                }
                TextButton(onClick = onShare) {
                    Text(stringResource(R.string.cfg_share))
                }
                TextButton(onClick = onCopy) {
                    Text(stringResource(R.string.cfg_copy))
                }
                TextButton(onClick = onDelete) {
                    Text(stringResource(R.string.delete))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.cfg_details))
        },
        text = {
            Text(document.fileName)
        }
    )
}

/**
 * Confirmation dialog that names the document to delete and calls onConfirm from its Delete
 * button.
 */
@Composable
fun DeleteConfigDialog(
    document: ChuteConfigurationDocument,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.delete))
        },
        text = {
            Text(document.fileName)
        }
    )
}

/**
 * Asks for a new configuration name. The field starts empty and OK passes whatever it holds to
 * onCreate, including an empty string.
 */
@Composable
fun NewConfigDialog(
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit
) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCreate(name) }) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.cfg_new_configuration))
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true
            )
        }
    )
}

/**
 * Two-field dialog. On OK, both texts go to onConfirm as raw strings, unparsed, so the caller has
 * to check that the second one is a number.
 */
@Composable
fun IntervalInputDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit
) {
    var value by remember { mutableStateOf("") }
    // Preset text for the second field. It is kept in state like the first field, so the user's
    // edits survive recomposition.
    var interval by remember { mutableStateOf("86400") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(value, interval) }) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.cfg_import))
        },
        text = {
            Column {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    singleLine = true
                )
                OutlinedTextField(
                    value = interval,
                    onValueChange = { interval = it },
                    singleLine = true
                )
            }
        }
    )
}

// Replaces each %s in the template with the next argument; arguments left over are appended in brackets.
fun lenientFormat(template: String, vararg args: Any?): String {
    // Reuses the vararg array and overwrites each argument in place with its string form before
    // formatting.
    @Suppress("UNCHECKED_CAST")
    val values = args as Array<Any?>
    var index = 0
    while (index < values.size) {
        val arg = values[index]
        // A null argument becomes the text "null" instead of causing an error.
        values[index] = if (arg == null) {
            "null"
        } else {
            try {
                arg.toString()
            } catch (e: Exception) {
                // If toString throws, the argument is shown as its class name plus identity hash
                // in hex. The failure is logged as a warning under a fixed logger name, and
                // formatting goes on.
                val objectName = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                Logger.getLogger("com.google.common.base.Strings")
                    .logp(
                        Level.WARNING,
                        "com.google.common.base.Strings",
                        "lenientToString",
                        "Exception during lenientFormat for " + objectName,
                        e
                    )
                "<" + objectName + " threw " + e.javaClass.name + ">"
            }
        }
        index++
    }
    // Sets the initial capacity to the template length plus 16 characters per argument, so a
    // 10-character template with 3 arguments starts at 58.
    val builder = StringBuilder(template.length + values.size * 16)
    var templateStart = 0
    var argIndex = 0
    // Fills %s placeholders from left to right. For example, ("%s=%s", "a", 1) gives "a=1". The
    // loop stops when the arguments run out or no %s is left.
    while (argIndex < values.size) {
        val placeholderStart = template.indexOf("%s", templateStart)
        if (placeholderStart == -1) {
            break
        }
        builder.append(template, templateStart, placeholderStart)
        builder.append(values[argIndex])
        argIndex++
        templateStart = placeholderStart + 2
    }
    // Copies the rest of the template as it is, so placeholders without arguments stay literal:
    // ("%s + %s", 1) gives "1 + %s".
    builder.append(template, templateStart, template.length)
    // Leftover arguments are appended in brackets, separated by commas. For example, ("x %s", 1,
    // 2, 3) gives "x 1 [2, 3]".
    if (argIndex < values.size) {
        builder.append(" [")
        builder.append(values[argIndex])
        for (rest in argIndex + 1 until values.size) {
            builder.append(", ")
            builder.append(values[rest])
        }
        builder.append(']')
    }
    return builder.toString()
}
