package com.calreza.chute

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import app.transport.ConfigurationRepository
import app.language.LocaleSettings
import kotlinx.coroutines.launch
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.upload.UploadServer
import notice.NoticeMessage
import app.ui2.NoticeType

class WifiUploadActivity : ComponentActivity() {

    var configurationRepository: ConfigurationRepository? = null
    var uploadRepository: ChuteLicenseGate? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    // ── Server state ──────────────────────────────────────────────────────────
    var httpServer: UploadServer? = null

    /** The notice over the screen: starting, no Wi-Fi address, a file uploaded. */
    val statusMessage: MutableState<NoticeMessage?> = mutableStateOf(null)
    val port               = mutableStateOf(0)
    /** The device's Wi-Fi address, null without one. */
    val wifiIp          = mutableStateOf<String?>(null)
    /** The PIN the upload page asks for. */
    val pin = mutableStateOf("")
    /** The names of the files uploaded while the screen is open. */
    val uploadedFileNames = mutableStateOf<List<String>>(emptyList())
    val processingStatus = mutableStateOf<Any?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configurationRepository = ConfigurationRepository(this)
        uploadRepository = ChuteLicenseGate(
            LicenseManager(applicationContext),
            LicenseRecordCodec.getInstance(applicationContext)
        )
        // The screen stays on only while this window is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        setContent {
            WifiUploadScreen(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again after each return from the background. A server that is still running
        // is not started a second time.
        if (httpServer?.running?.get() == true) return
        // Set before the launch so the loading notice shows while startUploadServer runs.
        statusMessage.value = NoticeMessage(
            NoticeType.LOADING,
            getString(R.string.wifi_starting_server),
            Float.POSITIVE_INFINITY
        )
        lifecycleScope.launch {
            startUploadServer(this@WifiUploadActivity)
        }
    }

    override fun onStop() {
        httpServer?.let { server ->
            server.running.set(false)
            // close may throw, and runCatching keeps teardown going. running is cleared first.
            runCatching { server.serverSocket?.close() }
            server.serverSocket = null
        }
        // Clearing the reference lets the next onStart start a new server. Port, address and
        // PIN are reset so the UI shows nothing stale, while uploadedFileNames and
        // processingStatus are kept.
        httpServer = null
        port.value = 0
        wifiIp.value = null
        pin.value = ""
        // super.onStop is called only after the server is torn down.
        super.onStop()
    }
}
