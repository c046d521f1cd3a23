/*
 * Builds the Compose screens for a diagnostics report and for a rule-provider editor, plus a text
 * summary of a network's transports. renderProviderItems draws a header with back, refresh and
 * copy-all buttons, then a scrolling column where each report section goes through renderSection
 * into renderTitledBox and each row into renderInfoRow. renderProviderEditor parses a rule string
 * into a draft, keeps every field in saveable state keyed by that rule, and passes a freshly built
 * draft to onSave. describeTransports is plain code with no Compose state, turning
 * NetworkCapabilities into one display string.
 */
package app.util2

import android.net.NetworkCapabilities
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.diagnostics.ConnectionReport
import app.diagnostics.LabeledRow
import app.diagnostics.Section
import app.plan.PlanPage
import app.editor.RuleProviderEditorDraft
import app.proxy.editor.FormComponents
import com.calreza.chute.R
import java.util.Locale

// Label/value line; a long press copies it to the clipboard.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun renderInfoRow(item: LabeledRow) {
    val clipboard = LocalClipboardManager.current
    // combinedClickable requires an onClick, so an empty one makes taps do nothing while a long
    // press copies "label: value". The clip comes first so the press indication stays inside the
    // rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(
                onLongClick = { clipboard.setText(AnnotatedString("${item.label}: ${item.value}")) },
                onClick = {},
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Label and value share the row width by weight, 35 to 65, so long values wrap in the
        // wider column.
        Text(
            item.label,
            Modifier.weight(0.35f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // Value colour follows the item's status
        val valueColor = when (item.status.ordinal) {
            // The colour is picked by the status enum's ordinal, so reordering its constants
            // changes the colours. Ordinals 1 and 2 each switch between two fixed colours
            // depending on dark theme. Any ordinal above 3 throws.
            0 -> MaterialTheme.colorScheme.onSurface
            1 -> Color(if (isSystemInDarkTheme()) 0xFF81C784 else 0xFF2E7D32)
            2 -> Color(if (isSystemInDarkTheme()) 0xFFFFB74D else 0xFFEF6C00)
            3 -> MaterialTheme.colorScheme.error
            else -> throw NoWhenBranchMatchedException()
        }
        // Values longer than eight lines are cut off with an ellipsis. The long-press copy still
        // holds the full text.
        Text(
            item.value,
            Modifier.weight(0.65f),
            color = valueColor,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 8,
        )
    }
}

/**
 * Wraps one section's rows in a titled card, keeping their order. A section with no rows shows
 * only its title.
 */
@Composable
fun renderSection(section: Section) {
    renderTitledBox(section.title) {
        section.rows.forEach { renderInfoRow(it) }
    }
}

@Composable
fun renderProviderItems(page: PlanPage, info: ConnectionReport, onRefresh: () -> Unit) {
    // The dispatcher is null when no back-press owner is provided, and the back button then does
    // nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val clipboard = LocalClipboardManager.current
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Status and navigation bar insets are applied before the fixed 12/8 dp padding, so
        // content clears the system bars on every edge.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { backDispatcher?.onBackPressed() }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
                // The title takes all width left after the back button, so a long title cannot
                // push it off screen.
                Text(
                    stringResource(page.titleRes),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh only calls the callback. New data appears only when the caller
                // recomposes this screen with another report.
                Button(onClick = onRefresh, shape = RoundedCornerShape(18.dp)) {
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                }
                // Copies the whole report as text, with sections separated by a blank line. For
                // example, section A with rows x=1 and y=2 plus section B with z=3 gives "A\nx:
                // 1\ny: 2\n\nB\nz: 3".
                Button(
                    onClick = {
                        val text = info.sections.joinToString("\n\n") { section ->
                            section.title + "\n" + section.rows.joinToString("\n") { "${it.label}: ${it.value}" }
                        }
                        clipboard.setText(AnnotatedString(text))
                    },
                    shape = RoundedCornerShape(18.dp),
                ) {
                    Icon(Icons.Filled.Share, contentDescription = null)
                }
            }
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives the scrolling column the height left under the header. The trailing
            // spacer keeps the last card clear of the bottom edge.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                info.sections.forEach { renderSection(it) }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
fun renderProviderEditor(
    rule: String?,
    policyNames: List<String>,
    onCancel: () -> Unit,
    onSave: (RuleProviderEditorDraft) -> Unit,
) {
    // Parses "name=key=value,key=value,..." into an editable draft
    val draft = remember(rule) {
        // A null rule means a new provider, so the draft is built with the constructor defaults.
        if (rule != null) {
            // Only the first '=' separates the name from the options. A rule without '=' becomes a
            // draft whose name is the trimmed rule, with every other field left at its default.
            val separator = rule.indexOf('=')
            if (separator < 0) {
                RuleProviderEditorDraft(rule.trim())
            } else {
                // This name is not trimmed, so "rp = type=file" yields the name "rp " with a
                // trailing space.
                val name = rule.substring(0, separator)
                val options = rule.substring(separator + 1).split(",").map { it.trim() }
                // These defaults stay in effect for any key the rule leaves out.
                var format = "mihomo-yaml"
                var behavior = "classical"
                var type = "http"
                var url = ""
                var path = ""
                var policy = ""
                var interval = "86400"
                for (option in options) {
                    // Keys are matched case-insensitively. Values keep any later '=' characters,
                    // because only the first one splits. An option without '=' gets an empty value
                    // and is ignored unless its text is a known key. Unknown keys are skipped, and
                    // a repeated key keeps its last value.
                    val key = option.substringBefore('=').trim().lowercase(Locale.ROOT)
                    val value = option.substringAfter('=', "").trim()
                    when (key) {
                        "format" -> format = value
                        "policy" -> policy = value
                        "url" -> url = value
                        "path" -> path = value
                        "type" -> type = value
                        "interval" -> interval = value
                        "behavior" -> behavior = value
                    }
                }
                // The arguments are positional (name, type, behavior, url, path, interval, format,
                // policy), so this order must match the constructor.
                RuleProviderEditorDraft(name, type, behavior, url, path, interval, format, policy)
            }
        } else {
            RuleProviderEditorDraft()
        }
    }
    // Each field is keyed by rule. Editing a different rule resets all fields from the new draft,
    // while a configuration change keeps what the user typed.
    val nameState = rememberSaveable(rule) { mutableStateOf(draft.name) }
    val typeState = rememberSaveable(rule) { mutableStateOf(draft.type) }
    val behaviorState = rememberSaveable(rule) { mutableStateOf(draft.behavior) }
    val urlState = rememberSaveable(rule) { mutableStateOf(draft.url) }
    val pathState = rememberSaveable(rule) { mutableStateOf(draft.path) }
    val intervalState = rememberSaveable(rule) { mutableStateOf(draft.interval) }
    val formatState = rememberSaveable(rule) { mutableStateOf(draft.format) }
    val policyState = rememberSaveable(rule) { mutableStateOf(draft.downloadPolicy) }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
    ) {
        Spacer(Modifier.height(8.dp))
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_name), nameState.value) { nameState.value = it }
        FormComponents.DropdownSelector(
            stringResource(R.string.ef_label_type),
            typeState.value,
            listOf("http", "file"),
        ) { typeState.value = it }
        FormComponents.DropdownSelector(
            stringResource(R.string.ef_label_behavior),
            behaviorState.value,
            listOf("classical", "domain", "ipcidr"),
        ) { behaviorState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_url), urlState.value) { urlState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_path), pathState.value) { pathState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_interval_seconds), intervalState.value) { intervalState.value = it }
        FormComponents.DropdownSelector(
            stringResource(R.string.ef_label_format),
            formatState.value,
            listOf("mihomo-yaml", "native", "sing-box-source"),
        ) { formatState.value = it }
        // A blank policy is shown as the localized "none" label, and choosing that label stores an
        // empty string again.
        val noneLabel = stringResource(R.string.el_none)
        val downloadViaLabel = stringResource(R.string.ef_provider_download_via)
        var policyValue = policyState.value
        if (policyValue.isBlank()) {
            policyValue = noneLabel
        }
        // distinct drops repeats. A policy whose name equals the "none" label merges with it, so
        // choosing it stores an empty string.
        val policyOptions = (listOf(noneLabel) + policyNames).distinct()
        FormComponents.SelectField(downloadViaLabel, policyValue, policyOptions) {
            policyState.value = if (it == noneLabel) "" else it
        }
        Spacer(Modifier.height(12.dp))
        // An http provider needs a URL, a file provider needs a path
        val canSave = if (!nameState.value.isBlank()) {
            // Only http and file have a required field. Any other type, which can only come from a
            // parsed rule, needs just a name. For example, name "a", type "file" and an empty path
            // gives false.
            val typeValue = typeState.value
            if (typeValue == "http") {
                !urlState.value.isBlank()
            } else {
                typeValue != "file" || !pathState.value.isBlank()
            }
        } else {
            false
        }
        // The save action builds a new draft from the current field values, not from the parsed
        // one. canSave decides whether saving is allowed.
        FormComponents.CancelSaveCard(canSave, onCancel) {
            onSave(
                RuleProviderEditorDraft(
                    nameState.value,
                    typeState.value,
                    behaviorState.value,
                    urlState.value,
                    pathState.value,
                    intervalState.value,
                    formatState.value,
                    policyState.value,
                )
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Clips, paints and borders with the same 18 dp shape, so the background and outline share rounded
 * corners. Padding comes last, so it lies inside the border.
 */
@Composable
fun renderTitledBox(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title sits above the caller's content, with 8 dp spacing between every child.
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

/**
 * Checks six transports in a fixed order and joins matches with ", ". For example, a network with
 * Wi-Fi and VPN gives "WIFI, VPN". If none of the six is present, the result is "--".
 */
fun describeTransports(capabilities: NetworkCapabilities): String {
    val transports = buildList {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("WIFI")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("CELLULAR")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ETHERNET")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("BLUETOOTH")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) add("USB")
    }
    return transports.ifEmpty { listOf("--") }.joinToString()
}
