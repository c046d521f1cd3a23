/*
 * Builds the Compose UI for inspecting one tunnel connection. ConnectionDetailScreen wraps a
 * ConnectionRecord in a ConnectionDetails that is remembered for each connection. It builds its
 * tab list from hasRequest and hasResponse and hands off to OverviewSections, RequestSections or
 * ResponseSections, or to a raw dump view. Those sections stack DetailSection cards filled with
 * ProcessRow, InfoRow, LabeledValue and CodeLine rows. Most of these rows copy their text to the
 * clipboard on long press. ExportButtons saves the details as JSON or CSV through the system
 * create-document picker. The file ends with an abstract NodeValueSource, which pairs node
 * matching with value extraction.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.util2

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.common.AppInfo
import app.common.DataSizes
import app.tunnel.ConnectionDetails
import app.tunnel.ConnectionRecord
import app.tunnel.HeaderEntry
import com.calreza.chute.R
import kotlinx.coroutines.launch

/**
 * True when status equals one of five names, ignoring case, or is exactly "--". There is no
 * trimming, so "forwarding" matches but " Current" with a leading space does not. The detail
 * screen uses this to decide whether to offer its Close button.
 */
internal fun ConnectionRecord.isActiveConnection(): Boolean {
    val state = status
    return state.equals("Current", ignoreCase = true) ||
        state.equals("Forwarding", ignoreCase = true) ||
        state.equals("ReadingRequest", ignoreCase = true) ||
        state.equals("WaitingTobeReady", ignoreCase = true) ||
        state.equals("ForwardUDP", ignoreCase = true) ||
        state == "--"
}

/**
 * DataSizes.format is called with true as its second argument and returns a number and a unit,
 * which are joined as "number unit/s". The overview's Upload and Download rows use this.
 */
internal fun formatDashRate(value: Long): String {
    val (number, unit) = DataSizes.format(value, true)
    return "$number $unit/s"
}

// Shows the app owning a connection; the package name wins over the process name when both are set.
@Composable
internal fun ProcessRow(label: String, processName: String, packageName: String) {
    // The lookup key prefers packageName and falls back to processName. A blank package name with
    // process name "foo" looks up "foo", while any non-blank package name is looked up as is.
    val appKey = if (packageName.isBlank()) processName else packageName
    val appInfo: AppInfo? = rememberAppInfo(appKey)
    // The title falls back in order: a non-blank app label, then processName, then appKey. With a
    // blank process name, appKey is the package name, so the package name becomes the title.
    val title = appInfo?.label?.takeIf { !it.isBlank() }
        ?: if (processName.isBlank()) appKey else processName
    // When a package name exists, detail always shows it under the title. Without one, appKey is
    // the process name, and detail repeats it only when a label replaced it as title, so the same
    // text never appears twice.
    val detail = if (packageName.isBlank()) {
        if (title == appKey) "" else appKey
    } else {
        packageName
    }
    val clipboardManager = LocalClipboardManager.current
    // Long press copies detail, or the title when detail is blank. onClick is empty, so only the
    // long press reacts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = { clipboardManager.setText(AnnotatedString(detail.ifBlank { title })) },
                onClick = {},
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 0.38 and 0.62 weights match InfoRow, so labels line up across both row kinds inside
        // one section.
        Text(
            text = label,
            modifier = Modifier.weight(0.38f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.weight(0.62f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is drawn only when rememberAppInfo returned info carrying an icon.
            // Otherwise the title column takes the full 0.62 share.
            val icon = appInfo?.icon
            if (icon != null) {
                Image(
                    bitmap = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)),
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                if (!detail.isBlank()) {
                    Text(
                        text = detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Puts the label above the value. A blank value is shown as "--", but the long press copies label,
 * separator and the raw value. For example, an empty Host header copies as "Host: " with nothing
 * after it.
 */
@Composable
internal fun LabeledValue(label: String, value: String, separator: String = ": ") {
    val clipboardManager = LocalClipboardManager.current
    // clip comes before combinedClickable so the press ripple stays inside the rounded corners.
    // The padding comes last, so the text is inset within the clickable area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(
                onLongClick = { clipboardManager.setText(AnnotatedString(label + separator + value)) },
                onClick = {},
            )
            .padding(horizontal = 4.dp, vertical = 2.dp),
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = if (value.isBlank()) "--" else value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

/**
 * Shows label and value side by side in a 38/62 split. The value is cut with an ellipsis after
 * four lines, while the long press copies the full value without its label.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    val clipboardManager = LocalClipboardManager.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = { clipboardManager.setText(AnnotatedString(value)) },
                onClick = {},
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.38f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.62f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
    }
}

// Raw text line; long press copies the untrimmed text.
@Composable
internal fun CodeLine(text: String, highlight: Boolean = false) {
    // Only the displayed copy is trimmed. highlight switches to the theme's error colour, which
    // the notice card uses.
    val clipboardManager = LocalClipboardManager.current
    val shown = text.trim()
    val color = if (highlight) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = shown,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(
                onLongClick = { clipboardManager.setText(AnnotatedString(text)) },
                onClick = {},
            )
            .padding(horizontal = 4.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * A rounded card with a title above the caller's content, each child spaced 8dp apart. The bottom
 * padding is applied before clip and background, so it stays outside the card and separates
 * stacked sections. The final 14dp padding insets the contents.
 */
@Composable
internal fun DetailSection(title: String, content: @Composable ColumnScope.() -> Unit) {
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
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

/**
 * Emits two bare TextButtons with no container of their own. Each one opens a create-document
 * picker seeded with exportFileName, then writes the file in a coroutine tied to this composition.
 * A null uri means the picker was cancelled, and nothing is written or shown.
 */
@Composable
internal fun ExportButtons(details: ConnectionDetails, timestamp: Long?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both messages are resolved during composition because stringResource is composable and
    // cannot be called from the launcher callback or the coroutine.
    val doneMessage = stringResource(R.string.dash_export_done)
    val failedMessage = stringResource(R.string.dash_export_failed)
    val jsonLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                // writeJson reports success as a Boolean, which picks between the done and failed
                // toast. timestamp is handed on exactly as received.
                val written = details.writeJson(context, uri, timestamp)
                Toast.makeText(context, if (written) doneMessage else failedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                val written = details.writeCsv(context, uri, timestamp)
                Toast.makeText(context, if (written) doneMessage else failedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }
    TextButton(onClick = { jsonLauncher.launch(details.exportFileName("json")) }) {
        Text("JSON")
    }
    TextButton(onClick = { csvLauncher.launch(details.exportFileName("csv")) }) {
        Text("CSV")
    }
}

/**
 * Switches with a fade between tabbed details and a dump view. The system back gesture always
 * calls onBack, while the on-screen back button first leaves the dump view. title, onOpen and
 * timestamp are optional. onClose being null hides the Close action entirely.
 */
@Composable
internal fun ConnectionDetailScreen(
    connection: ConnectionRecord,
    canLoadDump: Boolean,
    title: String? = null,
    onOpen: () -> Unit = {},
    timestamp: Long? = null,
    onClose: (() -> Unit)?,
    onShareText: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on connection, so a new record builds fresh details. contentTypes and tabs, which are
    // keyed on connection and details, are rebuilt with it.
    val details = remember(connection) { ConnectionDetails(connection) }
    val clipboardManager = LocalClipboardManager.current
    var showDump by remember { mutableStateOf(false) }
    var dumpText by remember { mutableStateOf<String?>(null) }
    // Content types of the request and the response, taken from their headers.
    val contentTypes = remember(connection) {
        val requestType = details.requestHeaders
            .firstOrNull { it.name.equals("content-type", ignoreCase = true) }?.value
        val responseType = details.responseHeaders
            .firstOrNull { it.name.equals("content-type", ignoreCase = true) }?.value
        Pair(requestType, responseType)
    }
    var showCloseConfirm by remember { mutableStateOf(false) }
    // An index into tabs, not a tab id. The meaning of an index depends on which tabs the current
    // details provide.
    var selectedTab by remember { mutableIntStateOf(0) }
    val detailScroll = rememberScrollState()
    val dumpScroll = rememberScrollState()
    BackHandler(onBack = onBack)
    // Overview is always first, and Request and Response are added only when present. With no
    // request but a response, index 1 means Response.
    val tabs = remember(details) {
        buildList {
            add(R.string.dash_tab_overview)
            if (details.hasRequest) {
                add(R.string.dash_tab_request)
            }
            if (details.hasResponse) {
                add(R.string.dash_tab_response)
            }
        }
    }
    // Falls back to Overview when the tab list shrinks. For example, index 2 is selected and the
    // new details have only two tabs. This keeps tabs[selectedTab] below within range.
    if (selectedTab >= tabs.size) {
        selectedTab = 0
    }
    // Both conditions must hold. If canLoadDump becomes false while showDump is still true, the
    // details view shows and the flag is kept for when loading is allowed again.
    val dumpVisible = showDump && canLoadDump
    if (dumpVisible) {
        // Keyed on showDump and details, so the dump reloads each time the view is opened or the
        // connection changes; the previous dumpText stays on screen until loadDump returns.
        LaunchedEffect(showDump, details) {
            dumpText = details.loadDump()
        }
    }
    // Animates only on the Boolean. The lambda's dumpShown is the state each side is drawn for, so
    // during the fade the outgoing and incoming views each render their own layout.
    AnimatedContent(
        targetState = dumpVisible,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "tunnel-dump",
    ) { dumpShown ->
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the dump view this button only hides the dump. Otherwise it calls onBack to
                // leave the screen.
                TextButton(onClick = { if (dumpShown) showDump = false else onBack() }) {
                    Text("<")
                }
                Text(
                    text = title.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                TextButton(onClick = onOpen) {
                    Text("Open")
                }
                // Dump toggles showDump, so pressing it again from the dump view returns to the
                // tabs, just like the back button.
                if (canLoadDump) {
                    TextButton(onClick = { showDump = !showDump }) {
                        Text("Dump")
                    }
                }
                // Close needs both a callback and a status accepted by isActiveConnection.
                // Pressing it only raises the confirmation dialog below.
                if (onClose != null && connection.isActiveConnection()) {
                    TextButton(onClick = { showCloseConfirm = true }) {
                        Text("Close")
                    }
                }
            }
            if (dumpShown) {
                // dumpText is a delegated var and cannot be smart-cast. Copying it into a local
                // val makes it usable as non-null in the lambdas below.
                val dump = dumpText
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(dumpScroll).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    InfoRow("Request Content-Type", contentTypes.first ?: "--")
                    InfoRow("Response Content-Type", contentTypes.second ?: "--")
                    // Until loadDump first returns, only the two content-type rows appear, with
                    // "--" for a missing header.
                    if (dump != null) {
                        Row {
                            TextButton(onClick = { clipboardManager.setText(AnnotatedString(dump)) }) {
                                Text("Copy")
                            }
                            TextButton(onClick = { onShareText(dump) }) {
                                Text("Share")
                            }
                        }
                        // The whole dump goes into one CodeLine, which trims it for display. Copy,
                        // Share and the long press all use the untrimmed text.
                        CodeLine(dump)
                    }
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    tabs.forEachIndexed { index, labelRes ->
                        TextButton(onClick = { selectedTab = index }) {
                            Text(
                                text = stringResource(labelRes),
                                color = if (index == selectedTab) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                }
                // Shares one scroll state across all tabs, so switching tabs keeps the current
                // scroll offset.
                Column(modifier = Modifier.fillMaxSize().verticalScroll(detailScroll).padding(12.dp)) {
                    // Dispatches on the string resource id rather than the index, because indexes
                    // differ per connection. The Overview id falls to else.
                    when (tabs[selectedTab]) {
                        R.string.dash_tab_request -> RequestSections(details)
                        R.string.dash_tab_response -> ResponseSections(details)
                        else -> {
                            OverviewSections(details, timestamp)
                            Row {
                                // ExportButtons emits two unwrapped TextButtons, so this Row
                                // places them side by side under the overview cards.
                                ExportButtons(details, timestamp)
                            }
                        }
                    }
                }
            }
        }
    }
    // The confirm action calls onClose, so the dialog is shown only while the callback is
    // non-null. Confirming clears the flag before closing the connection.
    if (showCloseConfirm && onClose != null) {
        AlertDialog(
            onDismissRequest = { showCloseConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showCloseConfirm = false
                    onClose()
                }) {
                    Text("Close")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCloseConfirm = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Close connection?") },
            text = { Text("The connection will be terminated.") },
        )
    }
}

/**
 * A fixed series of cards for process, target, duration, policy, nodes, traffic and start time.
 * Only the notice card is conditional: it appears when the notice is non-blank, in the error
 * colour. The same timestamp feeds durationText here and the export buttons.
 */
@Composable
internal fun OverviewSections(details: ConnectionDetails, timestamp: Long?) {
    DetailSection(stringResource(R.string.dash_detail_section_basic)) {
        ProcessRow("Process", details.processName, details.packageName)
        InfoRow("Target", details.target)
        InfoRow("Duration", details.durationText(timestamp))
    }
    DetailSection(stringResource(R.string.dash_detail_section_policy)) {
        InfoRow("Policy", details.policy)
    }
    DetailSection(stringResource(R.string.dash_detail_section_nodes)) {
        // Each node becomes its own CodeLine, so a long chain reads one node per line, and each
        // can be copied separately.
        details.nodes.forEach { CodeLine(it) }
    }
    DetailSection(stringResource(R.string.dash_detail_section_traffic)) {
        InfoRow("Upload", formatDashRate(details.uploadSpeed))
        InfoRow("Download", formatDashRate(details.downloadSpeed))
    }
    DetailSection(stringResource(R.string.dash_detail_section_timing)) {
        InfoRow("Started", details.startTime)
    }
    if (!details.notice.isBlank()) {
        DetailSection(stringResource(R.string.dash_detail_section_notice)) {
            CodeLine(details.notice, highlight = true)
        }
    }
}

/**
 * Each card appears only when its source is non-blank or non-empty, so a bare request may show
 * nothing. The header card's title receives the parsed header count as a format argument. Whether
 * it shows, however, depends on the raw requestHeader text, not on that count.
 */
@Composable
internal fun RequestSections(details: ConnectionDetails) {
    if (!details.requestHeader.isBlank()) {
        DetailSection(
            stringResource(R.string.dash_detail_section_request_header, details.requestHeaders.size),
        ) {
            details.requestHeaders.forEach { header: HeaderEntry -> LabeledValue(header.name, header.value) }
        }
    }
    if (!details.modifiedHeader.isBlank()) {
        DetailSection(stringResource(R.string.dash_detail_section_modified_header)) {
            CodeLine(details.modifiedHeader)
        }
    }
    // The SSL card needs both the request line and the header to be non-blank, and it shows the
    // line first.
    if (!details.sslRequestHeader.isBlank() && !details.sslRequestLine.isBlank()) {
        DetailSection(stringResource(R.string.dash_detail_section_ssl_header)) {
            CodeLine(details.sslRequestLine)
            CodeLine(details.sslRequestHeader)
        }
    }
    if (!details.sslModifiedHeader.isBlank()) {
        DetailSection(stringResource(R.string.dash_detail_section_ssl_modified_header)) {
            CodeLine(details.sslModifiedHeader)
        }
    }
    // Query parameters use " = " as separator, so a long press copies lines like "page = 2". The
    // cookie rows below copy as "id=42" with no spaces.
    if (!details.queryParameters.isEmpty()) {
        DetailSection(stringResource(R.string.dash_detail_section_query_parameters)) {
            details.queryParameters.forEach { LabeledValue(it.name, it.value, separator = " = ") }
        }
    }
    if (!details.requestCookies.isEmpty()) {
        DetailSection(stringResource(R.string.dash_detail_section_cookies)) {
            // Each cookie entry is destructured into a name and a value for its row.
            details.requestCookies.forEach { (name, value) -> LabeledValue(name, value, separator = "=") }
        }
    }
}

@Composable
internal fun ResponseSections(details: ConnectionDetails) {
    // Shown when either code is non-blank, and both rows are then drawn. InfoRow has no "--"
    // fallback, so a blank code shows as empty text.
    if (!details.statusCode.isBlank() || !details.sslStatusCode.isBlank()) {
        DetailSection(stringResource(R.string.dash_detail_section_status)) {
            InfoRow("Status", details.statusCode)
            InfoRow("SSL status", details.sslStatusCode)
        }
    }
    if (!details.responseHeader.isBlank()) {
        DetailSection(
            stringResource(R.string.dash_detail_section_response_header, details.responseHeaders.size),
        ) {
            details.responseHeaders.forEach { header: HeaderEntry -> LabeledValue(header.name, header.value) }
        }
    }
    // Mirrors the request side: both the SSL status line and the header must be non-blank, with
    // the line shown first.
    if (!details.sslResponseHeader.isBlank() && !details.sslResponseLine.isBlank()) {
        DetailSection(stringResource(R.string.dash_detail_section_ssl_response_header)) {
            CodeLine(details.sslResponseLine)
            CodeLine(details.sslResponseHeader)
        }
    }
    if (!details.responseCookies.isEmpty()) {
        DetailSection(stringResource(R.string.dash_detail_section_cookies)) {
            details.responseCookies.forEach { (name, value) -> LabeledValue(name, value, separator = "=") }
        }
    }
}

/**
 * Abstract source of values taken from nodes. matches decides whether an instance applies to a
 * node, valueOf extracts a possibly null value from it, and describe returns a text form.
 * hasTarget defaults to checking target() for null, so it calls target() on each use unless a
 * subclass overrides it.
 */
abstract class NodeValueSource {
    abstract fun matches(node: d2.g_2): Boolean

    /**
     * May return null, so callers that read it must handle a missing value, even for a node that
     * matches.
     */
    abstract fun valueOf(node: d2.g_2): Any?

    abstract fun target(): a7.j?

    open fun hasTarget(): Boolean = target() != null

    abstract fun describe(): String
}
