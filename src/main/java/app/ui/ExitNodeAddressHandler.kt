/*
 * Handles a chosen exit-node address. It replaces configState's value with the result of
 * ConfigUtilsKt.withEntry on the current draft, the key exit-node and the address. Then it calls
 * RuleFormScreen.handleBackPressed with the form's other states, the view model, the isNew flag,
 * the activity and false.
 */
package app.ui

import com.calreza.chute.ConfigurationStructuredEditorActivity
import app.ui3.ConfigUtilsKt
import app.crypto.mac.EntryList
import app.config.StructuredConfigDraft
import u0.v0_2

class ExitNodeAddressHandler(
    val activity: ConfigurationStructuredEditorActivity,
    val viewModel: EntryList,
    val configState: v0_2,
    val portState: v0_2,
    val secretState: v0_2,
    val hostState: v0_2,
    val proxyState: v0_2,
    val modeState: v0_2,
    val dnsState: v0_2,
    val ruleState: v0_2,
    val isNew: Boolean
) : (String) -> Unit {

    override fun invoke(address: String) {
        // The cast throws if configState holds anything but a StructuredConfigDraft.
        val cfg = configState.value as StructuredConfigDraft
        configState.value = ConfigUtilsKt.withEntry(cfg, "exit-node", address)

        RuleFormScreen.handleBackPressed(
            portState, secretState, hostState, viewModel, isNew, activity,
            proxyState, modeState, dnsState, ruleState, false
        )
    }
}
