/*
 * Builds the Tailscale settings page. TailscaleSettings reads the draft's tailscale section, lays
 * out account, options, runtime, verification and removal cards, and keeps three dialog flags that
 * the cards' buttons raise. Text fields and switches write single keys back through withEntry and
 * onDraftChange. Verify, remove, runtime toggling and diagnostics refresh go out as callbacks, and
 * the verifying and loggingOut flags disable the buttons that would clash with them.
 * ExitNodePicker lists nodes as selectable rows and asks for confirmation before it passes a
 * chosen or cleared exit node. An index-range check sits at the end.
 */
package app.util2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import app.converter.StructuredConfigurationDraft
import app.proxy.editor.FormComponents
import app.settings.TailscaleDiagnosticsButtonText
import app.settings.TailscaleVerifyButtonText
import app.ui3.isTruthy
import app.ui3.withEntry
import com.calreza.chute.R

/**
 * Small secondary text, used for hints, node addresses and help lines under row labels.
 */
@Composable
fun TailscaleLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

/**
 * Tapping a row only stores a pending pair. onSelectExitNode runs after the dialog's proceed
 * button, and dismissing or cancelling drops the choice without a call.
 */
@Composable
fun ExitNodePicker(
    nodes: List<KLTailscaleNodeSummary>,
    selected: String?,
    onSelectExitNode: (String) -> Unit,
) {
    // Node awaiting confirmation, paired with the exit node value to apply
    var pendingExitNode by remember { mutableStateOf<Pair<KLTailscaleNodeSummary, String>?>(null) }
    // The fallback name is read once in composition so the rows and the dialog body show the same
    // label for nodes with blank names.
    val unnamedNode = stringResource(R.string.ef_tailscale_unnamed_node)

    FormComponents.SectionCard(stringResource(R.string.ef_tailscale_tailnet_nodes_count, nodes.size)) {
        nodes.forEach { node ->
            val nodeName = node.displayNameOrUnnamed(unnamedNode)
            // Selection compares the stored exit-node value with the displayed name, not with an
            // address, and a null selected leaves every row unchecked.
            val isSelected = selected == nodeName
            // Tapping the selected row queues an empty value, which clears the exit node; tapping
            // any other row queues its display name. With no reserved icon space, unchecked rows
            // start flush left.
            SettingsSection(
                label = nodeName,
                help = node.addresses.joinToString(", "),
                selected = isSelected,
                reservedIconSpace = false,
                onClick = {
                    pendingExitNode = node to if (isSelected) "" else nodeName
                },
            )
        }
    }

    // The dialog shows whenever a pair is pending, for clearing as well as for choosing.
    // Destructuring gives the node for the body text and the value to apply, and the proceed
    // button uses error-container colours.
    pendingExitNode?.let { (node, exitNode) ->
        AlertDialog(
            onDismissRequest = { pendingExitNode = null },
            confirmButton = {
                FilledTonalButton(
                    onClick = {
                        onSelectExitNode(exitNode)
                        pendingExitNode = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                ) {
                    Text(stringResource(R.string.use_exit_node_off_tailnet_proceed))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingExitNode = null }) {
                    Text(stringResource(R.string.ef_action_cancel))
                }
            },
            title = { Text(stringResource(R.string.use_exit_node_off_tailnet_title)) },
            text = {
                Column {
                    Text(node.displayNameOrUnnamed(unnamedNode))
                    Text(
                        text = stringResource(R.string.use_exit_node_off_tailnet_warning),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            },
        )
    }
}

/**
 * Hosts the page's dialogs. Each show flag is set by a card callback and reset by every button and
 * by dismissal, before any outward callback runs.
 */
@Composable
fun TailscaleSettings(
    draft: StructuredConfigurationDraft,
    verifying: Boolean,
    running: Boolean,
    runtimeEnabled: Boolean,
    diagnostics: KLTailscaleEngineDiagnostics?,
    refreshing: Boolean,
    loggingOut: Boolean,
    onDraftChange: (StructuredConfigurationDraft) -> Unit,
    onVerify: (String, String) -> Unit,
    onRuntimeEnabledChange: (Boolean) -> Unit,
    onRefreshDiagnostics: () -> Unit,
    onRemove: () -> Unit,
) {
    // A draft with no tailscale section renders as empty fields, and missing keys read as empty
    // strings.
    val values = draft.tailscaleSection ?: emptyMap()
    val authKey = values["auth-key"].orEmpty()
    val controlServer = values["control-server"].orEmpty()
    // remember keeps these flags only across recomposition; they reset to false when this
    // composable leaves the composition.
    var showVerifyDialog by remember { mutableStateOf(false) }
    var showReconnectDialog by remember { mutableStateOf(false) }
    var showRemoveDialog by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FormComponents.SectionCard(stringResource(R.string.ef_tailscale_account)) {
            AccountCategory(
                authKey = authKey,
                controlServer = controlServer,
                draft = draft,
                onDraftChange = onDraftChange,
            )
        }
        FormComponents.SectionCard(stringResource(R.string.ef_tailscale_options)) {
            // Gets the whole values map because it reads several text keys; its switches read the
            // draft instead.
            OptionsCategory(values, onDraftChange, draft)
        }
        FormComponents.SectionCard(stringResource(R.string.ef_tailscale_runtime)) {
            RuntimeCategory(
                enabled = runtimeEnabled,
                onEnabledChange = onRuntimeEnabledChange,
                refreshing = refreshing,
                loggingOut = loggingOut,
                onRefreshDiagnostics = onRefreshDiagnostics,
                diagnostics = diagnostics,
            )
        }
        FormComponents.SectionCard(stringResource(R.string.ef_tailscale_verification)) {
            // The two dialog callbacks let the card pick between the blank-key notice and the
            // verify confirmation without knowing about the flags.
            VerificationCategory(
                verifying = verifying,
                loggingOut = loggingOut,
                authKey = authKey,
                onShowReconnectDialog = { showReconnectDialog = true },
                onShowVerifyDialog = { showVerifyDialog = true },
            )
        }
        FormComponents.SectionCard(stringResource(R.string.ef_action_remove)) {
            // Arguments are positional in the order verifying, remove callback, loggingOut,
            // matching the DangerCategory signature.
            DangerCategory(verifying, { showRemoveDialog = true }, loggingOut)
        }
    }

    // Shown when Verify is pressed with a blank auth key. It offers only a close button and
    // triggers nothing.
    if (showReconnectDialog) {
        AlertDialog(
            onDismissRequest = { showReconnectDialog = false },
            confirmButton = {
                TextButton(onClick = { showReconnectDialog = false }) {
                    Text(stringResource(R.string.ef_action_close))
                }
            },
            title = { Text(stringResource(R.string.ef_tailscale_verification)) },
            text = { ReconnectSelector() },
        )
    }

    // Confirming clears the flag before onVerify, so the dialog closes even if verification takes
    // time. The key and server passed are the values from the page's last composition.
    if (showVerifyDialog) {
        AlertDialog(
            onDismissRequest = { showVerifyDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showVerifyDialog = false
                        onVerify(authKey, controlServer)
                    },
                ) {
                    Text(stringResource(R.string.ef_tailscale_verification))
                }
            },
            dismissButton = {
                TextButton(onClick = { showVerifyDialog = false }) {
                    Text(stringResource(R.string.ef_action_close))
                }
            },
            title = { Text(stringResource(R.string.ef_tailscale_verification)) },
            text = { RunVerifySelector(running) },
        )
    }

    // onRemove is reached only through this dialog's confirm button, never directly from the card.
    if (showRemoveDialog) {
        AlertDialog(
            onDismissRequest = { showRemoveDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRemoveDialog = false
                        onRemove()
                    },
                ) {
                    Text(stringResource(R.string.ef_action_remove))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveDialog = false }) {
                    Text(stringResource(R.string.ef_action_cancel))
                }
            },
            title = { Text(stringResource(R.string.ef_action_remove_local_settings)) },
            text = { RemoveTailscaleSelector() },
        )
    }
}

// The page's categories, selectors and node row, written from the compiled-out bodies of their
// other generations (app/settings/SectionLambda kind 2, app/ui2/SectionContent kind 4,
// app/proxy/editor/Tailscale*Section, RunningWarningContent, RuleDialogContent 15 to 17) over the
// built form components. Each edit writes one key of the section through withEntry.

/** The label falls back from the host name to the name to [unnamed]. */
fun KLTailscaleNodeSummary.displayNameOrUnnamed(unnamed: String): String = hostName.ifBlank { name.ifBlank { unnamed } }

/** One selectable row: a check marks the selected one; [reservedIconSpace] keeps its room on the others. */
@Composable
fun SettingsSection(label: String, help: String, selected: Boolean, reservedIconSpace: Boolean, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the touch and ripple area includes the 8 dp
    // vertical padding.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (selected) {
            // The 20 dp icon plus its 8 dp end padding equals the 28 dp spacer below, so labels
            // line up whether or not a row is checked.
            Icon(Icons.Default.Check, null, Modifier.padding(end = 8.dp).size(20.dp), tint = MaterialTheme.colorScheme.primary)
        } else if (reservedIconSpace) {
            Spacer(Modifier.width(28.dp))
        }
        // weight(1f) gives the text whatever width the optional icon or spacer leaves.
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            // Blank help, such as a node with no addresses, adds no second line.
            if (help.isNotBlank()) TailscaleLabel(help)
        }
    }
}

/**
 * Both keys written here, "auth-key" and "control-server", are the ones TailscaleSettings reads
 * back to fill these fields and to call onVerify.
 */
@Composable
private fun AccountCategory(
    authKey: String,
    controlServer: String,
    draft: StructuredConfigurationDraft,
    onDraftChange: (StructuredConfigurationDraft) -> Unit,
) {
    // The auth key is a password field.
    FormComponents.LabeledTextField(
        stringResource(R.string.ef_tailscale_auth_key_required), authKey, stringResource(R.string.ef_tailscale_auth_key_placeholder),
    ) { onDraftChange(draft.withEntry("auth-key", it)) }
    // The control server goes through the shared single-line option, unlike the auth key field
    // above.
    TailscaleOption(R.string.ef_tailscale_control_server, "control-server", controlServer, draft, onDraftChange)
    TailscaleLabel(stringResource(R.string.ef_tailscale_account_hint))
}

@Composable
private fun OptionsCategory(
    values: Map<String, String>,
    onDraftChange: (StructuredConfigurationDraft) -> Unit,
    draft: StructuredConfigurationDraft,
) {
    // Text options take their current value from the values map, while the switches below read
    // their state from the draft through isTruthy.
    TailscaleOption(R.string.el_hostname, "hostname", values["hostname"].orEmpty(), draft, onDraftChange)
    TailscaleOption(R.string.ef_tailscale_exit_node, "exit-node", values["exit-node"].orEmpty(), draft, onDraftChange)
    TailscaleSwitch(R.string.ef_tailscale_accept_routes, "accept-routes", draft, onDraftChange)
    TailscaleSwitch(R.string.ef_tailscale_force_derp, "force-derp", draft, onDraftChange)
    TailscaleSwitch(R.string.ef_tailscale_direct_quality_guard, "direct-quality-guard", draft, onDraftChange)
    TailscaleSwitch(R.string.ef_tailscale_peer_relay, "peer-relay", draft, onDraftChange)
    TailscaleOption(R.string.ef_tailscale_exit_dns, "exit-dns", values["exit-dns"].orEmpty(), draft, onDraftChange)
    TailscaleSwitch(R.string.ef_tailscale_advertise_exit_node, "advertise-exit-node", draft, onDraftChange)
    TailscaleOption(R.string.ef_tailscale_advertise_routes, "advertise-routes", values["advertise-routes"].orEmpty(), draft, onDraftChange)
    // The two hints follow the fields, so they render at the bottom of the card.
    TailscaleLabel(stringResource(R.string.ef_tailscale_advertise_hint))
    TailscaleLabel(stringResource(R.string.ef_tailscale_options_hint))
}

/**
 * label is a string resource id. Every edit passes the field's full text for key to withEntry,
 * including an empty text.
 */
@Composable
private fun TailscaleOption(label: Int, key: String, value: String, draft: StructuredConfigurationDraft, onDraftChange: (StructuredConfigurationDraft) -> Unit) {
    FormComponents.LabeledSwitchInput(stringResource(label), value, singleLine = true) { onDraftChange(draft.withEntry(key, it)) }
}

// On for "1", "on", "yes" or "true"; switched on it writes "true", switched off it drops the key.
@Composable
private fun TailscaleSwitch(label: Int, key: String, draft: StructuredConfigurationDraft, onDraftChange: (StructuredConfigurationDraft) -> Unit) {
    // The new draft is built from the draft captured in this composition, so each toggle applies
    // on top of the last state the page was composed with.
    FormComponents.CheckboxRow(stringResource(label), isTruthy(key, draft)) { onDraftChange(draft.withEntry(key, if (it) "true" else null)) }
}

/** The runtime switch, the diagnostics button (off while they load or a logout runs) and, once read, the diagnostics. */
@Composable
private fun RuntimeCategory(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    refreshing: Boolean,
    loggingOut: Boolean,
    onRefreshDiagnostics: () -> Unit,
    diagnostics: KLTailscaleEngineDiagnostics?,
) {
    // The runtime switch goes straight to its callback and does not touch the draft.
    FormComponents.CheckboxRow(stringResource(R.string.ef_tailscale_runtime_enabled), enabled, onCheckedChange = onEnabledChange)
    Button(onClick = onRefreshDiagnostics, modifier = Modifier.fillMaxWidth(), enabled = !refreshing && !loggingOut) {
        TailscaleDiagnosticsButtonText(refreshing)
    }
    // Until diagnostics are first read, only the switch and the button show; the early return
    // skips every row below.
    if (diagnostics == null) return
    // The state is shown by its raw name, not through a string resource.
    FormComponents.LabeledValueRow(stringResource(R.string.ef_tailscale_diag_state), diagnostics.state.name)
    // Live peers before all nodes, tunnels before TCP sockets, passed before dropped.
    FormComponents.LabeledValueRow(
        stringResource(R.string.ef_tailscale_diag_nodes),
        stringResource(R.string.ef_tailscale_diag_nodes_value, diagnostics.livePeerCount, diagnostics.nodeCount),
    )
    FormComponents.LabeledValueRow(
        stringResource(R.string.ef_tailscale_diag_tunnels),
        stringResource(R.string.ef_tailscale_diag_tunnels_value, diagnostics.activeTunnelCount, diagnostics.activeTCPSocketCount),
    )
    FormComponents.LabeledValueRow(
        stringResource(R.string.ef_tailscale_diag_packet_filter),
        stringResource(R.string.ef_tailscale_diag_packet_filter_value, diagnostics.packetFilterPassCount, diagnostics.packetFilterDropCount),
    )
    // For example, an RTT of 23.5 shows "23.5" and -1.0 shows "--"; 0.0 still counts as a
    // measurement.
    val derp = diagnostics.derp
    // A negative round-trip time is no measurement yet.
    FormComponents.LabeledValueRow(
        stringResource(R.string.ef_tailscale_diag_derp),
        stringResource(
            R.string.ef_tailscale_diag_derp_value,
            derp.currentRegion,
            stringResource(if (derp.connected) R.string.ef_tailscale_diag_derp_connected else R.string.ef_tailscale_diag_derp_disconnected),
            derp.homeDERPRTTMillis.takeIf { it >= 0.0 }?.toString() ?: "--",
        ),
    )
    // Blank health and error texts show no row.
    derp.lastHealth?.takeIf { it.isNotBlank() }?.let { FormComponents.LabeledValueRow(stringResource(R.string.ef_tailscale_diag_health), it) }
    // The exit-node row appears whenever a diagnostic exists, even with a blank message, unlike
    // the health and error rows around it.
    diagnostics.lastExitNodeDiagnostic?.let { FormComponents.LabeledValueRow(stringResource(R.string.ef_tailscale_diag_exit_node), it.message) }
    diagnostics.lastError?.takeIf { it.isNotBlank() }?.let { FormComponents.LabeledValueRow(stringResource(R.string.ef_tailscale_diag_error), it) }
}

/** Verify asks first; without an auth key it only says to enter one. Off while a verification or a logout runs. */
@Composable
private fun VerificationCategory(
    verifying: Boolean,
    loggingOut: Boolean,
    authKey: String,
    onShowReconnectDialog: () -> Unit,
    onShowVerifyDialog: () -> Unit,
) {
    // The auth-key check happens at click time, so the button stays enabled with no key and leads
    // to the notice dialog instead.
    Button(
        onClick = { if (authKey.isBlank()) onShowReconnectDialog() else onShowVerifyDialog() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !verifying && !loggingOut,
    ) {
        // The button text depends on verifying, so it can show progress while the button is
        // disabled.
        TailscaleVerifyButtonText(verifying)
    }
    // The hint shows under the button whatever its state.
    TailscaleLabel(stringResource(R.string.ef_tailscale_verification_hint))
}

/** The remove button in error colours, off while a verification or a logout runs. */
@Composable
private fun DangerCategory(verifying: Boolean, onShowRemoveDialog: () -> Unit, loggingOut: Boolean) {
    // This only opens the confirmation dialog; the actual removal waits for its confirm button.
    Button(
        onClick = onShowRemoveDialog,
        modifier = Modifier.fillMaxWidth(),
        enabled = !verifying && !loggingOut,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError),
    ) {
        // While a logout runs, the disabled button swaps to the logging-out text as progress
        // feedback.
        Text(stringResource(if (loggingOut) R.string.ef_tailscale_logging_out else R.string.ef_tailscale_logout_remove))
    }
    // The hint shows under the remove button whatever its state.
    TailscaleLabel(stringResource(R.string.ef_tailscale_remove_hint))
}

/**
 * Body of the blank-key dialog, which asks for an auth key.
 */
@Composable
private fun ReconnectSelector() = Text(stringResource(R.string.ef_tailscale_enter_auth_key))

// A running configuration changes after a restart; otherwise verifying registers this device.
@Composable
private fun RunVerifySelector(running: Boolean) =
    Text(stringResource(if (running) R.string.ef_tailscale_running_warning else R.string.ef_tailscale_registration_warning))

/**
 * Body of the removal confirmation dialog.
 */
@Composable
private fun RemoveTailscaleSelector() = Text(stringResource(R.string.ef_tailscale_remove_confirmation))

/**
 * Checks a half-open range [fromIndex, toIndex) against size, testing bounds before order. So (-1,
 * 0, 5) and (0, 6, 5) throw IndexOutOfBoundsException, while (3, 2, 5) throws
 * IllegalArgumentException.
 */
fun validateIndexRange(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    // Equal ends, such as (5, 5, 5), pass as an empty range because only a strictly greater
    // fromIndex is rejected.
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}
