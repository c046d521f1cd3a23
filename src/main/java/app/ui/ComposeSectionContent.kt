/*
 * Renders two pieces of the control panel's Compose UI behind one three-argument function object.
 * caseId 0 draws the global proxy row and caseId 1 emits a full-width column layout node around a
 * captured composable. Each invocation gets the Composer as the second argument and the changed
 * bits as the third, and first decides whether the body may be skipped. Case 0 reads the
 * activity's policy list and current policy name to build the row's title, help text and enabled
 * state. It also remembers a click callback that calls chooseGlobalProxy. flag adds a footer in
 * case 0 and removes the column spacing in case 1.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R

import app.chute.core.PolicyOption
import app.res.ResourceStrings
import app.shared.GroupedStrings
import app.ui3.ProxyComponents

// Three-argument composable content bodies merged into one class; caseId selects the body.
class ComposeSectionContent private constructor(
    @JvmField val caseId: Int,
    @JvmField val flag: Boolean,
    @JvmField val capture: Any?,
) : (Any?, Any?, Any?) -> Unit {
    /**
     * The activity becomes capture and is read on every invocation, so the row follows its current
     * state values.
     */
    constructor(activity: ControlPanelActivity, flag: Boolean) : this(0, flag, activity)
    /**
     * Selects the column body; content is invoked inside the column's layout node.
     */
    constructor(flag: Boolean, content: ComposableLambda) : this(1, flag, content)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (caseId) {
            0 -> {
                val composer = p2 as Composer
                val bits = (p3 as Number).toInt()
                val activity = capture as ControlPanelActivity
                // The body runs unless bits has 0x10 set with 0x01 clear and the composer can
                // skip. For example, bits 0x12 masks to 0x10, which equals 16, so the body is
                // skipped while skipping is true; bits 0x11 masks to 0x11, so the body always
                // runs.
                if ((bits and 0x11) != 16 || !composer.skipping) {
                    val proxy = activity.policyOptions
                    // The selected option is the first entry whose selected is true; with none, or
                    // an empty list, it stays null.
                    val selected = (proxy.value as Iterable<*>).firstOrNull { (it as PolicyOption).selected } as PolicyOption?
                    composer.startReplaceGroup(-1208772305)
                    // The replace group brackets the conditional describeItem call so the composer
                    // can tell the selected and unselected passes apart.
                    val choice = if (selected != null) ProxyComponents.describeItem(selected, composer) else null
                    composer.endReplaceGroup()
                    // The title falls back to currentPolicyName, and then to "--" when that name
                    // is blank or whitespace only.
                    val detail = if (choice != null) {
                        choice
                    } else {
                        val preferred = activity.currentPolicyName.value as CharSequence
                        if (preferred.isBlank()) "--" else preferred as String
                    }
                    val groupKey: Int
                    val helpRes: Int
                    // An empty policy list picks the other help string and a different group key,
                    // so each help text is loaded under its own key.
                    if ((proxy.value as List<*>).isEmpty()) {
                        groupKey = -1208766040
                        helpRes = R.string.cp_no_selectable_policies
                    } else {
                        groupKey = -1208764253
                        helpRes = R.string.cp_tap_choose_global
                    }
                    val help = GroupedStrings.load(composer, groupKey, helpRes, composer, false)
                    // The row is enabled exactly when there is at least one policy, which matches
                    // the choice of help text above.
                    val enabled = (proxy.value as Collection<*>).isNotEmpty()
                    composer.startReplaceGroup(-1208758691)
                    val activityChanged = composer.changedInstance(activity)
                    var onAction = composer.rememberedValue()
                    // The callback is rebuilt only on first composition or when a different
                    // activity instance arrives. Otherwise the remembered lambda is reused, so
                    // switchRow gets the same onAction across recompositions.
                    if (activityChanged || onAction === Composer.Empty) {
                        onAction = { activity.chooseGlobalProxy() }
                        composer.updateRememberedValue(onAction)
                    }
                    composer.endReplaceGroup()
                    ProxyComponents.switchRow(
                        title = detail,
                        detail = help,
                        enabled = enabled,
                        onAction = onAction as () -> Unit,
                        composer = composer,
                        changed = 0,
                    )

                    // With flag set, a 12sp footer in the scheme's onSurfaceVariant color is
                    // placed 4dp below the row.
                    if (flag) {
                        val text = ResourceStrings.stringResource(R.string.cp_proxy_choice_footer, composer)
                        val color = (composer.consume(LocalColorScheme) as ColorScheme).onSurfaceVariant
                        val fontSize = 12.sp
                        Text(
                            text,
                            Modifier.padding(top = 4.dp),
                            color,
                            fontSize,
                            null, null, 0L, null, 0L, 0, false, 0, 0, null,
                            composer, 3120, 0, 131056,
                        )
                    }
                } else {
                    // When skipped, the composer jumps past this group and keeps what the previous
                    // composition emitted.
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                val composer = p2 as Composer
                val bits = (p3 as Number).toInt()
                // This uses the same skip rule as case 0: it skips only when bits masks to 16 and
                // the composer is skipping.
                if ((bits and 0x11) != 16 || !composer.skipping) {
                    // Full-width column; children are spaced 8dp apart unless flag is set.
                    val spacing = if (flag) 0 else 8
                    val content = capture as ComposableLambda
                    val measurePolicy = columnMeasurePolicy(Arrangement.spacedBy(spacing.dp), Alignment.Start, composer, 0)
                    val keyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val modifier = materializeModifier(composer, Modifier.fillMaxWidth())
                    val factory = ComposeUiNode.Constructor
                    // A new node is created on first insertion and the existing one is reused
                    // afterwards; endNode below closes this node and must stay paired with it.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only when inserting or when the remembered hash
                    // differs, so unchanged recompositions leave the node's hash alone.
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        composer.updateRememberedValue(keyHash)
                        composer.apply(keyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(modifier, ComposeUiNode.SetModifier)
                    // Children run in ColumnScope only after the node's measure policy, locals and
                    // modifier are set; 6 is passed as their changed bits.
                    content.invoke(ColumnScopeInstance, composer, 6)
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
