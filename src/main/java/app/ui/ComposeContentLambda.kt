/*
 * Renders one of four Compose content blocks, chosen by kind, from four untyped slots that each
 * block casts to the types it expects. Kind 0 lays out an editor section in either a full-size Box
 * or a scrolling Column. Kinds 1 and 2 draw one or two buttons whose click actions are remembered
 * objects built from the slots. Any other kind draws a single button that wraps a two-argument
 * function. The slots must hold the types the matching branch casts to, or composition throws
 * ClassCastException.
 */
package app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.components.ButtonComponents
import app.proxy.editor.EditorMode
import app.proxy.editor.RuleComposables
import app.proxy.editor.ProxyDefaults
import app.composition.ComposableLambda
import com.calreza.chute.ConfigurationStructuredEditorActivity
import androidx.compose.runtime.Composer

/**
 * The four slots have no fixed meaning; each branch of invoke gives them one. A caller must place
 * the values in the order that the branch for its kind reads them.
 */
class ComposeContentLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    // Selects which content block this lambda renders.
    val kind: Int,
) : @Composable () -> Unit {

    /**
     * The Compose compiler passes the composer and changed flags and skips the body when nothing
     * changed; comp is that composer, handed on to the calls that take it.
     */
    @Composable
    override fun invoke() {
        // This is read once, so every branch passes the same composer to the lower-level calls
        // that take it explicitly.
        val comp = currentComposer
        when (kind) {
            0 -> {
                val section = first as EditorMode
                val editorMode = fourth as Int
                val composableContent = third as ComposableLambda
                val specialTabs = EditorMode.nonScrollingModes
                // Sections in EditorMode.nonScrollingModes go into a plain Box with no outer
                // scroll, so their content handles its own layout. All other sections go into the
                // scrolling Column below.
                val isRuleEditorTab = section in specialTabs

                if (isRuleEditorTab) {
                    Box(modifier = Modifier.Companion.fillMaxSize()) {
                        // Both layouts call the same content lambda with the section and the
                        // editor mode from fourth, so only the wrapper differs between the two
                        // paths.
                        composableContent.invoke(section, editorMode, comp, 384)
                    }
                } else {
                    // Each section keeps its own scroll position.
                    val scrollStates = second as MutableMap<Any?, Any?>
                    // getOrPut creates a ScrollState at offset 0 the first time a section is shown
                    // and reuses it afterwards, so switching away and back restores the offset.
                    // Nothing here removes entries, so they last as long as the map passed in
                    // second.
                    val scrollState = scrollStates.getOrPut(section) { ScrollState(0) } as ScrollState
                    // padding comes after verticalScroll, so the 12 dp bottom gap lies inside the
                    // scrolled content and only appears once the user scrolls to the end.
                    Column(
                        modifier = Modifier.Companion
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .padding(bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        composableContent.invoke(section, editorMode, comp, 384)
                    }
                }
            }
            1 -> {
                val activity = third as ConfigurationStructuredEditorActivity
                val stateA = first as MutableState<Any?>
                val stateB = second as MutableState<Any?>
                val stateC = fourth as MutableState<Any?>
                // The action is remembered with stateA, stateB and activity as keys, so a new
                // DispatchingAction with selector 2 is built only when one of them changes. stateC
                // is captured but is not a key, so passing a different stateC object alone keeps
                // the old action.
                ButtonComponents.button(
                    onClick = remember(stateA, stateB, activity) {
                        DispatchingAction(activity, stateC, stateA, stateB, 2)
                    },
                    modifier = null,
                    enabled = false,
                    variant = null,
                    size = null,
                    leadingIcon = null,
                    content = ActionConstants.entry17,
                    composer = comp,
                    changed = 805306368,
                    pendingNodes = 510,
                )
            }
            2 -> {
                val stateA = first as MutableState<Any?>
                val stateB = second as MutableState<Any?>
                val stateC = third as MutableState<Any?>
                val stateD = fourth as MutableState<Any?>
                // The Column stacks two buttons that share stateA and stateB and differ in their
                // third state and their selector.
                Column {
                    ButtonComponents.button(
                        onClick = remember {
                            // remember has no keys here, so the first DialogStateAction is kept
                            // for as long as this call stays in the composition, even if different
                            // state objects are passed in later.
                            DialogStateAction(stateA, stateB, stateC, 1)
                        },
                        modifier = null,
                        enabled = false,
                        variant = null,
                        size = null,
                        leadingIcon = null,
                        content = RuleComposables.RuleSlot3,
                        composer = comp,
                        changed = 805306374,
                        pendingNodes = 510,
                    )
                    ButtonComponents.button(
                        onClick = remember {
                            // This mirrors the first button but uses stateD and selector 2,
                            // matching the RuleSlot4 content instead of RuleSlot3.
                            DialogStateAction(stateA, stateB, stateD, 2)
                        },
                        modifier = null,
                        enabled = false,
                        variant = null,
                        size = null,
                        leadingIcon = null,
                        content = RuleComposables.RuleSlot4,
                        composer = comp,
                        changed = 805306374,
                        pendingNodes = 510,
                    )
                }
            }
            else -> {
                val extraArg = third as String
                val arg = second as String
                val onClickFn = first as Function2<Any?, Any?, Unit>
                val inputState = fourth as MutableState<Any?>
                ButtonComponents.button(
                    onClick = remember(onClickFn, arg, extraArg) {
                        // Keyed on onClickFn, arg and extraArg. inputState is not a key, so only a
                        // change in one of the first three rebuilds the action.
                        DispatchingAction(onClickFn, arg, extraArg, inputState, 12)
                    },
                    modifier = null,
                    enabled = false,
                    variant = null,
                    size = null,
                    leadingIcon = null,
                    content = ProxyDefaults.proxyDefaultFour,
                    composer = comp,
                    changed = 805306368,
                    pendingNodes = 510,
                )
            }
        }
    }
}
