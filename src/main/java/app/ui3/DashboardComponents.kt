/*
 * Compose building blocks for a VPN dashboard that turns a `DashboardSnapshot` into tabbed cards:
 * traffic overview, live and recent connections, DNS records, UDP-only connections and a logs tab.
 * `showTunnelDetail` is the entry point. It holds the selected tab, the selected connection and a
 * traffic history list that grows as snapshots arrive, and it routes each tab to one of the
 * section composables. Rows report taps upward through callbacks, so the screen can swap in a
 * detail view or open a dialog. Long-pressing a row opens a copy menu. `showSection` cards and
 * small text rows give every tab the same look, while `formatRate`, `statusColor` and
 * `protocolColor` derive the displayed strings and colors.
 */
package app.ui3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.dashboard.DashboardSnapshot
import app.dashboard.RuntimeConnection
import app.dashboard.RuntimeDnsRecord
import app.diagnostics.NetworkUtils
import app.license.paddingSmall
import app.license.showLicensePrompt
import app.license.rememberLicenseState
import com.calreza.chute.R

/**
 * Small pill label with white 10sp single-line text. The clip comes before the background so the
 * fill takes the rounded 4dp shape, and the padding comes after so it sits inside the pill.
 */
@Composable
fun showTaggedText(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * One connection row. A tap calls `onSelect` with this connection, and a long press opens a menu
 * that copies the destination. A colored stripe reflects `statusColor`, tags show protocol and
 * status, and the total byte count is pushed to the right. The optional detail lines are skipped
 * when their field holds the placeholder "--" or is blank.
 */
@Composable
fun showEntryRow(connection: RuntimeConnection, onSelect: (RuntimeConnection) -> Unit) {
    val clipboardManager = LocalClipboardManager.current
    // The menu flag is remembered per row, and the DropdownMenu sits in the same Box so it anchors
    // to this row rather than to the list.
    var menuExpanded by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onLongClick = { menuExpanded = true }, onClick = { onSelect(connection) })
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Status stripe on the left edge
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .width(3.dp)
                    .height(54.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(statusColor(connection)),
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = connection.destination,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Spacer(Modifier.height(5.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    showTaggedText(connection.protocol.uppercase(), protocolColor(connection.protocol))
                    // "--" marks a missing status, so no empty-looking tag is drawn in that case.
                    if (connection.status != "--") {
                        showTaggedText(connection.status, statusColor(connection))
                    }
                    Text(
                        text = "#" + connection.id,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A weighted spacer takes all leftover width in the tag row, which
                    // right-aligns the byte count after the tags and the id.
                    Spacer(Modifier.weight(1f))
                    // Sent and received bytes are summed and shown as a plain size, because
                    // `isBitRate` is false and no "/s" suffix is added.
                    Text(
                        text = formatRate(connection.sentBytes + connection.receivedBytes, false),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // Joins the non-blank process name and any policy name other than "--" with " · ".
                // For example, process "svc" with policy "Proxy" gives "svc · Proxy", and process
                // "svc" with policy "--" gives just "svc". When both are missing the result is
                // empty and the block below is skipped.
                val details = listOfNotNull(
                    connection.processName?.takeIf { it.isNotBlank() },
                    connection.policyName.takeIf { it != "--" },
                ).joinToString(" · ")
                if (details.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = details,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                // Rule info and source each get their own dimmer single-line text, shown only when
                // they are not the "--" placeholder.
                if (connection.ruleInfo != "--") {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = connection.ruleInfo,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                if (connection.source != "--") {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = connection.source,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The icon appears only when either raw flag equals Boolean true. Any other value,
            // including null or a missing key, leaves the icon out.
            if (connection.raw["hasSend"] == true || connection.raw["hasReceive"] == true) {
                Icon(
                    painter = painterResource(R.drawable.ic_dash_recorded_data),
                    contentDescription = stringResource(R.string.dash_recorded_data),
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 8.dp)
                        .size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The divider is drawn over the bottom of the Box. Its 17dp start padding equals the 4dp
        // row padding plus the 3dp stripe plus the 10dp spacer, so the line starts where the text
        // column starts.
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(start = 17.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
        )
        // The copy item puts only the destination text on the Compose clipboard and then closes
        // the menu.
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(android.R.string.copy)) },
                onClick = {
                    clipboardManager.setText(AnnotatedString(connection.destination))
                    menuExpanded = false
                },
            )
        }
    }
}

/**
 * Card container. It fills the width and leaves a 12dp gap below; that padding is applied before
 * the clip, so the gap stays outside the card. It draws an 18dp rounded surface with a faint
 * border, pads 14dp inside and spaces its children 8dp apart. With actions, the title takes weight
 * 1 in a Row so the actions sit at the end; without actions, the title stands alone. The content
 * runs in ColumnScope, so callers can use column modifiers.
 */
@Composable
fun showSection(
    title: String,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (actions != null) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                actions()
            }
        } else {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        content()
    }
}

/**
 * Thin wrapper over Dialog that passes the dismiss callback and window properties straight through
 * and draws nothing of its own.
 */
@Composable
fun showComposeHost(
    onDismiss: () -> Unit,
    properties: DialogProperties,
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss, properties = properties) {
        content()
    }
}

/**
 * Two-column row that splits the space after the 12dp gap into 35% for the key and 65% for the
 * value. Long values wrap to at most three lines and then ellipsize.
 */
@Composable
fun showKeyValueRow(key: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = key,
            modifier = Modifier.weight(0.35f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.65f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
}

/**
 * Detail dialog for one DNS record. The delete icon appears in the confirm slot only when
 * `onDelete` is non-null; otherwise that slot renders nothing and only Cancel remains. The type
 * and source labels prefer their string resources and fall back to the raw text.
 */
@Composable
fun showDetailCard(record: RuntimeDnsRecord, onDelete: (() -> Unit)?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (onDelete != null) {
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = record.domain)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(text = record.domain) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                showKeyValueRow(record.typeRes?.let { stringResource(it) } ?: record.type, record.value)
                showPlainText(record.sourceRes?.let { stringResource(it) } ?: record.source)
            }
        },
    )
}

/**
 * When the list is empty, it shows `emptyText`. Otherwise each kept record is composed directly
 * into the caller's Column rather than a lazy list, so every row is built on each pass; scrolling
 * comes from the enclosing container.
 */
@Composable
fun showEntryList(
    entries: List<RuntimeDnsRecord>,
    emptyText: String,
    onSelect: (RuntimeDnsRecord) -> Unit,
    onDelete: ((RuntimeDnsRecord) -> Unit)? = null,
) {
    if (entries.isEmpty()) {
        showPlainText(emptyText)
    } else {
        // Only the first 100 entries are shown
        entries.take(100).forEach { record ->
            showEntryItem(record, onSelect, onDelete)
        }
    }
}

/**
 * Card for one DNS record with three single-line texts: domain, "type  value", and source. A tap
 * calls `onSelect`; a long press opens a menu with copy and, when allowed, delete.
 */
@Composable
fun showEntryItem(
    record: RuntimeDnsRecord,
    onSelect: (RuntimeDnsRecord) -> Unit,
    onDelete: ((RuntimeDnsRecord) -> Unit)?,
) {
    val clipboardManager = LocalClipboardManager.current
    var menuExpanded by remember { mutableStateOf(false) }
    Box {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .combinedClickable(onLongClick = { menuExpanded = true }, onClick = { onSelect(record) })
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(
                text = record.domain,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The type label uses its string resource when `typeRes` is set, else the raw type. It
            // is joined to the value with two spaces, so type "A" and value "x" render as "A  x".
            val typeLabel = record.typeRes?.let { stringResource(it) }
            Text(
                text = (typeLabel ?: record.type) + "  " + record.value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            val sourceLabel = record.sourceRes?.let { stringResource(it) }
            Text(
                text = sourceLabel ?: record.source,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(android.R.string.copy)) },
                onClick = {
                    clipboardManager.setText(AnnotatedString(record.domain))
                    menuExpanded = false
                },
            )
            // The delete item is offered only when a delete callback is given and the record is
            // deletable.
            if (onDelete != null && record.deletable) {
                // The delete entry shows only an icon. It calls `onDelete` with this record and
                // then closes the menu.
                DropdownMenuItem(
                    text = { Icon(Icons.Default.Delete, contentDescription = record.domain) },
                    onClick = {
                        onDelete(record)
                        menuExpanded = false
                    },
                )
            }
        }
    }
}

/**
 * DNS tab. It shows the host status, the selected configuration and a DNS records card. Two local
 * states drive dialogs: the record chosen for the detail card, and a flag for the clear-all
 * confirmation. `onAction` runs only after the user confirms that dialog. `onDelete` serves both
 * the long-press menu and the detail card.
 */
@Composable
fun showDashboardSections(
    snapshot: DashboardSnapshot,
    onAction: () -> Unit,
    onDelete: (RuntimeDnsRecord) -> Unit,
) {
    var selectedDnsEntry by remember { mutableStateOf<RuntimeDnsRecord?>(null) }
    var isDeleteConfirm by remember { mutableStateOf(false) }
    showSection(stringResource(R.string.dash_section_host)) {
        showPlainText(snapshot.vpnStatus)
    }
    showSection(stringResource(R.string.dash_section_configuration)) {
        showPlainText(snapshot.selectedConfiguration)
    }
    showSection(
        stringResource(R.string.dash_section_dns_records),
        actions = {
            if (snapshot.systemHosts.isNotEmpty()) {
                IconButton(onClick = { isDeleteConfirm = true }) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        },
    ) {
        // `emptyText` is empty, so an empty record list renders a blank text line in place of
        // rows.
        showEntryList(
            entries = snapshot.systemHosts,
            emptyText = "",
            onSelect = { selectedDnsEntry = it },
            onDelete = onDelete,
        )
    }
    // The detail card stays open while a record is selected; setting the selection to null closes
    // it.
    selectedDnsEntry?.let { dnsEntry ->
        var deleteAction: (() -> Unit)? = null
        if (dnsEntry.deletable) {
            // `remember` is keyed on the callback and the record, so the lambda is rebuilt if
            // either changes. The lambda deletes the record and clears the selection, so the card
            // closes after a delete. A non-deletable record leaves `deleteAction` null, which
            // hides the delete button in `showDetailCard`.
            deleteAction = remember(onDelete, dnsEntry) {
                {
                    onDelete(dnsEntry)
                    selectedDnsEntry = null
                }
            }
        }
        showDetailCard(
            record = dnsEntry,
            onDelete = deleteAction,
            onDismiss = { selectedDnsEntry = null },
        )
    }
    // Clear-all confirmation. OK calls `onAction` and then hides the dialog, while Cancel or an
    // outside tap only hides it. The body reuses the section title string.
    if (isDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { isDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    onAction()
                    isDeleteConfirm = false
                }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { isDeleteConfirm = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(android.R.string.dialog_alert_title)) },
            text = { Text(stringResource(R.string.dash_section_dns_records)) },
        )
    }
}

/**
 * Secondary-color 12sp text used for status lines, configuration names and empty-list messages.
 */
@Composable
fun showPlainText(text: String) {
    Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

/**
 * Like `showKeyValueRow`, but with a 38/62 split and at most two value lines. When `highlight` is
 * true, the value uses the theme error color.
 */
@Composable
fun showHighlightRow(label: String, value: String, highlight: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = label,
            modifier = Modifier.weight(0.38f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.62f),
            color = if (highlight) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Checkbox, label and, when `pro` is true, a license prompt at the end. The checkbox is
 * controlled, so it changes only if the caller updates `checked` from `onCheckedChange`.
 */
@Composable
fun showCheckboxRow(label: String, checked: Boolean, pro: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(text = label, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
        if (pro) {
            showLicensePrompt(paddingSmall)
        }
    }
}

/**
 * Collects the shared VPN state store and renders nothing unless the status is RUNNING. When
 * `enabled` is true, a button stores the status enum name as a message, and a dialog shows that
 * text with Copy and Cancel.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun showRunningContent(enabled: Boolean) {
    val status by VpnController.stateStore.collectAsState()
    // Returning before the `remember` below means that, while the status is not RUNNING, the
    // message state is not part of the composition. A message open when the status changes is
    // therefore not kept.
    if (status.status != VpnStatus.RUNNING) {
        return
    }
    val context = LocalContext.current
    var message by remember { mutableStateOf<String?>(null) }
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (enabled) {
            TextButton(onClick = { message = status.status.name }) {
                Text(stringResource(R.string.dash_recorded_data))
            }
        }
    }
    // Copy uses the platform clipboard service from the context with a null label. If the service
    // lookup returns null, nothing is copied, but the dialog still closes.
    message?.let { text ->
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = {
                TextButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText(null, text))
                    message = null
                }) {
                    Text(stringResource(android.R.string.copy))
                }
            },
            dismissButton = {
                TextButton(onClick = { message = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.dash_recorded_data)) },
            text = { Text(text) },
        )
    }
}

/**
 * Main dashboard screen. AnimatedContent crossfades between the tab view and a single-connection
 * detail, keyed on `selectedConnection`. Tabs 1 and 3 set that selection through their row
 * callbacks. In detail mode, back clears the selection. Tab indices follow the `tabs` list order:
 * 0 overview, 1 connections, 2 DNS, 3 UDP, and any other index the logs content.
 */
@Composable
fun showTunnelDetail(
    snapshot: DashboardSnapshot,
    onDeleteRecord: (RuntimeDnsRecord) -> Unit,
    onExportLogs: (Context) -> Unit,
    onClearDns: () -> Unit,
    onTabSelected: (Int) -> Unit,
) {
    // The dispatcher is null when no owner is provided; the Cancel button in the detail view then
    // does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val context = LocalContext.current
    // The selected tab lives here. `onTabSelected` only informs the caller, and the content below
    // switches on this local index.
    var selectedIndex by remember { mutableIntStateOf(0) }
    val tabs = listOf(R.string.dash_tab_statistics, R.string.dash_tab_tunnels, R.string.dash_tab_dns, R.string.dash_tab_udp, R.string.dash_tab_logs)
    // Each time the snapshot key changes, the effect restarts and appends that snapshot's total
    // traffic. The overview tab reads only the last value.
    val trafficHistory = remember { mutableStateListOf<Long>() }
    LaunchedEffect(snapshot) {
        trafficHistory.add(snapshot.totalTraffic)
    }
    var selectedConnection by remember { mutableStateOf<RuntimeConnection?>(null) }
    val isPro by rememberLicenseState()
    // One scroll state is shared by the detail column and the tab content column, so scroll
    // position carries over when switching between them and between tabs.
    val scrollState = rememberScrollState()
    AnimatedContent(
        targetState = selectedConnection,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "dashboard-tunnel-detail",
    ) { connection ->
        if (connection != null) {
            // The back handler exists only while a connection is shown, so system back returns to
            // the tabs instead of leaving the screen.
            BackHandler { selectedConnection = null }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Cancel sends back through the dispatcher so it reaches the BackHandler above,
                // giving the same result as system back.
                TextButton(onClick = { backDispatcher?.onBackPressed() }) {
                    Text(stringResource(android.R.string.cancel))
                }
                showSection(connection.destination) {
                    showHighlightRow("#" + connection.id, connection.protocol.uppercase())
                    // Status is the label and the error text is the value. The value turns to the
                    // error color only when the error is non-blank.
                    showHighlightRow(connection.status, connection.error, highlight = connection.error.isNotBlank())
                    showKeyValueRow(connection.policyName, connection.ruleInfo)
                    // Shows the connection's source beside its total transferred bytes, formatted
                    // as a plain size.
                    showKeyValueRow(connection.source, formatRate(connection.sentBytes + connection.receivedBytes, false))
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                // A tab click updates the local index first and then notifies the caller with the
                // same index.
                ScrollableTabRow(selectedTabIndex = selectedIndex) {
                    tabs.forEachIndexed { index, titleRes ->
                        Tab(
                            selected = selectedIndex == index,
                            onClick = {
                                selectedIndex = index
                                onTabSelected(index)
                            },
                            text = { Text(stringResource(titleRes)) },
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(16.dp),
                ) {
                    // Tabs 1 and 3 open the detail view by setting the selected connection. Tab 2
                    // receives `onClearDns` as the confirmed clear-all action and `onDeleteRecord`
                    // for single deletes. The logs branch offers export with the current context
                    // only when the license state is pro; otherwise it shows the license prompt.
                    when (selectedIndex) {
                        0 -> showOverviewSections(snapshot, trafficHistory)
                        1 -> showCurrentAndRecent(snapshot) { selectedConnection = it }
                        2 -> showDashboardSections(snapshot, onClearDns, onDeleteRecord)
                        3 -> showUdpSections(snapshot) { selectedConnection = it }
                        else -> {
                            if (isPro) {
                                TextButton(onClick = { onExportLogs(context) }) {
                                    Text(stringResource(R.string.dash_tab_logs))
                                }
                            } else {
                                showLicensePrompt(paddingSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Overview tab. It shows the VPN status, the latest traffic sample and the policy traffic value
 * rendered with `toString`.
 */
@Composable
fun showOverviewSections(snapshot: DashboardSnapshot, history: List<Long>) {
    showSection(stringResource(R.string.dash_section_overview)) {
        showPlainText(snapshot.vpnStatus)
    }
    showSection(stringResource(R.string.dash_section_traffic)) {
        // An empty history falls back to 0. The value is formatted as a bit rate, which appends
        // "/s".
        showKeyValueRow(stringResource(R.string.dash_section_traffic), formatRate(history.lastOrNull() ?: 0L, true))
    }
    showSection(stringResource(R.string.dash_section_policy_traffic)) {
        showPlainText(snapshot.policyTraffic.toString())
    }
}

/**
 * Connections tab. Current connections are filtered by the trimmed search text through `match`,
 * while recent connections are always listed unfiltered. The filter result is remembered and
 * recomputed only when the list or the search text changes.
 */
@Composable
fun showCurrentAndRecent(snapshot: DashboardSnapshot, onEntryClick: (RuntimeConnection) -> Unit) {
    val currentList = snapshot.currentTunnelRecords
    val recentList = snapshot.recentTunnelRecords
    var search by remember { mutableStateOf("") }
    val filteredCurrent = remember(currentList, search) {
        currentList.filter { it.match(search.trim()) }
    }
    showSection(stringResource(R.string.dash_section_current)) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        filteredCurrent.forEach { item -> showEntryRow(item, onEntryClick) }
    }
    showSection(stringResource(R.string.dash_section_recent)) {
        recentList.forEach { item -> showEntryRow(item, onEntryClick) }
    }
}

/**
 * UDP tab. It keeps entries whose protocol equals "UDP" ignoring case, and the search text filters
 * both the current and the recent lists. Section titles are formatted with the unfiltered UDP
 * counts; for example, five current UDP entries with two matching the search give a title built
 * from 5 above two rows.
 */
@Composable
fun showUdpSections(snapshot: DashboardSnapshot, onEntryClick: (RuntimeConnection) -> Unit) {
    val currentList = snapshot.currentTunnelRecords
    val recentList = snapshot.recentTunnelRecords
    val currentUdp = remember(currentList) {
        currentList.filter { it.protocol.equals("UDP", ignoreCase = true) }
    }
    val recentUdp = remember(recentList) {
        recentList.filter { it.protocol.equals("UDP", ignoreCase = true) }
    }
    var search by remember { mutableStateOf("") }
    val filteredCurrent = remember(currentUdp, search) {
        currentUdp.filter { it.match(search.trim()) }
    }
    val filteredRecent = remember(recentUdp, search) {
        recentUdp.filter { it.match(search.trim()) }
    }
    showSection(stringResource(R.string.dash_section_current_udp, currentUdp.size)) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        filteredCurrent.forEach { item -> showEntryRow(item, onEntryClick) }
    }
    showSection(stringResource(R.string.dash_section_recent_udp, recentUdp.size)) {
        filteredRecent.forEach { item -> showEntryRow(item, onEntryClick) }
    }
}

/**
 * Stacks every child at the top-left corner, each measured with the incoming constraints. Width
 * and height are the largest child width and the largest child height, taken independently, so
 * children of 100x40 and 60x80 give a 100x80 layout. With no children, the minimum constraints are
 * used. `placeRelative` mirrors placement in right-to-left layouts.
 */
@Composable
fun showDialogLayout(modifier: Modifier, content: @Composable () -> Unit) {
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
        layout(width, height) {
            placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}

/**
 * The result of `formatBytes` is read as a number at index 0 and a unit at index 1. For bit rates,
 * the parts are joined untrimmed with a "/s" suffix. Otherwise the number is trimmed and the whole
 * result is trimmed again, so padding from either part is removed.
 */
fun formatRate(value: Long, isBitRate: Boolean): String {
    val formatted = NetworkUtils.formatBytes(value, isBitRate)
    return if (isBitRate) "${formatted[0]} ${formatted[1]}/s" else ("${formatted[0].trim()} ${formatted[1]}".trim())
}

/**
 * An open connection gets the first color regardless of its error text. A closed one gets the
 * failure color when its error contains any keyword as a substring, ignoring case; "Connection
 * TIMEOUT" and "failed" both match. A closed connection with blank or other error text gets the
 * last color.
 */
fun statusColor(connection: RuntimeConnection): Color {
    if (!connection.closed) return Color(0xFFD97706)
    val errorWords = listOf("timeout", "manual", "memory", "reject", "error", "fail")
    return if (errorWords.any { connection.error.contains(it, ignoreCase = true) }) Color(0xFFDC2626) else Color(0xFF16A34A)
}

/**
 * The protocol is uppercased first, so "udp" and "UDP" map alike. TCP and any unlisted protocol
 * share the same color.
 */
private fun protocolColor(protocol: String): Color {
    return when (protocol.uppercase()) {
        "TCP" -> Color(0xFF64748B)
        "UDP" -> Color(0xFFF59E0B)
        "SOCKS5" -> Color(0xFF8B5CF6)
        "HTTP" -> Color(0xFF3B82F6)
        "HTTPS" -> Color(0xFF22C3AA)
        else -> Color(0xFF64748B)
    }
}
