/*
 * Shows the form for adding or editing a network selector rule. A draft string passed in as ssid
 * is parsed once per ssid value, and its selector is parsed again into a KLNetworkSelector. Both
 * results seed six saveable field states. The current field values are compared with the original
 * kind and value to derive unchanged and hasCondition. Everything is then handed to QueueTask,
 * which draws the form inside a section card.
 */
@file:JvmName("NetworkSelectorDialogKt")

package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.proxy.editor.FormComponents
import app.util2.DraftParser
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSelectorKind
import com.calreza.chute.R

val TRANSPORT_TYPES = listOf("WIFI", "CELLULAR", "WIRED")

@Composable
fun NetworkSelectorDialog(
    ssid: String?,
    onCancel: () -> Unit,
    onSave: (String) -> Unit
) {
    // A null ssid means a new entry. A draft that fails to parse also yields null instead of
    // throwing.
    val selectorDraft = remember(ssid) {
        ssid?.let { runCatching { DraftParser.parse(it) }.getOrNull() }
    }

    val parsed = remember(selectorDraft) { selectorDraft?.let { KLNetworkSelector.parse(it.selector) } }

    // Each field state survives recreation and is initialised again from its init object only when
    // ssid changes. The casts depend on what those objects produce.
    val ssidType = rememberSaveable(ssid, init = SsidSelectorProvider(parsed, selectorDraft, 0)) as MutableState<String>

    val ssidValue = rememberSaveable(ssid, init = SsidSelectorProvider(parsed, selectorDraft, 1)) as MutableState<String>

    val suspend = rememberSaveable(ssid, init = RuleValueSupplier(selectorDraft, 0)) as MutableState<Boolean>
    val suspendSpecified = rememberSaveable(ssid, init = RuleValueSupplier(selectorDraft, 1)) as MutableState<Boolean>
    val dnsServers = rememberSaveable(ssid, init = RuleValueSupplier(selectorDraft, 2)) as MutableState<String>
    val encryptedDnsServers = rememberSaveable(ssid, init = RuleValueSupplier(selectorDraft, 3)) as MutableState<String>

    // This depends only on ssid being non-null, so a draft that failed to parse still gets the
    // edit title.
    val isEditing = ssid != null

    val existingKind = selectorKindName(parsed, selectorDraft?.selector)
    // Follows the same cases as selectorKindName. With nothing parsed, the raw selector text is
    // used. An Unknown kind uses its full text, and any other kind uses only its value part.
    val existingValue = if (parsed == null) {
        selectorDraft?.selector ?: ""
    } else if (parsed.kind == KLSSIDSelectorKind.Unknown) {
        parsed.text
    } else {
        parsed.value ?: ""
    }

    // True while the edited selector still matches the one being edited
    val unchanged = selectorDraft != null
            && ssidType.value == existingKind
            && ssidValue.value == existingValue

    // A value plus a specified suspend or a DNS server is required.
    val hasCondition = ssidValue.value.isNotBlank()
            && (suspendSpecified.value
            || dnsServers.value.isNotBlank()
            || encryptedDnsServers.value.isNotBlank())

    val title = stringResource(if (isEditing) R.string.ef_ss_edit else R.string.ef_ss_new)

    FormComponents.SectionCard(title = title) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { QueueTask(
            ssidType,
            ssidValue,
            suspend,
            suspendSpecified,
            dnsServers,
            encryptedDnsServers,
            hasCondition,
            onCancel,
            unchanged,
            selectorDraft,
            onSave,
            ssid
        ) }
    }
}

/**
 * Maps a selector to a kind name. With nothing parsed, a non-blank raw selector gives "OTHER" and
 * a null or blank one defaults to "SSID"; for example, (null, "  ") gives "SSID". Unknown and
 * every other unlisted kind also give "OTHER".
 */
fun selectorKindName(
    networkSelector: KLNetworkSelector?,
    selector: String?
): String {
    if (networkSelector == null) {
        if (selector != null && !selector.isBlank()) {
            return "OTHER"
        }
        return "SSID"
    }
    if (networkSelector.kind == KLSSIDSelectorKind.SSID) {
        return "SSID"
    } else if (networkSelector.kind == KLSSIDSelectorKind.BSSID) {
        return "BSSID"
    } else if (networkSelector.kind == KLSSIDSelectorKind.InterfaceType) {
        return "TYPE"
    } else if (networkSelector.kind == KLSSIDSelectorKind.Router) {
        return "ROUTER"
    } else {
        return "OTHER"
    }
}
