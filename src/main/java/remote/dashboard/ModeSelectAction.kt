package remote.dashboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Applies the chosen mode to the remote */
private fun modeSelectAction(
    key: String,
    resultUri: String,
    scope: CoroutineScope,
    profiles: MutableState<List<RemoteDashboardProfile>>,
    saving: MutableState<Boolean>,
    host: MutableState<String>,
    port: MutableState<String>,
    name: MutableState<String>,
    token: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
): Function1<String, Unit> =
    { mode ->
        saveProfileAsync(key, resultUri, scope, profiles, saving, host, port, name, token, statusMessage, modeCoroutine(mode))
    }

/** Renames the remote */
private fun renameAction(
    key: String,
    resultUri: String,
    scope: CoroutineScope,
    profiles: MutableState<List<RemoteDashboardProfile>>,
    saving: MutableState<Boolean>,
    host: MutableState<String>,
    port: MutableState<String>,
    name: MutableState<String>,
    token: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
): Function1<String, Unit> =
    { newName ->
        saveProfileAsync(key, resultUri, scope, profiles, saving, host, port, name, token, statusMessage, renameCoroutine(newName))
    }
