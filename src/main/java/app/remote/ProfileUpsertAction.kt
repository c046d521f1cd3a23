/*
 * Upserts a RemoteProfile by id in the store and then applies it. The steps run in this order:
 * load, merge, save, publish the list to profilesState, clear savingState, then call applyProfile.
 */
package app.remote

import app.util2.applyProfile
import u0.v0_2

/** Replaces the stored profile with the same id, or appends it, then applies it. */
internal class ProfileUpsertAction(
    private val store: RejectionCounterMapper,
    private val profilesState: v0_2,
    private val savingState: v0_2,
    private val webUiUrlState: v0_2,
    private val webUiSecretState: v0_2,
    private val webUiBasicAuthUsernameState: v0_2,
    private val webUiBasicAuthPasswordState: v0_2,
    private val appSettings: v0_2,
) : Function1<RemoteProfile, Unit> {

    override fun invoke(profile: RemoteProfile) {
        val current = store.loadProfiles()
        // Matching is by id alone: if several stored profiles share the id, each one is replaced;
        // otherwise the new profile is appended at the end.
        val updated = if (current.any { it.id == profile.id }) {
            current.map { if (it.id == profile.id) profile else it }
        } else {
            current + profile
        }

        store.saveProfiles(updated)
        profilesState.value = updated
        savingState.value = false
        applyProfile(
            store,
            webUiUrlState, webUiSecretState, webUiBasicAuthUsernameState,
            webUiBasicAuthPasswordState, appSettings, profile,
        )
    }
}
