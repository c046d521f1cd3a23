package app.onboarding

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.calreza.chute.onboarding.OnboardingWizardActivity
import app.ui3.ad_2

/**
 * kind 0 imports scanned text, 1 opens a URL, and any other value stores a policy line and starts
 * verification.
 */
class WizardCallbackLambda(val activity: OnboardingWizardActivity, val kind: Int) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val scanned = p1 as dd.a_2
                val text = (scanned.a.b as ad_2).c
                // A null scanned text is imported as an empty string.
                activity.importText(text ?: "")
            }
            1 -> {
                val url = p1 as String
                activity.openUrl(url)
            }
            else -> {
                val line = p1 as String
                val context = (activity.uiState.getValue() as WizardUiState).context
                context.policyLine = line
                // Parse failures are swallowed. The raw line stays stored, and fields set before
                // the failure keep their new values.
                runCatching {
                    val klPolicy = KLPolicy(line)
                    context.policyType = klPolicy.typeString()
                    context.host = klPolicy.getHost()
                    // Non-positive ports are stored as 0
                    context.port = klPolicy.getPort().takeIf { it > 0 } ?: 0
                }
                // Verification starts even when the line did not parse.
                activity.goToStep(RedirectOutcome.VERIFY, context.source)
                activity.startVerify()
            }
        }
    }
}
