package app.ui5

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.settings.EditorFormState
import app.settings.FormComponents
import app.settings.ScreenContent
import app.callbacks.d0_2
import c1.f_2
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleCallback
import com.CalreZa.KLNEKit.Network.MixedTaskSupplier

/**
 * Content of one page in the selection screen's animated transition. The form callbacks are remembered
 * per presented page and per whether that page is the current target, and the scroll and form states are
 * cached per screen.
 */
@Composable
private fun AnimatedContentScope.ConfigurationTransitionContent(
    presented: PageTransitionState,
    targetState: PageTransitionState,
    scrollStates: MutableMap<Any?, d0_2>,
    saveableStates: MutableMap<Any?, EditorFormState>,
    contentCallback: MutableState<Any?>,
    actionCallback: MutableState<Any?>,
    contentProps: Map<Any?, Any?>,
    contentFactory: f_2,
) {
    val screen = presented.destination.screen
    val editIndex = presented.destination.editIndex
    // True only for the page being animated to; the outgoing page gets false.
    val isDisplayed = presented == targetState
    CompositionLocalProvider(
        FormComponents.LocalFieldColors provides remember(presented, isDisplayed) {
            KLRuleCallback(2, contentCallback, isDisplayed)
        },
        FormComponents.LocalActionCallback provides remember(presented, isDisplayed) {
            MixedTaskSupplier(4, screen, actionCallback, isDisplayed)
        },
        FormComponents.LocalScrollState provides scrollStates.getOrPut(screen) { d0_2(0, 0) },
        FormComponents.LocalFieldState provides saveableStates.getOrPut(screen) { EditorFormState() },
    ) {
        ScreenContent(
            screen = screen,
            contentProps = contentProps,
            contentFactory = contentFactory,
            editIndex = editIndex,
        )
    }
}
