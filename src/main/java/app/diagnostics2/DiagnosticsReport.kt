/*
 * Assembles one plain-text diagnostics report from several sources: the current VPN and core
 * state, stored preferences, the licence store, the selected configuration file, runtime counters,
 * recent log lines, per-category section collectors and stored crash files. buildReport gathers
 * all inputs first and then writes them in a fixed order, so the output layout follows the
 * sequence of appendLine calls. Free text that may hold secrets passes through
 * DiagnosticRedaction.redact before it is appended: the VPN error, section reports, configuration
 * errors, the configuration preview and crash file contents. Building a report has side effects:
 * it creates the configurations directory and may rewrite or clear the stored configuration
 * selection.
 */
package app.diagnostics2

import android.content.Context
import android.os.Build
import app.callbacks2.VpnController
import app.chute.core.ChuteCore
import app.crash.CrashReportStore
import app.diagnostics.RuntimeLog
import app.license.CertificateKeys
import app.license.LicenseStateReader
import app.callbacks2.McpRunState
import app.preferences.ChutePreferenceStore
import app.settings.ConfigurationSelection
import app.state.LicenseRecord
import app.license.LicenseStatus
import app.state.LicenseStore
import app.license.Present
import app.transport.ConfigurationFiles
import app.transport.DiagnosticSectionCollector
import app.tunnel.RuntimeStatsReader
import app.util2.DiagnosticCategory
import app.util2.DiagnosticRedaction
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLConfigurationExportMode
import com.CalreZa.KLNEKit.Manager.KLRunManager
import java.io.File

/**
 * Keeps no state apart from the context, and every buildReport call reads fresh values, so two
 * calls can return different reports.
 */
class DiagnosticsReport(
    context: Context,
) {
    /**
     * Keeping the application context rather than the caller's means this object does not hold on
     * to a shorter-lived component.
     */
    private val context: Context = context.applicationContext

    // Builds the plain text diagnostics report.
    fun buildReport(): String {
        // Each state value is read once here, so every line that mentions the VPN or core state
        // uses the same reading even if the state changes while the report is built.
        val vpn = VpnController.state.value
        val chute = ChuteCore.state.value
        val preferences = ChutePreferenceStore(context)
        val licenseStore = LicenseStore.getInstance(context.applicationContext)
        val licenseState = LicenseStateReader(licenseStore).currentState()
        // Any licence state other than Present falls back to a default LicenseRecord, and that
        // record's fields then drive the licence lines.
        val license = (licenseState as? Present)?.record ?: LicenseRecord()

        val configurationsDir = File(context.filesDir, "configurations")
        val selection = ConfigurationSelection(context)
        // The directory is created before any file is looked up, so a first run finds an empty
        // directory rather than a missing one.
        configurationsDir.mkdirs()
        // The stored selection is normalised and written back when it changes.
        val selectedFileName = selection.preferences.getString("selected_configuration_file_name", null)
            ?.takeUnless { it.isBlank() }
            ?.let { stored ->
                val sanitized = ConfigurationFiles.sanitizeFileName(stored)
                // The name is written back only when sanitizing changed it, so a selection that is
                // already clean causes no preference write.
                if (sanitized != stored) {
                    selection.setSelectedFileName(sanitized)
                }
                sanitized
            }
        val document = if (selectedFileName != null) {
            val selectedFile = File(configurationsDir, selectedFileName)
            if (selectedFile.exists() && selectedFile.isFile) {
                ConfigurationFiles.readDocument(selectedFile, selectedFileName)
            } else {
                // A selection that points at a missing file or at a directory is cleared, so later
                // reads see no selection instead of a dangling name.
                selection.setSelectedFileName(null)
                null
            }
        } else {
            null
        }

        // While the VPN is RUNNING the value comes from the run manager; otherwise it comes from
        // parsing the selected document. A parse failure or no document gives false.
        val ipv6Enabled = if (vpn.state == McpRunState.RUNNING) {
            KLRunManager.ipv6Enabled
        } else if (document != null) {
            runCatching {
                KLConfiguration(content = document.rawContent).IPv6Enabled
            }.getOrDefault(false)
        } else {
            false
        }

        val runtimeStats = RuntimeStatsReader(context).read()
        val sessionLogs = RuntimeLog(context).recentLines()
        val crashReports = CrashReportStore(File(context.filesDir, "crashes")).reports()
        // Every category gets an entry; a collector that throws contributes its exception message,
        // or toString when the message is null, instead of aborting the whole report.
        val sectionReports = DiagnosticCategory.entries.associateWith { category ->
            val report = runCatching {
                // Joining with two newlines leaves one blank line between collected lines.
                DiagnosticSectionCollector(context).collect(category).lines.joinToString(separator = "\n\n") { line ->
                    line.toString()
                }
            }.getOrElse { error ->
                error.message ?: error.toString()
            }
            DiagnosticRedaction.redact(report)
        }

        return buildString {
            appendLine("Chute Android Diagnostics")
            appendLine("Version: 0.6.0 (95)")
            appendLine("Android: ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("VPN: ${vpn.state}")
            appendLine("Error: ${DiagnosticRedaction.redact(vpn.error.orEmpty())}")
            appendLine("Core: ${chute.state}")
            appendLine("Outbound mode: ${preferences.outboundMode()}")
            appendLine("Runtime stack: ${runtimeStats.stack.ifBlank { "--" }}")
            appendLine("App proxy mode: ${preferences.appProxyMode()}")
            appendLine("IPv6 enabled: $ipv6Enabled")
            // The preference is read with true as its default, so a flag that was never set
            // reports true.
            appendLine("Bypass LAN: ${preferences.sharedPreferences.getBoolean("bypass_lan", true)}")
            appendLine("Selected packages: ${preferences.selectedPackages().size}")
            val now = System.currentTimeMillis()
            // A Pro licence that is past its expiry is reported as expired.
            val licenseLabel = if (license.status == LicenseStatus.PRO && license.isExpiredAt(now)) {
                "Expired"
            } else {
                // Any status not named in this list prints Free.
                when (license.status) {
                    LicenseStatus.PRO -> "Pro"
                    LicenseStatus.EXPIRED -> "Expired"
                    LicenseStatus.REVOKED -> "Revoked"
                    LicenseStatus.UNKNOWN -> "Unknown"
                    LicenseStatus.CLOCK_ANOMALY -> "Clock"
                    LicenseStatus.DEVICE_MISMATCH -> "Another device"
                    else -> "Free"
                }
            }
            appendLine("License: $licenseLabel")
            // Longer certificates are shortened to their first six and last four characters.
            val token = license.token
            val maskedToken = if (token.isBlank()) {
                "--"
            } else if (token.length <= 10) {
                token
            } else {
                // For a 20-character token this prints 13 characters: the first six, three dots
                // and the last four.
                token.take(6) + "..." + token.takeLast(4)
            }
            appendLine("License certificate: $maskedToken")
            // This line appears only when hasToken holds, and a blank key number is shown as ?.
            if (license.hasToken) {
                val certificateKeyId = CertificateKeys.keyId(token)
                val keyNumber = license.keyNumber.ifBlank { "?" }
                appendLine("License kid: $certificateKeyId, length ${token.length}, key #$keyNumber")
            }
            // A blank stored policy falls back to the node selected in the core state; the label
            // on the next line falls back the same way.
            appendLine("Selected policy: ${preferences.selectedPolicy().ifBlank { chute.selectedNode }}")
            appendLine("Selected policy label: ${preferences.selectedPolicyLabel().ifBlank { chute.selectedNodeLabel }}")
            appendLine("Configuration: ${document?.fileName ?: "--"}")
            appendLine("Configuration SHA1: ${document?.sha1 ?: "--"}")
            appendLine("Configuration valid: ${document?.isValid() ?: false}")
            appendLine("Configuration errors: ${document?.errorCount() ?: 0}")
            appendLine("Configuration error summary: ${DiagnosticRedaction.redact(document?.errorSummary() ?: "")}")
            // The size is counted in UTF-8 bytes of the raw text, so a non-ASCII character can
            // count more than once; with no document it is 0.
            appendLine("Configuration bytes: ${document?.rawContent?.toByteArray()?.size ?: 0}")
            appendLine("Runtime current tunnels: ${runtimeStats.currentTunnels.size}")
            appendLine("Runtime TX packets: ${runtimeStats.txPackets}")
            appendLine("Runtime RX packets: ${runtimeStats.rxPackets}")
            appendLine("Runtime TX bytes: ${runtimeStats.txBytes}")
            appendLine("Runtime RX bytes: ${runtimeStats.rxBytes}")
            // Sections appear in DiagnosticCategory.entries order, because associateWith keeps
            // insertion order.
            sectionReports.forEach { (category, report) ->
                appendLine()
                appendLine("${category.title}:")
                appendLine(report)
            }
            appendLine()
            appendLine("Configuration preview:")
            // Only the diagnostic export of the parsed configuration is shown, never the raw text.
            val config = document?.configuration
            // If a document exists but has no parsed configuration, or its export throws, the
            // fixed not-shown message is printed instead of any content.
            if (document?.rawContent != null) {
                val diagnosticConfig = if (config != null) {
                    runCatching {
                        config.generateConfigurationString(KLConfigurationExportMode.Diagnostic)
                    }.getOrNull()
                } else {
                    null
                }
                if (diagnosticConfig != null) {
                    // Only the first 40 exported lines are kept, and redaction runs after that
                    // cut; append followed by appendLine ends the block with one newline.
                    append(DiagnosticRedaction.redact(diagnosticConfig.lineSequence().take(40).joinToString("\n")))
                    appendLine()
                } else {
                    appendLine(RAW_PROFILE_ON_ERROR_MESSAGE)
                }
            } else {
                appendLine("--")
            }
            appendLine()
            appendLine("Recent runtime logs:")
            if (sessionLogs.isEmpty()) {
                appendLine("--")
            } else {
                sessionLogs.forEach { line ->
                    appendLine(line)
                }
            }
            appendLine()
            // The header counts every stored file, but at most MAX_EMBEDDED_CRASH_REPORTS are
            // embedded; with five stored files, three are printed and the other two are listed by
            // name.
            appendLine("Crash reports (${crashReports.size} stored, newest first):")
            if (crashReports.isEmpty()) {
                appendLine("--")
            } else {
                crashReports.take(MAX_EMBEDDED_CRASH_REPORTS).forEach { crashFile ->
                    appendLine("--- ${crashFile.name} ---")
                    appendLine(
                        DiagnosticRedaction.redact(
                            runCatching { crashFile.readText(Charsets.UTF_8).trim().toString() }
                                .getOrElse { error ->
                                    "Unreadable crash report: ${error.message}"
                                },
                        ),
                    )
                }
                val omitted = crashReports.drop(MAX_EMBEDDED_CRASH_REPORTS)
                if (omitted.isNotEmpty()) {
                    appendLine("Older crash reports omitted: ${omitted.joinToString(", ") { it.name }}")
                }
            }
        }
    }
}

/**
 * Caps how many crash files are printed in full; the remaining files are listed by name only.
 */
private const val MAX_EMBEDDED_CRASH_REPORTS = 3

/**
 * Printed in the preview when a document exists but yields no diagnostic export.
 */
private const val RAW_PROFILE_ON_ERROR_MESSAGE =
    "(not shown: the profile did not parse, so its credentials cannot be told apart)"
