package remote.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Opens the remote's web UI in a browser, or reports why it can't */
internal fun openWebUi(
    invalidMessage: String,
    port: MutableState<String>,
    host: MutableState<String>,
    error: MutableState<String>,
    password: MutableState<String>,
    useHttps: MutableState<Boolean>,
    context: Context,
): Unit {
    val portNumber = port.value.trim().toIntOrNull()
    val hostName = host.value.trim()
    // Input is trimmed first, so surrounding spaces in host or port don't fail the check.
    if (hostName.isBlank() || portNumber == null || portNumber !in 1..65535) {
        error.value = invalidMessage
        return
    }
    val connection = RemoteDashboardConnection(hostName, portNumber, password.value, useHttps.value)
    // Any failure to start the browser is shown as the error instead of being thrown.
    // The controller serves its web UI at the root.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(connection.buildBaseUrl() + "/"))) }
        .onFailure {
            // Falls back to toString when the exception has no message.
            error.value = it.message ?: it.toString()
        }
    return
}
