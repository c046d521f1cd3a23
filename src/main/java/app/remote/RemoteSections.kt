package app.remote

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import app.util2.dnsItem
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
import java.util.UUID

/* ---------------- Requests ---------------- */

/** Reads the remote controller's status, policies, DNS records, connections and traffic. */
suspend fun fetchRemoteSnapshot(config: RemoteDashboardConnection): RemoteDashboardSnapshot = withContext(Dispatchers.IO) {
    val client = RemoteDashboardClient(config)
    val status = client.request("/api/status", "GET")
    // Only the status is required; a part the remote does not answer counts as empty.
    fun optional(path: String): Map<String, Any> = runCatching { client.request(path, "GET") }.getOrDefault(emptyMap())
    val dns = optional("/api/dns")
    RemoteDashboardSnapshot(
        status = status,
        policies = optional("/api/policies"),
        dnsRecordCount = (dns["total"] as? Number)?.toInt() ?: (dns["records"] as? List<*>)?.size ?: 0,
        currentRecordCount = client.countConnections(optional("/api/connections")),
        closedRecordCount = client.countConnections(optional("/api/connections/history")),
        traffic = optional("/api/traffic"),
    )
}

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
suspend fun sendRemoteControl(config: RemoteDashboardConnection, command: String): RemoteDashboardSnapshot {
    withContext(Dispatchers.IO) { RemoteDashboardClient(config).request("/api/mode", "PUT", mapOf("mode" to command)) }
    return fetchRemoteSnapshot(config)
}

/** Selects [policy] in the remote's GLOBAL group and reads the snapshot again. */
suspend fun applyRemotePolicy(config: RemoteDashboardConnection, policy: String): RemoteDashboardSnapshot {
    withContext(Dispatchers.IO) { RemoteDashboardClient(config).request("/api/policies/GLOBAL", "PUT", mapOf("policy" to policy)) }
    return fetchRemoteSnapshot(config)
}

/** Opens the remote's web UI in a browser, or reports why it can't. */
fun openDashboard(
    invalidMessage: String,
    port: MutableState<String>,
    host: MutableState<String>,
    error: MutableState<String>,
    password: MutableState<String>,
    useHttps: MutableState<Boolean>,
    context: Context,
) {
    val portNumber = port.value.trim().toIntOrNull()
    val trimmedHost = host.value.trim()
    if (trimmedHost.isBlank() || portNumber == null || portNumber !in 1..65535) {
        error.value = invalidMessage
        return
    }
    val config = RemoteDashboardConnection(trimmedHost, portNumber, password.value, useHttps.value)
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.buildBaseUrl() + "/"))) }
        .onFailure { error.value = it.message ?: it.toString() }
}

/* ---------------- Sections ---------------- */

@Composable
fun ColumnScope.ConnectionSectionContent(
    host: String,
    onHostChange: (String) -> Unit,
    port: String,
    onPortChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    loading: Boolean,
    onConnect: () -> Unit,
    onOpenDashboard: () -> Unit,
    useHttps: Boolean,
    onHttpsChange: (Boolean) -> Unit,
) {
    val fillWidth = Modifier.fillMaxWidth()
    OutlinedTextField(host, onHostChange, fillWidth, label = { Text(stringResource(R.string.remote_field_host)) }, singleLine = true)
    OutlinedTextField(
        port, onPortChange, fillWidth, label = { Text(stringResource(R.string.remote_field_port)) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    OutlinedTextField(
        password, onPasswordChange, fillWidth, label = { Text(stringResource(R.string.remote_field_password)) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    Row(fillWidth.height(48.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("HTTPS", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        Switch(checked = useHttps, onCheckedChange = onHttpsChange)
    }
    Button(onClick = onConnect, modifier = fillWidth.height(44.dp), enabled = !loading, shape = RoundedCornerShape(18.dp)) {
        // While a request runs the button is disabled and shows a spinner instead of the label.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.remote_connect))
        }
    }
    // The web UI needs a host and a port in the valid TCP range.
    val canOpen = host.isNotBlank() && port.toIntOrNull()?.let { it in 1..65535 } == true
    OutlinedButton(
        onClick = onOpenDashboard,
        modifier = fillWidth.height(44.dp),
        enabled = canOpen,
        shape = RoundedCornerShape(18.dp),
        content = RemoteButtonContent.webUiButton,
    )
}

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

/** The remote's outbound mode as "rule", "direct" or "proxy" (the controller may send the name or the number). */
private fun RemoteDashboardSnapshot.modeName(): String =
    (status["outbound_mode"] as? String)?.lowercase()?.let { if (it == "global") "proxy" else it }
        ?: getOutboundModeLabel().lowercase()

@Composable
fun ColumnScope.StatusSectionContent(status: RemoteDashboardSnapshot, onRefresh: () -> Unit) {
    keyValueRow(stringResource(R.string.remote_label_running), (status.status["running"] as? Boolean ?: false).toString())
    keyValueRow(stringResource(R.string.remote_label_outbound_mode), status.modeName().ifBlank { "--" })
    keyValueRow(stringResource(R.string.remote_label_controller), status.getControllerAddress().ifBlank {
        ((status.status["listeners"] as? Map<*, *>)?.get("controller"))?.toString().orEmpty().ifBlank { "--" }
    })
    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), content = RemoteButtonContent.refreshButton)
}

@Composable
fun ColumnScope.ControlsSectionContent(status: RemoteDashboardSnapshot, loading: Boolean, onControl: (String) -> Unit) {
    Text(stringResource(R.string.remote_label_outbound_mode), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    val current = status.modeName()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf("rule" to R.string.remote_mode_rule, "direct" to R.string.remote_mode_direct, "proxy" to R.string.remote_mode_proxy)
            .forEach { (mode, label) ->
                FilterChip(
                    selected = current == mode,
                    onClick = { onControl(mode) },
                    label = { Text(stringResource(label)) },
                    enabled = !loading,
                )
            }
    }
}

@Composable
fun ColumnScope.PoliciesSectionContent(status: RemoteDashboardSnapshot, loading: Boolean, onPolicy: (String) -> Unit) {
    val groups = (status.policies["groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
    // The policy global mode goes through is the one the GLOBAL group selects.
    val globalSelection = groups.firstOrNull { it["name"] == "GLOBAL" }?.get("selectedPolicy")?.toString().orEmpty()
    keyValueRow(stringResource(R.string.remote_label_selected_policy), globalSelection.ifBlank { "--" })
    keyValueRow(stringResource(R.string.remote_label_groups), groups.size.toString())
    val options = (status.policies["policies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        .mapNotNull { it["name"]?.toString()?.takeIf(String::isNotBlank) }
        .map { name -> RemotePolicyOption(name, "", "", name == globalSelection, "") }
    options.forEach { option -> dnsItem(option, !loading) { onPolicy(option.name) } }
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
