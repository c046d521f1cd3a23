/*
 * Handles a String input for the wizard, with the kind number choosing the effect. Kind 0 stores
 * the raw text and rebuilds the draft's DNS server list from it. Kind 1 adds the string to the
 * selected domains, and any other kind removes it. Both domain branches set the new state first
 * and then pass the same result to restoreWizardState.
 */
package app.onboarding

import app.collections.CollectionExtensions
import app.runtime.MutableState2
import app.strings.StringUtils
import app.ui3.restoreWizardState
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps

class WizardTextInput(
    private val state: MutableState2,
    private val draft: DraftState,
    private val kind: Int
) : Function1<String, Unit> {

    /**
     * This constructor fixes kind at 0, the DNS server branch.
     */
    constructor(state: MutableState2, draft: DraftState) : this(state, draft, 0)

    override fun invoke(s: String) {
        when (kind) {
            0 -> {
                // The raw text is stored unchanged so the field shows exactly what was typed,
                // while only the parsed entries reach the draft.
                state.value = s
                val entries = ArrayList<String>()
                for (entry in StringUtils.splitEntries(s)) {
                    StringOps.addNormalized(entries, entry)
                }
                // Blank entries are removed after normalization. For example, an input that yields
                // only blank entries leaves dnsServers empty.
                draft.dnsServers = entries.filter { !it.isBlank() }
            }
            1 -> {
                val u = state.value as WebsitesSelectionState
                val result = u.copy(
                    domains = CollectionExtensions.withElement(u.domains, s)
                )
                state.value = result
                draft.restoreWizardState(result)
            }
            else -> {
                val u = state.value as WebsitesSelectionState
                val result = u.copy(
                    domains = CollectionExtensions.withoutElement(s, u.domains)
                )
                state.value = result
                // The draft is rebuilt from the same result object that was just stored, so the
                // two stay in step.
                draft.restoreWizardState(result)
            }
        }
    }
}
