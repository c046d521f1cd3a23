/*
 * Renders the body of one dashboard section card as a Compose content lambda: kind 0 lists the
 * snapshot's system hosts, and any other kind lists its configuration DNS records. Both branches
 * take the same path. Each first skips when Compose reports no change. Otherwise it resolves the
 * empty-state string, fetches or creates a remembered SectionTypeAction bound to scope, and hands
 * the list, text and action to DashboardComponents.showEntryList. Each branch keeps its remembered
 * action in its own replace group with its own key.
 */
package app.dashboard

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.proxy.editor.SectionTypeAction
import app.ui3.DashboardComponents
import com.calreza.chute.R
import layout.SectionCardScope
import res.getStringRes

class DashboardSectionRenderer(
    val model: DashboardSnapshot,
    val scope: MutableState<*>,
    val kind: Int,
) : Function3<SectionCardScope, Composer, Int, Unit> {
    /**
     * The composer and the changed-flags value i are passed in by the Compose runtime; s is not
     * read by either branch.
     */
    override fun invoke(s: SectionCardScope, composer: Composer, i: Int) {
        when (kind) {
            0 -> {
                // Nothing to redraw when the inputs are unchanged
                if ((i and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val hosts = model.systemHosts
                    val emptyText = getStringRes(R.string.dash_empty_system_hosts, composer)
                    // Keep one action instance across recompositions
                    composer.startReplaceGroup(-1775085191)
                    // On the first composition this slot holds Composer.Empty, so the action is
                    // built once and stored; later passes read the same instance back.
                    var action = composer.rememberedValue()
                    if (action == Composer.Empty) {
                        // The 3 passed here is what separates this action from the 4 used by the
                        // other branch.
                        action = SectionTypeAction(scope, 3)
                        composer.updateRememberedValue(action)
                    }
                    composer.endReplaceGroup()
                    // rememberedValue is typed Any?, so the cast is needed to hand the stored
                    // action to showEntryList as a one-argument callback.
                    @Suppress("UNCHECKED_CAST")
                    DashboardComponents.showEntryList(hosts, emptyText, action as Function1<Any?, Unit>, null, composer, 384, 8)
                }
            }

            else -> {
                // Same skip rule as branch 0: unchanged flags plus a skipping composer jump to the
                // group end without reading the snapshot.
                if ((i and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val records = model.configurationDnsRecords
                    val emptyText = getStringRes(R.string.dash_empty_config_dns, composer)
                    composer.startReplaceGroup(-1775075623)
                    var action = composer.rememberedValue()
                    if (action == Composer.Empty) {
                        action = SectionTypeAction(scope, 4)
                        composer.updateRememberedValue(action)
                    }
                    composer.endReplaceGroup()
                    @Suppress("UNCHECKED_CAST")
                    DashboardComponents.showEntryList(records, emptyText, action as Function1<Any?, Unit>, null, composer, 384, 8)
                }
            }
        }
    }
}
