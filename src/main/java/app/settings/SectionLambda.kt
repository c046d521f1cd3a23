/*
 * Draws one of eight Compose screen sections through a single class: four untyped slots and an
 * integer kind together stand for one callable that composes UI. Each secondary constructor takes
 * typed arguments for one kind and places them in the slots in its own order. The invoke method
 * chooses a branch by kind and casts the slots back to the types that constructor stored. The
 * branches cover a username and password form, a Tailscale exit-node list, auth-key and
 * control-server fields, a menu for a connection record, about-page rows, the app-list body, the
 * main section selector, and a filtered record list. Kinds 0 and 5 are built only through the
 * primary constructor, so their callers must fill the slots in the order each branch reads them.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.applist.AppListController
import app.applist.AppSettings
import app.converter.StructuredConfigurationDraft
import app.main.ActivityAction
import app.ui5.FilterViewModel
import app.main.PanelButton
import app.main.SectionSelector
import app.tunnel.ConnectionCopyAction
import app.tunnel.ConnectionEntry
import app.tunnel.ConnectionMenuLabels
import app.tunnel.ConnectionRecord
import app.tunnel.ConnectionRecordAction
import app.ui.AppListContent
import app.util2.MailItemRow
import app.ui.SearchField
import app.ui.TailscaleNoticeText
import app.ui.ToggleRow
import app.ui.aboutActionHandler
import app.update.ChuteUpdateInfo
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.TailscaleAction
import com.CalreZa.KLNEKit.Configurations.ConfigurationAction
import com.calreza.chute.AboutActivity
import com.calreza.chute.AppListActivity
import com.calreza.chute.R

/**
 * Composable content lambdas. The kind selects which body it draws.
 */
@Suppress("UNCHECKED_CAST")
class SectionLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : @Composable (Any?) -> Any {

    /**
     * Builds kind 4. The slots are filled in a different order from the parameters: first is
     * latestVersion, second is onCheckUpdateState, third is activity and fourth is
     * checkingUpdateState, which is the order the kind 4 branch casts them in.
     */
    constructor(
        activity: AboutActivity,
        latestVersion: MutableState<ChuteUpdateInfo?>,
        onCheckUpdateState: MutableState<Boolean>,
        checkingUpdateState: MutableState<Boolean>,
    ) : this(latestVersion, onCheckUpdateState, activity, checkingUpdateState, 4)

    /**
     * Builds kind 3. menuExpanded goes to the first slot, so the branch reads first as the menu
     * state, second as the f2.h1_2 value, third as the record and fourth as the optional action
     * callback.
     */
    constructor(
        clipboardManager: f2.h1_2,
        record: ConnectionRecord,
        onRecordAction: ((ConnectionRecord) -> Unit)?,
        menuExpanded: MutableState<Boolean>,
    ) : this(menuExpanded, clipboardManager, record, onRecordAction, 3)

    /**
     * Builds kind 2. The parameters are reordered to authKey, draft, controlUrl, onDraftChange,
     * which matches the casts in branch 2.
     */
    constructor(
        authKey: String,
        onDraftChange: (StructuredConfigurationDraft) -> Unit,
        draft: StructuredConfigurationDraft,
        controlUrl: String,
    ) : this(authKey, draft, controlUrl, onDraftChange, 2)

    /**
     * Builds kind 1. The mutable selection state moves to the first slot, ahead of the node list,
     * the current selection and the fallback name.
     */
    constructor(
        nodes: List<KLTailscaleNodeSummary>,
        currentSelection: String,
        selectedExitNode: MutableState<String>,
        fallbackName: String,
    ) : this(selectedExitNode, nodes, currentSelection, fallbackName, 1)

    /**
     * Builds kind 7, which invoke handles in its else branch. Note the swap: selectedRecord is
     * stored second and the unfiltered records third.
     */
    constructor(
        searchQuery: MutableState<String>,
        records: List<*>,
        filteredRecords: List<ConnectionEntry>,
        selectedRecord: MutableState<ConnectionEntry?>,
    ) : this(searchQuery, selectedRecord, records, filteredRecords, 7)

    /**
     * Builds kind 6. The two click callbacks are stored in reverse order, dashboard second and
     * main control third, while onSelected goes last.
     */
    constructor(
        selectedIndex: State<Int>,
        onSelected: (Int) -> Unit,
        onMainControlClick: () -> Unit,
        onDashboardClick: () -> Unit,
    ) : this(selectedIndex, onDashboardClick, onMainControlClick, onSelected, 6)

    /**
     * Draws the body chosen by kind and always returns Unit. Only kind 5 reads the argument: p1
     * must be PaddingValues. A slot holding the wrong type throws
     * ClassCastException while composing.
     */
    @Composable
    override fun invoke(p1: Any?): Any {
        // Each branch casts the slots on every recomposition. Because the casts to generic types
        // are unchecked, a wrong element type fails only later, where a value is used. Any kind
        // that does not match 0 to 6 falls through to the record-list branch.
        when (kind) {
            0 -> {
                val usernameState = first as MutableState<String>
                val passwordState = second as MutableState<String>
                val onCancel = third as () -> Unit
                val onConfirm = fourth as (String) -> Unit
                FormTextField(stringResource(R.string.ef_policy_username), usernameState.value,
                    onValueChange = { usernameState.value = it })
                FormPasswordField(stringResource(R.string.ef_policy_password), passwordState.value,
                    onValueChange = { passwordState.value = it })
                // The error hint shows as soon as the username has a colon, even before the other
                // fields are filled in.
                if (usernameState.value.contains(':')) {
                    Text(
                        text = stringResource(R.string.ef_auth_username_colon),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
                // Saving needs both fields to be non-blank and the username to have no colon. The
                // result joins the two with a colon, so a colon in the username would hide where
                // it ends. For example, "ann" and "p:w" give "ann:p:w", where the first colon
                // still marks the boundary.
                val canSave = usernameState.value.isNotBlank() &&
                    passwordState.value.isNotBlank() && !usernameState.value.contains(':')
                FormSaveButton(canSave, onCancel) {
                    // The form passes on one string joined with a colon rather than the two
                    // separate fields.
                    onConfirm("${usernameState.value}:${passwordState.value}")
                }
            }
            1 -> {
                val selectedExitNode = first as MutableState<String>
                val nodes = second as List<KLTailscaleNodeSummary>
                val currentSelection = third as String
                val fallbackName = fourth as String
                TailscaleNoticeText(stringResource(R.string.ef_tailscale_node_selection_hint))
                // The hint above still shows when there are no nodes; only the empty message is
                // added.
                if (nodes.isEmpty()) {
                    Text(
                        text = stringResource(R.string.ef_tailscale_no_nodes),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                nodes.forEach { node ->
                    val address = node.addresses.firstOrNull() ?: ""
                    // A node is clickable only if it offers an exit node and has at least one
                    // address. Its first address is the value that a click stores.
                    val enabled = node.offersExitNode && address.isNotEmpty()
                    // A blank selection never marks any node. Otherwise the selection matches
                    // case-insensitively against the first address, the name or the host name, so
                    // more than one node can look checked.
                    val isChecked = currentSelection.isNotBlank() &&
                        (currentSelection.equals(address, ignoreCase = true) ||
                            currentSelection.equals(node.name, ignoreCase = true) ||
                            currentSelection.equals(node.hostName, ignoreCase = true))
                    val shape = RoundedCornerShape(8.dp)
                    // A click writes the node address into selectedExitNode. It does not change
                    // currentSelection, so the border follows whatever the caller passes back on
                    // the next composition.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), shape)
                            .border(
                                1.dp,
                                if (isChecked) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.outlineVariant,
                                shape,
                            )
                            .clickable(enabled = enabled) { selectedExitNode.value = address }
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The label falls back from the host name to the node name and then to
                            // fallbackName, skipping any value that is blank.
                            Text(
                                text = node.hostName.ifBlank { node.name.ifBlank { fallbackName } },
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            if (isChecked) {
                                Text(
                                    text = stringResource(R.string.el_selected),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        val details = ArrayList<String>()
                        // The same first address used for the click target comes first in the
                        // details, if there is one.
                        node.addresses.firstOrNull()?.let { details.add(it) }
                        details.add(
                            stringResource(
                                if (node.online) R.string.ef_tailscale_online else R.string.ef_tailscale_offline
                            )
                        )
                        // The last-seen text is added only for offline nodes with a positive
                        // lastSeen. lastSeen is compared with the current time in seconds, so it
                        // is read as epoch seconds.
                        if (!node.online && node.lastSeen > 0L) {
                            val now = System.currentTimeMillis() / 1000L
                            var elapsed = now - node.lastSeen
                            // A lastSeen in the future would give a negative age, so it is clamped
                            // to zero and shown as zero seconds.
                            if (elapsed < 0L) {
                                elapsed = 0L
                            }
                            // Picks the largest unit that fits and truncates toward zero. For
                            // example, 59 gives 59 seconds, 3599 gives 59 minutes, 7200 gives 2
                            // hours and 90000 gives 1 day.
                            val timeText = when {
                                elapsed < 60L -> {
                                    stringResource(R.string.tailscale_age_seconds, elapsed.toInt())
                                }
                                elapsed < 3600L -> {
                                    stringResource(R.string.tailscale_age_minutes, (elapsed / 60).toInt())
                                }
                                elapsed < 86400L -> {
                                    stringResource(R.string.tailscale_age_hours, (elapsed / 3600).toInt())
                                }
                                else -> {
                                    stringResource(R.string.tailscale_age_days, (elapsed / 86400).toInt())
                                }
                            }
                            details.add(stringResource(R.string.ef_tailscale_last_seen, timeText))
                        }
                        if (node.offersExitNode) {
                            details.add(stringResource(R.string.ef_tailscale_exit_node_capable))
                        }
                        // The details are shown on one line joined by " | ". Rows for nodes that
                        // cannot be clicked are dimmed to 65% alpha.
                        Text(
                            text = details.joinToString(" | "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.65f),
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
            }
            2 -> {
                val authKey = first as String
                val draft = second as StructuredConfigurationDraft
                val controlUrl = third as String
                val onDraftChange = fourth as (StructuredConfigurationDraft) -> Unit
                // The fields show authKey and controlUrl from the slots, not from the draft. Each
                // edit sends a copy of the draft with that one field changed and isDirty set to
                // true, and the field only updates once the caller rebuilds this object with the
                // new value.
                FormPasswordField(
                    label = stringResource(R.string.ef_tailscale_auth_key_required),
                    value = authKey,
                    placeholder = stringResource(R.string.ef_tailscale_auth_key_placeholder),
                    onValueChange = {
                        onDraftChange(draft.copy(tsRuntimeAuthKey = it, isDirty = true))
                    },
                )
                FormTextField(
                    label = stringResource(R.string.ef_tailscale_control_server),
                    value = controlUrl,
                    onValueChange = {
                        onDraftChange(draft.copy(tsControlUrl = it, isDirty = true))
                    },
                )
                TailscaleNoticeText(stringResource(R.string.ef_tailscale_account_hint))
            }
            // Each remember is keyed on the f2.h1_2 value and the record only, so a new
            // menuExpanded state passed later does not reach an action already created for the
            // same keys.
            3 -> {
                val menuExpanded = first as MutableState<Boolean>
                val clipboardManager = second as f2.h1_2
                val record = third as ConnectionRecord
                val onRecordAction = fourth as ((ConnectionRecord) -> Unit)?
                DropdownMenuItem(
                    text = ConnectionMenuLabels.copyRecordLabel,
                    onClick = remember(clipboardManager, record) {
                        // The number passed as the last argument is the only thing that tells the
                        // four copy items apart.
                        ConnectionCopyAction(clipboardManager, record, menuExpanded, 0)
                    },
                )
                // The primary and secondary copy items are left out when their value is blank or
                // the "--" placeholder. The full record and details items are always shown.
                if (record.primaryValue.isNotBlank() && record.primaryValue != "--") {
                    DropdownMenuItem(
                        text = ConnectionMenuLabels.copyPrimaryLabel,
                        onClick = remember(clipboardManager, record) {
                            ConnectionCopyAction(clipboardManager, record, menuExpanded, 1)
                        },
                    )
                }
                if (record.secondaryValue.isNotBlank() && record.secondaryValue != "--") {
                    DropdownMenuItem(
                        text = ConnectionMenuLabels.copySecondaryLabel,
                        onClick = remember(clipboardManager, record) {
                            ConnectionCopyAction(clipboardManager, record, menuExpanded, 2)
                        },
                    )
                }
                DropdownMenuItem(
                    text = ConnectionMenuLabels.copyDetailsLabel,
                    onClick = remember(clipboardManager, record) {
                        ConnectionCopyAction(clipboardManager, record, menuExpanded, 3)
                    },
                )
                // The record action needs both the record's supportsAction flag and a non-null
                // callback. With either one missing, the item is not shown.
                if (record.supportsAction && onRecordAction != null) {
                    DropdownMenuItem(
                        text = ConnectionMenuLabels.recordActionLabel,
                        onClick = remember(onRecordAction, record) {
                            ConnectionRecordAction(onRecordAction, record, menuExpanded, 1)
                        },
                    )
                }
            }
            4 -> {
                val latestVersion = first as State<ChuteUpdateInfo?>
                val onCheckUpdateState = second as MutableState<Boolean>
                val activity = third as AboutActivity
                val checkingUpdateState = fourth as MutableState<Boolean>
                // latestVersion is read once per composition. A non-null update changes the first
                // row's label to show its versionName.
                val update = latestVersion.value
                val checkUpdateText = if (update != null) {
                    stringResource(R.string.upd_new_version_row, update.versionName)
                } else {
                    stringResource(R.string.set_check_update)
                }
                ToggleRow(
                    checkUpdateText, true, true,
                    onClick = remember(activity) {
                        TailscaleAction(activity, latestVersion, onCheckUpdateState, checkingUpdateState, 18)
                    },
                )
                // The remaining rows each wrap the activity with a different number and are keyed
                // on the activity, so each action object is created once per activity.
                aboutActionHandler(activity, remember(activity) { ActivityAction(activity, 10) })
                ToggleRow(
                    stringResource(R.string.set_follow_x), true, true,
                    onClick = remember(activity) { ActivityAction(activity, 11) },
                )
                ToggleRow(
                    stringResource(R.string.set_chute_mac), true, true,
                    onClick = remember(activity) { ActivityAction(activity, 12) },
                )
                ToggleRow(
                    stringResource(R.string.ack_title), true, true,
                    onClick = remember(activity) { ActivityAction(activity, 13) },
                )
                ToggleRow(
                    stringResource(R.string.set_terms_of_use), true, true,
                    onClick = remember(activity) { ActivityAction(activity, 14) },
                )
                ToggleRow(
                    stringResource(R.string.set_privacy), true, true,
                    onClick = remember(activity) { ActivityAction(activity, 15) },
                )
            }
            5 -> {
                // This is the only branch that uses the invoke argument: the scaffold's inner
                // padding is applied to the app-list content through a modifier.
                val innerPadding = p1 as PaddingValues
                val viewModel = first as FilterViewModel
                val settings = second as AppSettings
                val controller = third as AppListController
                val activity = fourth as AppListActivity
                AppListContent(
                    viewModel,
                    settings,
                    Modifier.padding(innerPadding),
                    remember(controller, activity) { ConfigurationAction(controller, 16, activity) },
                )
            }
            6 -> {
                val index = first as State<Int>
                val onDashboardClick = second as () -> Unit
                val onMainControlClick = third as () -> Unit
                val onSelected = fourth as (Int) -> Unit
                Column {
                    // The selected index is read from State here, so changing it recomposes this
                    // section. Any selection change goes to onSelected rather than being written
                    // back.
                    SectionSelector(index.value, onSelected)
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Both panel buttons have a weight of 1 and share the row width equally,
                        // with 10 dp between them.
                        PanelButton(stringResource(R.string.main_control_panel), Modifier.weight(1f), onMainControlClick)
                        PanelButton(stringResource(R.string.main_dashboard), Modifier.weight(1f), onDashboardClick)
                    }
                }
            }
            else -> {
                val searchQuery = first as MutableState<String>
                val selectedRecord = second as MutableState<ConnectionEntry?>
                // The full record list is checked only for emptiness; rows are drawn from
                // filteredRecords.
                val records = third as List<*>
                val filteredRecords = fourth as List<ConnectionEntry>
                SearchField(searchQuery.value, { searchQuery.value = it },
                    stringResource(R.string.sess_filter_placeholder))
                // An empty record list takes priority over an empty filter result, so the
                // no-records message is shown even while a search query is typed.
                when {
                    records.isEmpty() -> Text(
                        text = stringResource(R.string.sess_empty_records),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    filteredRecords.isEmpty() -> Text(
                        text = stringResource(R.string.sess_empty_filter),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    else -> filteredRecords.take(200).forEach { record ->
                        MailItemRow(record) { selectedRecord.value = it }
                    }
                }
            }
        }
        return Unit
    }
}
