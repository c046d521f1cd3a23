package app.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calreza.chute.onboarding.OnboardingWizardActivity
import screens.showActivateStep
import screens.showDnsStep
import screens.showImportComplete
import screens.showImportStep
import screens.showSubscriptionStep
import screens.showVerifyStep
import screens.showWebsitesStep
import screens.showWelcome

/**
 * Renders the content of the current onboarding wizard page.
 */
internal class WizardPageContent(
    private val activity: OnboardingWizardActivity,
    private val state: WizardUiState,
) {
    /**
     * The invoke operator lets callers use an instance like a composable function call.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, step: WizardPage) {
        // The box fills the whole page, so every step is laid out in the same full-size area.
        Box(Modifier.fillMaxSize()) {
            when (step.step) {
                // Values remembered with activity alone are reused across recompositions and
                // rebuilt only when the activity instance changes.
                OnboardingStep.WELCOME -> showWelcome(
                    remember(activity) { SettingKey(activity, 7) },
                    remember(activity) { SettingKey(activity, 9) },
                    remember(activity) { SettingKey(activity, 10) },
                    remember(activity) { SettingKey(activity, 11) }
                )

                OnboardingStep.SUBSCRIPTION -> showSubscriptionStep(
                    remember(activity) { WizardCallbackLambda(activity, 1) }
                )

                OnboardingStep.IMPORT -> showImportStep(
                    state.context,
                    remember(activity) { WizardCallbackLambda(activity, 2) }
                )

                OnboardingStep.VERIFY -> run {
                    // The result is read once, so this step renders a single value for the whole
                    // composition.
                    val result = state.verifyResult
                    // Lambdas keyed on both activity and state are rebuilt whenever a new state
                    // instance arrives.
                    showVerifyStep(
                        state.context,
                        result,
                        remember(activity) { SettingKey(activity, 12) },
                        remember(activity, state) { WizardStateLambda(activity, state, 3) }
                    )
                }

                OnboardingStep.WEBSITES -> run {
                    showWebsitesStep(
                        state.context,
                        remember(activity, state) { WizardStateLambda(activity, state, 0) }
                    )
                }

                OnboardingStep.DNS -> run {
                    showDnsStep(
                        state.context,
                        remember(activity, state) { WizardStateLambda(activity, state, 1) }
                    )
                }

                OnboardingStep.IMPORT_COMPLETE -> run {
                    val document = state.savedDocument
                    showImportComplete(
                        document,
                        state.savedWarnings,
                        state.savedUnsupportedFields,
                        remember(activity, state) { WizardStateLambda(activity, state, 2) }
                    )
                }

                // This step receives the whole state rather than only its context.
                OnboardingStep.ACTIVATE -> showActivateStep(
                    state,
                    remember(activity) { SettingKey(activity, 8) }
                )
            }
        }
    }
}
