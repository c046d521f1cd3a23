package app.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.editor.SsidSuspendEditorDraft
import app.proxy.editor.ApplyPolicyAction
import app.proxy.editor.FormComponents
import com.calreza.chute.R

/**
 * The SSID suspend form's fields: the selector's kind and value, suspend and the DNS servers.
 * Saving writes the line through [ApplyPolicyAction], which keeps the original selector text while
 * the selector is [unchanged].
 */
@Composable
internal fun QueueTask(
    kind: MutableState<String>,
    value: MutableState<String>,
    suspend: MutableState<Boolean>,
    suspendSpecified: MutableState<Boolean>,
    dnsServers: MutableState<String>,
    encryptedDnsServers: MutableState<String>,
    canSave: Boolean,
    onCancel: () -> Unit,
    unchanged: Boolean,
    draft: SsidSuspendEditorDraft?,
    onSave: (String) -> Unit,
    line: String?,
) {
    // Another kind starts from an empty value, TYPE from the first transport.
    FormComponents.SelectField(stringResource(R.string.ef_label_type), kind.value, listOf("SSID", "BSSID", "TYPE", "ROUTER", "OTHER")) {
        if (it != kind.value) {
            kind.value = it
            value.value = if (it == "TYPE") TRANSPORT_TYPES.first() else ""
        }
    }
    if (kind.value == "TYPE") {
        FormComponents.SelectField(stringResource(R.string.ef_label_value_required), value.value, TRANSPORT_TYPES) { value.value = it }
    } else {
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_value_required), value.value, singleLine = true) { value.value = it }
    }
    // Touching the switch writes suspend into the line.
    FormComponents.CheckboxRow("suspend", suspend.value) {
        suspend.value = it
        suspendSpecified.value = true
    }
    FormComponents.LabeledSwitchInput("dns-server", dnsServers.value, singleLine = true) { dnsServers.value = it }
    FormComponents.LabeledSwitchInput("encrypted-dns-server", encryptedDnsServers.value, singleLine = true) { encryptedDnsServers.value = it }
    FormComponents.CancelSaveCard(
        canSave, onCancel,
        ApplyPolicyAction(unchanged, draft, onSave, line, kind, value, suspend, suspendSpecified, dnsServers, encryptedDnsServers),
    )
}
