package app.util2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import app.converter.StructuredConfigurationDraft
import app.settings.FormComponents
import app.settings.LocalColors
import com.calreza.chute.R

/**
 * This is the small secondary-coloured caption used across the Tailscale screens.
 */
@Composable
fun TailscaleLabel(text: String) {
    Text(
        text = text,
        color = LocalColors.current.secondaryText,
        fontSize = 12.sp,
    )
}

/**
 * A tap does not apply the selection. It opens a confirmation dialog first, and onSelectExitNode
 * runs only on confirm.
 */
@Composable
fun ExitNodePicker(
    nodes: List<KLTailscaleNodeSummary>,
    selected: String?,
    onSelectExitNode: (String) -> Unit,
) {
    // Node awaiting confirmation, paired with the exit node value to apply
    var pendingExitNode by remember { mutableStateOf<Pair<KLTailscaleNodeSummary, String>?>(null) }
    // This is resolved once here so the rows and the dialog show the same placeholder for unnamed
    // nodes.
    val unnamedNode = stringResource(R.string.ef_tailscale_unnamed_node)

    FormComponents.SectionHeader(stringResource(R.string.ef_tailscale_tailnet_nodes_count, nodes.size)) {
        nodes.forEach { node ->
            val nodeName = node.displayNameOrUnnamed(unnamedNode)
            // Selection compares display names, not keys. An unnamed node matches when selected
            // equals the placeholder text.
            val isSelected = selected == nodeName
            SettingsSection(
                label = nodeName,
                help = node.settingsText ?: node.publicKey,
                selected = isSelected,
                reservedIconSpace = false,
                onClick = {
                    pendingExitNode = node to if (isSelected) "" else nodeName
                },
            )
        }
    }

    // The dialog stays while a node is pending. Dismiss and cancel clear it without calling
    // onSelectExitNode.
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
                    // The confirm button uses error colours because the action routes traffic off
                    // the tailnet.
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
 * Dialog visibility lives only in this composition. Changes to settings leave through the
 * callbacks passed in.
 */
@Composable
fun TailscaleSettings(
    draft: StructuredConfigurationDraft,
    allowWifi: Boolean,
    verbose: Boolean,
    showRemove: Boolean,
    diagnostics: KLTailscaleEngineDiagnostics?,
    autoStart: Boolean,
    keepAlive: Boolean,
    onDraftChange: (StructuredConfigurationDraft) -> Unit,
    onVerify: (String, String) -> Unit,
    onRuntimeEnabledChange: (Boolean) -> Unit,
    onRefreshDiagnostics: () -> Unit,
    onRemove: () -> Unit,
) {
    // A missing Tailscale section is read as empty, so absent keys become "" rather than null.
    val values = draft.tailscaleSection ?: emptyMap()
    val authKey = values["auth-key"].orEmpty()
    val controlServer = values["control-server"].orEmpty()
    var showVerifyDialog by remember { mutableStateOf(false) }
    var showReconnectDialog by remember { mutableStateOf(false) }
    var showRemoveDialog by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FormComponents.SectionHeader(stringResource(R.string.ef_tailscale_account)) {
            AccountCategory(
                authKey = authKey,
                controlServer = controlServer,
                draft = draft,
                onDraftChange = onDraftChange,
            )
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_tailscale_options)) {
            OptionsCategory(values, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_tailscale_runtime)) {
            RuntimeCategory(
                enabled = showRemove,
                onEnabledChange = onRuntimeEnabledChange,
                autoStart = autoStart,
                keepAlive = keepAlive,
                onRefreshDiagnostics = onRefreshDiagnostics,
                diagnostics = diagnostics,
            )
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_tailscale_verification)) {
            VerificationCategory(
                allowWifi = allowWifi,
                keepAlive = keepAlive,
                authKey = authKey,
                onShowReconnectDialog = { showReconnectDialog = true },
                onShowVerifyDialog = { showVerifyDialog = true },
            )
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_action_remove)) {
            // These arguments are positional, so their order must match DangerCategory's
            // parameters.
            DangerCategory(allowWifi, { showRemoveDialog = true }, keepAlive)
        }
    }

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

    // The dialog closes before onVerify runs. It passes the key and server read from the draft at
    // this composition.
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
            text = { RunVerifySelector(verbose) },
        )
    }

    // The flag is cleared before onRemove, so the dialog is gone even if removal changes the
    // screen.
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

/**
 * Bounds are checked before ordering. (2, 5, 4) throws IndexOutOfBoundsException, (3, 1, 4) throws
 * IllegalArgumentException, and (4, 4, 4) passes as an empty range.
 */
fun validateIndexRange(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}
