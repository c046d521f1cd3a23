package app.ui3

import com.calreza.chute.R
import app.callback.CallbackResult
import app.config.StructuredConfigDraft
import app.editor.ConnectionPoolDraft
import app.proxy.editor.ProfileSections
import app.proxy.editor.FormComponents
import update.UpdateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object AdvancedSettings {

    // Intentionally empty.
    fun onTextChanged(code: Int, sequence: CharSequence?) {
        
    }

    // Intentionally empty.
    fun onStateChanged(result: CallbackResult?) {

    }

    /**
     * Renders four sections in a fixed order, spaced 10dp apart. The connection pool has its own
     * draft and callback. The other three sections edit the shared draft through onDraftChange,
     * and list reaches only the DNS proxy fields.
     */
    @Composable
    fun advancedSections(
        draft: StructuredConfigDraft,
        onDraftChange: (StructuredConfigDraft) -> Unit,
        connectionPool: ConnectionPoolDraft,
        onConnectionPoolChange: (ConnectionPoolDraft) -> Unit,
        list: List<Any?>,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            FormComponents.section(
                title = UpdateUtils.getStringRes(R.string.ef_adv_section_pool),
            ) {
                // Pool edits go to onConnectionPoolChange, not onDraftChange.
                ProfileSections.connectionPoolFields(connectionPool, onConnectionPoolChange)
            }


            FormComponents.section(
                UpdateUtils.getStringRes(R.string.ef_adv_section_dns_proxy)
            ) {
                ProfileSections.dnsProxyFields(draft, list, onDraftChange)
            }

            FormComponents.section(
                UpdateUtils.getStringRes(R.string.ef_adv_section_tun)
            ) {
                ProfileSections.tunFields(draft, onDraftChange)
            }

            FormComponents.section(
                UpdateUtils.getStringRes(R.string.ef_adv_section_runtime)
            ) {
                ProfileSections.runtimeFields(draft, onDraftChange)
            }
        }
    }

}
