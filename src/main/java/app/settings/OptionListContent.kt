/*
 * Draws a filterable option picker into a composer by hand. An outer column holds a text field
 * bound to query when the list is long, then a scrolling column of limited height with one
 * clickable row per matching option, or a muted message when nothing matches. Every node goes
 * through the same steps: start the node, create it on first insert or reuse it, then push the
 * layout policy, locals, key hash and modifier. Remembered values, namely the query setter and
 * each row's ClickAction, are cached in composer slots and compared against SlotMarkers.EMPTY. For
 * that reason, group starts and ends must stay balanced and in the same order on every pass.
 */
package app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.ClickAction
import com.calreza.chute.R
import helpers.KeyHashUpdate
import layout.Arrangements
import layout.ColumnPolicies
import layout.SpacedBy
import material.Palette
import material.TextFields
import material.Texts
import material.ThemeLocals
import node.NodeSetters
import runtime.ComposeOps
import runtime.SlotMarkers
import runtime.UiComposer
import runtime.ValueState
import shapes.Corners
import text.Weights
import ui.Alignments
import ui.ModifierTools
import uikit.Clipping
import uikit.Scrolling
import app.util2.StringResources
import uikit.TextUnits

/**
 * OnSelect maps an option to extra text that is used both for matching and as the row's second
 * line. Group is the prefix that marks an option as selected.
 */
class OptionListContent(
    val items: List<String>,
    val query: ValueState,
    val onSelect: Function1<String, Any?>?,
    val group: String,
    val onClick: Function0<Any?>,
    val onItemAction: Function1<String, Any?>,
    val selection: ValueState,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composerArg: Any?, flags: Any?): Any? {
        val composer = composerArg as UiComposer
        val changed = (flags as Number).toInt()
        val alignment = Alignments.horizontal
        // Recomposes unless the low two bits of flags equal 2 and the composer allows skipping; in
        // that case skipToGroupEnd keeps the previous output.
        if ((changed and 3) != 2 || !composer.isSkipping()) {
            // outer column holding the search field and the option list
            val outerPolicy = ColumnPolicies.create(SpacedBy(4.dp), alignment, composer, 6)
            val outerHash = ComposeOps.keyHash(composer)
            val outerLocals = composer.localMap()
            val base = Modifier
            val outerModifier = ModifierTools.resolve(base, composer)
            val outerFactory = NodeSetters.factory
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(outerFactory)
            } else {
                composer.useNode()
            }
            ComposeOps.update(NodeSetters.setPolicy, outerPolicy, composer)
            ComposeOps.update(NodeSetters.setLocals, outerLocals, composer)
            val outerKeySetter = NodeSetters.setKeyHash
            // The key hash is written only on first insert or when the remembered hash differs, so
            // an unchanged node skips that update.
            if (composer.inserting || composer.rememberedValue() != outerHash) {
                KeyHashUpdate.apply(outerHash, composer, outerHash, outerKeySetter)
            }
            ComposeOps.update(NodeSetters.setModifier, outerModifier, composer)
            // This group is opened even when the field is hidden, so the slot layout stays the
            // same whether items has more than five entries or not.
            composer.startGroup(-529505290)
            val empty = SlotMarkers.EMPTY
            // the search field only shows up for longer lists
            if (items.size > 5) {
                val current = query.value as String
                val fieldModifier = base.fillMaxWidth(1.0f)
                composer.startGroup(-529500292)
                // Created only when the slot is still empty; on later passes the cached
                // StateSetter is reused, so the field keeps the same change callback.
                var setter = composer.rememberedValue()
                if (setter === empty) {
                    setter = StateSetter(query, 11)
                    composer.updateRememberedValue(setter)
                }
                val onQueryChange = setter as Function1<String, Any?>
                composer.end(false)
                // The field shows the current query text and reports edits through the cached
                // setter.
                TextFields.outlined(
                    current, onQueryChange, fieldModifier, false, null, SettingsSlots.queryFieldContent, null, null,
                    null, false, null, null, null, true, 0, 0, null, null, composer, 1573296, 12582912, 8257464,
                )
            }
            // Closes the field group opened above, whether or not the field was drawn.
            composer.end(false)

            // Filtering applies whenever query is not blank, even when the list is short and the
            // field is hidden.
            val matches = ArrayList<String>()
            for (option in items) {
                // An option is kept if the query is blank, if the option contains the query, or if
                // its onSelect text contains it, all ignoring case. For example, query eu keeps
                // Frankfurt when onSelect returns EU Central. A null onSelect or a null result
                // counts as an empty string, so then only the option itself is tested.
                if (!(query.value as String).isBlank() && !option.contains(query.value as String, ignoreCase = true)) {
                    val label = (onSelect?.invoke(option) as String?) ?: ""
                    if (!label.contains(query.value as String, ignoreCase = true)) {
                        continue
                    }
                }
                matches.add(option)
            }

            // scrollable column with the matching options
            val listModifier = Scrolling.vertical(
                base.fillMaxWidth(1.0f).heightIn(max = 380.dp),
                Scrolling.rememberState(composer),
                true,
            )
            // The list column uses 2 dp spacing, against 4 dp for the outer one, inside a modifier
            // that caps its height at 380 dp and scrolls vertically.
            val listPolicy = ColumnPolicies.create(SpacedBy(2.dp), alignment, composer, 6)
            val listHash = ComposeOps.keyHash(composer)
            val listLocals = composer.localMap()
            val listResolved = ModifierTools.resolve(listModifier, composer)
            val listFactory = NodeSetters.factory
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(listFactory)
            } else {
                composer.useNode()
            }
            ComposeOps.update(NodeSetters.setPolicy, listPolicy, composer)
            ComposeOps.update(NodeSetters.setLocals, listLocals, composer)
            val listKeySetter = NodeSetters.setKeyHash
            if (composer.inserting || composer.rememberedValue() != listHash) {
                KeyHashUpdate.apply(listHash, composer, listHash, listKeySetter)
            }
            ComposeOps.update(NodeSetters.setModifier, listResolved, composer)
            composer.startGroup(-1321326164)
            for (option in matches) {
                // A row is marked selected when the option starts with group, ignoring case; with
                // group Tokyo, both Tokyo and tokyo 2 are marked.
                val selected = option.startsWith(group, ignoreCase = true)
                val rowBase = base.fillMaxWidth(1.0f)
                val spacing = 8.dp
                val clipped = Clipping.clip(rowBase, Corners.rounded(spacing))
                composer.startGroup(9767199)
                val click = onClick
                val clickChanged = composer.changed(click)
                val itemAction = onItemAction
                // The click lambda is rebuilt only when onClick, onItemAction or the option
                // changes. Selection is passed to it but is not part of this check.
                val dirty = clickChanged or composer.changed(itemAction) or composer.changed(option)
                var action = composer.rememberedValue()
                if (dirty || action === empty) {
                    action = ClickAction(click, itemAction, option, selection, 11)
                    composer.updateRememberedValue(action)
                }
                val onOptionClick = action as () -> Unit
                composer.end(false)
                // Clipping comes before clickable, so the click indication stays inside the
                // rounded corners. Padding comes after it, so the padded area is part of the touch
                // target.
                val rowModifier = clipped.clickable(onClick = onOptionClick).padding(spacing, spacing)
                val rowPolicy = ColumnPolicies.create(Arrangements.standard, alignment, composer, 0)
                val rowHash = ComposeOps.keyHash(composer)
                val rowLocals = composer.localMap()
                val rowResolved = ModifierTools.resolve(rowModifier, composer)
                val rowFactory = NodeSetters.factory
                composer.startNode()
                if (composer.inserting) {
                    composer.createNode(rowFactory)
                } else {
                    composer.useNode()
                }
                ComposeOps.update(NodeSetters.setPolicy, rowPolicy, composer)
                ComposeOps.update(NodeSetters.setLocals, rowLocals, composer)
                val rowKeySetter = NodeSetters.setKeyHash
                if (composer.inserting || composer.rememberedValue() != rowHash) {
                    KeyHashUpdate.apply(rowHash, composer, rowHash, rowKeySetter)
                }
                ComposeOps.update(NodeSetters.setModifier, rowResolved, composer)
                // Selected rows get a trailing check mark and heavy weight; the others show the
                // plain option at regular weight.
                val text = if (selected) option + " \u2713" else option
                val weight = if (selected) Weights.HEAVY else Weights.REGULAR
                Texts.text(
                    text, null, 0L, TextUnits.sp(14), weight, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                    3072, 0, 131030,
                )
                // OnSelect is called again here for the second line, and a blank result is treated
                // as no detail.
                var detail = onSelect?.invoke(option) as String?
                if (detail != null && detail.isBlank()) {
                    detail = null
                }
                // This group is opened for every row, whether or not detail text is drawn, so each
                // row keeps the same slot shape.
                composer.startGroup(2022396757)
                if (detail != null) {
                    val detailSize = TextUnits.sp(11)
                    Texts.text(
                        detail, null, (composer.consume(ThemeLocals.palette) as Palette).mutedText, detailSize, null,
                        null, 0L, null, 0L, 2, false, 2, 0, null, composer, 3072, 3120, 120818,
                    )
                }
                composer.end(false)
                // Closes the row node. In this file end(true) pairs with startNode and end(false)
                // pairs with startGroup.
                composer.end(true)
            }
            composer.end(false)
            composer.startGroup(-1321283524)
            // Shown only when no option matched; the current query is inserted into the formatted
            // message.
            if (matches.isEmpty()) {
                val text = StringResources.format(R.string.el_no_options_match, arrayOf<Any?>(query.value as String), composer)
                val textSize = TextUnits.sp(12)
                Texts.text(
                    text, null, (composer.consume(ThemeLocals.palette) as Palette).mutedText, textSize, null, null, 0L,
                    null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058,
                )
            }
            composer.end(false)
            // These two calls close the list node and then the outer column node, in reverse order
            // of opening.
            composer.end(true)
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
