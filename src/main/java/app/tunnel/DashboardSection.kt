/*
 * Fills a column with one of two dashboard blocks chosen by kind. Kind 0 lists the status values
 * from DashTabsState as label/value rows and adds an error row only when an error text is present.
 * Any other kind lists per-policy traffic, up to 20 entries, or a hint when there is none.
 */
package app.tunnel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.util2.EmptyHint
import app.util2.InfoRow
import app.util2.formatTraffic
import com.calreza.chute.R

class DashboardSection(val state: DashTabsState, val kind: Int) :
    @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        when (kind) {
            // Status overview
            0 -> {
                InfoRow(
                    label = stringResource(R.string.dash_label_vpn),
                    value = state.vpnState.name
                )
                InfoRow(
                    label = stringResource(R.string.dash_label_core),
                    value = state.coreState.name
                )
                InfoRow(
                    label = stringResource(R.string.dash_label_configuration),
                    value = state.configuration
                )
                InfoRow(
                    label = stringResource(R.string.dash_label_policy),
                    value = state.policy
                )
                InfoRow(
                    label = stringResource(R.string.dash_label_mode),
                    value = state.mode.name
                )
                // A blank stack, for example "" or "  ", is shown as "--" so the row is never
                // empty.
                val stack = if (state.stack.isBlank()) "--" else state.stack
                InfoRow(
                    label = stringResource(R.string.dash_label_stack),
                    value = stack
                )
                // Null and blank errors both collapse to null, so "  " produces no error row at
                // all.
                val error = if (state.lastError == null) null else
                    if (state.lastError.isBlank()) null else state.lastError
                if (error != null) {
                    // valueError marks this value for error styling, unlike the other rows.
                    InfoRow(
                        label = stringResource(R.string.dash_label_error),
                        value = error,
                        valueError = true
                    )
                }
            }
            // Per-policy traffic
            else -> {
                // With no traffic entries a hint replaces the rows.
                if (state.policyTraffic.isEmpty()) {
                    EmptyHint(
                        text = stringResource(R.string.dash_empty_policy_traffic)
                    )
                } else {
                    // Only the first 20 policies are shown, in list order. The four values fill
                    // the format string in the order upload rate, upload total, download rate,
                    // download total; the true flag is passed for rates and false for totals.
                    state.policyTraffic.take(20).forEach { traffic ->
                        InfoRow(
                            label = traffic.policy,
                            value = stringResource(
                                R.string.dash_policy_traffic_value,
                                formatTraffic(traffic.uploadRate, true),
                                formatTraffic(traffic.uploadTotal, false),
                                formatTraffic(traffic.downloadRate, true),
                                formatTraffic(traffic.downloadTotal, false)
                            )
                        )
                    }
                }
            }
        }
    }
}
