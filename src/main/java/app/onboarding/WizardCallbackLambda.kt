/*
 * Dispatches one callback result on the fixed kind: 0 imports the text of a scan result, 1 opens a
 * URL, and any other kind stores a server policy line in the draft context, then moves to the
 * verify step and starts verification. p1 must have the type that its kind casts it to.
 */
package app.onboarding

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.calreza.chute.onboarding.OnboardingWizardActivity
import com.journeyapps.barcodescanner.ScanIntentResult

class WizardCallbackLambda(val activity: OnboardingWizardActivity, val kind: Int) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val scanned = p1 as ScanIntentResult
                val text = scanned.contents
                // A null scanned text (a cancelled scan) imports nothing.
                if (text != null) activity.importText(text)
            }
            1 -> {
                val url = p1 as String
                activity.openUrl(url)
            }
            else -> {
                val line = p1 as String
                val context = activity.wizardState.value.context
                context.serverPolicyLine = line
                // If KLPolicy parsing throws, the assignments stop there, but the raw line stays
                // stored and verification still runs.
                runCatching {
                    val klPolicy = KLPolicy(line)
                    context.type = klPolicy.typeString()
                    context.host = klPolicy.host
                    // Non-positive ports are stored as 0
                    context.port = klPolicy.port.takeIf { it > 0 } ?: 0
                }
                activity.goToStep(WizardStep.VERIFY)
                activity.startVerify()
            }
        }
    }
}
