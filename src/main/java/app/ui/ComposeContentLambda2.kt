/*
 * Renders one of eleven small Compose fragments, picked by the arity fixed at construction, from a
 * single untyped context object cast to the type that branch expects. Branches 0 to 9 each match
 * one integer, and every other value, including negatives, falls to the connection-details rows.
 * The caller must pair each arity with a context of the matching type; a mismatch fails with a
 * ClassCastException during composition. Labels come from UpdateUtils.getStringRes, and several
 * branches choose between two strings from one flag or field.
 */
package app.ui

import app.ui3.ProxyComponents
import app.ui3.SettingsComponents
import app.ui3.ConnectionInfoUi
import app.ui3.DetailComposables
import app.ui3.PolicyScreensKt
import app.ui3.TailscaleNativeViewHost
import app.ui3.WifiScreens
import app.connection.ConnectionDetails
import app.dashboard.DashboardStat
import app.dashboard.RecordUtilsKt
import app.proxy.editor.DefaultSettings
import update.UpdateUtils
import app.config.StructuredConfigDraft
import remote.dashboard.RemoteDashboardSnapshot
import remote.dashboard.RemotePolicyOption
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R

/**
 * The two constructor values stay fixed for the object's life, so one instance always draws the
 * same fragment from the same context.
 */
class ComposeContentLambda2(private val _arity: Int, private val ctx: Any?) {

    @Composable
    operator fun invoke(target: Any) {
        when (this._arity) {
            0 -> {
                val label = UpdateUtils.getStringRes(R.string.cfg_add_configuration_from)
                // The state is handed to a BooleanStateSetter tagged 11 instead of being changed
                // here, so the setter alone decides what the click writes.
                val onActivateId = ctx as MutableState<Boolean>
                // The remember call has no keys, so the setter is built once per composition slot
                // and keeps the first state it captured.
                SettingsComponents.NavigationItem(
                    label, true,
                    onClick = remember { BooleanStateSetter(onActivateId, 11) }
                )
            }

            1 -> {
                Text(
                    UpdateUtils.getStringRes(
                        if ((ctx as PreviewData).reloadMode == ReloadMode.RunningReload) R.string.el_save_and_reload
                        else R.string.el_continue
                    )
                )
            }

            2 -> {
                val controlPanelHandler: ControlPanelActivity = (ctx as ControlPanelActivity)
                // Keyed on the activity, so the handler tagged 13 is rebuilt only if a different
                // activity arrives as context.
                ProxyComponents.card(
                    controlPanelHandler.selectedProxyIndex.value,
                    remember(controlPanelHandler) { ControlPanelHandler(controlPanelHandler, 13) }
                )
            }

            3 -> {
                // Fixed at full width and 90 dp tall; the boolean State is handed to the native
                // view as is.
                TailscaleNativeViewHost.TailscaleNativeView(Modifier.fillMaxWidth().height(90.dp), (ctx as State<Boolean>))
            }

            4 -> {
                val routes = ctx as List<String>
                // A separator goes between routes, never after the last one: three routes give
                // indexes 0, 1 and 2 and two separators, and an empty list draws nothing.
                for ((i, route) in routes.withIndex()) {
                    WifiScreens.BodyText(route)
                    if (i != routes.lastIndex) {
                        SettingsComponents.Separator(0)
                    }
                }
            }

            5 -> {
                val structuredConfigDraft = this.ctx as StructuredConfigDraft
                Text(
                    UpdateUtils.getStringRes(
                        if (structuredConfigDraft.caCertificate.isBlank())
                            R.string.ef_ca_generate
                        else R.string.ef_ca_regenerate
                    )
                )
            }

            6 -> {
                Text(
                    UpdateUtils.getStringRes(R.string.ef_policy_tailscale_moved),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // The context is called as the button's click action, and the button content comes
                // from DefaultSettings.defaultSetting.
                TextButton(onClick = this.ctx as (() -> Unit), content = DefaultSettings.defaultSetting)
            }

            7 -> {
                // The cast is to ArrayList, not List, so any other List type fails here; each stat
                // becomes one row of its title and its value formatted as seconds.
                for (stat in this.ctx as ArrayList<DashboardStat>) {
                    DetailComposables.weightedPairRow(
                        UpdateUtils.getStringRes(stat.kind.titleRes),
                        RecordUtilsKt.formatSeconds(stat.value)
                    )
                }
            }

            8 -> {
                val obtain = this.ctx as RemoteDashboardSnapshot
                // Three label and count rows from one snapshot, each count shown as its plain
                // decimal string.
                PolicyScreensKt. DualTextRow(
                    UpdateUtils.getStringRes(R.string.remote_label_dns_records),
                    obtain.dnsRecordCount.toString()
                )
                PolicyScreensKt.DualTextRow(
                    UpdateUtils.getStringRes(R.string.remote_label_current_tunnels),
                    obtain.currentRecordCount.toString()
                )
                PolicyScreensKt. DualTextRow(
                    UpdateUtils.getStringRes(R.string.remote_label_closed_tunnels),
                    obtain.closedRecordCount.toString()
                )
            }

            9 -> {
                Text(
                    UpdateUtils.getStringRes(
                        if ( (ctx as RemotePolicyOption).selected) R.string.remote_selected else R.string.remote_select
                    )
                )
            }
            else -> {
                // Each row of the details is rendered in list order, and an empty list renders
                // nothing.
                for (item in (this.ctx as ConnectionDetails).rows) {
                    ConnectionInfoUi.renderLabeledRow(item)
                }
            }
        }
    }
}
