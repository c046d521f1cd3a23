/*
 * A one-argument callback whose mode picks the effect. Mode 0 stores the raw text and splits it
 * into the draft's custom servers. Mode 1 adds the string to the held RejectionCounterMapper's
 * domains, and any other mode removes it. In both of those modes the new state is then passed to
 * the draft through applyPolicyState.
 */
package app.onboarding

import androidx.compose.runtime.MutableState
import app.util2.OnboardingWizardScreens

internal class ValueUpdater(private val draft: OnboardingCallbacks, private val stateHolder: MutableState<Any?>, private val mode: Int = 0) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        // Any argument that is not a String throws ClassCastException.
        val v = p as String
        when (mode) {
            0 -> {
                stateHolder.value = v
                // One server per line; blank lines are dropped.
                draft.customServers = v.lines().map { it.trim() }.filter { it.isNotBlank() }
            }
            1 -> {
                val current = stateHolder.value as RejectionCounterMapper
                stateHolder.value = current.copy(domains = current.domains + v)
                // Reads back the value just stored so the draft gets the updated copy.
                OnboardingWizardScreens.applyPolicyState(draft, stateHolder.value as RejectionCounterMapper)
            }
            else -> {
                val current = stateHolder.value as RejectionCounterMapper
                stateHolder.value = current.copy(domains = current.domains - v)
                OnboardingWizardScreens.applyPolicyState(draft, stateHolder.value as RejectionCounterMapper)
            }
        }
    }
}
