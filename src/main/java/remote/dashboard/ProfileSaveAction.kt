package remote.dashboard

import androidx.compose.runtime.MutableState

/** Stores the profile, replacing the saved one with the same id or appending it, then selects it */
private fun profileSaveAction(
    store: RemoteProfileStore,
    profiles: MutableState<List<RemoteDashboardProfile>>,
    editing: MutableState<Boolean>,
    host: MutableState<String>,
    port: MutableState<String>,
    name: MutableState<String>,
    token: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
): (RemoteDashboardProfile) -> Unit = { profile ->
    val saved = store.load()
    val updated = if (saved.any { it.id == profile.id }) {
        // An existing id is replaced in place, so the profile keeps its position in the saved
        // list.
        saved.map { if (it.id == profile.id) profile else it }
    } else {
        // A new id is appended, leaving existing order unchanged.
        saved + profile
    }
    store.save(updated)
    profiles.value = updated
    editing.value = false
    selectProfile(store, host, port, name, token, statusMessage, profile)
}
