/*
 * Supplies the content of an AnimatedContent whose target state is a tab index. Which secondary
 * constructor built the object sets one of two modes. Both modes emit one column layout node,
 * arranged from the top and aligned to the start edge, and compose the selected tab's panel inside
 * it. Mode 0 switches among an overview, TCP and UDP connection lists, a host section and a log
 * panel. Mode 1 shows either a titled tunnels section or a log panel. Callbacks handed to panels
 * are kept in composer slots, so recompositions reuse them.
 */
package app.tunnel

import app.util2.DashboardUi
import app.util2.StringResources
import app.util2.TitledSection
import c1.ComposableLambdas
import ci.AnimatedContentCallback
import ci.Thunk
import com.calreza.chute.R
import app.settings.MultiModeCallback
import app.settings.SectionLambda
import app.settings.StateUpdater
import app.state.ListAdapter2
import e2.NodeSetters
import g1.Alignments
import g1.ModifierCompanion
import g1.ModifierMaterializer
import q.HashCombiner
import s.ContentScope
import u0.ComposeContext
import u0.ComposeUtils
import u0.SlotMarkers
import u0.StateValue
import app.ui6.Arrangements
import app.ui6.ColumnPolicies

/**
 * Fields are untyped so one class serves both modes. invoke casts them back by mode, so each field
 * must hold the type that the matching secondary constructor gives it.
 */
class TabContentLambda private constructor(
    val mode: Int,
    val items: Any,
    val onClear: Function1<*, *>,
    val state: StateValue,
    val payload: Any,
    val details: Any,
    val callback: Any,
) : AnimatedContentCallback {

    /**
     * Builds mode 1: items are the log entries, details the tunnel list and callback the selection
     * state, while payload goes to SectionLambda.
     */
    constructor(
        items: List<*>,
        onClear: Function1<*, *>,
        state: StateValue,
        payload: List<*>,
        details: List<*>,
        callback: StateValue,
    ) : this(1, items, onClear, state, payload, details, callback)

    /**
     * Builds mode 0: items are the tokens, payload the overview adapter, details the host
     * section's thunk and callback the log selection handler.
     */
    constructor(
        items: SpacingTokens,
        payload: ListAdapter2,
        details: Thunk,
        onClear: Function1<*, *>,
        callback: Function1<*, *>,
        state: StateValue,
    ) : this(0, items, onClear, state, payload, details, callback)

    override fun invoke(`$this$AnimatedContent`: Any?, targetState: Any?, `$composer`: Any?, `$changed`: Any?): Any? {
        when (mode) {
            0 -> {
                `$this$AnimatedContent` as ContentScope
                val tab = (targetState as Number).toInt()
                val composer = `$composer` as ComposeContext
                (`$changed` as Number).toInt()
                val modifier = androidx.compose.foundation.layout.d.c(ModifierCompanion, 1.0f)
                val tokens = items as SpacingTokens
                val adapter = payload as ListAdapter2
                val onDetails = details as Thunk
                val onLogSelect = callback as Function1<*, *>
                val columnPolicy = ColumnPolicies.measurePolicy(Arrangements.top, Alignments.start, composer, 0)
                val keyHash = ComposeUtils.currentKeyHash(composer)
                val localMap = composer.currentLocalMap()
                val materialized = ModifierMaterializer.materialize(modifier, composer)
                val factory = NodeSetters.factory
                // Opens the layout node, creating it only on first insertion and reusing it
                // otherwise. The closing end(true) must balance this call.
                composer.startNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                ComposeUtils.applyUpdate(NodeSetters.setMeasurePolicy, columnPolicy, composer)
                ComposeUtils.applyUpdate(NodeSetters.setLocalMap, localMap, composer)
                val setKeyHash = NodeSetters.setKeyHash
                // The key hash is written only on insertion or when the remembered value differs
                // from it. Otherwise the update is skipped.
                if (composer.inserting || composer.rememberedValue() != keyHash) {
                    HashCombiner.applyKeyHash(keyHash, composer, keyHash, setKeyHash)
                }
                ComposeUtils.applyUpdate(NodeSetters.setModifier, materialized, composer)
                // Each tab has its own group key, so a tab switch replaces the group rather than
                // reusing another panel's slots. Every startGroup is closed by end(false) before
                // the node ends.
                if (tab == 0) {
                    composer.startGroup(235516538)
                    DashboardUi.OviewSecs(tokens, adapter, composer, 48)
                    composer.end(false)
                } else if (tab == 1) {
                    composer.startGroup(235519155)
                    composer.startGroup(235520146)
                    // The callback is created only when the slot is empty and is then reused. Tab
                    // 1 passes 25 to StateUpdater and tab 3 passes 26, with the same state.
                    var onSelect = composer.rememberedValue()
                    if (onSelect == SlotMarkers.empty) {
                        onSelect = StateUpdater(state, 25)
                        composer.updateRememberedValue(onSelect)
                    }
                    composer.end(false)
                    DashboardUi.tcpConnectionList(tokens, onSelect as Function1<*, *>, composer, 48)
                    composer.end(false)
                } else if (tab == 2) {
                    composer.startGroup(235522537)
                    DashboardUi.hostSection(tokens, onDetails, onClear, composer, 0)
                    composer.end(false)
                } else if (tab == 3) {
                    composer.startGroup(235525615)
                    composer.startGroup(235526482)
                    var onSelect = composer.rememberedValue()
                    if (onSelect == SlotMarkers.empty) {
                        onSelect = StateUpdater(state, 26)
                        composer.updateRememberedValue(onSelect)
                    }
                    composer.end(false)
                    DashboardUi.udpConnectionList(tokens, onSelect as Function1<*, *>, composer, 48)
                    composer.end(false)
                } else {
                    composer.startGroup(235529102)
                    LogPanels.logPanel(tokens.logs as List<*>, null, null, 0, onLogSelect, composer, 0, 14)
                    composer.end(false)
                }
                composer.end(true)
                return Unit
            }
            else -> {
                `$this$AnimatedContent` as ContentScope
                val tab = (targetState as Number).toInt()
                val composer = `$composer` as ComposeContext
                (`$changed` as Number).toInt()
                val modifier = androidx.compose.foundation.layout.d.c(ModifierCompanion, 1.0f)
                val logs = items as List<*>
                val tunnels = details as List<*>
                val selection = callback as StateValue
                val columnPolicy = ColumnPolicies.measurePolicy(Arrangements.top, Alignments.start, composer, 0)
                val keyHash = ComposeUtils.currentKeyHash(composer)
                val localMap = composer.currentLocalMap()
                val materialized = ModifierMaterializer.materialize(modifier, composer)
                val factory = NodeSetters.factory
                composer.startNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                ComposeUtils.applyUpdate(NodeSetters.setMeasurePolicy, columnPolicy, composer)
                ComposeUtils.applyUpdate(NodeSetters.setLocalMap, localMap, composer)
                val setKeyHash = NodeSetters.setKeyHash
                if (composer.inserting || composer.rememberedValue() != keyHash) {
                    HashCombiner.applyKeyHash(keyHash, composer, keyHash, setKeyHash)
                }
                ComposeUtils.applyUpdate(NodeSetters.setModifier, materialized, composer)
                // Index 0 shows the tunnels section, and any other index shows the log panel.
                if (tab == 0) {
                    composer.startGroup(-1660763789)
                    // The section body is a remembered composable lambda under a fixed key,
                    // wrapping state, payload, tunnels and selection.
                    TitledSection.show(
                        StringResources.get(R.string.sess_tab_tunnels, composer),
                        ComposableLambdas.remember(1455018630, SectionLambda(state, payload as List<*>, tunnels, selection), composer),
                        composer,
                        48,
                    )
                    composer.end(false)
                } else {
                    composer.startGroup(-1659279571)
                    val title = StringResources.get(R.string.sess_tab_log, composer)
                    val emptyText = StringResources.get(R.string.sess_empty_logs, composer)
                    composer.startGroup(500676726)
                    val clear = onClear
                    // Unlike the mode 0 callbacks, this one is rebuilt when onClear changes, so a
                    // new clear handler reaches the panel.
                    val changed = composer.changed(clear)
                    var onSelect = composer.rememberedValue()
                    if (changed || onSelect == SlotMarkers.empty) {
                        onSelect = MultiModeCallback(clear, 4)
                        composer.updateRememberedValue(onSelect)
                    }
                    composer.end(false)
                    LogPanels.logPanel(logs, title, emptyText, 200, onSelect as Function1<*, *>, composer, 3072, 0)
                    composer.end(false)
                }
                composer.end(true)
                return Unit
            }
        }
    }
}
