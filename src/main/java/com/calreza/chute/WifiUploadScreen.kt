package com.calreza.chute

import androidx.compose.runtime.Composable
import app.chute.core.ChuteConfigurationDocument
import app.diagnostics.NetworkUtils
import app.transport.ConfigurationRepository
import app.upload.ConfigStore
import app.upload.UploadServer
import app.util2.WifiShareContent
import java.net.ServerSocket
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import notice.NoticeMessage
import app.ui2.NoticeType
import spinner.Spinner

/** The Wi-Fi upload screen: the page's address and PIN, and the files uploaded while it is open. */
@Composable
fun WifiUploadScreen(activity: WifiUploadActivity) {
    ChuteTheme {
        Spinner(activity.statusMessage) {
            val address = activity.wifiIp.value
            WifiShareContent(
                port = activity.port.value,
                redactedPIN = activity.pin.value,
                groupURLs = listOfNotNull(address),
                uploaded = activity.uploadedFileNames.value,
                onBack = { activity.finish() },
                onCopy = {
                    activity.statusMessage.value =
                        NoticeMessage(NoticeType.SUCCESS, activity.getString(R.string.wifi_copied_to_clipboard), 1f)
                },
            )
        }
    }
}

/**
 * Starts the upload server on a free port with a new six-digit PIN; each accepted connection is
 * answered on a thread of its own. Without a Wi-Fi address the screen says so (the server still
 * runs, on every interface).
 */
suspend fun startUploadServer(activity: WifiUploadActivity) {
    val random = SecureRandom()
    val pin = (1..6).joinToString("") { random.nextInt(10).toString() }
    val repository = activity.configurationRepository ?: ConfigurationRepository(activity)
    val server = UploadServer(ConfigStore(repository, pin), { document ->
        activity.runOnUiThread { onUploaded(activity, document) }
    }, null)
    val socket = withContext(Dispatchers.IO) { ServerSocket(0).apply { reuseAddress = true } }
    server.serverSocket = socket
    server.running.set(true)
    Thread({
        while (server.running.get()) {
            val client = runCatching { socket.accept() }.getOrNull() ?: break
            Thread({ client.use { server.handleClient(it) } }, "ChuteWifiUploadRequest").apply { isDaemon = true }.start()
        }
        server.running.set(false)
    }, "ChuteWifiUploadServer").apply { isDaemon = true }.start()
    activity.httpServer = server
    activity.port.value = socket.localPort
    activity.pin.value = pin
    val address = NetworkUtils.getLocalIpAddress()
    activity.wifiIp.value = address
    activity.statusMessage.value = if (address == null) {
        NoticeMessage(NoticeType.INFO, activity.getString(R.string.wifi_no_address), 2f)
    } else {
        null
    }
}

private fun onUploaded(activity: WifiUploadActivity, document: ChuteConfigurationDocument) {
    activity.uploadedFileNames.value = activity.uploadedFileNames.value + document.fileName
    activity.statusMessage.value =
        NoticeMessage(NoticeType.SUCCESS, activity.getString(R.string.wifi_uploaded_file, document.fileName), 2f)
}
