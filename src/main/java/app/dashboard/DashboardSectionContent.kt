/*
 * Renders the body of one dashboard section card from a DashboardSnapshot, choosing the content by
 * kind. Kind 0 lists status rows, and any other kind lists traffic per policy. Each row pairs a
 * localized label or policy name with a value from the snapshot and is drawn through
 * DashboardComponents.
 */
package app.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import update.UpdateUtils
import app.ui3.DashboardComponents
import com.calreza.chute.R

class DashboardSectionContent(
    val state: DashboardSnapshot,
    val kind: Int,
) {
    @Composable
    operator fun invoke(sectionCardScope: ColumnScope) {
        when (this.kind) {
            0 -> {
                val vpnRunning = UpdateUtils.getStringRes(R.string.dash_label_vpn)
                val name = state.vpnStatus.name
                DashboardComponents.showHighlightRow(vpnRunning, name)
                DashboardComponents.showHighlightRow(
                    UpdateUtils.getStringRes(R.string.dash_label_core),
                    state.coreState.name,
                )
                DashboardComponents.showHighlightRow(
                    UpdateUtils.getStringRes(R.string.dash_label_configuration),
                    state.selectedConfiguration,
                )
                DashboardComponents.showHighlightRow(
                    UpdateUtils.getStringRes(R.string.dash_label_policy),
                    state.selectedPolicy,
                )
                DashboardComponents.showHighlightRow(
                    UpdateUtils.getStringRes(R.string.dash_label_mode),
                    state.outboundMode.name,
                )
                val vpnRunning5 = UpdateUtils.getStringRes(R.string.dash_label_stack)
                val runtimeStack = state.runtimeStack
                // A blank stack string is shown as "--", so "" or "  " never leaves the row's
                // value empty.
                val value4 = if (runtimeStack.isBlank()) "--" else runtimeStack
                DashboardComponents.showHighlightRow(
                    vpnRunning5,
                    value4,
                )
                // takeUnless turns a blank message into null, so a null, empty or whitespace-only
                // error all skip the error row. Only this row passes true as the third argument.
                val lastMessage = state.error?.takeUnless { it.isBlank() }
                if (lastMessage != null) {
                    DashboardComponents.showHighlightRow(
                        UpdateUtils.getStringRes(R.string.dash_label_error),
                        lastMessage,
                        true,
                    )
                }
            }

            else -> if (state.policyTraffic.isEmpty()) {
                // With no policy entries, one localized plain-text line replaces the rows.
                DashboardComponents.showPlainText(
                    UpdateUtils.getStringRes(R.string.dash_empty_policy_traffic)
                )
            } else {
                // Only the first 20 policies are listed
                for (policyTrafficSnapshot in state.policyTraffic.take(20)) {
                    val policyName = policyTrafficSnapshot.policyName
                    // Speeds are formatted with true and totals with false. The four results fill
                    // the format arguments in a fixed order: rx speed, rx total, tx speed, tx
                    // total.
                    val value5 = DashboardComponents.formatRate(policyTrafficSnapshot.rxSpeed, true)
                    val value6 = DashboardComponents.formatRate(policyTrafficSnapshot.rxTotal, false)
                    val value7 = DashboardComponents.formatRate(policyTrafficSnapshot.txSpeed, true)
                    val value8 = DashboardComponents.formatRate(policyTrafficSnapshot.txTotal, false)
                    DashboardComponents.showHighlightRow(
                        policyName,
                        UpdateUtils.getStringResWithArgs(
                            R.string.dash_policy_traffic_value,
                            value5,
                            value6,
                            value7,
                            value8
                        ),
                    )
                }
            }
        }
    }
}
