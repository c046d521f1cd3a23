/*
 * Renders one list row by index for one of three kinds: an app with a selection mark, a network
 * peer with a status subtitle, or a host with a label. Each call gets a scope, an index, a
 * composer and change bits, and builds a dirty mask from them. A Q check then chooses between
 * drawing the row and calling T. The click handler comes from composer.N and is rebuilt and passed
 * to k0 only when a tracked input changed or N returned u0.l_2.a. On every path each Z call is
 * matched by one p(false), and that pairing must be kept when the code is edited.
 */
package app.ui

import app.diagnostics.AppInfo
import app.ui3.showSearchField
import app.ui3.showSelectButton
import app.ui3.showSelectableItem
import update.UpdateUtils
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.calreza.chute.R
import hosts.Action
import hosts.HostListModel
import hosts.Ignored
import labels.Label
import app.chute.core.TailscaleStatus

/**
 * The items element type must match the kind: AppInfo for 0, a node summary for 1, and String for
 * 2. The index must be in range.
 */
class ListItemContent2(
    val items: List<*>,
    val state: Any?,
    val callback: Any?,
    val kind: Int
) : (Any?, Any?, Any?, Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?, o1: Any?, o2: Any?, o3: Any?): Any? {
        when (kind) {
            0 -> {
                val scope = o as b0.d
                val index = (o1 as Number).toInt()
                val composer = o2 as u0.p_2
                val changed = (o3 as Number).toInt()
                val onToggle = callback as Function1<*, *>
                // 计算参数变更标记
                var dirty = if ((changed and 6) == 0) {
                    (if (composer.f(scope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.d(index)) 32 else 16)
                }
                // For dirty 36, dirty and 0x93 is 0, which is not 146, so the second argument is
                // true. Only a mask whose 0x93 bits equal exactly 146 passes false.
                if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                    val app = items[index] as AppInfo
                    composer.Z(-182127623)
                    // Here state is a set of package names, and the row is marked selected when it
                    // holds this app's package.
                    val isSelected = (state as Set<*>).contains(app.packageName)
                    composer.Z(-1391343925)
                    // The handler captures both onToggle and app, so a change in either builds a
                    // new ValueAction.
                    val changedAny = composer.f(onToggle) or composer.h(app)
                    var onClick = composer.N()
                    if (changedAny || onClick === u0.l_2.a) {
                        onClick = ValueAction(onToggle, 0, app)
                        composer.k0(onClick)
                    }
                    composer.p(false)
                    showSelectableItem(
                        app = app,
                        checked = isSelected,
                        onToggle = onClick as () -> Unit,
                        composer = composer,
                        changed = 8
                    )
                    composer.p(false)
                } else {
                    composer.T()
                }
                return Unit
            }
            1 -> {
                val scope = o as b0.d
                val index = (o1 as Number).toInt()
                val composer = o2 as u0.p_2
                val changed = (o3 as Number).toInt()
                val onSelect = callback as Function1<*, *>
                val tailscale = state as TailscaleStatus
                var dirty = if ((changed and 6) == 0) {
                    (if (composer.f(scope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.d(index)) 32 else 16)
                }
                if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                    val peer = items[index] as KLTailscaleNodeSummary
                    composer.Z(-687650057)
                    // Calling first() needs at least one address, while the subtitle below uses
                    // firstOrNull.
                    val address = peer.addresses.first()
                    // The name falls back to hostName and then to the first address, so it is
                    // blank only when all three are blank.
                    var name = peer.name
                    if (name.isBlank()) {
                        name = peer.hostName
                    }
                    if (name.isBlank()) {
                        name = address
                    }
                    val selectedNode = tailscale.selectedNode
                    // A blank selectedNode matches nothing. Otherwise the row matches on the
                    // address, name or hostName, ignoring case.
                    val isSelected = !selectedNode.isBlank() && (
                            selectedNode.equals(address, ignoreCase = true) ||
                                    selectedNode.equals(peer.name, ignoreCase = true) ||
                                    selectedNode.equals(peer.hostName, ignoreCase = true)
                            )
                    composer.Z(-22163290)
                    // The localized unnamed-node text is shown only when the name is still blank
                    // after the fallbacks.
                    val displayName = if (name.isBlank()) {
                        UpdateUtils.text(R.string.cp_tailscale_unnamed_node, composer)
                    } else {
                        name
                    }
                    composer.p(false)
                    composer.Z(-1571966555)
                    val parts = ArrayList<String>()
                    val firstAddress = peer.addresses.firstOrNull()
                    if (firstAddress != null) {
                        parts.add(firstAddress)
                    }
                    parts.add(
                        UpdateUtils.text(
                            if (peer.online) R.string.cp_tailscale_online else R.string.cp_tailscale_offline,
                            composer
                        )
                    )
                    // The last-seen part is added only for offline peers with a positive lastSeen,
                    // read as Unix seconds. A future timestamp leaves age at 0.
                    if (!peer.online) {
                        val lastSeen = peer.lastSeen
                        var age = 0L
                        if (lastSeen > 0L) {
                            val elapsed = System.currentTimeMillis() / 1000L - peer.lastSeen
                            if (elapsed >= 0L) {
                                age = elapsed
                            }
                            composer.Z(-1826883819)
                            val elapsedText: String
                            // Age is whole units with truncation: 59 shows as 59 seconds, 7,300 as
                            // 2 hours and 90,000 as 1 day.
                            if (age < 60L) {
                                composer.Z(475800303)
                                elapsedText = UpdateUtils.formatText(R.string.tailscale_age_seconds, arrayOf<Any?>(age.toInt()), composer)
                                composer.p(false)
                            } else if (age < 3_600L) {
                                composer.Z(475803094)
                                elapsedText = UpdateUtils.formatText(R.string.tailscale_age_minutes, arrayOf<Any?>((age / 60).toInt()), composer)
                                composer.p(false)
                            } else if (age < 86_400L) {
                                composer.Z(475806135)
                                elapsedText = UpdateUtils.formatText(R.string.tailscale_age_hours, arrayOf<Any?>((age / 3_600).toInt()), composer)
                                composer.p(false)
                            } else {
                                composer.Z(475808823)
                                elapsedText = UpdateUtils.formatText(R.string.tailscale_age_days, arrayOf<Any?>((age / 86_400).toInt()), composer)
                                composer.p(false)
                            }
                            composer.p(false)
                            parts.add(UpdateUtils.formatText(R.string.cp_tailscale_last_seen, arrayOf<Any?>(elapsedText), composer))
                        }
                    }
                    // The subtitle joins the first address, the online or offline text, and for
                    // offline peers the last-seen text.
                    val subtitle = parts.joinToString(" · ")
                    composer.p(false)
                    composer.Z(-22155940)
                    // The handler is keyed on the resolved name, not displayName, and passes that
                    // name to onSelect.
                    val changedAny = composer.f(onSelect) or composer.f(name)
                    var onClick = composer.N()
                    if (changedAny || onClick === u0.l_2.a) {
                        onClick = ValueAction(onSelect, 1, name)
                        composer.k0(onClick)
                    }
                    composer.p(false)
                    showSearchField(
                        title = displayName,
                        subtitle = subtitle,
                        checked = isSelected,
                        onToggle = onClick as () -> Unit,
                        composer = composer,
                        changed = 0
                    )
                    composer.p(false)
                } else {
                    composer.T()
                }
                return Unit
            }
            else -> {
                val scope = o as b0.d
                val index = (o1 as Number).toInt()
                val composer = o2 as u0.p_2
                val changed = (o3 as Number).toInt()
                val model = callback as HostListModel
                val enabledHosts = state as u0.v0_2<*>
                var dirty = if ((changed and 6) == 0) {
                    (if (composer.f(scope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.d(index)) 32 else 16)
                }
                if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                    val host = items[index] as String
                    composer.Z(793479423)
                    // The holder's value must be an Ignored, and its selected collection decides
                    // the mark.
                    val isSelected = (enabledHosts.value as Ignored).selected.contains(host)
                    val displayName = Label.forHost(host)
                    composer.Z(1826719807)
                    // isSelected is tracked too, because Action captures it and a stale value
                    // would toggle the wrong way.
                    val changedAny = composer.g(isSelected) or composer.f(host) or composer.h(model)
                    var onClick = composer.N()
                    if (changedAny || onClick === u0.l_2.a) {
                        onClick = Action(enabledHosts, isSelected, host, model)
                        composer.k0(onClick)
                    }
                    composer.p(false)
                    // The label for the host is the title, and the raw host string is the
                    // subtitle.
                    showSelectButton(
                        title = displayName,
                        subtitle = host,
                        selected = isSelected,
                        onToggle = onClick as () -> Unit,
                        composer = composer,
                        changed = 0
                    )
                    composer.p(false)
                } else {
                    composer.T()
                }
                return Unit
            }
        }
    }
}
