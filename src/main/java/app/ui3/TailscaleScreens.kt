/*
 * Builds the Tailscale settings screens in Compose, plus a producer helper that waits for its
 * channel to close. The exit-node list keeps the tapped node in remembered state until a dialog
 * confirms or dismisses it. The settings form reads the auth key and control server from the
 * draft's extras map. It passes three remembered flags to its sections, and each flag opens one
 * dialog drawn after the Column. Dismissing a dialog resets its flag.
 */
package app.ui3

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.calreza.chute.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.StructuredConfigDraft
import app.ui.SectionCard
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

@Composable
fun TailscaleText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

@Composable
fun ExitNodeList(
    nodes: List<KLTailscaleNodeSummary>,
    selectedExitNode: String?,
    onSelectExitNode: (String) -> Unit,
) {
    // Node picked in the list that still waits for confirmation, with the value to select.
    val pendingExitNode = remember { mutableStateOf<Pair<KLTailscaleNodeSummary, String>?>(null) }
    val unnamedLabel = stringResource(R.string.ef_tailscale_unnamed_node)
    // The title gets nodes.size, so an empty list still shows the card with a count of 0.
    SectionCard(stringResource(R.string.ef_tailscale_tailnet_nodes_count, nodes.size)) {
        ExitNodeGrid(nodes, selectedExitNode, pendingExitNode, unnamedLabel)
    }

    // The dialog is shown only while a pair is pending. Dismissing it sets the state back to null,
    // so onSelectExitNode is never called. Only the confirm button receives the callback and the
    // value to select.
    pendingExitNode.value?.let { (node, exitNode) ->
        AlertDialog(
            onDismissRequest = { pendingExitNode.value = null },
            confirmButton = { ExitNodeConfirmButton(onSelectExitNode, exitNode, pendingExitNode) },
            dismissButton = { ExitNodeDismissButton(pendingExitNode) },
            title = { ExitNodeDialogTitle() },
            text = { ExitNodeDialogText(node, unnamedLabel, exitNode) },
        )
    }
}

@Composable
fun TailscaleSettingsForm(
    draft: StructuredConfigDraft,
    readOnly: Boolean,
    isActive: Boolean,
    runtimeEnabled: Boolean,
    diagnostics: KLTailscaleEngineDiagnostics?,
    overlayPermissionGranted: Boolean,
    chuteBusy: Boolean,
    onDraftChange: (StructuredConfigDraft) -> Unit,
    onVerify: (String, String) -> Unit,
    onRuntimeEnabledChange: (Boolean) -> Unit,
    onRefreshDiagnostics: () -> Unit,
    onRemove: () -> Unit,
) {
    // When extras is null, orEmpty gives an empty map, so each lookup below returns null and not a
    // crash.
    val expertEntries = draft.extras.orEmpty()
    // A missing key and an empty value both become "", so later code cannot tell them apart.
    val draftAuthKey = expertEntries["auth-key"].orEmpty()
    val draftControlServer = expertEntries["control-server"].orEmpty()
    // remember keeps these flags across recompositions. Each flag is read further down to decide
    // whether its dialog is drawn.
    val showVerifyConfirmation = remember { mutableStateOf(false) }
    val showHostStopWarning = remember { mutableStateOf(false) }
    val showRemoveConfirmation = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCard(stringResource(R.string.ef_tailscale_account)) {
            TailscaleAccountFields(draftAuthKey, onDraftChange, draft, draftControlServer)
        }
        SectionCard(stringResource(R.string.ef_tailscale_options)) {
            TailscaleOptionsFields(expertEntries, onDraftChange, draft)
        }
        SectionCard(stringResource(R.string.ef_tailscale_runtime)) {
            TailscaleRuntimeSection(
                runtimeEnabled,
                onRuntimeEnabledChange,
                overlayPermissionGranted,
                chuteBusy,
                onRefreshDiagnostics,
                diagnostics,
            )
        }
        SectionCard(stringResource(R.string.ef_tailscale_verification)) {
            // Both the host-stop flag and the verify flag are handed to this section, so the
            // section is where the choice between the warning and the verify dialog is made.
            TailscaleVerificationSection(
                readOnly,
                chuteBusy,
                draftAuthKey,
                showHostStopWarning,
                showVerifyConfirmation,
            )
        }
        SectionCard(stringResource(R.string.ef_action_remove)) {
            TailscaleRemoveSection(readOnly, showRemoveConfirmation, chuteBusy)
        }
    }
    // This dialog has only a confirm button. Besides that button, only a dismiss request clears
    // the flag.
    if (showHostStopWarning.value) {
        AlertDialog(
            onDismissRequest = { showHostStopWarning.value = false },
            confirmButton = { HostStopWarningConfirmButton(showHostStopWarning) },
            title = { HostStopWarningTitle() },
            text = { HostStopWarningText() },
        )
    }
    // The title and text change with isActive. The confirm button gets the auth key and control
    // server read from the draft during this composition.
    if (showVerifyConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showVerifyConfirmation.value = false },
            confirmButton = {
                VerifyConfirmButton(onVerify, draftAuthKey, draftControlServer, showVerifyConfirmation)
            },
            dismissButton = { VerifyDismissButton(showVerifyConfirmation) },
            title = { VerifyDialogTitle(isActive) },
            text = { VerifyDialogText(isActive) },
        )
    }
    if (showRemoveConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showRemoveConfirmation.value = false },
            confirmButton = { RemoveConfirmButton(onRemove, showRemoveConfirmation) },
            dismissButton = { RemoveDismissButton(showRemoveConfirmation) },
            title = { RemoveDialogTitle() },
            text = { RemoveDialogText() },
        )
    }
}

/**
 * Suspends until the channel of this producer is closed, then runs [block],
 * also when the wait is cancelled or fails.
 */
suspend fun ProducerScope<*>.awaitClose(block: () -> Unit) {
    // Fails with IllegalStateException unless the caller's Job is this producer scope itself. A
    // call from a nested coroutine launched inside the producer therefore fails before anything is
    // registered.
    check(currentCoroutineContext()[Job] === this) {
        "awaitClose() can only be invoked from the producer context"
    }
    try {
        // The coroutine resumes from the invokeOnClose handler once the channel closes. Cancelling
        // the coroutine while it waits ends the wait with a CancellationException.
        suspendCancellableCoroutine<Unit> { continuation ->
            invokeOnClose { continuation.resume(Unit) }
        }
    } finally {
        // Because this runs in finally, block runs after a normal close, after cancellation and
        // after a failure. Any exception from the wait is rethrown once block returns.
        block()
    }
}
