/*
 * Shows a screen for the engine's MCP server settings and keeps one PageState in sync with both
 * the selected configuration file and the live server. onCreate starts the core engine when
 * needed, builds the repository and license gate, and registers McpStateMonitor for server state
 * notifications at most once. While the activity is resumed, a coroutine collects VPN state and
 * calls refreshServerState, which bumps generation when the live server disagrees with the file;
 * each bump launches reloadRows. applyServerSettings marks the state as applying and runs
 * applyMcpConfig on the IO dispatcher to edit, verify and save the file. It then clears applying
 * and bumps generation.
 */
package com.calreza.chute.mcp

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import configtext.ConfigEdits
import app.util2.ManagedConfigMarker
import app.converter.SurgeConfigConverter
import app.chute.core.ChuteCoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.language.LocaleSettings
import app.mcp.McpStateMonitor
import app.mcp.PageState
import notice.NoticeMessage
import app.ui2.NoticeType
import net.rallaro.ConfigParser
import app.transport.ConfigurationRepository
import app.callbacks2.VpnStatus
import app.callbacks2.VpnController
import java.util.Locale

/** The edge-to-edge MCP server screen. */
class McpActivity : ComponentActivity() {

    /**
     * Set in onCreate and used by applyMcpConfig to load and save the selected file; as a lateinit
     * property, reading it before onCreate throws.
     */
    lateinit var repository: ConfigurationRepository
    lateinit var licenseGate: ChuteLicenseGate

    /**
     * Every update replaces the whole value through copy, so observers of this state see a new
     * PageState each time.
     */
    val uiState = mutableStateOf(PageState())
    val toastState = mutableStateOf<NoticeMessage?>(null)

    /** Runs only while the activity is resumed. */
    var statusJob: Job? = null

    /** Bumped on every reason for the service/status rows to reload. */
    var generation = 0

    /** Last (configured, maskSecrets) adopted from the server, so an external change advances
        [generation] only on a real transition rather than every resume. */
    var lastServerState: Pair<Boolean, Boolean?>? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ChuteCoreManager is started only while KLRunManager.globalPath is still null.
        if (KLRunManager.globalPath == null) {
            ChuteCoreManager.start(this, "android")
        }
        repository = ConfigurationRepository(this)
        licenseGate = ChuteLicenseGate(LicenseManager(this), LicenseRecordCodec.getInstance(this))
        // The monitor registers for server state changes only once per process.
        if (McpStateMonitor.started.compareAndSet(false, true)) {
            KLNotificationCenter.register("KLMCPServerStateDidChangeNotification", McpStateMonitor)
        }
        // Filling presentation and engineRunning before setContent lets the first composition see
        // them.
        refreshServerState()
        enableEdgeToEdge()
        setContent { McpRoute(this) }
    }

    override fun onResume() {
        super.onResume()
        // The license is checked again on each resume, not only at creation.
        uiState.value = uiState.value.copy(chuteProActive = licenseGate.isLicensed())
        // Every resume reloads the rows once, whether or not the server state changed.
        advanceGeneration()
        refreshServerState()
        // Cancelling any earlier job first keeps at most one collector running.
        statusJob?.cancel()
        statusJob = lifecycleScope.launch {
            VpnController.stateStore.collect { refreshServerState() }
        }
    }

    override fun onPause() {
        super.onPause()
        statusJob?.cancel()
        statusJob = null
    }

    /**
     * The incremented value is captured before launching, so each reloadRows call receives the
     * number current at its own bump, even if another bump happens before it runs.
     */
    fun advanceGeneration() {
        val current = ++generation
        lifecycleScope.launch { reloadRows(this@McpActivity, current) }
    }

    /**
     * Reads the live server state while the engine runs and advances [generation] when it
     * disagrees with the file and differs from the last adopted state.
     */
    fun refreshServerState() {
        // The server is queried only while the VPN status is RUNNING; otherwise presentation
        // becomes null and the comparison below is skipped.
        val running = VpnController.stateStore.value.status == VpnStatus.RUNNING
        val server = if (running) {
            McpStateMonitor.fetchPresentation()
        } else {
            null
        }
        val state = uiState.value.copy(presentation = server, engineRunning = running)
        uiState.value = state
        val current = state.presentation
        if (current != null) {
            val file = state.file
            if (file != null) {
                val fileMask = file.maskSecrets
                if (!state.applying) {
                    // A null mask from the server falls back to the file's value and so counts as
                    // agreement; e.g. server (true, null) against file (true, false) gives
                    // liveMask false, which matches.
                    val liveMask = current.maskSecrets ?: fileMask
                    if (current.configured != file.configured || liveMask != fileMask) {
                        // server is the same object as current. The pair keeps the server's raw
                        // mask, null included, not liveMask. E.g. server (false, true) against
                        // file (true, true) advances once; later refreshes with the same server
                        // state do not.
                        val adopted = Pair(server!!.configured, server.maskSecrets)
                        if (adopted != lastServerState) {
                            lastServerState = adopted
                            advanceGeneration()
                        }
                    } else {
                        // Agreement clears the last adopted state, so a later divergence counts again.
                        lastServerState = null
                    }
                }
            }
        }
    }

    fun showToast(message: String, type: NoticeType) {
        // Each call builds a new NoticeMessage whose last argument is the current System.nanoTime
        // as text.
        toastState.value = NoticeMessage(type, message, 1.6f, System.nanoTime().toString())
    }

    companion object {
        const val NO_FLAGS = 0

        /**
         * Starts writing the MCP keys of the selected file. Null leaves a key untouched.
         * Skipped for subscriptions and while an earlier change is still being applied.
         */
        fun applyServerSettings(
            activity: McpActivity,
            mcpEnabled: Boolean?,
            maskSecrets: Boolean?,
        ) {
            val state = activity.uiState.value
            val file = state.file
            // Returns with no state change while a write is in progress, when no file is selected,
            // or when the file is a subscription.
            if (state.applying || file == null || file.subscription) return
            // A null argument keeps the previous pending value, so only the toggled key changes in
            // the UI.
            activity.uiState.value = state.copy(
                applying = true,
                pendingEnabled = mcpEnabled ?: state.pendingEnabled,
                pendingMaskSecrets = maskSecrets ?: state.pendingMaskSecrets,
            )
            activity.lifecycleScope.launch {
                // Whether applyMcpConfig returns true or false or throws, its result is dropped,
                // and the two lines after this block still run.
                runCatching {
                    withContext(Dispatchers.IO) {
                        applyMcpConfig(activity, file.fileName, mcpEnabled, maskSecrets)
                    }
                }
                // Re-reads uiState instead of reusing state, so changes made during the write are
                // kept.
                activity.uiState.value = activity.uiState.value.copy(applying = false)
                activity.advanceGeneration()
            }
        }

        /**
         * Writes the external-mcp-server and external-mcp-mask-secrets keys under [General]
         * by editing lines, so comments and unrelated keys survive, then verifies by read-back.
         * Returns whether the file was saved.
         */
        fun applyMcpConfig(
            activity: McpActivity,
            fileName: String,
            mcpEnabled: Boolean?,
            maskSecrets: Boolean?,
        ): Boolean {
            // The selected file must still have the requested name; otherwise error() throws
            // IllegalStateException.
            val file = activity.repository.loadSelectedConfiguration()
                ?.takeIf { it.fileName == fileName }
                ?: error("The current configuration is no longer $fileName")
            val original = file.content
            val marker = ManagedConfigMarker.findManagedMarker(original)
            // A managed marker that carries a numeric token counts as a subscription, and writing
            // stops.
            if (marker != null && ManagedConfigMarker.hasNumericToken(marker)) {
                error("$fileName is a subscription")
            }

            var edited = original
            if (mcpEnabled == true) {
                // Ensure an external-mcp-server line exists under [General].
                val lines = edited.split("\n")
                // section holds the most recent header; keys are matched only while it equals
                // "general".
                var section: String? = null
                var hasServerLine = false
                for (line in lines) {
                    val header = ConfigParser.parseProtocolHeader(line)
                    if (header != null) {
                        section = header
                        continue
                    }
                    if (section == "general") {
                        val key = KLLine(line).string.substringBefore('=', "")
                            .trim().lowercase(Locale.ROOT)
                        if (key == "external-mcp-server") {
                            hasServerLine = true
                            break
                        }
                    }
                }
                if (!hasServerLine) {
                    // The default line is added only when none exists, so an address already
                    // configured is kept.
                    edited = ConfigEdits.ensureLine(edited, "external-mcp-server = 127.0.0.1:6180")
                }
            }
            if (mcpEnabled == false) {
                // Disabling removes the key; no explicit false is written for the server.
                edited = ConfigEdits.removeKey(edited, setOf("external-mcp-server"))
            }
            if (maskSecrets == false) {
                // Off is written as an explicit false.
                edited = ConfigEdits.ensureLine(
                    ConfigEdits.removeKey(edited, setOf("external-mcp-mask-secrets")),
                    "external-mcp-mask-secrets = false",
                )
            }
            if (maskSecrets == true) {
                // On is restored by removing the key when the file still reads as off.
                val explicit = KLConfiguration(null, edited).externalMCPMaskSecrets
                // If the edited text already reads as true, it is left unchanged.
                if (!explicit) {
                    edited = ConfigEdits.removeKey(edited, setOf("external-mcp-mask-secrets"))
                }
            }
            // When nothing changed, no read-back, validation or save happens.
            if (edited == original) return false
            // Read back the edit before writing it.
            run {
                val readBack = KLConfiguration(null, edited)
                // Enabled is judged by externalMCPServer being non-null. E.g. with mcpEnabled
                // false, a remaining external-mcp-server line that still parses makes this throw.
                if (mcpEnabled != null && (readBack.externalMCPServer != null) != mcpEnabled) {
                    throw IllegalStateException("external-mcp-server did not read back as $mcpEnabled")
                }
                if (maskSecrets != null && readBack.externalMCPMaskSecrets != maskSecrets) {
                    throw IllegalStateException("external-mcp-mask-secrets did not read back as $maskSecrets")
                }
            }
            // Any error lines that newErrorLines reports for the edited text compared with the
            // original abort the save, with those lines joined as the message.
            val errorLines = SurgeConfigConverter.newErrorLines(original, edited)
            if (errorLines.isNotEmpty()) throw IllegalStateException(errorLines.joinToString("\n"))
            // The file's isSelected flag is passed through unchanged.
            activity.repository.saveConfiguration(fileName, edited, file.isSelected)
            return true
        }
    }
}
