/*
 * Composes the editor's action area as a column node with two buttons, whose click handlers are
 * ResetRuleAction instances that differ only in their final argument, 0 or 1. Each handler is
 * remembered in its own replace group. It is rebuilt only when enabled, the selected destination
 * state, the activity, the scroll state or the name, value or source states change; keyState and
 * pendingState are passed to the action but are not checked. The node must be started, configured
 * and ended in this order for the composer's slot table to stay aligned.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import app.editor.EditorDestination
import com.calreza.chute.ConfigurationStructuredEditorActivity
import kotlin.jvm.functions.Function2

internal class EditorContentLambda2(
  private val activity: ConfigurationStructuredEditorActivity,
  private val scrollState: e1.t_2,
  private val selectedState: MutableState<EditorDestination>,
  private val nameState: MutableState<String>,
  private val valueState: MutableState<String>,
  private val sourceState: MutableState<String>,
  private val keyState: MutableState<String>,
  private val pendingState: MutableState<String>,
  private val enabled: Boolean
) : Function2<Composer, Int, Unit> {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(composer: Composer, flags: Int) {
    // Skips when the caller reports no changed inputs and the composer allows skipping, leaving
    // the previous output in place.
    if ((flags and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    // Column node holding the two action buttons.
    val boxScope = columnMeasurePolicy(Arrangement.Top, Alignment.CenterHorizontally, composer, 0)
    val localProvider = ComposerUtils.currentCompositeKeyHash(composer)
    val density = composer.currentCompositionLocalMap
    val composedModifier = composer.materialize(Modifier)
    val applyNode = ComposeUiNode.Constructor

    composer.startReusableNode()
    // A fresh node is created on first composition; later passes reuse the existing one.
    if (composer.inserting) composer.createNode(applyNode) else composer.useNode()

    ComposerUtils.setNodeProperty(ComposeUiNode.SetMeasurePolicy, boxScope, composer)
    ComposerUtils.setNodeProperty(ComposeUiNode.SetResolvedCompositionLocals, density, composer)

    val layoutDirection = ComposeUiNode.SetCompositeKeyHash
    // The composite key hash is rewritten only on insertion or when it differs from the remembered
    // value.
    if (composer.inserting || composer.rememberedValue() != localProvider) {
      HashUtils.updateCompositeKeyHash(localProvider, composer, localProvider, layoutDirection)
    }

    ComposerUtils.setNodeProperty(ComposeUiNode.SetModifier, composedModifier, composer)
    composer.startReplaceGroup(686139346)

    // Uses non-short-circuit or, so every changed call runs and records its slot, keeping slot
    // positions the same across recompositions.
    val dependencyFlags = composer.changed(enabled) or
      composer.changed(selectedState) or
      composer.changedInstance(activity) or
      composer.changed(scrollState) or
      composer.changed(nameState) or
      composer.changed(valueState) or
      composer.changed(sourceState)

    val existingAction = composer.rememberedValue()
    // Composer.Empty marks a slot that was never written, so the first pass always builds the
    // action.
    val actionValue = if (!dependencyFlags && existingAction !== Composer.Empty) {
      existingAction
    } else {
      ResetRuleAction(
        keyState,
        enabled,
        activity,
        scrollState,
        selectedState,
        nameState,
        valueState,
        sourceState,
        pendingState,
        0
      ).also { composer.updateRememberedValue(it) }
    }

    val clickHandler = actionValue as Function0<Unit>
    composer.endReplaceGroup()
    r0.s3_2.i(clickHandler, null, false, null, null, null, ActionConstants.primaryActionLabel, composer, 805306368, 510)

    composer.startReplaceGroup(686144698)
    val secondDependencyFlags = composer.changed(enabled) or
      composer.changed(selectedState) or
      composer.changedInstance(activity) or
      composer.changed(scrollState) or
      composer.changed(nameState) or
      composer.changed(valueState) or
      composer.changed(sourceState)

    val secondExistingAction = composer.rememberedValue()
    val secondClickHandler = if (!secondDependencyFlags && secondExistingAction !== Composer.Empty) {
      secondExistingAction as Function0<Unit>
    } else {
      ResetRuleAction(
        keyState,
        enabled,
        activity,
        scrollState,
        selectedState,
        nameState,
        valueState,
        sourceState,
        pendingState,
        1
      ).also { composer.updateRememberedValue(it) }
    }

    composer.endReplaceGroup()
    // The second button uses the same dependency check, but its action gets 1 as the last argument
    // and a different label.
    r0.s3_2.i(secondClickHandler, null, false, null, null, null, ActionConstants.secondaryActionLabel, composer, 805306368, 510)
    // Closes the column node opened by startReusableNode.
    composer.endNode()
  }
}
