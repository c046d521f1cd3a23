/*
 * Supplies two composable bodies from one Function2 that takes a Composer and a changed-flags
 * value. Variant 0 emits a row node holding two buttons. Any other variant emits an app bar whose
 * action and list slots wrap the same callback, items and onDismiss. The constructor used fixes
 * the variant, and the two overloads differ only in whether callback or items comes first. Each
 * branch first checks the low two bits of changed together with the composer's skipping flag, and
 * returns Unit.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import app.composition.ComposeSupportKt
import app.config.errors.ErrorReportComposables

class ComposeContentFunction : Function2<Any?, Any?, Any> {
    /**
     * Set to 0 by the constructor that takes items first and to 1 by the one that takes callback
     * first; invoke treats every value other than 0 as the app bar.
     */
    val variant: Int
    val callback: Function0<Any>
    val items: List<Any?>
    val onDismiss: Function0<Any>

    constructor(callback: Function0<Any>, items: List<Any?>, onDismiss: Function0<Any>) {
        this.variant = 1
        this.callback = callback
        this.items = items
        this.onDismiss = onDismiss
    }

    constructor(items: List<Any?>, callback: Function0<Any>, onDismiss: Function0<Any>) {
        this.variant = 0
        this.items = items
        this.callback = callback
        this.onDismiss = onDismiss
    }

    override fun invoke(composerInput: Any?, changed: Any?): Any {
        val modifier = Modifier
        when (variant) {
            0 -> {
                val composer: Composer = composerInput as Composer
                // A low two-bit value of 2 while the composer is skipping lets the whole group be
                // skipped. For example, changed = 6 gives 6 and 3 = 2 and may skip, while changed
                // = 5 gives 1 and always recomposes.
                if ((3 and (changed as Number).toInt()) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Emits a row layout node holding the two buttons.
                    val rowMeasurePolicy =
                        LayoutPolicies.rowMeasurePolicy(
                            Arrangement.Start,
                            Alignment.CenterVertically,
                            composer,
                            0
                        )
                    val currentCompositeKeyHash: Int = ComposerUtils.currentCompositeKeyHash(composer)
                    val currentCompositionLocalMap = composer.currentCompositionLocalMap
                    val materializedModifier = ModifierSupport.materialize(modifier, composer)
                    val factory = ComposeUiNode.Constructor
                    // The values gathered above are written into this node by the setters that
                    // follow. startReusableNode must be paired with the endNode after the buttons.
                    composer.startReusableNode()
                    // A new node is created only while inserting; on recomposition the existing
                    // node is reused and only its properties are set again.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    ComposerUtils.set(
                        ComposeUiNode.SetMeasurePolicy,
                        rowMeasurePolicy,
                        composer
                    )
                    ComposerUtils.set(
                        ComposeUiNode.SetResolvedCompositionLocals,
                        currentCompositionLocalMap,
                        composer
                    )
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The hash is remembered in the slot table, so it is pushed to the node only
                    // on first insertion or when it differs from the stored value.
                    if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                        composer.updateRememberedValue(currentCompositeKeyHash)
                        composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
                    }
                    ComposerUtils.set(
                        ComposeUiNode.SetModifier,
                        materializedModifier,
                        composer
                    )
                    // The first button gets hasItems as its third argument, which is true only
                    // when items holds at least one element, even a null one. The dismiss button
                    // below always gets false there.
                    val hasItems: Boolean = items.isNotEmpty()
                    ButtonComponents.button(
                        callback,
                        null,
                        hasItems,
                        null,
                        null,
                        null,
                        ComposableLambdas.lambda18,
                        composer,
                        805306368,
                        506
                    )
                    ButtonComponents.button(
                        onDismiss,
                        null,
                        false,
                        null,
                        null,
                        null,
                        ComposableLambdas.lambda19,
                        composer,
                        805306368,
                        510
                    )
                    composer.endNode()
                }
                return kotlin.Unit
            }

            else -> {
                val composer: Composer = composerInput as Composer
                if (((changed as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val barModifier = ModifierSupport.withElement(modifier, LayoutModifierElement(3, 3))
                    val insets = DefaultInsets()
                    // Bar colors come from topBarColor of the color scheme consumed from
                    // ThemeLocals, so reading it ties this body to that composition local.
                    val colors =
                        BarDefaults.colors(
                            composer.consume(ThemeLocals.colorScheme).topBarColor,
                            composer
                        )
                    // The two composableLambda slots wrap ComposeActionContent with callback and
                    // ComposeListContent with items and onDismiss, each under its own fixed key.
                    AppBars.appBar(
                        ErrorReportComposables.titleContent,
                        barModifier,
                        ComposeSupportKt.composableLambda(
                            -1739470748,
                            ComposeActionContent(22, callback),
                            composer
                        ),
                        ComposeSupportKt.composableLambda(
                            -519619187,
                            ComposeListContent(items, 11, onDismiss),
                            composer
                        ),
                        0.0f,
                        insets,
                        colors,
                        composer,
                        3462,
                        144
                    )
                }
                return kotlin.Unit
            }
        }
    }
}
