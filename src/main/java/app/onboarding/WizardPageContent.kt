/*
 * Draws the onboarding wizard screen for the current step inside a full-size box. Each screen
 * receives callbacks into the activity: mostly goToStep to move forward, or actions such as
 * scanning, picking a file, verifying, finishing or connecting. Callbacks are wrapped in remember
 * keyed on the activity, so recomposition reuses the same instances until the activity changes.
 */
package app.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calreza.chute.onboarding.OnboardingWizardActivity
import app.ui3.showActivateStep
import app.ui3.showDnsStep
import app.ui3.showImportComplete
import app.ui3.showImportStep
import app.ui3.showSubscriptionStep
import app.ui3.showVerifyStep
import app.ui3.showWebsitesStep
import app.ui3.showWelcome

/**
 * Renders the content of the current onboarding wizard page.
 */
internal class WizardPageContent(
    private val activity: OnboardingWizardActivity,
    private val state: WizardUiState,
) {
    /**
     * Lets an instance be called like a composable; only step.step decides which screen is drawn.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, step: WizardPage) {
        Box(Modifier.fillMaxSize()) {
            when (step.step) {
                // Welcome offers four routes: the subscription step, the QR scanner, the file
                // picker and the import step.
                WizardStep.WELCOME -> showWelcome(
                    remember(activity) { { activity.goToStep(WizardStep.SUBSCRIPTION) } },
                    remember(activity) { activity::openScanner },
                    remember(activity) { activity::pickFile },
                    remember(activity) { { activity.goToStep(WizardStep.IMPORT) } }
                )

                // The subscription and import screens each get a WizardCallbackLambda built with a
                // different integer, so one class serves both.
                WizardStep.SUBSCRIPTION -> showSubscriptionStep(
                    remember(activity) { WizardCallbackLambda(activity, 1) }
                )

                WizardStep.IMPORT -> showImportStep(
                    state.context,
                    remember(activity) { WizardCallbackLambda(activity, 2) }
                )

                // Verify shows the current verifyResult from state and can either start a
                // verification or move on to websites.
                WizardStep.VERIFY -> run {
                    val result = state.verifyResult
                    showVerifyStep(
                        state.context,
                        result,
                        remember(activity) { activity::startVerify },
                        remember(activity) { { activity.goToStep(WizardStep.WEBSITES) } }
                    )
                }

                // Websites and DNS only advance, to DNS and to activate respectively.
                WizardStep.WEBSITES -> run {
                    showWebsitesStep(
                        state.context,
                        remember(activity) { { activity.goToStep(WizardStep.DNS) } }
                    )
                }

                WizardStep.DNS -> run {
                    showDnsStep(
                        state.context,
                        remember(activity) { { activity.goToStep(WizardStep.ACTIVATE) } }
                    )
                }

                // This screen's only action ends onboarding instead of moving to another step.
                WizardStep.IMPORT_COMPLETE -> run {
                    val document = state.savedDocument
                    showImportComplete(
                        document,
                        state.savedWarnings,
                        state.savedUnsupportedFields,
                        remember(activity) { activity::finishOnboarding }
                    )
                }

                // Activate gets the whole state and connects through createAndConnect.
                WizardStep.ACTIVATE -> showActivateStep(
                    state,
                    remember(activity) { activity::createAndConnect }
                )
            }
        }
    }
}
