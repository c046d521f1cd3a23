/*
 * A no-argument action that writes into a shared state holder and a DraftState, choosing its
 * effect by the kind number. Kind 0 copies snapshots of the draft's category, domain and country
 * selections into a WebsitesSelectionState. The other kinds set a DNS mode, with kinds 1 and 2
 * choosing ENCRYPTED and STANDARD and any other value choosing NONE.
 */
package app.onboarding

import app.collections.CollectionExtensions
import app.runtime.MutableState2

class WizardDraftAction(
    private val draft: DraftState,
    private val state: MutableState2,
    private val kind: Int
) : Function0<Unit> {

    /**
     * This constructor fixes kind at 0, the branch that copies the selection.
     */
    constructor(state: MutableState2, draft: DraftState) : this(draft, state, 0)

    override fun invoke() {
        when (kind) {
            0 -> {
                // Snapshots are taken so that the state does not hold the draft's own collections.
                state.value = (state.value as WebsitesSelectionState).copy(
                    categoryIds = CollectionExtensions.snapshot(draft.categoryIds),
                    selectedDomains = CollectionExtensions.snapshot(draft.selectedDomains),
                    countryCodes = CollectionExtensions.snapshot(draft.countryCodes)
                )
            }
            1 -> {
                state.value = app.onboarding.HttpHeader.ENCRYPTED
                // The mode is read back from state.value right after the write, so the draft
                // receives whatever the state holds.
                draft.dnsMode = state.value as app.onboarding.HttpHeader
            }
            2 -> {
                state.value = app.onboarding.HttpHeader.STANDARD
                draft.dnsMode = state.value as app.onboarding.HttpHeader
            }
            else -> {
                state.value = app.onboarding.HttpHeader.NONE
                draft.dnsMode = state.value as app.onboarding.HttpHeader
            }
        }
    }
}
