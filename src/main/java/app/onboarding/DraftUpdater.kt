/*
 * A no-argument callback whose mode selects what it writes. Mode 0 rebuilds the held
 * RejectionCounterMapper from the draft's lists. Modes 1 and 2, and any other mode, set both the
 * state and the draft's dnsChoice to one DetailEntry.
 */
package app.onboarding

import androidx.compose.runtime.MutableState

internal class DraftUpdater(private val draft: OnboardingCallbacks, private val stateHolder: MutableState<Any?>, private val mode: Int = 0) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                // The held value must already be a RejectionCounterMapper, and toSet drops
                // duplicate names from the draft lists.
                stateHolder.value = (stateHolder.value as RejectionCounterMapper).copy(
                    ruleSets = draft.ruleSetNames.toSet(),
                    domainSuffixes = draft.domainSuffixes.toSet(),
                    geoIpCountries = draft.geoIpCountries.toSet(),
                )
            }
            1 -> { stateHolder.value = DetailEntry.ENCRYPTED; draft.dnsChoice = stateHolder.value as DetailEntry }
            2 -> { stateHolder.value = DetailEntry.STANDARD; draft.dnsChoice = stateHolder.value as DetailEntry }
            else -> { stateHolder.value = DetailEntry.NONE; draft.dnsChoice = stateHolder.value as DetailEntry }
        }
    }
}
