/*
 * Supplies composable content for two spots, chosen by kind. Kind 0 hands a modifier and both
 * state holders to renderTrafficSummary. Any other kind emits a layout node with a centered box
 * measure policy and fills it with one child. Node setup runs in a fixed order: start a reusable
 * node, create or reuse it, apply the measure policy, composition locals, key hash and modifier,
 * emit the child, then close with end(true). The child is a circular progress indicator while
 * isChecked is true, and otherwise a switch image whose drawable follows isEnabled.
 */
package app.ui

import com.calreza.chute.R
import components.renderTrafficSummary
import graphics.Colors
import graphics.colorFromInt
import graphics.colorFromLong
import imaging.DrawableImage
import layout.boxMeasurePolicy
import material.CircularProgress
import node.UiNodeSetters
import painters.loadPainter
import resources.getStringRes
import runtime.Composer
import runtime.MutableState
import runtime.applyNodeUpdate
import runtime.currentKeyHash
import uicore.Alignments
import uicore.BaseModifier
import uicore.materializeModifier
import util.updateCompositeKeyHash

/**
 * Both state holders are read while the content runs, so each composition reflects their current
 * values.
 */
class SwitchToggleContent(
    private val isChecked: MutableState<Boolean>,
    private val isEnabled: MutableState<Boolean>,
    private val kind: Int
) : Function3<Any, Composer, Int, Unit> {
    override operator fun invoke(scope: Any, composer: Composer, flags: Int) {
        when (kind) {
            0/* traffic summary */ -> {
                val modifier = androidx.compose.foundation.layout.b_2.m(
                    androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 54f),
                    0f, 10f, 0f, 0f, 13
                )
                renderTrafficSummary(modifier, isChecked, isEnabled, composer, 6)
            }

            else/* switch button */ -> {
                // Nothing changed since the last composition: keep the previous content
                if ((flags and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val modifier = androidx.compose.foundation.layout.b_2.i(androidx.compose.foundation.layout.c_2.b, 8f)
                    val measurePolicy = boxMeasurePolicy(Alignments.center, false)
                    // The key hash, locals map and materialized modifier are captured before the
                    // node starts, because they are applied right after the node is created or
                    // reused.
                    val keyHash = currentKeyHash(composer)
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = materializeModifier(modifier, composer)
                    val factory = UiNodeSetters.constructor
                    composer.startReusableNode()
                    // On first insertion a new node is built from the factory; on later passes the
                    // existing node is reused, and only the setters below update it.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    applyNodeUpdate(UiNodeSetters.setMeasurePolicy, measurePolicy, composer)
                    applyNodeUpdate(UiNodeSetters.setLocalMap, localMap, composer)
                    val setKeyHash = UiNodeSetters.setCompositeKeyHash
                    // The key hash is written only for a new node or when the remembered value
                    // differs, so an unchanged hash skips the setter.
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        updateCompositeKeyHash(keyHash, composer, keyHash, setKeyHash)
                    }
                    applyNodeUpdate(UiNodeSetters.setModifier, materialized, composer)
                    if (isChecked.value) {
                        composer.startReplaceGroup(-1846865884)
                        // The indicator's color follows isEnabled and falls back to
                        // Colors.inactive when disabled.
                        CircularProgress(
                            androidx.compose.foundation.layout.c_2.n(BaseModifier, 44f),
                            if (isEnabled.value) colorFromLong(4279399896L) else Colors.inactive,
                            4f,
                            colorFromInt(855638016),
                            1,
                            composer,
                            3462,
                            0
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1846513848)
                        val icon: Int
                        if (isEnabled.value) {
                            // The two icon branches open groups with different keys, so flipping
                            // isEnabled replaces the group; the single end call after loadPainter
                            // closes whichever one was opened.
                            composer.startReplaceGroup(910268267)
                            icon = R.drawable.switch_on
                        } else {
                            composer.startReplaceGroup(910269804)
                            icon = R.drawable.switch_off
                        }
                        val painter = loadPainter(icon, 0, composer)
                        composer.end(false)
                        val description = R.string.main_switch_image.getStringRes(composer)
                        val size = 40f
                        DrawableImage(
                            painter,
                            description,
                            androidx.compose.foundation.layout.c_2.n(androidx.compose.foundation.layout.c_2.d(BaseModifier, size), size),
                            null,
                            null,
                            0f,
                            composer,
                            384,
                            120
                        )
                        // Closes the outer replace group of the not-checked branch.
                        composer.end(false)
                    }
                    // Closes the node started by startReusableNode after its child has been
                    // emitted.
                    composer.end(true)
                }
            }
        }
    }
}
