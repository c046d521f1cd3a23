/*
 * Routes one argument to the activity by kind. Kind 0 opens a scanned result's text as a deep
 * link, and kind 1 downloads a subscription from a string. Any other kind stores a server policy
 * line in the wizard config, moves to the verify step and submits the config.
 */
package app.onboarding

import app.scan.ActionResult
import app.util2.ScannedValue
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.calreza.chute.onboarding.OnboardingWizardActivity

internal class ActionHandler(private val activity: OnboardingWizardActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        when (kind) {
            0 -> {
                // A null scanned text becomes an empty string before it reaches handleDeepLink.
                activity.handleDeepLink(((p as ActionResult).value.payload as ScannedValue).text ?: "")
            }
            1 -> {
                activity.downloadSubscription(p as String)
            }
            else -> {
                val line = p as String
                val state = activity.wizardState.value
                val c = state.c
                c.serverPolicyLine = line
                // Fill in type, host and port from the line when it parses; a bad line leaves them as they are.
                runCatching {
                    val policy = KLPolicy(line)
                    c.type = policy.typeString()
                    c.host = policy.host
                    // A port of zero or less is stored as 0.
                    c.port = policy.port.takeIf { it > 0 } ?: 0
                }
                // Navigation and submission run even when the line failed to parse.
                activity.navigateToStep(WizardStep.VERIFY, c.target)
                activity.submitServerConfig()
            }
        }
    }
}
