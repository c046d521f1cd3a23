/*
 * Implements many small composable bodies for the settings dialogs and screens in one class, with
 * the integer kind choosing which body runs. Each instance pairs one kind with one shared
 * MutableState. Most kinds read the two invoke arguments as a Composer and a change-flags number.
 * They skip when the composer allows it, and otherwise emit a text button or a text-field layout
 * whose callback object wraps that same state. One kind instead reads a pointer change and a
 * packed offset and writes straight into the state.
 */
package app.settings

import app.util2.Dimens
import app.util2.StringResources
import com.calreza.chute.R
import forms.TextInputActions
import geometry.Offset
import input.PointerInputChange
import keys.KeyHashes
import layout.ColumnPolicies
import layout.VerticalArrangement
import material.ButtonKt
import material.ColorScheme
import material.ColorSchemes
import material.SettingsText
import material.TextFieldKt
import node.NodeSetters
import panels.PanelActions
import panels.PanelDialogTexts
import panels.PanelTexts
import runtime.Composer
import runtime.MutableState
import runtime.NodeUpdates
import runtime.Slots
import screens.DialogActions
import screens.GeoIpFieldTexts
import screens.InputFieldTexts
import screens.ListButtonTexts
import screens.MenuButtonTexts
import screens.RetentionFieldTexts
import screens.ScreenActions
import screens.ScreenButtonTexts
import screens.TextChangeActions
import ui.Alignment
import ui.Modifier
import ui.ModifierMaterializer
import widgets.WidgetTexts

/**
 * Shared body of the settings screens' composable lambdas; [kind] selects which one runs.
 */
@Suppress("UNCHECKED_CAST")
class SettingsScreenLambda(
    @JvmField val value: MutableState<Any?>,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * Each branch casts the untyped arguments to the types it expects, so a pair that doesn't
     * match the chosen kind throws ClassCastException. For example, kind 2 needs a
     * PointerInputChange and an Offset, while kind 0 needs a Composer and a Number.
     */
    override fun invoke(first: Any?, second: Any?) {
        // This bare Modifier is only materialized by the column layouts of kinds 13 and 28.
        val modifier = Modifier
        // The Empty marker tells a remembered slot that was never written apart from a cached
        // callback, so a callback is built only on the first pass or when the state changed.
        val empty = Slots.Empty
        // Kinds 0 to 28 have their own branches. Any other kind, negative values included (for
        // example 29 or -1), falls to the else branch, which shows a close button backed by
        // DialogActions(value, 8).
        when (kind) {
            0 -> {
                val composer = first as Composer
                // Only the low two bits of the second argument are tested. A value of 2 (binary
                // 10), together with a composer reporting skipping, skips the whole body. A value
                // of 3 or 0 composes it again.
                if (((second as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The replace group wraps only the remembered callback. Its matching
                    // end(false) must run before the button is emitted, so the slot read and write
                    // stay inside the group.
                    composer.startReplaceGroup(-972650031)
                    var lambda = composer.rememberedValue()
                    // The callback is cached once and reused on later compositions without
                    // consulting changed(value), unlike kind 1.
                    if (lambda === empty) {
                        lambda = StateActions(value, 2)
                        composer.updateRememberedValue(lambda)
                    }
                    val onClick = lambda as () -> Unit
                    composer.end(false)
                    ButtonKt.textButton(
                        onClick = onClick,
                        modifier = null,
                        enabled = false,
                        shape = null,
                        colors = null,
                        border = null,
                        content = DialogTexts.dismissText,
                        composer = composer,
                        changed = 0x30000006,
                        changed1 = 0x000001FE,
                    )
                }
            }
            1 -> {
                val composer = first as Composer
                if (((second as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.startReplaceGroup(1668861827)
                    // Here the cached StateActions is rebuilt whenever the composer reports that
                    // the state object differs from the last composition, as well as when the slot
                    // is still empty.
                    val stateChanged = composer.changed(value)
                    var lambda = composer.rememberedValue()
                    if (stateChanged || lambda === empty) {
                        lambda = StateActions(value, 4)
                        composer.updateRememberedValue(lambda)
                    }
                    val onClick = lambda as () -> Unit
                    composer.end(false)
                    ButtonKt.textButton(
                        onClick = onClick,
                        modifier = null,
                        enabled = false,
                        shape = null,
                        colors = null,
                        border = null,
                        content = ConfirmTexts.confirmText,
                        composer = composer,
                        changed = 805306368,
                        changed1 = 0x000001FE,
                    )
                }
            }
            2 -> {
                // Drag handler: adds the vertical drag amount to the stored float.
                val change = first as PointerInputChange
                // The Offset is carried as one Long. Only its low 32 bits are masked off and
                // reinterpreted as a Float bit pattern.
                val dragAmount = (second as Offset).packedValue
                // The change is consumed before the state is updated, so other pointer handlers
                // see this event as already used.
                change.consume()
                // The state must hold a Number here, otherwise the cast fails. For example, a
                // stored 10.0 and a low half encoding 5.0 give a new value of 15.0, written back
                // as a Float.
                val current = (value.value as Number).toFloat()
                value.value = Float.fromBits((dragAmount and 0xffffffffL).toInt()) + current
            }
            // For every delegating kind a new action object is constructed as an argument on each
            // invoke, even when the helper then skips. Each call passes its own group key, action
            // and label text.
            3 -> textButton(first, second, -1049084859, StateActions(value, 11), ResetTexts.resetText)
            4 -> textButton(first, second, -86403468, StateActions(value, 16), OptionTexts.closeText)
            5 -> textButton(first, second, 123404246, StateActions(value, 18), OptionTexts.cancelText)
            6 -> textButton(first, second, 123344410, StateActions(value, 19), OptionTexts.okText)
            7 -> textButton(first, second, 123380118, StateActions(value, 20), OptionTexts.doneText)
            8 -> textButton(first, second, 1667307478, StateActions(value, 22), SaveTexts.saveText)
            9 -> textButton(first, second, -1774945346, PanelActions(value, 1), PanelTexts.closeText)
            10 -> textButton(first, second, -1792730427, PanelActions(value, 2), PanelTexts.cancelText)
            11 -> textButton(first, second, -1263656678, PanelActions(value, 9), PanelDialogTexts.dismissText)
            12 -> textButton(first, second, 1719882967, PanelActions(value, 12), WidgetTexts.dismissText)
            13 -> {
                val composer = first as Composer
                if (((second as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The column uses VerticalArrangement(8) and start alignment. The policy, key
                    // hash, local map and modifier are gathered before the node is opened, because
                    // the setters below apply them to that node.
                    val measurePolicy = ColumnPolicies.create(VerticalArrangement(8), Alignment.Start, composer, 6)
                    val keyHash = NodeUpdates.compositeKeyHash(composer)
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = ModifierMaterializer.materialize(modifier, composer)
                    val factory = NodeSetters.Constructor
                    // A reusable node group is opened. On first insertion a new node is created
                    // from the constructor, and otherwise the existing node is reused, so the
                    // setters always have a current node to update.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    NodeUpdates.set(NodeSetters.SetMeasurePolicy, measurePolicy, composer)
                    NodeUpdates.set(NodeSetters.SetCompositionLocals, localMap, composer)
                    val setKeyHash = NodeSetters.SetKeyHash
                    // The key hash is written only on insertion or when the remembered value
                    // differs from the current composite hash, which avoids rewriting it on every
                    // recomposition.
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        KeyHashes.update(keyHash, composer, keyHash, setKeyHash)
                    }
                    NodeUpdates.set(NodeSetters.SetModifier, materialized, composer)
                    // The children are emitted in order inside the column: the retention message,
                    // then the editable field, then the allowed-range text.
                    SettingsText.text(
                        StringResources.stringResource(R.string.set_session_retention_message, composer), null, 0L, 0L,
                        null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                    )
                    // The shared state must hold a String for this kind, and the field shows that
                    // string directly.
                    val text = value.value as String
                    composer.startReplaceGroup(-513140369)
                    val stateChanged = composer.changed(value)
                    var lambda = composer.rememberedValue()
                    if (stateChanged || lambda === empty) {
                        // The text-change callback is rebuilt when the state object changes or
                        // when the slot is still empty, so edits always reach the current state.
                        lambda = TextInputActions(value, 13)
                        composer.updateRememberedValue(lambda)
                    }
                    val onValueChange = lambda as (String) -> Unit
                    composer.end(false)
                    TextFieldKt.textField(
                        text, onValueChange, null, false, null, RetentionFieldTexts.label, null, null, null, false,
                        null, null, null, true, 0, 0, null, null, composer, 1572864, 12582912, 8257468,
                    )
                    SettingsText.text(
                        StringResources.stringResource(R.string.set_session_retention_range, composer), null, 0L, 0L,
                        null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                    )
                    // end(true) closes the node group opened by startReusableNode. Dropping it
                    // would leave the column unclosed and unbalance the composer's groups.
                    composer.end(true)
                }
            }
            14 -> {
                val composer = first as Composer
                if (((second as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // This kind shows a single field with no surrounding layout node, so only the
                    // replace group needs closing.
                    val text = value.value as String
                    composer.startReplaceGroup(2030465380)
                    val stateChanged = composer.changed(value)
                    var lambda = composer.rememberedValue()
                    if (stateChanged || lambda === empty) {
                        lambda = TextInputActions(value, 14)
                        composer.updateRememberedValue(lambda)
                    }
                    val onValueChange = lambda as (String) -> Unit
                    composer.end(false)
                    TextFieldKt.textField(
                        text, onValueChange, null, false, null, InputFieldTexts.primaryLabel, null, null, null, false,
                        null, null, null, true, 0, 0, null, null, composer, 1572864, 12582912, 8257468,
                    )
                }
            }
            15 -> {
                val composer = first as Composer
                if (((second as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val text = value.value as String
                    composer.startReplaceGroup(-927657495)
                    var lambda = composer.rememberedValue()
                    if (lambda === empty) {
                        // Unlike kind 14, the callback is cached once without checking
                        // changed(value).
                        lambda = TextInputActions(value, 15)
                        composer.updateRememberedValue(lambda)
                    }
                    val onValueChange = lambda as (String) -> Unit
                    composer.end(false)
                    TextFieldKt.textField(
                        text, onValueChange, null, false, null, InputFieldTexts.secondaryLabel, null, null, null, false,
                        null, null, null, true, 0, 0, null, null, composer, 1572912, 12582912, 8257468,
                    )
                }
            }
            16 -> textButton(first, second, 1370551898, ScreenActions(value, 6), ScreenButtonTexts.closeText)
            17 -> textButton(first, second, 1370586584, ScreenActions(value, 7), ScreenButtonTexts.cancelText)
            18 -> textButton(first, second, 1370619734, ScreenActions(value, 8), ScreenButtonTexts.okText)
            19 -> textButton(first, second, 686777204, ScreenActions(value, 9), ScreenButtonTexts.doneText)
            20 -> textButton(first, second, 686798102, ScreenActions(value, 10), ScreenButtonTexts.applyText)
            21 -> textButton(first, second, 686818807, ScreenActions(value, 11), ScreenButtonTexts.backText)
            22 -> textButton(first, second, 686897715, ScreenActions(value, 12), ScreenButtonTexts.resetText)
            23 -> textButton(first, second, 1370476828, ScreenActions(value, 13), ScreenButtonTexts.saveText)
            24 -> textButton(first, second, 1370521334, ScreenActions(value, 14), ScreenButtonTexts.clearText)
            25 -> textButton(first, second, 1980471843, ScreenActions(value, 18), MenuButtonTexts.closeText)
            26 -> textButton(first, second, 1980398592, ScreenActions(value, 19), MenuButtonTexts.cancelText)
            27 -> textButton(first, second, 1980434854, ScreenActions(value, 20), MenuButtonTexts.okText)
            28 -> {
                val composer = first as Composer
                if (((second as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Same column setup and node handling as kind 13, holding the custom URL field
                    // followed by a hint.
                    val measurePolicy = ColumnPolicies.create(VerticalArrangement(8), Alignment.Start, composer, 6)
                    val keyHash = NodeUpdates.compositeKeyHash(composer)
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = ModifierMaterializer.materialize(modifier, composer)
                    val factory = NodeSetters.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    NodeUpdates.set(NodeSetters.SetMeasurePolicy, measurePolicy, composer)
                    NodeUpdates.set(NodeSetters.SetCompositionLocals, localMap, composer)
                    val setKeyHash = NodeSetters.SetKeyHash
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        KeyHashes.update(keyHash, composer, keyHash, setKeyHash)
                    }
                    NodeUpdates.set(NodeSetters.SetModifier, materialized, composer)
                    val text = value.value as String
                    composer.startReplaceGroup(-600381130)
                    val stateChanged = composer.changed(value)
                    var lambda = composer.rememberedValue()
                    if (stateChanged || lambda === empty) {
                        // The field's callback here is a TextChangeActions rather than
                        // TextInputActions, and it is rebuilt under the same changed-or-empty
                        // rule.
                        lambda = TextChangeActions(value, 25)
                        composer.updateRememberedValue(lambda)
                    }
                    val onValueChange = lambda as (String) -> Unit
                    composer.end(false)
                    TextFieldKt.textField(
                        text, onValueChange, null, false, null, GeoIpFieldTexts.urlLabel, null, null, null, false,
                        null, null, null, true, 0, 0, null, null, composer, 1572864, 12582912, 8257468,
                    )
                    // The hint takes its color from the subtleText entry of the ColorScheme read
                    // through ColorSchemes.Local, at Dimens.sp(12), so it follows whichever scheme
                    // the surrounding composition provides.
                    SettingsText.text(
                        StringResources.stringResource(R.string.geoip_custom_url_hint, composer), null,
                        (composer.consume(ColorSchemes.Local) as ColorScheme).subtleText, Dimens.sp(12), null, null,
                        0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058,
                    )
                    // Closes the column node opened above, matching startReusableNode just as in
                    // kind 13.
                    composer.end(true)
                }
            }
            else -> textButton(first, second, 1992155496, DialogActions(value, 8), ListButtonTexts.closeText)
        }
    }
}
