package remote.dashboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sets the remote's mode on the IO dispatcher */
internal fun modeCoroutine(mode: String): suspend (RemoteDashboardClient) -> Unit = { client ->
    withContext(Dispatchers.IO) { client.setMode(mode) }
}

/** Renames the remote on the IO dispatcher */
internal fun renameCoroutine(name: String): suspend (RemoteDashboardClient) -> Unit = { client ->
    withContext(Dispatchers.IO) { client.rename(name) }
}
