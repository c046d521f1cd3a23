package app.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.util2.keyValueRow
import app.util2.profileItem
import com.calreza.chute.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import remote.dashboard.RemoteButtonContent
import remote.dashboard.RemoteDashboardClient
import remote.dashboard.RemoteDashboardConnection
import remote.dashboard.RemoteDashboardProfile
import remote.dashboard.RemoteDashboardSnapshot
import remote.dashboard.RemotePolicyOption
import remote.dashboard.refreshRemoteDashboard
import remote.dashboard.setGlobalPolicy
import remote.dashboard.setOutboundMode
import java.util.UUID

/* ---------------- Requests ---------------- */

/** Reads the remote controller's status, policies, DNS records, connections and traffic. */
suspend fun fetchRemoteSnapshot(config: RemoteDashboardConnection): RemoteDashboardSnapshot =
    withContext(Dispatchers.IO) { refreshRemoteDashboard(RemoteDashboardClient(config)) }

/** Loads the snapshot into [status]; a failure goes to [error]. [loading] is cleared either way. */
suspend fun loadRemoteStatus(
    config: RemoteDashboardConnection,
    status: MutableState<RemoteDashboardSnapshot?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) = runRemoteAction({ fetchRemoteSnapshot(it) }, config, status, error, loading)

/** Runs [action] and shows the snapshot it returns; a failure goes to [error]. */
suspend fun runRemoteAction(
    action: suspend (RemoteDashboardConnection) -> RemoteDashboardSnapshot,
    config: RemoteDashboardConnection,
    status: MutableState<RemoteDashboardSnapshot?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        status.value = action(config)
        error.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    } finally {
        loading.value = false
    }
}

/** Sets the remote's outbound mode ("rule", "direct" or "proxy") and reads the snapshot again. */
suspend fun sendRemoteControl(config: RemoteDashboardConnection, command: String): RemoteDashboardSnapshot =
    setOutboundMode(command, RemoteDashboardClient(config))

/** Selects [policy] in the remote's GLOBAL group and reads the snapshot again. */
suspend fun applyRemotePolicy(config: RemoteDashboardConnection, policy: String): RemoteDashboardSnapshot =
    setGlobalPolicy(RemoteDashboardClient(config), policy)

/* ---------------- Sections ---------------- */

@Composable
fun ColumnScope.ProfilesSectionContent(
    profiles: List<RemoteDashboardProfile>,
    onAdd: () -> Unit,
    selectedId: String,
    onSelect: (RemoteDashboardProfile) -> Unit,
    onEdit: (RemoteDashboardProfile) -> Unit,
    onDelete: (RemoteDashboardProfile) -> Unit,
) {
    if (profiles.isEmpty()) {
        Text(stringResource(R.string.remote_empty_profiles), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    profiles.forEach { profile ->
        profileItem(profile, profile.id == selectedId, { onSelect(profile) }, { onEdit(profile) }, { onDelete(profile) })
    }
    OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), content = RemoteButtonContent.addProfileButton)
}

@Composable
fun ProfileDialogConfirmButton(
    onSave: (RemoteDashboardProfile) -> Unit,
    profile: RemoteDashboardProfile?,
    portNumber: Int?,
    canSave: Boolean,
    name: MutableState<String>,
    host: MutableState<String>,
    password: MutableState<String>,
    useHttps: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            // An edited profile keeps its id; a new one gets a fresh id.
            if (portNumber != null) {
                onSave(
                    RemoteDashboardProfile(
                        id = profile?.id ?: UUID.randomUUID().toString(),
                        name = name.value.trim(),
                        host = host.value.trim(),
                        port = portNumber,
                        secret = password.value,
                        useHttps = useHttps.value,
                    ),
                )
            }
        },
        enabled = canSave,
        content = RemoteButtonContent.saveButton,
    )
}

@Composable
fun ProfileDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss, content = RemoteButtonContent.cancelButton)
}

@Composable
fun ProfileDialogTitle(profile: RemoteDashboardProfile?) {
    Text(stringResource(if (profile == null) R.string.remote_add_profile else R.string.remote_edit_profile))
}

@Composable
fun ProfileFormFields(
    name: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    password: MutableState<String>,
    useHttps: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.remote_field_name)) }, singleLine = true)
        OutlinedTextField(host.value, { host.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.remote_field_host)) }, singleLine = true)
        OutlinedTextField(
            port.value, { port.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.remote_field_port)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.remote_field_password)) },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("HTTPS", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            Switch(checked = useHttps.value, onCheckedChange = { useHttps.value = it })
        }
    }
}

@Composable
fun ColumnScope.StatusSectionContent(status: RemoteDashboardSnapshot, onRefresh: () -> Unit) {
    keyValueRow(stringResource(R.string.remote_label_running), (status.status["running"] as? Boolean ?: false).toString())
    keyValueRow(stringResource(R.string.remote_label_outbound_mode), status.getOutboundModeLabel().ifBlank { "--" })
    keyValueRow(stringResource(R.string.remote_label_controller), status.getControllerAddress().ifBlank {
        ((status.status["listeners"] as? Map<*, *>)?.get("controller"))?.toString().orEmpty().ifBlank { "--" }
    })
    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), content = RemoteButtonContent.refreshButton)
}

@Composable
fun ColumnScope.RecordsSectionContent(status: RemoteDashboardSnapshot) {
    keyValueRow(stringResource(R.string.remote_label_current_tunnels), status.currentRecordCount.toString())
    keyValueRow(stringResource(R.string.remote_label_closed_tunnels), status.closedRecordCount.toString())
    keyValueRow(stringResource(R.string.remote_label_dns_records), status.dnsRecordCount.toString())
    keyValueRow(stringResource(R.string.remote_label_traffic_tx), (status.traffic["tx_total"] as? Number)?.toLong()?.toString() ?: "--")
    keyValueRow(stringResource(R.string.remote_label_traffic_rx), (status.traffic["rx_total"] as? Number)?.toLong()?.toString() ?: "--")
}

@Composable
fun PolicyItemButtonContent(option: RemotePolicyOption) {
    Icon(
        Icons.Filled.Check,
        contentDescription = stringResource(if (option.selected) R.string.remote_selected else R.string.remote_select),
        tint = if (option.selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
