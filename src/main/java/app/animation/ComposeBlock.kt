/*
 * Draws one of sixteen content bodies, kinds 0 to 14 plus a fallback, so that one three-argument
 * function class can supply content for the main switch, the connection-pool form, the dashboard,
 * the remote and Tailscale panels, the license status, the main navigation, notification settings
 * and automation actions. Each call casts p1 to a layout scope, p2 to the composer and p3 to an
 * Int of change bits. Its data comes only from the primary and secondary fields fixed at
 * construction. Every body except kind 13 starts with the same skip test. Click and change
 * handlers are callback objects stored on the composer and rebuilt only when their inputs compare
 * as changed.
 */
package app.animation

import androidx.compose.foundation.layout.LayoutWeightElement

import app.util2.DashComposables
import app.util2.DashboardUi
import app.util2.ItemHeader
import app.util2.RemoteComposablesKt
import app.util2.SettingsSwitch
import app.util2.TailscaleRows

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.CalreZa.KLNEKit.Configurations.ConnectionSummary
import com.CalreZa.KLNEKit.Tunnel.TunnelDispatchTask
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import com.calreza.chute.automation.ChuteAutomationEditActivity

import app.settings.ConnectionPoolEnabledChange
import app.settings.FormComponents
import app.settings.SectionSelector

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import app.tunnel.DashboardStats
import app.tunnel.RecordFormat
import app.tunnel.TrafficGraphs
import app.tunnel.TunnelInfo

import app.chute.core.ServiceStatus
import app.chute.core.TailscaleRuntimeStatus

import app.license.ChuteActionFunction
import app.license.LicenseState2
import app.license.LicenseStatus

import app.ui5.ControlPanelAction
import app.ui5.DispatchedAction
import app.ui5.MainActivityAction
import app.ui5.MainPageChange
import app.ui5.NavigationBar
import app.ui5.SettingsText
import app.ui5.SortOrder

import app.automation.ActionEntry

import app.compose.Composable6

import app.lists.TopBarLambdas

import app.remote.RemoteComposables
import app.remote.RemoteLambdas

import app.resources.GroupedText

import app.text.TextConcat

import app.binding.ScreenContent

import app.editor.ConnectionPoolDraft

/**
 * Composable content lambdas shared by several screens; [kind] selects which one [invoke] renders.
 */
class ComposeBlock(
    val primary: Any?,
    val kind: Int,
    val secondary: Any?
) : (Any?, Any?, Any?) -> Any? {

    /**
     * All casts are unchecked, so a kind paired with primary or secondary values of other types
     * throws ClassCastException at the first cast that reaches them. Several branches, such as
     * kinds 1, 4, 5, 9, 10, 11, 14 and the fallback, cast primary or secondary before the skip
     * test, so a wrong value fails even on the path that draws nothing.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Read once per call and used as the base modifier value in kinds 0 and 13.
        val modifierCompanion = g1.o_2.a
        // Each cached callback read through composer.N() is compared by identity with this value,
        // and a match forces a new callback to be built.
        val empty = u0.l_2.a
        when (kind) {
            // Kind 0 opens a box node aligned by g1.c_2.e. It holds either a progress ring or a
            // switch image, and primary and secondary are read as two boolean state holders.
            0 -> {
                val rowScope = p1 as z.g1_2
                val composer = p2 as u0.p_2
                val changed = (p3 as Number).toInt()

                // Masking with 0x11 keeps bits 0 and 4 of p3. Only the result 16, with bit 4 set
                // and bit 0 clear, plus composer.C() returning true, takes the T() path and draws
                // nothing. For example, p3 = 0x10 gives 16 and may skip, while 0x11 gives 17 and 0
                // gives 0, and both of those draw. Later branches use the same test.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val modifier = androidx.compose.foundation.layout.c_2.j(androidx.compose.foundation.layout.d.c, 8f)
                    val alignment = g1.c_2.e
                    val isToggledState = primary as u0.i2<*>
                    val isToggledAtState = secondary as u0.i2<*>
                    val policy = z.o_2.d(alignment, false)
                    // The key hash and local map are read before d0 opens the node, because the
                    // setters below compare against and store these values.
                    val groupKeyHash = u0.b_2.r(composer)
                    val currentLocalMap = composer.l()
                    val materializedModifier = g1.a_2.c(modifier, composer)
                    val nodeFactory = e2.j.b
                    // This d0 call is balanced by the composer.p(true) at the end of the branch.
                    // The R test chooses k with nodeFactory when R is true and n0 otherwise.
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    // The measure policy, the local map, the key hash when needed, and then the
                    // modifier are written in this order once the node is open. Kind 13 repeats
                    // the same sequence for its column and row.
                    u0.b_2.z(e2.j.f, policy, composer)
                    u0.b_2.z(e2.j.e, currentLocalMap, composer)
                    val setKeyHash = e2.j.g
                    // The key-hash step runs only when R is true or when the value from N()
                    // differs from groupKeyHash. Otherwise the stored hash is left as is.
                    if (composer.R || composer.N() != groupKeyHash) {
                        Composable6.setKeyHash(groupKeyHash, composer, groupKeyHash, setKeyHash)
                    }
                    u0.b_2.z(e2.j.d, materializedModifier, composer)
                    // The transitioning flag is read through u0.b_2.m on every pass, so the ring
                    // and image choice below follows it.
                    val transitioningState = u0.b_2.m(ServiceStatus.transitioning, composer)

                    // While the service is switching, a progress ring replaces the switch image
                    if ((isToggledState.value as Boolean) && (transitioningState.value as Boolean)) {
                        // In this file each Z call is closed by exactly one p(false) before its
                        // sibling work continues; this one pairs with the p(false) after the ring.
                        // Keep the counts equal when adding branches.
                        composer.Z(-1846296476)
                        // The ring is drawn at 44f with stroke width 4f. Its color depends only on
                        // isToggledAtState, while isToggledState together with the transitioning
                        // flag decides whether a ring is drawn at all.
                        r0.p3_2.a(
                            androidx.compose.foundation.layout.d.o(modifierCompanion, 44f),
                            if (isToggledAtState.value as Boolean) n1.d0_2.e(4279399896L) else n1.n_2.d_2, 4f,
                            n1.d0_2.c(855638016), 1, composer, 3462, 0
                        )
                        composer.p(false)
                    } else {
                        // This group closes at the p(false) after the image. The nested Z picked
                        // for the drawable closes at the p(false) right after the painter call, so
                        // both drawable paths leave the composer at the same depth.
                        composer.Z(-1845944440)
                        // When no ring is shown, the drawable follows isToggledAtState alone. For
                        // example, isToggled true with no transition and isToggledAt false gives
                        // switch_off.
                        val imageRes = if (isToggledAtState.value as Boolean) {
                            composer.Z(910286635)
                            R.drawable.switch_on
                        } else {
                            composer.Z(910288172)
                            R.drawable.switch_off
                        }
                        val imagePainter = b9.p_2.c(imageRes, 0, composer)
                        composer.p(false)
                        val imageDesc = b9.r_2.b(R.string.main_switch_image, composer)
                        val imageSize = 40f
                        // imageSize is passed to both d.e and d.o, so the image uses 40f on both
                        // calls while the ring above uses 44f.
                        val boxModifier = androidx.compose.foundation.layout.d.o(
                            androidx.compose.foundation.layout.d.e(modifierCompanion, imageSize), imageSize
                        )
                        b9.v_2.b(imagePainter, imageDesc, boxModifier, null, null, 0.0f, null, composer, 384, 120)
                        composer.p(false)
                    }
                    // Balances the composer.d0() that opened the box, on both the ring path and
                    // the image path.
                    composer.p(true)
                }
            }

            // Kind 1 draws the connection-pool section from the ConnectionPoolDraft in primary and
            // reports edits through the onUpdate function in secondary.
            1 -> {
                val section = p1 as z.s_2
                val composer = p2 as u0.p_2
                val changedSection = (p3 as Number).toInt()
                val onUpdate = secondary as (ConnectionPoolDraft) -> Unit
                val connectionPoolDraft = primary as ConnectionPoolDraft
                if ((changedSection and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // The description line switches between the enabled and disabled text
                    // according to draft.enabled. It is drawn in the color read from r0.b1_2.a
                    // with size b9.a7_2.f(11).
                    r0.x5_2.b(
                        if (connectionPoolDraft.enabled) {
                            GroupedText.stringInGroup(composer, 1258506156, R.string.ef_adv_pool_enabled_desc, composer, false)
                        } else {
                            GroupedText.stringInGroup(composer, 1258600427, R.string.ef_adv_pool_disabled_desc, composer, false)
                        },
                        null, (composer.j(r0.b1_2.a) as r0.z0_2).s, b9.a7_2.f(11), null, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 3072, 0, 131058
                    )
                    val poolEnabled = b9.r_2.b(R.string.ef_adv_pooling_enabled, composer)
                    val enabledValue = connectionPoolDraft.enabled
                    composer.Z(1426082970)
                    // Each callback is rebuilt when composer.f reports onUpdate or the draft as
                    // changed, or when N() returns the sentinel. The new object is passed to k0.
                    // Because the draft is one of the constructor arguments and is also checked, a
                    // new draft value yields callbacks that hold that new draft.
                    val changed = composer.f(onUpdate) or composer.f(connectionPoolDraft)
                    var callback = composer.N()
                    if (changed || callback === empty) {
                        // The five ConnectionPoolEnabledChange objects differ only in their last
                        // argument, 0 to 4, which pairs each one with its row: switch, max total,
                        // max per endpoint, max streams, idle timeout. Keep the number in step
                        // with the row it serves.
                        callback = ConnectionPoolEnabledChange(onUpdate, connectionPoolDraft, 0)
                        composer.k0(callback)
                    }
                    val onEnabledChange = callback as (Boolean) -> Unit
                    composer.p(false)

                    FormComponents.switchRow(poolEnabled, enabledValue, false, false, onEnabledChange, composer, 0, 12)
                    // With pooling disabled, only the description and switch are drawn. The four
                    // text rows and their four callback groups are skipped entirely, so enabling
                    // adds four rows below the switch on the next pass.
                    if (connectionPoolDraft.enabled) {
                        val title = b9.r_2.b(R.string.ef_adv_max_total, composer)
                        val maxTotal = connectionPoolDraft.maxTotal
                        composer.Z(1426089417)
                        val changed1 = composer.f(onUpdate) or composer.f(connectionPoolDraft)
                        var callback1 = composer.N()
                        if (changed1 || callback1 === empty) {
                            callback1 = ConnectionPoolEnabledChange(onUpdate, connectionPoolDraft, 1)
                            composer.k0(callback1)
                        }
                        val onMaxTotalChange = callback1 as (String) -> Unit
                        composer.p(false)

                        // Draft values are passed as the field text, and edits come back as String
                        // through the callback. Nothing in this body checks or converts them.
                        FormComponents.textFieldRow(title, maxTotal, false, null, 0, onMaxTotalChange, composer, 0, 28)
                        val maxPerEndpoint = b9.r_2.b(R.string.ef_adv_max_per_endpoint, composer)
                        val maxPerEndpoint2 = connectionPoolDraft.maxPerEndpoint
                        composer.Z(1426095407)
                        val changed2 = composer.f(onUpdate) or composer.f(connectionPoolDraft)
                        var callback2 = composer.N()
                        if (changed2 || callback2 === empty) {
                            callback2 = ConnectionPoolEnabledChange(onUpdate, connectionPoolDraft, 2)
                            composer.k0(callback2)
                        }
                        val onMaxPerEndpointChange = callback2 as (String) -> Unit
                        composer.p(false)

                        FormComponents.textFieldRow(maxPerEndpoint, maxPerEndpoint2, false, null, 0, onMaxPerEndpointChange, composer, 0, 28)
                        val maxStreams = b9.r_2.b(R.string.ef_adv_max_streams, composer)
                        val maxStreamsValue = connectionPoolDraft.maxStreams
                        composer.Z(1426101291)
                        val changed3 = composer.f(onUpdate) or composer.f(connectionPoolDraft)
                        var callback3 = composer.N()
                        if (changed3 || callback3 === empty) {
                            callback3 = ConnectionPoolEnabledChange(onUpdate, connectionPoolDraft, 3)
                            composer.k0(callback3)
                        }
                        val onMaxStreamsChange = callback3 as (String) -> Unit
                        composer.p(false)

                        FormComponents.textFieldRow(maxStreams, maxStreamsValue, false, null, 0, onMaxStreamsChange, composer, 0, 28)
                        val idleTimeout = b9.r_2.b(R.string.ef_adv_idle_timeout_s, composer)
                        val idleTimeoutValue = connectionPoolDraft.idleTimeout
                        composer.Z(1426107411)
                        val changed4 = composer.f(onUpdate) or composer.f(connectionPoolDraft)
                        var callback4 = composer.N()
                        if (changed4 || callback4 === empty) {
                            callback4 = ConnectionPoolEnabledChange(onUpdate, connectionPoolDraft, 4)
                            composer.k0(callback4)
                        }
                        val onIdleTimeoutChange = callback4 as (String) -> Unit
                        composer.p(false)

                        FormComponents.textFieldRow(idleTimeout, idleTimeoutValue, false, null, 0, onIdleTimeoutChange, composer, 0, 28)
                    }
                }
            }

            // Kind 2 draws a button with TopBarLambdas.actionContent, using secondary as its click
            // handler. It does so only when the primary list has at least one element, so an empty
            // list draws nothing.
            2 -> {
                val scope = p1 as z.g1_2
                val composer = p2 as u0.p_2
                val s = (p3 as Number).toInt()
                if ((s and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else if (!(primary as List<*>).isEmpty()) {
                    r0.t3_2.i(secondary as () -> Unit, null, false, null, null, null, TopBarLambdas.actionContent, composer, 805306368, 510)
                }
            }

            // Kind 3 passes the title in primary and the size of the secondary list to
            // ItemHeader.render. For example, a list of three items gives count 3, and an empty
            // list gives 0.
            3 -> {
                val listScope = p1 as b0.d
                val composer = p2 as u0.p_2
                val changedList = (p3 as Number).toInt()
                if ((changedList and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val selectedTitle = primary as String
                    val count = (secondary as List<*>).size
                    ItemHeader.render(selectedTitle, count, composer, 0)
                }
            }

            // Kind 4 draws the traffic chart from the primary list and then six stat rows from the
            // DashboardStats in secondary, always in the same order.
            4 -> {
                val section = p1 as z.s_2
                val composer = p2 as u0.p_2
                val changed = (p3 as Number).toInt()
                val stats = secondary as DashboardStats
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    TrafficGraphs.chart(primary as List<Number>, null, composer, 0)
                    val downLabel = b9.r_2.b(R.string.dash_label_down, composer)
                    val traffic = stats.traffic
                    // Rates pass true and totals pass false as the second argument of
                    // formatTraffic, so live rates and cumulative totals use different formatting
                    // from the same helper.
                    DashboardUi.statRow(downLabel, DashboardUi.formatTraffic(traffic.downRate, true), false, composer, 0, 4)
                    DashboardUi.statRow(b9.r_2.b(R.string.dash_label_up, composer), DashboardUi.formatTraffic(traffic.upRate, true), false, composer, 0, 4)
                    DashboardUi.statRow(b9.r_2.b(R.string.dash_label_total_down, composer), DashboardUi.formatTraffic(traffic.totalDown, false), false, composer, 0, 4)
                    DashboardUi.statRow(b9.r_2.b(R.string.dash_label_total_up, composer), DashboardUi.formatTraffic(traffic.totalUp, false), false, composer, 0, 4)
                    // Packet counts are shown with toString and do not go through formatTraffic.
                    DashboardUi.statRow(b9.r_2.b(R.string.dash_label_rx_packets, composer), stats.rxPackets.toString(), false, composer, 0, 4)
                    DashboardUi.statRow(b9.r_2.b(R.string.dash_label_tx_packets, composer), stats.txPackets.toString(), false, composer, 0, 4)
                }
            }

            // Kind 5 lists the details of the TunnelInfo in secondary. Primary is a nullable base
            // time in milliseconds.
            5 -> {
                val section = p1 as z.s_2
                val composer = p2 as u0.p_2
                val changedSection = (p3 as Number).toInt()
                val info = secondary as TunnelInfo
                if ((changedSection and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val baseTime = primary as Long?
                    // The start date is the base timestamp plus the connection's start offset in seconds
                    val dateStr = if (baseTime != null) {
                        val startSeconds = info.startSeconds
                        if (startSeconds != null) {
                            // The date is formatted with Locale.US in the formatter's default time
                            // zone. Example: baseTime 1000 and startSeconds 2.5 give 1000 + 2500 =
                            // 3500 ms. startSeconds passes through Float before being scaled. The
                            // date row is left out when either value is null.
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                                Date(baseTime + (startSeconds.toFloat() * 1000).toLong())
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    // This Z and p(false) wrap the optional date row, so the group is emitted
                    // whether or not the row is drawn.
                    composer.Z(-2102769401)
                    if (dateStr != null) {
                        DashComposables.detailRow(b9.r_2.b(R.string.dash_label_date, composer), dateStr, composer, 0)
                    }
                    composer.p(false)
                    val protocolLabel = b9.r_2.b(R.string.dash_label_protocol, composer)
                    val protocolValue = info.protocol
                    val processName = info.process
                    val closeReason = info.closeReason
                    val state = info.state
                    DashComposables.detailRow(protocolLabel, protocolValue, composer, 0)
                    DashComposables.detailRow(b9.r_2.b(R.string.dash_label_state, composer), state, composer, 0)
                    composer.Z(-2102761367)
                    // The close-reason row appears only when ki.u_2.n, given state, "Closed" and
                    // true, returns true and ki.n_2.O on closeReason returns false. Either check
                    // failing hides the row.
                    if (ki.u_2.n(state, "Closed", true) && !ki.n_2.O(closeReason)) {
                        DashComposables.detailRow(b9.r_2.b(R.string.dash_label_close_reason, composer), closeReason, composer, 0)
                    }
                    composer.p(false)
                    val durationLabel = b9.r_2.b(R.string.dash_label_duration, composer)
                    // A null duration and a null result from formatDuration both display "--".
                    // Only a non-null duration reaches the formatter.
                    val duration = info.duration()
                    val durationValue = if (duration != null) {
                        RecordFormat.formatDuration(duration.toFloat()) ?: "--"
                    } else {
                        "--"
                    }
                    DashComposables.detailRow(durationLabel, durationValue, composer, 0)
                    // The process row, which also carries processDetail, is drawn only when
                    // ki.n_2.O on the process name returns false.
                    if (!ki.n_2.O(processName)) {
                        DashComposables.processRow(b9.r_2.b(R.string.dash_label_process, composer), processName, info.processDetail, composer, 0)
                    }
                }
            }

            // Kind 6 draws the remote status rows from the RemoteComposables in primary and ends
            // with a button whose handler is secondary.
            6 -> {
                val fillScope = p1 as z.s_2
                val fillComposer = p2 as u0.p_2
                val changedFill = (p3 as Number).toInt()
                val fillData = primary as RemoteComposables
                if ((changedFill and 0x11) == 16 && fillComposer.C()) {
                    fillComposer.T()
                } else {
                    val key = b9.r_2.b(R.string.remote_label_running, fillComposer)
                    val data = fillData.status
                    val value = fillData.traffic
                    // A missing "running" key or a value that is not a Boolean is shown as
                    // "false", because the safe cast yields null and the elvis operator supplies
                    // false.
                    val runningValue = data["running"]
                    val running = runningValue as? Boolean
                    RemoteComposablesKt.labelRow(key, (running ?: false).toString(), fillComposer, 0)
                    fillComposer.Z(-496604304)
                    // controller() is called twice, once for the test and once for the value, and
                    // the row is wrapped in its own Z/p group.
                    if (!ki.n_2.O(fillData.controller())) {
                        RemoteComposablesKt.labelRow(b9.r_2.b(R.string.remote_label_controller, fillComposer), fillData.controller(), fillComposer, 0)
                    }
                    fillComposer.p(false)
                    val outboundLabel = b9.r_2.b(R.string.remote_label_outbound_mode, fillComposer)
                    val outboundMode = fillData.outboundMode()
                    RemoteComposablesKt.labelRow(outboundLabel, if (ki.n_2.O(outboundMode)) "--" else outboundMode, fillComposer, 0)
                    val policyLabel = b9.r_2.b(R.string.remote_label_selected_policy, fillComposer)
                    // A missing select_policy_factory entry becomes an empty string, which then
                    // goes through the same ki.n_2.O test that chooses "--".
                    val policyValue = fillData.config["select_policy_factory"]
                    val finaltext = policyValue?.toString() ?: ""
                    RemoteComposablesKt.labelRow(policyLabel, if (ki.n_2.O(finaltext)) "--" else finaltext, fillComposer, 0)
                    val rxTotal = b9.r_2.b(R.string.remote_label_traffic_rx, fillComposer)
                    val rxValue = value["rx_total"]
                    // Only Number values are accepted, and they are truncated by toLong. For
                    // example, 1536.9 shows as "1536", while a String such as "1536" is not a
                    // Number and becomes an empty string before the "--" test.
                    val number = rxValue as? Number
                    val num = number?.toLong()?.toString() ?: ""
                    RemoteComposablesKt.labelRow(rxTotal, if (ki.n_2.O(num)) "--" else num, fillComposer, 0)
                    val txTotal = b9.r_2.b(R.string.remote_label_traffic_tx, fillComposer)
                    val txValue = value["tx_total"]
                    val txNumber = txValue as? Number
                    val txText = txNumber?.toLong()?.toString() ?: ""
                    // The tx row writes the test with its branches swapped, but it picks the same
                    // outcome as the rx row for the same text.
                    RemoteComposablesKt.labelRow(txTotal, if (!ki.n_2.O(txText)) txText else "--", fillComposer, 0)
                    r0.t3_2.i(secondary as () -> Unit, null, false, null, null, null, RemoteLambdas.buttonContent, fillComposer, 805306368, 510)
                }
            }

            // Kind 7 shows the profile name in primary. The name is wrapped in the
            // set_group_selected format when it equals the nullable secondary name.
            7 -> {
                val buttonScope = p1 as z.g1_2
                val composer = p2 as u0.p_2
                val changedButton = (p3 as Number).toInt()
                val selectedProfile = primary as String
                if ((changedButton and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    composer.Z(-782996535)
                    // Example: primary "A" with secondary "A" formats set_group_selected with "A".
                    // With secondary "B" or null, the plain "A" is shown, since a non-null String
                    // never equals null.
                    val profileText = if (selectedProfile == secondary as String?) {
                        b9.r_2.c(R.string.set_group_selected, arrayOf<Any?>(selectedProfile), composer)
                    } else {
                        selectedProfile
                    }
                    composer.p(false)
                    r0.x5_2.b(profileText, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                }
            }

            // Kind 8 draws one selectable item per SortOrder constant, in the order values()
            // returns them. Primary is the current choice and secondary receives the picked value.
            8 -> {
                val scope = p1 as z.j0_2
                val composer = p2 as u0.p_2
                val changedScope = (p3 as Number).toInt()
                if ((changedScope and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val currentOrder = SortOrder.values()
                    val selectedValue = primary as SortOrder?
                    val changeHandler = secondary as (SortOrder) -> Unit
                    for (eachItem in currentOrder) {
                        // A null primary leaves every item unselected.
                        val isSelected = selectedValue == eachItem
                        composer.Z(2078066216)
                        // The Z/p group and cached callback run once per constant inside the loop.
                        // Each item's DispatchedAction is rebuilt when the handler or that item
                        // compares as changed, so each constant keeps its own callback.
                        val changed = composer.f(changeHandler) or composer.f(eachItem)
                        var callback = composer.N()
                        if (changed || callback === empty) {
                            callback = DispatchedAction(changeHandler, 1, eachItem)
                            composer.k0(callback)
                        }
                        val onClick = callback as () -> Unit
                        composer.p(false)

                        // Item content comes from c1.k_2.d with a ScreenContent built from 11 and
                        // the current item, so each item's label follows its own constant.
                        r0.y0_2.a(
                            isSelected, onClick, c1.k_2.d(127887438, ScreenContent(11, eachItem), composer),
                            null, false, null, null, null, null, composer, 384, 4088
                        )
                    }
                }
            }

            // Kind 9 draws the header text in primary, in the color from r0.b1_2.a at size 13.
            // Below it is a button whose click goes to ControlPanelAction with the activity in
            // secondary and 14.
            9 -> {
                val panelScope = p1 as z.s_2
                val panelComposer = p2 as u0.p_2
                val modalValue = (p3 as Number).toInt()
                val activity = secondary as ControlPanelActivity
                if ((modalValue and 0x11) == 16 && panelComposer.C()) {
                    panelComposer.T()
                } else {
                    val headerText = primary as String
                    val color = (panelComposer.j(r0.b1_2.a) as r0.z0_2).s
                    val fontSize = b9.a7_2.f(13)
                    r0.x5_2.b(headerText, null, color, fontSize, null, null, 0L, null, 0L, 0, false, 0, 0, null, panelComposer, 3072, 0, 131058)
                    panelComposer.Z(-1208993785)
                    // This callback is checked against the activity with composer.h, not
                    // composer.f, and is rebuilt when that returns true or N() yields the
                    // sentinel.
                    val changed = panelComposer.h(activity)
                    var callback = panelComposer.N()
                    if (changed || callback === empty) {
                        callback = ControlPanelAction(activity, 14)
                        panelComposer.k0(callback)
                    }
                    val onClick = callback as () -> Unit
                    panelComposer.p(false)

                    r0.t3_2.i(onClick, null, false, null, null, null, SettingsText.buttonContent, panelComposer, 805306368, 510)
                }
            }

            // Kind 10 draws the Tailscale direct toggle. Its on value comes from ki.n_2.O on the
            // exit node of the status in primary, and clicks go through SectionSelector with the
            // handler in secondary.
            10 -> {
                val scope = p1 as b0.d
                val scopeComposer = p2 as u0.p_2
                val scopeChanged = (p3 as Number).toInt()
                val handler = secondary as Function1<Boolean?, Unit>
                if ((scopeChanged and 0x11) == 16 && scopeComposer.C()) {
                    scopeComposer.T()
                } else {
                    val enabledText = b9.r_2.b(R.string.cp_tailscale_direct, scopeComposer)
                    val descText = b9.r_2.b(R.string.cp_tailscale_direct_desc, scopeComposer)
                    val noExitNode = ki.n_2.O((primary as TailscaleRuntimeStatus).exitNode)
                    scopeComposer.Z(-21991078)
                    val hasChanged = scopeComposer.f(handler)
                    var callback = scopeComposer.N()
                    if (hasChanged || callback === empty) {
                        // The handler is the only input checked, so a new status alone does not
                        // rebuild this callback. Only the toggle value changes.
                        callback = SectionSelector(handler, 25)
                        scopeComposer.k0(callback)
                    }
                    val onClick = callback as () -> Unit
                    scopeComposer.p(false)
                    TailscaleRows.toggleRow(enabledText, descText, noExitNode, onClick, scopeComposer, 0)
                }
            }

            // Kind 11 builds the Tailscale summary line, the exit-node line and the exit-capable
            // flag from the status in primary. The click handler is secondary.
            11 -> {
                val section = p1 as z.s_2
                val composer = p2 as u0.p_2
                val aspect = (p3 as Number).toInt()
                val status = primary as TailscaleRuntimeStatus
                // The raw state is read before the skip test. Only "running", "starting" and
                // "failed" are replaced by localized text.
                var stateStr = status.state
                if ((aspect and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val exitNode = status.exitNode
                    when (stateStr) {
                        "running" -> {
                            stateStr = GroupedText.stringInGroup(composer, 1980469555, R.string.cp_tailscale_state_running, composer, false)
                        }

                        "starting" -> {
                            stateStr = GroupedText.stringInGroup(composer, 1980472052, R.string.cp_tailscale_state_starting, composer, false)
                        }

                        "failed" -> {
                            stateStr = GroupedText.stringInGroup(composer, 1980474514, R.string.cp_tailscale_state_failed, composer, false)
                        }

                        else -> {
                            // Any other state, for example "stopped", is shown exactly as
                            // received. The empty Z/p pair is the only composer work done on that
                            // path.
                            composer.Z(1980476965)
                            composer.p(false)
                        }
                    }
                    val rawRtt = status.rttMs
                    // Only a positive round-trip time is shown. Zero, negative values and NaN all
                    // fail the > 0.0 test and give an empty rttText.
                    val rtt: Double? = if (rawRtt > 0.0) rawRtt else null
                    val rttDisplay = if (rtt == null) {
                        null
                    } else {
                        // For example, rawRtt 23.5 formats cp_tailscale_rtt_fmt with 23.5, and
                        // TextConcat.concat then receives a single space and that text.
                        TextConcat.concat(" ", b9.r_2.c(R.string.cp_tailscale_rtt_fmt, arrayOf<Any?>(rtt), composer))
                    }
                    val rttText = rttDisplay ?: ""
                    // The summary format gets the state text, summaryPrimary and summarySecondary
                    // in that order. ConnectionSummary.join then adds rttText, which is an empty
                    // string when no positive round-trip time exists.
                    val summary = ConnectionSummary.join(
                        b9.r_2.c(
                            R.string.cp_tailscale_summary_fmt,
                            arrayOf<Any?>(stateStr, status.summaryPrimary, status.summarySecondary), composer
                        ), rttText
                    )
                    // The no-exit text is used when ki.n_2.O on the exit node returns true.
                    // Otherwise the exit name is inserted into cp_tailscale_exit_fmt inside its
                    // own Z/p group.
                    val exitText = if (ki.n_2.O(exitNode)) {
                        GroupedText.stringInGroup(composer, 1265607837, R.string.cp_tailscale_no_exit, composer, false)
                    } else {
                        composer.Z(1265682795)
                        val exitFmt = b9.r_2.c(R.string.cp_tailscale_exit_fmt, arrayOf<Any?>(exitNode), composer)
                        composer.p(false)
                        exitFmt
                    }
                    val nodes = status.nodes
                    // The flag is true as soon as one node reports getOffersExitNode, and an empty
                    // node list gives false. Each element is cast to KLTailscaleNodeSummary.
                    val hasExitNode = nodes.any { (it as KLTailscaleNodeSummary).getOffersExitNode() }
                    TailscaleRows.statusRow(summary, exitText, hasExitNode, secondary as () -> Unit, composer, 0)
                }
            }

            // Kind 12 shows the license status row on the LicenseActivity in primary, with the
            // text chosen from the LicenseState2 in secondary.
            12 -> {
                val scope = p1 as z.s_2
                val scopeComposer = p2 as u0.p_2
                val scopeMarker = (p3 as Number).toInt()
                if ((scopeMarker and 0x11) == 16 && scopeComposer.C()) {
                    scopeComposer.T()
                } else {
                    val activity = primary as LicenseActivity
                    val statusLabel = b9.r_2.b(R.string.lic_status, scopeComposer)
                    val licenseState = secondary as LicenseState2
                    scopeComposer.Z(-397452925)
                    // The clock check uses the current time each time this body runs, so the label
                    // can change without a new state object.
                    val clockInvalid = licenseState.isClockInvalid(System.currentTimeMillis())
                    val status = licenseState.status
                    // The order of checks matters. An invalid clock overrides every status, and a
                    // PRO license needing refresh is tested before plain PRO, so PRO shows the pro
                    // text only when no refresh is needed.
                    val statusText = if (clockInvalid) {
                        GroupedText.stringInGroup(scopeComposer, 1067386354, R.string.lic_status_clock, scopeComposer, false)
                    } else if (status == LicenseStatus.PRO && LicenseState2.needsRefresh(licenseState)) {
                        GroupedText.stringInGroup(scopeComposer, 1067390106, R.string.lic_status_needs_refresh, scopeComposer, false)
                    } else if (status == LicenseStatus.PRO) {
                        GroupedText.stringInGroup(scopeComposer, 1067393424, R.string.lic_status_pro, scopeComposer, false)
                    } else if (status == LicenseStatus.EXPIRED) {
                        GroupedText.stringInGroup(scopeComposer, 1067396570, R.string.lic_status_needs_refresh, scopeComposer, false)
                    } else if (status == LicenseStatus.REVOKED) {
                        GroupedText.stringInGroup(scopeComposer, 1067400020, R.string.lic_status_revoked, scopeComposer, false)
                    } else if (status == LicenseStatus.UNKNOWN) {
                        GroupedText.stringInGroup(scopeComposer, 1067403284, R.string.lic_status_unknown, scopeComposer, false)
                    } else if (status == LicenseStatus.DEVICE_MISMATCH) {
                        GroupedText.stringInGroup(scopeComposer, 1067406809, R.string.lic_status_other_device, scopeComposer, false)
                    } else {
                        GroupedText.stringInGroup(scopeComposer, 1067409009, R.string.lic_status_free, scopeComposer, false)
                    }
                    scopeComposer.p(false)
                    activity.statusRow(statusLabel, statusText, false, scopeComposer, 384, 0)
                }
            }

            // Kind 13 has no skip test. It casts p3 but ignores the value and always builds a
            // column holding the page tabs, a 12f spacer and a row of two buttons.
            13 -> {
                val scopeRow = p1 as s.r_2
                val composerRow = p2 as u0.p_2
                (p3 as Number).toInt()
                val stateRow = primary as u0.a1_2
                val itemRow = secondary as MainActivity
                val columnPolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composerRow, 0)
                val hashRow = u0.b_2.r(composerRow)
                val localMapRow = composerRow.l()
                val materializedRow = g1.a_2.c(modifierCompanion, composerRow)
                val nodeFactory = e2.j.b
                composerRow.d0()
                if (composerRow.R) {
                    composerRow.k(nodeFactory)
                } else {
                    composerRow.n0()
                }
                val setMeasurePolicy = e2.j.f
                u0.b_2.z(setMeasurePolicy, columnPolicy, composerRow)
                val setLocalMap = e2.j.e
                u0.b_2.z(setLocalMap, localMapRow, composerRow)
                val setKeyHash = e2.j.g
                if (composerRow.R || composerRow.N() != hashRow) {
                    Composable6.setKeyHash(hashRow, composerRow, hashRow, setKeyHash)
                }
                val setModifier = e2.j.d
                u0.b_2.z(setModifier, materializedRow, composerRow)
                // The page index is read from the state holder in primary and handed to pageTabs.
                // Tab changes go through MainPageChange with that holder and the activity.
                val currentPage = stateRow.g()
                composerRow.Z(1136344696)
                // Only the activity is checked with composer.h, so the cached MainPageChange keeps
                // the state holder it was built with until the activity changes or the sentinel is
                // seen.
                val changedRow = composerRow.h(itemRow)
                var callbackRow = composerRow.N()
                if (changedRow || callbackRow === empty) {
                    callbackRow = MainPageChange(stateRow, itemRow, 1)
                    composerRow.k0(callbackRow)
                }
                val onPageChange = callbackRow as (Int) -> Unit
                composerRow.p(false)
                NavigationBar.pageTabs(currentPage, onPageChange, composerRow, 0)
                // The spacer modifier uses 12f on d.e with the base modifier.
                z.d.d(androidx.compose.foundation.layout.d.e(modifierCompanion, 12f), composerRow)

                // Row with the two navigation buttons, each taking an equal share of the width
                val rowModifier = androidx.compose.foundation.layout.d.c(modifierCompanion, 1.0f)
                // The row policy comes from z.d1_2.a with z.h_2(10f) and g1.c_2.k. The row reuses
                // the nodeFactory and setter values taken for the column.
                val rowPolicy = z.d1_2.a(z.h_2(10f), g1.c_2.k, composerRow, 6)
                val rowHash = u0.b_2.r(composerRow)
                val rowLocalMap = composerRow.l()
                val rowMaterialized = g1.a_2.c(rowModifier, composerRow)
                composerRow.d0()
                if (composerRow.R) {
                    composerRow.k(nodeFactory)
                } else {
                    composerRow.n0()
                }
                // These setter calls follow the same order as for the column. Reordering them here
                // would differ from every other node opened in this file.
                u0.b_2.z(setMeasurePolicy, rowPolicy, composerRow)
                u0.b_2.z(setLocalMap, rowLocalMap, composerRow)
                if (composerRow.R || composerRow.N() != rowHash) {
                    Composable6.setKeyHash(rowHash, composerRow, rowHash, setKeyHash)
                }
                u0.b_2.z(setModifier, rowMaterialized, composerRow)
                val controlPanelTitle = b9.r_2.b(R.string.main_control_panel, composerRow)
                if (!(1.0f > 0.0)) {
                    a0.a_2.a("invalid weight; must be greater than zero")
                }
                // The weight element gets 1.0f and true as its arguments, the same values as the
                // dashboard button.
                val controlPanelWeight = LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true)
                composerRow.Z(291397432)
                val changedControlPanel = composerRow.h(itemRow)
                var controlPanelCallback = composerRow.N()
                if (changedControlPanel || controlPanelCallback === empty) {
                    // The control-panel and dashboard buttons both use MainActivityAction with the
                    // same activity. Only the trailing 14 or 15 tells them apart.
                    controlPanelCallback = MainActivityAction(itemRow, 14)
                    composerRow.k0(controlPanelCallback)
                }
                val onControlPanel = controlPanelCallback as () -> Unit
                composerRow.p(false)
                NavigationBar.navButton(controlPanelTitle, controlPanelWeight, onControlPanel, composerRow, 0)
                val dashboardTitle = b9.r_2.b(R.string.main_dashboard, composerRow)
                if (!(1.0f > 0.0)) {
                    a0.a_2.a("invalid weight; must be greater than zero")
                }
                val dashboardWeight = LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true)
                composerRow.Z(291409205)
                val changedDashboard = composerRow.h(itemRow)
                var dashboardCallback = composerRow.N()
                if (changedDashboard || dashboardCallback === empty) {
                    dashboardCallback = MainActivityAction(itemRow, 15)
                    composerRow.k0(dashboardCallback)
                }
                val onDashboard = dashboardCallback as () -> Unit
                composerRow.p(false)
                NavigationBar.navButton(dashboardTitle, dashboardWeight, onDashboard, composerRow, 0)
                // The first p(true) closes the row opened after the spacer, and the second closes
                // the column opened at the top of this branch. Both are needed to balance the two
                // d0 calls.
                composerRow.p(true)
                composerRow.p(true)
            }

            // Kind 14 draws the allow-notification switch. Its state is read through
            // ScreenContent.isOn from secondary, and changes go through ChuteActionFunction with
            // 11 and the activity in primary.
            14 -> {
                val section = p1 as z.s_2
                val sectionComposer = p2 as u0.p_2
                val itemChanged = (p3 as Number).toInt()
                val activity = primary as NotificationSettingsActivity
                if ((itemChanged and 0x11) == 16 && sectionComposer.C()) {
                    sectionComposer.T()
                } else {
                    val allowLabel = b9.r_2.b(R.string.notifset_allow_notification, sectionComposer)
                    val isChecked = ScreenContent.isOn(secondary as u0.v0_2<Boolean>)
                    sectionComposer.Z(-898997675)
                    // The callback is rebuilt only when composer.h reports the activity as changed
                    // or N() yields the sentinel.
                    val changed = sectionComposer.h(activity)
                    var callback = sectionComposer.N()
                    if (changed || callback === empty) {
                        callback = ChuteActionFunction(11, activity)
                        sectionComposer.k0(callback)
                    }
                    val onCheckedChange = callback as (Boolean) -> Unit
                    sectionComposer.p(false)
                    SettingsSwitch.switchRow(0, 56, onCheckedChange, allowLabel, null, sectionComposer, isChecked, false, false)
                }
            }

            else -> {
                // Every kind outside 0 to 14, negatives included, lands here and is treated as the
                // automation action list. Primary must be a ChuteAutomationEditActivity.
                val activity = primary as ChuteAutomationEditActivity
                val section = p1 as z.s_2
                val composer = p2 as u0.p_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // Entries come from the activity on each pass, and each is drawn as an option
                    // row with its title and description resources.
                    val entries = ChuteAutomationEditActivity.actionEntries(activity)
                    val selectedState = secondary as u0.v0_2<*>
                    for (entry in entries as Iterable<ActionEntry>) {
                        val title = b9.r_2.b(entry.titleRes, composer)
                        val description = b9.r_2.b(entry.descriptionRes, composer)
                        // The entry whose value equals the current value in selectedState is
                        // marked selected. A null value leaves every row unselected.
                        val isSelected = (selectedState.value as ActionEntry?) == entry
                        composer.Z(-459431376)
                        // Each entry gets its own group and cached TunnelDispatchTask, rebuilt
                        // when that entry or the activity compares as changed. The selected-state
                        // holder is passed in but not checked.
                        val entryChanged = composer.f(entry) or composer.f(activity)
                        var callback = composer.N()
                        if (entryChanged || callback === empty) {
                            callback = TunnelDispatchTask(entry, activity, selectedState, 23)
                            composer.k0(callback)
                        }
                        val onClick = callback as () -> Unit
                        composer.p(false)
                        activity.optionRow(title, description, isSelected, onClick, composer, 0)
                    }
                }
            }
        }
        // Every branch, including the skip paths, returns Unit, so callers get no result from the
        // rendering.
        return Unit
    }
}
