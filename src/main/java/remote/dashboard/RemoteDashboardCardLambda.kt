/*
 * Renders the body of one remote dashboard card from a RemoteDashboardSnapshot, with the layout
 * chosen by kind. Kind 0 draws three outbound-mode chips. Every other kind draws policy and group
 * counts, then a list of policy options built from the snapshot's policies map. Each choice goes
 * to onSelect, as a mode string from a chip or as a RemotePolicyOption from the list, and readOnly
 * disables both.
 */
package remote.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.util2.dnsItem
import app.util2.keyValueRow
import com.calreza.chute.R
import update.UpdateUtils

/**
 * 中继仪表盘卡片的 Compose 内容。
 *
 * 每种卡片类型对应一个独立的 invoke 分支。
 * 模式分支：出站模式选择 Chip（直接/规则/代理）。
 * 策略分支：策略与策略组数量 + 策略选项列表（最多 12 项）。
 */
internal class RemoteDashboardCardLambda(
    private val state: RemoteDashboardSnapshot,
    private val readOnly: Boolean,
    private val onSelect: (Any?) -> Unit,
    private val kind: Int,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Only 0 selects the mode chips; any other value, known or not, falls through to the
        // policy list.
        when (kind) {
            0 -> {
                Text(
                    text = UpdateUtils.getStringRes(R.string.remote_label_outbound_mode),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The strings sent here are the ones setOutboundMode accepts. The proxy chip
                    // is also selected when the label reads global, because setOutboundMode sends
                    // 2 for both names. remember, keyed on onSelect and the mode, keeps one click
                    // lambda per chip across recompositions.
                    listOf("direct", "rule", "proxy").forEachIndexed { _, selectedMode ->
                        FilterChip(
                            selected =
                                state.getOutboundModeLabel().equals(selectedMode, ignoreCase = true) ||
                                    (selectedMode == "proxy" && state.getOutboundModeLabel().equals("global", ignoreCase = true)),
                            onClick = remember(onSelect, selectedMode) {
                                { onSelect(selectedMode) }
                            },
                            label = { Text(selectedMode) },
                            enabled = !readOnly,
                        )
                    }
                }
            }
            else -> {
                val policies = state.policies
                keyValueRow(
                    label = UpdateUtils.getStringRes(R.string.remote_section_policies),
                    value = ((policies["selectable_policies"] as? List<*>)?.size ?: 0).toString(),
                )
                keyValueRow(
                    label = UpdateUtils.getStringRes(R.string.remote_label_groups),
                    value = ((policies["selectable_groups"] as? List<*>)?.size ?: 0).toString(),
                )
                // Name of the active policy or group. It is empty when the key is absent, and then
                // the group lookup below is skipped.
                val currentPolicy = policies["select_policy_factory"]?.toString().orEmpty()
                // Non-map entries are skipped. Entries whose hidden is exactly true are dropped
                // unless they are the active one, so the current choice stays listed.
                val policiesList = (policies["selectable_policies"] as? List<*>).orEmpty()
                    .filterIsInstance<Map<*, *>>()
                    .filter { it["hidden"] != true || it["name"]?.toString() == currentPolicy }
                // An option is selected by name match, and any option with a blank name is removed
                // after mapping.
                val items = policiesList.map { policy ->
                    RemotePolicyOption(
                        name = policy["name"]?.toString().orEmpty(),
                        endpointName = policy["endpoint"]?.toString().orEmpty(),
                        ping = policy["ping"]?.toString().orEmpty(),
                        endpointPing = policy["endpoint_ping"]?.toString().orEmpty(),
                        selected = policy["name"]?.toString() == currentPolicy,
                    )
                }.filter { !it.name.isBlank() }.let { visibleItems ->
                    if (currentPolicy.isBlank() ||
                        policiesList.any { it["name"]?.toString() == currentPolicy }
                    ) {
                        // No extra row is added when there is no active name, or when the name
                        // already matches a policy entry.
                        visibleItems
                    } else {
                        // Otherwise the active name may refer to a group, so it is looked up in
                        // selectable_groups. If no group matches, nothing is added.
                        val selectedGroup = (policies["selectable_groups"] as? List<*>).orEmpty()
                            .filterIsInstance<Map<*, *>>()
                            .firstOrNull { it["name"]?.toString() == currentPolicy }
                        if (selectedGroup == null) {
                            visibleItems
                        } else {
                            // The group is appended as a selected option with no ping. Its
                            // endpoint text falls back from endpointName to endpoint to selected,
                            // so {"name":"Auto","selected":"HK"} gives HK.
                            visibleItems + RemotePolicyOption(
                                name = currentPolicy,
                                endpointName = selectedGroup["endpointName"]?.toString()
                                    ?: selectedGroup["endpoint"]?.toString()
                                    ?: selectedGroup["selected"]?.toString().orEmpty(),
                                ping = "",
                                endpointPing = selectedGroup["endpoint_ping"]?.toString().orEmpty(),
                                selected = true,
                            )
                        }
                    }
                }
                // Only the first 12 options are drawn, so the appended group row is cut when more
                // than 11 policies precede it.
                items.take(12).forEachIndexed { _, item ->
                    dnsItem(
                        option = item,
                        enabled = !readOnly,
                        onSelect = remember(onSelect, item) {
                            { onSelect(item) }
                        },
                    )
                }
            }
        }
    }
}
