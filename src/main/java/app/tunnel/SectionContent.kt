/*
 * Draws the body of one dashboard section, and the kind chooses which list it shows. Kind 0 shows
 * connection records as tunnel cards with paging, and any other kind shows policy-group rows. The
 * items list is cast, unchecked, to the element type that kind expects, so callers must pass
 * matching items. A tap hands the chosen record or group to onSelect.
 */
package app.tunnel

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.chute.core.ChutePolicyGroupOption
import app.util2.DashboardUi
import app.util2.FontSizes
import app.util2.SettingsPanel
import app.util2.StringResources
import com.calreza.chute.R

class SectionContent(
    val items: List<*>,
    val onSelect: (Any) -> Unit,
    val kind: Int,
) : Function3<z.s_2, Composer?, Int, Unit> {

    @Composable
    override fun invoke(section: z.s_2, composer: Composer?, changed: Int) {
        when (kind) {
            // Recent tunnels, shown 80 at a time.
            0 -> {
                // The count is remembered across recompositions, starts at 80 and grows by 80 per
                // tap; with 200 records the list shows 80, then 160, then all 200.
                var visibleCount by remember { mutableStateOf(80) }
                // Assumes a kind 0 list holds only ConnectionRecord elements.
                val recent = items as List<ConnectionRecord>
                if (recent.isEmpty()) {
                    DashboardUi.plainText(
                        StringResources.string(R.string.dash_empty_recent_tunnels),
                    )
                } else {
                    recent.take(visibleCount).forEach { record ->
                        DashboardUi.tunnelCard(record, onSelect)
                    }
                    // The button appears only while some records are still hidden.
                    if (recent.size > visibleCount) {
                        TextButton(onClick = { visibleCount += 80 }) {
                            Text(StringResources.string(R.string.cp_show_more))
                        }
                    }
                }
            }
            // Policy groups.
            else -> {
                val groups = items as List<ChutePolicyGroupOption>
                if (groups.isEmpty()) {
                    Text(
                        StringResources.string(R.string.cp_no_policy_groups),
                        color = r0.b1_2.a.current.s,
                        fontSize = FontSizes.of(13),
                    )
                } else {
                    groups.forEach { group ->
                        val selected = group.options.getOrNull(group.selectedIndex)
                        // Passes whether the group has any options, and a click hands the whole
                        // group to onSelect.
                        SettingsPanel.policyGroupRow(
                            group.name,
                            selected?.let { SettingsPanel.displayName(it) } ?: "--",
                            group.options.isNotEmpty(),
                        ) { onSelect(group) }
                    }
                }
            }
        }
    }
}
