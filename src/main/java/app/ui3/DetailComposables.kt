package app.ui3

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.calreza.chute.R
import app.diagnostics.NetworkUtils
import app.dashboard.RuntimeConnection
import app.dashboard.ConnectionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Composables of the connection detail screen: sections, key/value rows, export buttons and the
 * tabbed detail view.
 */
@OptIn(ExperimentalFoundationApi::class)
object DetailComposables {

    /**
     * Label above its value, with `--` for a blank value. A long press copies
     * "key + separator + value".
     */
    @Composable
    fun keyValueRow(key: String, value: String, separator: String = ": ") {
        // The clipboard is read here, during composition, because the long-press lambda below runs
        // outside composition. The copied text uses the raw value rather than the "--"
        // placeholder, so a blank value copies just "key: ".
        val clipboard = LocalClipboardManager.current
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(
                    onLongClick = { clipboard.setText(AnnotatedString(key + separator + value)) },
                    onClick = {}
                )
                .padding(horizontal = 4.dp, vertical = 2.dp)
        ) {
            Text(
                text = key,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // isBlank also matches whitespace-only text, so a value of "   " is displayed as "--".
            val v = if (value.isBlank()) "--" else value
            Text(text = v, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }

    /** Key and value side by side in 0.38 / 0.62 wide columns; a long press copies the value. */
    @Composable
    fun weightedPairRow(key: String, value: String) {
        // Unlike keyValueRow, a long press here copies only the value, never the key.
        val clipboard = LocalClipboardManager.current
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(
                    onLongClick = { clipboard.setText(AnnotatedString(value)) },
                    onClick = {}
                ),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val lbl = MaterialTheme.colorScheme.onSurfaceVariant
            val clr = MaterialTheme.colorScheme.onSurface
            // The weights are applied to the width left after the 12dp gap. For example, a 312dp
            // row leaves 300dp, which splits into 114dp for the key and 186dp for the value.
            Text(text = key, modifier = Modifier.weight(0.38f), color = lbl, fontSize = 12.sp)
            // The value is cut to four lines with an ellipsis, but a long press still copies the
            // full string.
            Text(
                text = value,
                modifier = Modifier.weight(0.62f),
                color = clr,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4
            )
        }
    }

    /**
     * Trimmed monospace text; [heading] switches it to the error color. A long press copies the
     * untrimmed text.
     */
    @Composable
    fun colorCodedText(text: String, heading: Boolean = false) {
        val clipboard = LocalClipboardManager.current
        // The trim applies only to what is displayed. The clipboard lambda deliberately uses the
        // original text, so surrounding whitespace or newlines survive a copy.
        val t = text.trim()
        // The heading variant is what detailSections uses for the notice; every other caller gets
        // the muted variant.
        val color = if (heading) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            text = t,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(
                    onLongClick = { clipboard.setText(AnnotatedString(text)) },
                    onClick = {}
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = color,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }

    /** Detail section with a heading and arbitrary body content. */
    @Composable
    fun detailSection(title: String, content: @Composable ColumnScope.() -> Unit) {
        // One shape is shared by the clip, the background and the border so all three follow the
        // same 18dp corners. The bottom padding comes before the clip, so the 12dp gap between
        // sections stays unpainted. The 14dp padding comes last, so content sits inside the
        // border.
        val shape = RoundedCornerShape(18.dp)
        Column(
            Modifier.fillMaxWidth()
                .padding(bottom = 12.dp)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), shape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The content runs in the same ColumnScope as the title, so the 8dp spacing applies
            // between the title and each child row.
            content()
        }
    }

    /** HAR and CSV export buttons; each lets the user pick a target document first. */
    @Composable
    fun exportButtons(conn: ConnectionInfo, traceId: Long?) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Both messages are resolved during composition because stringResource is composable and
        // cannot be called from the launcher callbacks below.
        val savedMessage = stringResource(R.string.dash_export_done)
        val failedMessage = stringResource(R.string.dash_export_failed)

        // The launcher opens a create-document picker for the given MIME type. Its callback
        // receives the uri the user chose, or null if the picker was dismissed.
        val jsonLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json")
        ) { uri ->
            if (uri != null) {
                // A null uri means the user cancelled the picker, and nothing is exported. Any
                // exception thrown by the export becomes the failure toast, shown on the main thread.
                scope.launch(Dispatchers.Main) {
                    // On this JSON/HAR path the third argument to exportTo is false; the CSV path
                    // passes true. Otherwise both paths are identical.
                    val result = runCatching { conn.exportTo(context, uri, false, traceId) }
                    val message = if (result.isSuccess) savedMessage else failedMessage
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        val csvLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("text/csv")
        ) { uri ->
            if (uri != null) {
                scope.launch(Dispatchers.Main) {
                    // Same flow as the HAR launcher, differing only in the MIME type and the true
                    // flag passed to exportTo.
                    val result = runCatching { conn.exportTo(context, uri, true, traceId) }
                    val message = if (result.isSuccess) savedMessage else failedMessage
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // exportFileName supplies only a suggested name with the given extension, and the user can
        // change it in the picker. The export itself starts only when the launcher callback
        // returns a uri.
        TextButton(onClick = { jsonLauncher.launch(conn.exportFileName("har")) }) {
            Text(text = "HAR")
        }
        TextButton(onClick = { csvLauncher.launch(conn.exportFileName("csv")) }) {
            Text(text = "CSV")
        }
    }

    /**
     * The tabbed detail view of [connection]. For a live connection it can switch to a dump view;
     * [onClose], when given, is run only after the user confirms it in a dialog.
     */
    @Composable
    fun detailTabs(
        connection: RuntimeConnection,
        isLive: Boolean,
        title: String? = null,
        onTitle: () -> Unit = {},
        traceId: Long? = null,
        onClose: (() -> Unit)?,
        onShareText: (String) -> Unit,
        onBack: () -> Unit,
    ) {
        // Keyed on connection, so ConnectionInfo is rebuilt only when a different connection
        // object is passed, not on every recomposition.
        val info = remember(connection) { ConnectionInfo(connection) }
        val clipboard = LocalClipboardManager.current
        // dumpRequested is toggled by the Dump button. liveDump holds the most recently loaded
        // dump text and stays null until the first load finishes.
        val dumpRequested = remember { mutableStateOf(false) }
        val liveDump = remember { mutableStateOf<String?>(null) }
        // Content types of the request and the response, taken from their headers
        val contentTypes = remember(connection) {
            // The first header whose name matches "content-type" in any letter case wins. If
            // either side has no such header, that element is null, which the dump view later
            // shows as "--".
            Pair(
                info.requestHeaders.firstOrNull { it.key.equals("content-type", ignoreCase = true) }?.value,
                info.responseHeaders.firstOrNull { it.key.equals("content-type", ignoreCase = true) }?.value
            )
        }
        // This flag alone decides whether the close-confirmation dialog at the end of this
        // function is on screen.
        val confirmClose = remember { mutableStateOf(false) }
        // The value is an index into tabs, not a resource id. It survives recomposition but is
        // reset when the tab list becomes shorter.
        val tab = remember { mutableIntStateOf(0) }
        val dumpScroll = rememberScrollState()
        val detailScroll = rememberScrollState()
        // The system back gesture is routed to the same onBack as the on-screen Back button, so
        // both leave the screen the same way.
        BackHandler(onBack = onBack)
        // The list holds string resource ids, with Overview always first. For example, hasRequest
        // true and hasResponse false gives [overview, request], so the list has size 2.
        val tabs = remember(info) {
            buildList {
                add(R.string.dash_tab_overview)
                if (info.hasRequest) {
                    add(R.string.dash_tab_request)
                }
                if (info.hasResponse) {
                    add(R.string.dash_tab_response)
                }
            }
        }
        // Without this reset, tabs[tab.intValue] below would throw. For example, if Response
        // (index 2) was selected and the new info has no response, the list shrinks to size 2 and
        // the index falls back to 0.
        if (tab.intValue >= tabs.size) {
            tab.intValue = 0
        }
        // The dump shows only while it is requested and the connection is live. If isLive turns
        // false, the request flag stays set but the tab view returns.
        val showDump = dumpRequested.value && isLive
        if (showDump) {
            // The key is always true inside this branch, so the load runs each time the branch
            // enters composition. Toggling Dump off removes the effect, and toggling it on again
            // reloads. Until the new load finishes, the previous dump text stays visible.
            LaunchedEffect(dumpRequested.value) {
                liveDump.value = info.loadDump()
            }
        }
        // The header row is inside the animated content, so it cross-fades together with the body
        // when switching between the dump and the tabs.
        AnimatedContent(
            targetState = showDump,
            modifier = Modifier.fillMaxHeight(),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "tunnel-dump"
        ) { dumpVisible ->
            Column(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text(text = "Back") }
                    // weight(1f) lets the title take the free space, pushing Dump and Close to the
                    // end. Without a title, those buttons sit right after Back.
                    if (title != null) {
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f).combinedClickable(onClick = onTitle),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    if (isLive) {
                        TextButton(onClick = { dumpRequested.value = !dumpRequested.value }) { Text(text = "Dump") }
                    }
                    // Close is offered only when a handler exists and the status counts as in
                    // flight under isActiveState. Pressing it only raises the confirmation flag.
                    if (onClose != null && connection.isActiveState()) {
                        TextButton(onClick = { confirmClose.value = true }) { Text(text = "Close") }
                    }
                }
                if (dumpVisible) {
                    // While the dump is loading this is an empty string. The text, Copy and Share
                    // then all work with "".
                    val dump = liveDump.value.orEmpty()
                    Column(Modifier.fillMaxWidth().verticalScroll(dumpScroll).padding(12.dp)) {
                        // orEmpty turns a missing content type into "", which keyValueRow then
                        // displays as "--".
                        keyValueRow("Request Content-Type", contentTypes.first.orEmpty())
                        keyValueRow("Response Content-Type", contentTypes.second.orEmpty())
                        colorCodedText(dump)
                        Row {
                            TextButton(onClick = { clipboard.setText(AnnotatedString(dump)) }) {
                                Text(text = stringResource(android.R.string.copy))
                            }
                            TextButton(onClick = { onShareText(dump) }) { Text(text = "Share") }
                        }
                    }
                } else {
                    // Each tab's click only changes the index. The body below recomposes from
                    // tabs[tab.intValue].
                    TabRow(selectedTabIndex = tab.intValue) {
                        tabs.forEachIndexed { index, label ->
                            Tab(
                                selected = index == tab.intValue,
                                onClick = { tab.intValue = index },
                                text = { Text(text = stringResource(label)) }
                            )
                        }
                    }
                    Column(Modifier.fillMaxWidth().verticalScroll(detailScroll).padding(12.dp)) {
                        // The body is chosen by resource id rather than by position, so a missing
                        // Request tab does not make index 1 show request content. Any other id,
                        // which is only Overview, falls to the else branch.
                        when (tabs[tab.intValue]) {
                            R.string.dash_tab_request -> requestSections(info)
                            R.string.dash_tab_response -> responseSections(info)
                            else -> {
                                // The Overview tab is the only place the export buttons appear,
                                // and it receives the same traceId as the basic fields.
                                detailSections(info, traceId)
                                exportButtons(info, traceId)
                            }
                        }
                    }
                }
            }
        }
        // onClose is checked again because it is nullable. Both buttons and an outside dismiss
        // clear the flag, and on confirm it is cleared before onClose runs.
        if (confirmClose.value && onClose != null) {
            AlertDialog(
                onDismissRequest = { confirmClose.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmClose.value = false
                        onClose()
                    }) {
                        Text(text = stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClose.value = false }) {
                        Text(text = stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(text = "Close connection") },
                text = { Text(text = "Close this connection?") }
            )
        }
    }

    /** Overview sections: basic, policy, nodes, traffic, and timing and notice when present. */
    @Composable
    fun detailSections(info: ConnectionInfo, traceId: Long?) {
        detailSection(stringResource(R.string.dash_detail_section_basic)) {
            // basicFields and the other field lists pair a string resource id with a value. The
            // key is resolved to text here, and only basicFields depends on traceId.
            info.basicFields(traceId).forEach { (key, value) -> keyValueRow(stringResource(key), value) }
        }
        detailSection(stringResource(R.string.dash_detail_section_policy)) {
            info.policyFields().forEach { (key, value) -> keyValueRow(stringResource(key), value) }
        }
        detailSection(stringResource(R.string.dash_detail_section_nodes)) {
            info.nodeFields().forEach { (key, value) -> keyValueRow(stringResource(key), value) }
        }
        detailSection(stringResource(R.string.dash_detail_section_traffic)) {
            info.trafficFields().forEach { (key, value) -> keyValueRow(stringResource(key), value) }
        }
        // Timing keys are used as plain strings, not resource ids, and are shown side by side with
        // weightedPairRow. An empty result skips the whole section.
        val timings = info.timings()
        if (!timings.isEmpty()) {
            detailSection(stringResource(R.string.dash_detail_section_timing)) {
                timings.forEach { (key, value) -> weightedPairRow(key, value) }
            }
        }
        // A blank notice hides the section. Otherwise the notice is shown in the error color
        // through the heading flag.
        if (!info.notice.isBlank()) {
            detailSection(stringResource(R.string.dash_detail_section_notice)) {
                colorCodedText(info.notice, heading = true)
            }
        }
    }

    /** Request sections; each one only when it has content. */
    @Composable
    fun requestSections(info: ConnectionInfo) {
        if (!info.requestHeader.isBlank()) {
            // Visibility depends on the raw requestHeader text, but the rows come from the parsed
            // requestHeaders list. Its size is passed as the format argument of the section title.
            detailSection(stringResource(R.string.dash_detail_section_request_header, info.requestHeaders.size)) {
                info.requestHeaders.forEach { weightedPairRow(it.key, it.value) }
            }
        }
        // The modified, SSL and SSL-modified headers are shown as whole monospace text blocks
        // rather than being split into key/value rows.
        if (!info.modifiedHeader.isBlank()) {
            detailSection(stringResource(R.string.dash_detail_section_modified_header)) {
                colorCodedText(info.modifiedHeader)
            }
        }
        if (!info.sslHeader.isBlank()) {
            detailSection(stringResource(R.string.dash_detail_section_ssl_header)) {
                colorCodedText(info.sslHeader)
            }
        }
        if (!info.sslModifiedHeader.isBlank()) {
            detailSection(stringResource(R.string.dash_detail_section_ssl_modified_header)) {
                colorCodedText(info.sslModifiedHeader)
            }
        }
        // Query parameters and cookies are hidden when their collections are empty, rather than
        // being tested for blank text.
        if (!info.queryParameters.isEmpty()) {
            detailSection(stringResource(R.string.dash_detail_section_query_parameters)) {
                info.queryParameters.forEach { weightedPairRow(it.key, it.value) }
            }
        }
        if (!info.requestCookies.isEmpty()) {
            detailSection(stringResource(R.string.dash_detail_section_cookies)) {
                info.requestCookies.forEach { (key, value) -> weightedPairRow(key, value) }
            }
        }
    }

    /** Response sections; each one only when it has content. */
    @Composable
    fun responseSections(info: ConnectionInfo) {
        // The section appears if either value is non-blank. statusLine is always rendered inside
        // it, even when blank, while statusDetail is added only when it has text.
        if (!info.statusLine.isBlank() || !info.statusDetail.isBlank()) {
            detailSection(stringResource(R.string.dash_detail_section_status)) {
                colorCodedText(info.statusLine)
                if (!info.statusDetail.isBlank()) {
                    colorCodedText(info.statusDetail)
                }
            }
        }
        if (!info.responseHeader.isBlank()) {
            // As on the request side, the raw header text decides visibility, while the list size
            // fills the count in the title.
            detailSection(stringResource(R.string.dash_detail_section_response_header, info.responseHeaders.size)) {
                info.responseHeaders.forEach { weightedPairRow(it.key, it.value) }
            }
        }
        if (!info.sslResponseHeader.isBlank()) {
            detailSection(stringResource(R.string.dash_detail_section_ssl_response_header)) {
                colorCodedText(info.sslResponseHeader)
            }
        }
        if (!info.responseCookies.isEmpty()) {
            detailSection(stringResource(R.string.dash_detail_section_cookies)) {
                info.responseCookies.forEach { (key, value) -> weightedPairRow(key, value) }
            }
        }
    }

    /** Human-friendly byte-rate formatter used by the detail panel's speed fields. */
    fun formatSpeed(bytesPerSecond: Long): String {
        // The result is indexed twice, and its first two elements are joined with a space before
        // "/s" is appended.
        val size = NetworkUtils.formatBytes(bytesPerSecond, true)
        return size[0] + " " + size[1] + "/s"
    }

    /** True iff this is an in-flight connection. */
    fun RuntimeConnection.isActiveState(): Boolean {
        // status is read once into a local, and the names are compared ignoring case; for example,
        // "forwarding" is true and "Closed" is false. Only the "--" placeholder needs an exact
        // match.
        val s = status
        return s.equals("Current", true)
                || s.equals("Forwarding", true)
                || s.equals("ReadingRequest", true)
                || s.equals("WaitingTobeReady", true)
                || s.equals("ForwardUDP", true)
                || s == "--"
    }
}
