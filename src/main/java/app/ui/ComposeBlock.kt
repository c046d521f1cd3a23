/*
 * Draws one of many small composable blocks, picking the block by kind and reading its inputs from
 * primary and secondary, whose expected types change with kind. invoke receives a layout scope, a
 * UiComposer and an int of change flags. Most branches first test those flags and let the composer
 * skip the whole group when nothing needs redrawing. Click handlers are cached in the composer's
 * remembered slots and rebuilt only when their inputs change or the slot still holds Slots.EMPTY.
 * Each startGroup is matched by an endGroup in the same order, even on branches that draw nothing;
 * kind 15 nests a second ComposeBlock of kind 14 as its button label and shares a remembered
 * visible-count state with it.
 */
package app.ui

import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.layout.c_2

import animation.AnimatedVisibilityScope
import checks.Preconditions
import collections.Lists
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.google.android.gms.internal.measurement.f2_2
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import com.calreza.chute.automation.ChuteAutomationEditActivity
import components.Banners
import components.DashboardRows
import components.DetailRows
import components.Headers
import components.PolicyRows
import components.RemoteRows
import components.SwitchRows
import components.TextSizes
import dashboard.Charts
import app.dashboard.ConnectionInfo
import dashboard.Formats
import app.chute.core.TrafficStats
import dashboard.TunnelRecord
import editor.EditorContent
import functions.Callback3
import functions.Function0Alias
import functions.Function1Alias
import helpers.GroupStrings
import app.ui.ComposableLambdas
import layout.Arrangements
import layout.ButtonScope
import layout.ColumnPolicies
import layout.FlowRowScope
import layout.RowPolicies
import layout.SectionCardScope
import layout.SpacedArrangement
import layout.Spacers
import lazy.LazyItemScope
import material.Buttons
import material.Chips
import material.Locals
import material.Palette
import material.Texts
import model.Policy
import model.PolicyGroup
import app.chute.core.TailscaleStatus
import modifier.Alignments
import modifier.EmptyModifier
import modifier.ModifierMaterializer
import nodes.NodeSetters
import remote.RemoteContent
import remote.RemoteSnapshot
import resources.Strings
import runtime.IntState
import runtime.MutableState2
import runtime.ObservedState
import runtime.RuntimeFunctions
import runtime.Slots
import runtime.UiComposer
import settings.PoolingConfig
import settingsui.PoolingCallback
import settingsui.SettingRows
import settingsui.StateCallback
import support.KeyHashes
import text.StringJoins
import triggers.TriggerOption

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each instance is bound to a single kind. primary and secondary are untyped, so a value of the
 * wrong type for that kind fails at the first cast inside invoke rather than at construction.
 */
class ComposeBlock(
    val primary: Any?,
    val kind: Int,
    val secondary: Any?,
) : Callback3 {
    /**
     * Draws the detail rows for the ConnectionInfo in secondary, with an optional start time built
     * from primary. Its signature matches invoke, so kind 17 passes its three arguments straight
     * through.
     */
    private fun renderDetails(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any {
        // The scope is only cast here, never used afterwards, so a scope of another type still
        // throws at this line.
        val p1 = p1 as SectionCardScope
        val p2 = p2 as UiComposer
        // p3 arrives as a boxed number holding the change flags and is narrowed to Int so its bits
        // can be tested.
        val p3 = (p3 as Number).toInt()
        val connection = secondary as ConnectionInfo
        // Masking with 0x11 keeps bits 0 and 4, so the result equals 16 only when bit 4 is set and
        // bit 0 is clear. For example, p3 = 0x12 masks to 0x10, and if the composer also reports
        // skipping, the previous output is kept. p3 = 0x13 masks to 0x11 and always redraws.
        if ((p3 and 0x11) == 16 && p2.isSkipping()) {
            p2.skipGroup()
        } else {
            // primary is a nullable base time in milliseconds. When it or the connection's start
            // offset is missing, date stays null and no date row is drawn.
            val baseTime = primary as Long?
            var date: String? = null
            if (baseTime != null) {
                val startSeconds = connection.startSeconds
                if (startSeconds != null) {
                    // The offset is in seconds and is scaled to milliseconds before adding, so a
                    // base of 1000 and a start of 2.5 give Date(3500). Locale.US keeps the digits
                    // and layout fixed whatever the device locale. The time zone is the default
                    // one used by SimpleDateFormat.
                    date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(Date(baseTime + (startSeconds.toFloat() * 1000).toLong()))
                }
            }
            // The optional date row sits in its own group, so the rows after it keep the same slot
            // positions whether or not the date is shown.
            p2.startGroup(-2102773881)
            if (date != null) {
                DetailRows.row(Strings.string(R.string.dash_label_date, p2), date, p2, 0)
            }
            p2.endGroup(false)
            // The protocol and state rows are always drawn, even when their text is empty.
            val protocolLabel = Strings.string(R.string.dash_label_protocol, p2)
            val protocol = connection.protocol
            val process = connection.process
            val closeReason = connection.closeReason
            val state = connection.state
            DetailRows.row(protocolLabel, protocol, p2, 0)
            DetailRows.row(Strings.string(R.string.dash_label_state, p2), state, p2, 0)
            // The optional close-reason row gets its own group for the same reason as the date
            // row.
            p2.startGroup(-2102765847)
            // The close reason is shown only for a closed connection. State "closed" with reason
            // "timeout" shows the row, while state "Open", or any state with a blank reason, hides
            // it.
            if (state.equals("Closed", ignoreCase = true) && !closeReason.isBlank()) {
                DetailRows.row(Strings.string(R.string.dash_label_close_reason, p2), closeReason, p2, 0)
            }
            p2.endGroup(false)
            val durationLabel = Strings.string(R.string.dash_label_duration, p2)
            val duration = connection.duration()
            // A missing duration shows "--"; otherwise the value is passed to Formats.duration as
            // a Float.
            val durationText = duration?.let { Formats.duration(it.toFloat()) } ?: "--"
            DetailRows.row(durationLabel, durationText, p2, 0)
            // A blank or empty process name produces no row. This is the last row, so leaving it
            // out shifts no later slots.
            if (!process.isBlank()) {
                DetailRows.row(Strings.string(R.string.dash_label_process, p2), process, p2, 0)
            }
        }
        return Unit
    }

    /**
     * Dispatches on kind and returns Unit from every branch. Any kind not listed, including
     * negative values, falls through to the remote snapshot branch at the end.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any? = when (kind) {
            0 -> {
                val p1 = p1 as ButtonScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                // Kind 0 draws a button label. primary is the title to show and secondary is the
                // currently selected title, which may be null.
                val title = primary as String
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    // The group opens before the branch, so both outcomes leave the same group
                    // shape behind.
                    p2.startGroup(-782996279)
                    // When the two titles match, the label becomes the "selected" format string
                    // filled with the title. When secondary is null or differs, the bare title is
                    // shown.
                    val text = if (title == secondary as String?) {
                        Strings.format(R.string.set_group_selected, arrayOf<Any?>(title), p2)
                    } else {
                        title
                    }
                    p2.endGroup(false)
                    Texts.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, p2, 0, 0, 131070)
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            1 -> {
                val p1 = p1 as FlowRowScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    // Kind 1 draws one chip per AreaMode constant, in declaration order. primary
                    // is the selected mode, and a null selection leaves every chip unselected.
                    val modes = AreaMode.values()
                    val selectedMode = primary as AreaMode?
                    val onSelect = secondary as Function1Alias
                    for (areaMode in modes) {
                        val selected = selectedMode == areaMode
                        p2.startGroup(2078066216)
                        // Each chip's handler is rebuilt when the select callback or that chip's
                        // mode changes. The non-short-circuit `or` makes both changed checks run
                        // on every pass, so they are always made in the same order.
                        val invalid = p2.changed(onSelect) or p2.changed(areaMode)
                        var rememberedValue = p2.rememberedValue()
                        // Slots.EMPTY marks a slot that has never been written, so the first
                        // composition always builds the handler.
                        if (invalid || rememberedValue === Slots.EMPTY) {
                            val function0 = BoundCallback(onSelect, 2, areaMode)
                            p2.updateRememberedValue(function0)
                            rememberedValue = function0
                        }
                        val onClick = rememberedValue as Function0Alias
                        p2.endGroup(false)
                        Chips.chip(
                            selected,
                            onClick,
                            ComposableLambdas.remember(127887438, LabelLambda(3, areaMode), p2),
                            null,
                            false,
                            null,
                            null,
                            null,
                            null,
                            p2,
                            384,
                            4088,
                        )
                    }
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            2 -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                // Kind 2 draws the message in primary in muted colour at 13 sp, then a text button
                // that acts on the activity held in secondary.
                val activity = secondary as ControlPanelActivity
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    Texts.text(
                        primary as String, null, (p2.currentValue(Locals.PALETTE) as Palette).mutedText,
                        TextSizes.sp(13), null, null, 0L, null, 0L, 0, false, 0, 0, null, p2, 3072, 0, 131058,
                    )
                    p2.startGroup(-1209020799)
                    // The button handler is rebuilt only when the activity instance changes; the
                    // message text plays no part in it.
                    val invalid = p2.changedInstance(activity)
                    var rememberedValue = p2.rememberedValue()
                    if (invalid || rememberedValue === Slots.EMPTY) {
                        val function0 = ActivityCallback(activity, 14)
                        p2.updateRememberedValue(function0)
                        rememberedValue = function0
                    }
                    val onClick = rememberedValue as Function0Alias
                    p2.endGroup(false)
                    Buttons.textButton(
                        onClick, null, false, null, null, null, ControlPanelContent.actionButton, p2, 805306368, 510,
                    )
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            3 -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                // Kind 3 lists policy groups from primary. An empty list shows a single muted
                // message instead of rows.
                val inputGroups = primary as List<PolicyGroup>
                if ((p3 and 0x11) == 16 && p2.isSkipping()) {
                    p2.skipGroup()
                } else if (inputGroups.isEmpty()) {
                    // The empty and non-empty branches use different group keys, so switching
                    // between them replaces the content instead of reusing slots laid out for the
                    // other branch.
                    p2.startGroup(1596382247)
                    Texts.text(
                        Strings.string(R.string.cp_no_policy_groups, p2), null,
                        (p2.currentValue(Locals.PALETTE) as Palette).mutedText, TextSizes.sp(13), null, null, 0L, null,
                        0L, 0, false, 0, 0, null, p2, 3072, 0, 131058,
                    )
                    p2.endGroup(false)
                } else {
                    p2.startGroup(1596598813)
                    val onSelectPolicy = secondary as Function1Alias
                    for (policyGroup in inputGroups) {
                        val policies = policyGroup.policies
                        // The selected policy is found from the group's selected value and its
                        // policy list. A null result leaves the label as "--".
                        val selectedPolicy = Lists.lookup(policyGroup.selected, policies) as Policy?
                        p2.startGroup(1714074534)
                        val selectedPolicyLabel = if (selectedPolicy == null) {
                            null
                        } else {
                            PolicyRows.policyLabel(selectedPolicy, p2)
                        }
                        p2.endGroup(false)
                        val selectedPolicyLabel2 = selectedPolicyLabel ?: "--"
                        val title = policyGroup.name
                        // A group with no policies is passed isEnabled = false.
                        val isEnabled = policyGroup.policies.isNotEmpty()
                        p2.startGroup(959084255)
                        // Each group's handler is rebuilt when the select callback or the
                        // PolicyGroup instance changes.
                        val invalid = p2.changed(onSelectPolicy) or p2.changedInstance(policyGroup)
                        var rememberedValue = p2.rememberedValue()
                        if (invalid || rememberedValue === Slots.EMPTY) {
                            val function0 = BoundCallback(onSelectPolicy, 7, policyGroup)
                            p2.updateRememberedValue(function0)
                            rememberedValue = function0
                        }
                        val onClick = rememberedValue as Function0Alias
                        p2.endGroup(false)
                        PolicyRows.selectRow(title, selectedPolicyLabel2, isEnabled, onClick, p2, 0)
                    }
                    p2.endGroup(false)
                }
                Unit
            }

            4 -> {
                val p1 = p1 as LazyItemScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                val onSelect = secondary as Function1Alias
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    // Kind 4 draws the "direct" radio row. It is marked selected when the status
                    // in primary has a blank exit node, such as "" or "  ".
                    val title = Strings.string(R.string.cp_tailscale_direct, p2)
                    val direct2 = Strings.string(R.string.cp_tailscale_direct_desc, p2)
                    val group = primary as TailscaleStatus
                    val direct = group.exitNode.isBlank()
                    p2.startGroup(-22188742)
                    val invalid = p2.changed(onSelect)
                    var rememberedValue = p2.rememberedValue()
                    // The handler depends only on onSelect, so it survives changes to the status
                    // in primary.
                    if (invalid || rememberedValue === Slots.EMPTY) {
                        val function0 = IndexedCallback(onSelect, 1)
                        p2.updateRememberedValue(function0)
                        rememberedValue = function0
                    }
                    val onClick = rememberedValue as Function0Alias
                    p2.endGroup(false)
                    PolicyRows.radioRow(title, direct2, direct, onClick, p2, 0)
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            5 -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                val group = primary as TailscaleStatus
                // Kind 5 summarises the status in primary. backendState is read before the skip
                // test but used only when drawing.
                val backendState = group.state
                val skipping = (p3 and 0x11) == 16 && p2.isSkipping()
                if (skipping) {
                    p2.skipGroup()
                } else {
                    val selectedExitNode = group.exitNode
                    // The three known states map to localized strings; any other value is shown
                    // exactly as received.
                    val stateText = when (backendState) {
                        "starting" -> GroupStrings.groupString(p2, 1980274388, R.string.cp_tailscale_state_starting, p2, false)
                        "running" -> GroupStrings.groupString(p2, 1980271891, R.string.cp_tailscale_state_running, p2, false)
                        "failed" -> GroupStrings.groupString(p2, 1980276850, R.string.cp_tailscale_state_failed, p2, false)
                        else -> {
                            // The fallback opens and closes an empty group under its own key, so
                            // each of the four outcomes leaves a group at this point.
                            p2.startGroup(1980279301)
                            p2.endGroup(false)
                            backendState
                        }
                    }
                    val rtt = group.rtt
                    // The round-trip time is only shown when it is positive
                    val rttSuffix = rtt.takeIf { it > 0.0 }?.let {
                        // For a positive rtt such as 12.5, the formatted text is passed to
                        // StringJoins.join with a space separator. Zero, negative or NaN values
                        // leave the suffix empty.
                        StringJoins.join(" ", Strings.format(R.string.cp_tailscale_rtt_fmt, arrayOf<Any?>(it), p2))
                    }.orEmpty()
                    // The summary format is filled with the state text and the status's summary
                    // name and detail, and then combined with the rtt suffix.
                    val statusLabel = f2_2.l(
                        Strings.format(
                            R.string.cp_tailscale_summary_fmt,
                            arrayOf<Any?>(stateText, group.summaryName, group.summaryDetail),
                            p2,
                        ),
                        rttSuffix,
                    )
                    // A blank exit node shows the "no exit" text. Otherwise the node name is
                    // formatted into the exit string inside its own group.
                    val subtitle = if (selectedExitNode.isBlank()) {
                        GroupStrings.groupString(p2, 1259480253, R.string.cp_tailscale_no_exit, p2, false)
                    } else {
                        p2.startGroup(1259555211)
                        val str4 = Strings.format(R.string.cp_tailscale_exit_fmt, arrayOf<Any?>(selectedExitNode), p2)
                        p2.endGroup(false)
                        str4
                    }
                    // The row is enabled only when at least one node offers an exit node, and an
                    // empty node list gives false. Each entry is cast to KLTailscaleNodeSummary,
                    // so an element of any other type throws.
                    val offersExitNode = group.nodes.any { (it as KLTailscaleNodeSummary).getOffersExitNode() }
                    // secondary is the row's click handler. It is passed through as is, not
                    // cached.
                    PolicyRows.selectRow(statusLabel, subtitle, offersExitNode, secondary as Function0Alias, p2, 0)
                }
                Unit
            }

            6 -> {
                // Kind 6 takes no change flags and has no skip test, so the banner is drawn on
                // every call.
                val p1 = p1 as AnimatedVisibilityScope
                val p2 = p2 as UiComposer
                val route = primary as ObservedState
                val navAnimation = secondary as ObservedState
                // route and navAnimation are observed states handed to the banner unchanged.
                Banners.banner(
                    b_2.m(
                        c_2.d(c_2.a, 54.0f),
                        0.0f,
                        10.0f,
                        0.0f,
                        0.0f,
                        13
                    ), route, navAnimation, p2, 438
                )
                Unit
            }

            7 -> {
                val p1 = p1 as AnimatedVisibilityScope
                val p2 = p2 as UiComposer
                val tabState = primary as IntState
                val activity = secondary as MainActivity
                // Column layout node holding the tab selector and the navigation row
                val columnPolicy = ColumnPolicies.columnPolicy(Arrangements.TOP, Alignments.COLUMN_ALIGNMENT, p2, 0)
                val columnKeyHash = RuntimeFunctions.currentKeyHash(p2)
                val columnLocals = p2.localMap()
                val modifier = EmptyModifier.INSTANCE
                val columnModifier = ModifierMaterializer.materialize(modifier, p2)
                val factory = NodeSetters.FACTORY
                p2.startNode()
                // On first insertion a new node is built from the factory. On later passes the
                // existing node is reused, and only the setters below update it.
                if (p2.inserting) {
                    p2.createNode(factory)
                } else {
                    p2.reuseNode()
                }
                val setMeasurePolicy = NodeSetters.SET_MEASURE_POLICY
                RuntimeFunctions.set(setMeasurePolicy, columnPolicy, p2)
                val setLocals = NodeSetters.SET_LOCALS
                RuntimeFunctions.set(setLocals, columnLocals, p2)
                val setKeyHash = NodeSetters.SET_KEY_HASH
                // The key hash is written only when inserting or when the stored value differs
                // from the current one.
                if (p2.inserting || p2.rememberedValue() != columnKeyHash) {
                    KeyHashes.update(columnKeyHash, p2, columnKeyHash, setKeyHash)
                }
                val setModifier = NodeSetters.SET_MODIFIER
                RuntimeFunctions.set(setModifier, columnModifier, p2)
                // The selected tab index comes from the IntState in primary, and the tab handler
                // is built with both that state and the activity.
                val selectedTab = tabState.intValue()
                p2.startGroup(1136068056)
                // The tab handler is rebuilt only when the activity instance changes; the state
                // object is not part of that check.
                val invalid = p2.changedInstance(activity)
                var rememberedValue = p2.rememberedValue()
                val empty = Slots.EMPTY
                if (invalid || rememberedValue === empty) {
                    val function1 = TabSelectCallback(tabState, activity, 1)
                    p2.updateRememberedValue(function1)
                    rememberedValue = function1
                }
                val onTabSelected = rememberedValue as Function1Alias
                p2.endGroup(false)
                MainComponents.tabSelector(selectedTab, onTabSelected, p2, 0)
                Spacers.spacer(c_2.d(modifier, 12.0f), p2)
                val fillWidth: FillElement = c_2.a
                // Row layout node with the two navigation buttons
                val rowPolicy = RowPolicies.rowPolicy(SpacedArrangement(10.0f), Alignments.ROW_ALIGNMENT, p2, 6)
                val rowKeyHash = RuntimeFunctions.currentKeyHash(p2)
                val rowLocals = p2.localMap()
                val rowModifier = ModifierMaterializer.materialize(fillWidth, p2)
                p2.startNode()
                if (p2.inserting) {
                    p2.createNode(factory)
                } else {
                    p2.reuseNode()
                }
                RuntimeFunctions.set(setMeasurePolicy, rowPolicy, p2)
                RuntimeFunctions.set(setLocals, rowLocals, p2)
                if (p2.inserting || p2.rememberedValue() != rowKeyHash) {
                    KeyHashes.update(rowKeyHash, p2, rowKeyHash, setKeyHash)
                }
                RuntimeFunctions.set(setModifier, rowModifier, p2)
                val title = Strings.string(R.string.main_control_panel, p2)
                // Both nav buttons get weight 1.0, so they share the row's free width evenly. The
                // positivity check and the Float.MAX_VALUE clamp below leave 1.0 unchanged.
                val weight = 1.0f
                if (!(1.0f > 0.0)) {
                    Preconditions.fail("invalid weight; must be greater than zero")
                }
                val controlPanelNavBarItem = LayoutWeightElement(
                    if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f,
                    true,
                )
                p2.startGroup(291120792)
                val invalid2 = p2.changedInstance(activity)
                var rememberedValue2 = p2.rememberedValue()
                if (invalid2 || rememberedValue2 === empty) {
                    // Each nav button has its own handler, built with 12 for the control panel and
                    // 13 for the dashboard. Each handler is cached under its own group key and
                    // checked against the activity instance.
                    val function0 = MainActivityCallback(activity, 12)
                    p2.updateRememberedValue(function0)
                    rememberedValue2 = function0
                }
                val openControlPanel = rememberedValue2 as Function0Alias
                p2.endGroup(false)
                MainComponents.navButton(title, controlPanelNavBarItem, openControlPanel, p2, 0)
                val title2 = Strings.string(R.string.main_dashboard, p2)
                if (!(1.0f > 0.0)) {
                    Preconditions.fail("invalid weight; must be greater than zero")
                }
                val dashboardNavBarItem = LayoutWeightElement(
                    if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else weight,
                    true,
                )
                p2.startGroup(291132565)
                val invalid3 = p2.changedInstance(activity)
                var rememberedValue3 = p2.rememberedValue()
                if (invalid3 || rememberedValue3 === empty) {
                    val function02 = MainActivityCallback(activity, 13)
                    p2.updateRememberedValue(function02)
                    rememberedValue3 = function02
                }
                val openDashboard = rememberedValue3 as Function0Alias
                p2.endGroup(false)
                MainComponents.navButton(title2, dashboardNavBarItem, openDashboard, p2, 0)
                // The first endGroup(true) closes the row node and the second closes the column
                // node. They must run inner before outer, or the node tree would be closed out of
                // order.
                p2.endGroup(true)
                p2.endGroup(true)
                Unit
            }

            8 -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                // Kind 8 draws the notification switch. primary is the settings activity and
                // secondary the switch state, which readBoolean turns into the checked flag.
                val activity = primary as NotificationSettingsActivity
                if ((p3 and 0x11) == 16 && p2.isSkipping()) {
                    p2.skipGroup()
                } else {
                    val title = Strings.string(R.string.notifset_allow_notification, p2)
                    val checked = LabelLambda.readBoolean(secondary as MutableState2)
                    p2.startGroup(-898997675)
                    val invalid = p2.changedInstance(activity)
                    var rememberedValue = p2.rememberedValue()
                    if (invalid || rememberedValue === Slots.EMPTY) {
                        // The checked-change handler is cached on the activity instance only.
                        val function1 = SettingsCallback(4, activity)
                        p2.updateRememberedValue(function1)
                        rememberedValue = function1
                    }
                    val onCheckedChange = rememberedValue as Function1Alias
                    p2.endGroup(false)
                    SwitchRows.switchRow(0, 56, onCheckedChange, title, null, p2, checked, false, false)
                }
                Unit
            }

            9 -> {
                val activity = primary as ChuteAutomationEditActivity
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    // Kind 9 takes its options from the activity and draws one row per option. A
                    // row is selected when the trigger state's current value equals that option,
                    // so a null state value leaves every row unselected.
                    val options = ChuteAutomationEditActivity.triggerOptions(activity) as Iterable<TriggerOption>
                    val triggerTypeState = secondary as MutableState2
                    for (option in options) {
                        val title = Strings.string(option.titleRes, p2)
                        val description = Strings.string(option.descriptionRes, p2)
                        val selected = (triggerTypeState.getValue() as TriggerOption?) == option
                        p2.startGroup(-459440784)
                        // Each row's handler is rebuilt when its option or the activity changes;
                        // the handler also holds triggerTypeState.
                        val invalid = p2.changed(option) or p2.changed(activity)
                        var rememberedValue = p2.rememberedValue()
                        if (invalid || rememberedValue === Slots.EMPTY) {
                            val function0 = TriggerCallback(option, activity, triggerTypeState, 5)
                            p2.updateRememberedValue(function0)
                            rememberedValue = function0
                        }
                        val onClick = rememberedValue as Function0Alias
                        p2.endGroup(false)
                        activity.optionRow(title, description, selected, onClick, p2, 0)
                    }
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            10 -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                val onChange = secondary as Function1Alias
                // Kind 10 draws the pooling settings from the config in primary. secondary is the
                // change callback shared by all five controls.
                val pooling = primary as PoolingConfig
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    // The description switches between the enabled and disabled wording, drawn at
                    // 11 sp in the muted colour.
                    Texts.text(
                        if (pooling.enabled) {
                            GroupStrings.groupString(p2, 1258455564, R.string.ef_adv_pool_enabled_desc, p2, false)
                        } else {
                            GroupStrings.groupString(p2, 1258549835, R.string.ef_adv_pool_disabled_desc, p2, false)
                        },
                        null,
                        (p2.currentValue(Locals.PALETTE) as Palette).mutedText,
                        TextSizes.sp(11),
                        null, null, 0L, null, 0L, 0, false, 0, 0, null, p2, 3072, 0, 131058,
                    )
                    val enabledLabel = Strings.string(R.string.ef_adv_pooling_enabled, p2)
                    val checked = pooling.enabled
                    // invalid and rememberedValue are reused for all five cached handlers. Each
                    // handler is built with its own index: 0 for the switch and 1 to 4 for the
                    // fields.
                    var invalid: Boolean
                    var rememberedValue: Any?
                    val empty = Slots.EMPTY
                    p2.startGroup(1426081338)
                    // Every handler is rebuilt when either onChange or the pooling config changes,
                    // so each one always holds the current config.
                    invalid = p2.changed(onChange) or p2.changed(pooling)
                    rememberedValue = p2.rememberedValue()
                    if (invalid || rememberedValue === empty) {
                        val function0 = PoolingCallback(onChange, pooling, 0)
                        p2.updateRememberedValue(function0)
                        rememberedValue = function0
                    }
                    val onCheckedChange = rememberedValue as Function1Alias
                    p2.endGroup(false)
                    SettingRows.switchRow(enabledLabel, checked, false, onCheckedChange, p2, 0, 4)
                    // The four limit fields exist only while pooling is enabled, so turning it off
                    // removes them from the composition. Each handler group has its own key, so
                    // handlers never read one another's slots.
                    if (pooling.enabled) {
                        val maxTotal = Strings.string(R.string.ef_adv_max_total, p2)
                        val valueMaxTotal = pooling.maxTotal
                        p2.startGroup(1426087785)
                        invalid = p2.changed(onChange) or p2.changed(pooling)
                        rememberedValue = p2.rememberedValue()
                        if (invalid || rememberedValue === empty) {
                            val function02 = PoolingCallback(onChange, pooling, 1)
                            p2.updateRememberedValue(function02)
                            rememberedValue = function02
                        }
                        val onMaxTotalChange = rememberedValue as Function1Alias
                        p2.endGroup(false)
                        SettingRows.textFieldRow(maxTotal, valueMaxTotal, false, onMaxTotalChange, p2, 0, 4)
                        val maxPerEndpoint = Strings.string(R.string.ef_adv_max_per_endpoint, p2)
                        val maxPerEndpointValue = pooling.maxPerEndpoint
                        p2.startGroup(1426093775)
                        invalid = p2.changed(onChange) or p2.changed(pooling)
                        rememberedValue = p2.rememberedValue()
                        if (invalid || rememberedValue === empty) {
                            val function03 = PoolingCallback(onChange, pooling, 2)
                            p2.updateRememberedValue(function03)
                            rememberedValue = function03
                        }
                        val onMaxPerEndpointChange = rememberedValue as Function1Alias
                        p2.endGroup(false)
                        SettingRows.textFieldRow(maxPerEndpoint, maxPerEndpointValue, false, onMaxPerEndpointChange, p2, 0, 4)
                        val maxStreams = Strings.string(R.string.ef_adv_max_streams, p2)
                        val maxStreamsValue = pooling.maxStreams
                        p2.startGroup(1426099659)
                        invalid = p2.changed(onChange) or p2.changed(pooling)
                        rememberedValue = p2.rememberedValue()
                        if (invalid || rememberedValue === empty) {
                            val function04 = PoolingCallback(onChange, pooling, 3)
                            p2.updateRememberedValue(function04)
                            rememberedValue = function04
                        }
                        val onMaxStreamsChange = rememberedValue as Function1Alias
                        p2.endGroup(false)
                        SettingRows.textFieldRow(maxStreams, maxStreamsValue, false, onMaxStreamsChange, p2, 0, 4)
                        val idleTimeout = Strings.string(R.string.ef_adv_idle_timeout_s, p2)
                        val idleTimeoutValue = pooling.idleTimeout
                        p2.startGroup(1426105779)
                        invalid = p2.changed(onChange) or p2.changed(pooling)
                        rememberedValue = p2.rememberedValue()
                        if (invalid || rememberedValue === empty) {
                            val function05 = PoolingCallback(onChange, pooling, 4)
                            p2.updateRememberedValue(function05)
                            rememberedValue = function05
                        }
                        val onIdleTimeoutChange = rememberedValue as Function1Alias
                        p2.endGroup(false)
                        SettingRows.textFieldRow(idleTimeout, idleTimeoutValue, false, onIdleTimeoutChange, p2, 0, 4)
                    }
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            11 -> {
                val p1 = p1 as ButtonScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 0x11) == 16 && p2.isSkipping()) {
                    p2.skipGroup()
                } else {
                    val editList = primary as List<*>
                    // Kind 11 shows the action button only when the list in primary has at least
                    // one entry. An empty list leaves the button scope with no content.
                    if (editList.isNotEmpty()) {
                        Buttons.textButton(
                            secondary as Function0Alias, null, false, null, null, null, EditorContent.actionButton, p2,
                            805306368, 510,
                        )
                    }
                }
                Unit
            }

            12 -> {
                val p1 = p1 as LazyItemScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    // Kind 12 shows the title from primary and the size of the list in secondary;
                    // for example, a list of 3 entries passes 3.
                    Headers.sectionHeader(primary as String, (secondary as List<*>).size, p2, 0)
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            13 -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                val stats = secondary as TrafficStats
                val skipping = (p3 and 0x11) == 16 && p2.isSkipping()
                if (skipping) {
                    p2.skipGroup()
                } else {
                    // Kind 13 draws the chart from the points in primary, followed by six rows
                    // from the stats in secondary.
                    val points = primary as List<Float>
                    Charts.trafficChart(points, null, p2, 0)
                    val downLabel = Strings.string(R.string.dash_label_down, p2)
                    val traffic = stats.traffic
                    // Rates are formatted with true and running totals with false. Packet counts
                    // are shown as plain integers.
                    DashboardRows.statRow(downLabel, DashboardRows.formatTraffic(traffic.downRate, true), false, p2, 0, 4)
                    DashboardRows.statRow(
                        Strings.string(R.string.dash_label_up, p2),
                        DashboardRows.formatTraffic(traffic.upRate, true),
                        false, p2, 0, 4,
                    )
                    DashboardRows.statRow(
                        Strings.string(R.string.dash_label_total_down, p2),
                        DashboardRows.formatTraffic(traffic.totalDown, false),
                        false, p2, 0, 4,
                    )
                    DashboardRows.statRow(
                        Strings.string(R.string.dash_label_total_up, p2),
                        DashboardRows.formatTraffic(traffic.totalUp, false),
                        false, p2, 0, 4,
                    )
                    DashboardRows.statRow(
                        Strings.string(R.string.dash_label_rx_packets, p2),
                        stats.rxPackets.toString(),
                        false, p2, 0, 4,
                    )
                    DashboardRows.statRow(
                        Strings.string(R.string.dash_label_tx_packets, p2),
                        stats.txPackets.toString(),
                        false, p2, 0, 4,
                    )
                }
                Unit
            }

            14 -> {
                val p1 = p1 as ButtonScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 0x11) == 16 && p2.isSkipping()) {
                    p2.skipGroup()
                } else {
                    // Kind 14 is the load-more label used by kind 15. The number shown is the list
                    // size minus the visible count, so 200 tunnels with 80 visible shows 120.
                    val remaining = primary as ArrayList<*>
                    Texts.text(
                        Strings.format(
                            R.string.dash_load_more,
                            arrayOf<Any?>(remaining.size - ((secondary as MutableState2).getValue() as Number).toInt()),
                            p2
                        ),
                        null, 0L, TextSizes.sp(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p2, 3072, 0, 131062,
                    )
                }
                Unit
            }

            15 -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                val recentTunnels = primary as ArrayList<TunnelRecord>
                if ((p3 and 0x11) == 16 && p2.isSkipping()) {
                    p2.skipGroup()
                } else {
                    // The visible count is remembered without any keys, so it is created once and
                    // keeps its value across redraws of this block.
                    p2.startGroup(-677854663)
                    var rememberedValue = p2.rememberedValue()
                    val empty = Slots.EMPTY
                    if (rememberedValue === empty) {
                        // Up to 80 tunnels are listed until more are requested
                        rememberedValue = RuntimeFunctions.mutableIntState(80)
                        p2.updateRememberedValue(rememberedValue)
                    }
                    val visibleCount = rememberedValue as MutableState2
                    p2.endGroup(false)
                    if (recentTunnels.isEmpty()) {
                        p2.startGroup(461405107)
                        DashboardRows.emptyText(Strings.string(R.string.dash_empty_recent_tunnels, p2), p2, 0)
                        p2.endGroup(false)
                    } else {
                        p2.startGroup(461503532)
                        p2.startGroup(-677848501)
                        // take returns the whole list when the count exceeds its size, so 30
                        // tunnels with a count of 80 gives all 30.
                        val visibleTunnels = recentTunnels.take((visibleCount.getValue() as Number).toInt())
                        val onOpenRecentTunnel = secondary as Function1Alias
                        for (recentTunnel in visibleTunnels) {
                            // Every row gets the same open callback taken from secondary.
                            DashboardRows.tunnelRow(recentTunnel, onOpenRecentTunnel, p2, 8)
                        }
                        p2.endGroup(false)
                        // With 100 tunnels and a count of 80, 80 rows are drawn and the load-more
                        // button appears. Once the count reaches 100 or more, the button is no
                        // longer drawn.
                        if (recentTunnels.size > (visibleCount.getValue() as Number).toInt()) {
                            p2.startGroup(-677844305)
                            var rememberedValue2 = p2.rememberedValue()
                            if (rememberedValue2 === empty) {
                                // The load-more handler is cached once with no keys, because its
                                // only input, visibleCount, is itself remembered once.
                                val function0 = StateCallback(visibleCount, 29)
                                p2.updateRememberedValue(function0)
                                rememberedValue2 = function0
                            }
                            val loadMore = rememberedValue2 as Function0Alias
                            p2.endGroup(false)
                            Buttons.textButton(
                                loadMore, null, false, null, null, null,
                                ComposableLambdas.remember(921903658, ComposeBlock(recentTunnels, 14, visibleCount), p2),
                                p2, 805306374, 510,
                            )
                        }
                        p2.endGroup(false)
                    }
                }
                Unit
            }

            16 -> {
                val p1 = p1 as ButtonScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 0x11) != 16 || !p2.isSkipping()) {
                    // Kind 16 draws the same label as kind 14 but for any List. With 50 items and
                    // a count of 20, it shows 30.
                    val items = primary as List<*>
                    Texts.text(
                        Strings.format(
                            R.string.dash_load_more,
                            arrayOf<Any?>(items.size - ((secondary as MutableState2).getValue() as Number).toInt()),
                            p2
                        ),
                        null, 0L, TextSizes.sp(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p2, 3072, 0, 131062,
                    )
                } else {
                    p2.skipGroup()
                }
                Unit
            }

            // Connection details are drawn by renderDetails from the raw arguments.
            17 -> renderDetails(p1, p2, p3)
            else -> {
                val p1 = p1 as SectionCardScope
                val p2 = p2 as UiComposer
                val p3 = (p3 as Number).toInt()
                // The fallback branch draws the remote snapshot in primary, with secondary as the
                // handler for the action button.
                val snapshot = primary as RemoteSnapshot
                val skipping = (p3 and 0x11) == 16 && p2.isSkipping()
                if (skipping) {
                    p2.skipGroup()
                } else {
                    val runningLabel = Strings.string(R.string.remote_label_running, p2)
                    val statusMap = snapshot.status
                    val configMap = snapshot.config
                    val trafficMap = snapshot.traffic
                    RemoteRows.row(
                        runningLabel,
                        ((statusMap.get("running") as? Boolean) ?: false).toString(),
                        p2,
                        0,
                    )
                    p2.startGroup(-496604304)
                    // The controller row appears only when the controller is non-blank. It sits
                    // inside its own group so the later rows keep their slots.
                    if (!snapshot.controller().isBlank()) {
                        RemoteRows.row(Strings.string(R.string.remote_label_controller, p2), snapshot.controller(), p2, 0)
                    }
                    p2.endGroup(false)
                    val localizedDetailsStateRow = Strings.string(R.string.remote_label_outbound_mode, p2)
                    // A blank outbound mode, or any of the later values, shows "--" instead of
                    // empty text.
                    val outboundMode = snapshot.outboundMode()
                    RemoteRows.row(
                        localizedDetailsStateRow,
                        if (outboundMode.isBlank()) "--" else outboundMode,
                        p2,
                        0,
                    )
                    val localizedDetailsStateRow2 = Strings.string(R.string.remote_label_selected_policy, p2)
                    // The selected policy is read by key from the config map and turned into text;
                    // a missing or blank value shows "--".
                    val selectedPolicy = configMap.get("select_policy_factory")?.toString().orEmpty()
                    RemoteRows.row(
                        localizedDetailsStateRow2,
                        if (selectedPolicy.isBlank()) "--" else selectedPolicy,
                        p2,
                        0,
                    )
                    val localizedDetailsStateRow3 = Strings.string(R.string.remote_label_traffic_rx, p2)
                    // Traffic totals accept any Number and are truncated to Long, so 1536.7 shows
                    // "1536". A missing or non-numeric value shows "--".
                    val rxTotal = (trafficMap.get("rx_total") as? Number)?.toLong()?.toString().orEmpty()
                    RemoteRows.row(
                        localizedDetailsStateRow3,
                        if (rxTotal.isBlank()) "--" else rxTotal,
                        p2,
                        0,
                    )
                    val localizedDetailsStateRow4 = Strings.string(R.string.remote_label_traffic_tx, p2)
                    val txTotal = (trafficMap.get("tx_total") as? Number)?.toLong()?.toString().orEmpty()
                    val txValue = if (txTotal.isBlank()) "--" else txTotal
                    RemoteRows.row(
                        localizedDetailsStateRow4,
                        txValue,
                        p2,
                        0,
                    )
                    // The remote action button runs the handler from secondary and uses fixed
                    // label content.
                    Buttons.textButton(
                        secondary as Function0Alias, null, false, null, null, null, RemoteContent.actionButton, p2,
                        805306368, 510,
                    )
                }
                Unit
            }
        }
}
