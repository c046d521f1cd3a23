package app.diagnostics

import android.content.Context
import android.os.Build
import app.background.DispatchRunnable
import app.chute.core.ChuteCoreManager
import config.SettingsStore
import app.transport.ConfigurationRepository
import app.configuration.ServiceHolder
import app.crashes.DelegateCallback
import app.diagnostics.AppDiagnostics
import app.emoji.MetadataLoader
import app.license.ConfigSource
import app.license.LicenseStatus
import app.reporting.DiagnosticSection
import app.reporting.DiagnosticsRedactor
import app.ui3.LoadCallback
import update.SelectedConfigStore
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import com.CalreZa.KLNEKit.Communication.NamedThreadFactory
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLConfigurationExportMode
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.google.android.gms.internal.measurement.mb_2
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Builds a plain-text diagnostics report from VPN, core, license, configuration, log and crash
 * state.
 */
class DiagnosticsReporter(context: Context, kind: Int) : MetadataLoader {
    // kind 1 keeps the given context, every other kind uses the application context
    val context: Context = when (kind) {
        1 -> context
        2 -> context.applicationContext
        else -> context.applicationContext
    }

    override fun load(callback: LoadCallback) {
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer", 3)
        // At most one worker thread; with allowCoreThreadTimeOut it exits after 15 idle seconds,
        // and extra tasks wait in the unbounded queue.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), threadFactory)
        executor.allowCoreThreadTimeOut(true)
        executor.execute(DispatchRunnable(this, callback, executor, 10))
    }

    fun buildReport(): String {
        val vpn = VpnController.stateStore.value
        val core = ChuteCoreManager.state.value
        val settings = SettingsStore(context)
        val license = ConfigSource(context).loadLicense()
        val selectedStore = SelectedConfigStore(context, 2)
        val directory = File(context.filesDir, "configurations").also {
            it.mkdirs()
        }
        // Blank stored names count as no selection; a name that sanitizing changes is written
        // back, so building a report can update preferences.
        val storedName = selectedStore.preferences.getString("selected_configuration_file_name", null)
        val selected = storedName
            ?.takeIf { it.isNotBlank() }
            ?.let { ConfigurationRepository.sanitizeFileName(it) }
            ?.also { sanitized ->
                if (sanitized != storedName) {
                    selectedStore.saveSelectedConfigFileName(sanitized)
                }
            }
        val configuration = selected?.let { name ->
            val selectedFile = File(directory, name)
            // A selection pointing at a missing file or a directory is cleared here rather than
            // reported.
            if (selectedFile.exists() && selectedFile.isFile) {
                ConfigurationRepository.parseConfigurationFile(selectedFile, name)
            } else {
                selectedStore.saveSelectedConfigFileName(null)
                null
            }
        }
        // While running, the live core value is used; otherwise it is read from the stored
        // profile, and a missing or unparsable profile counts as false.
        val ipv6Enabled = if (vpn.status == VpnStatus.RUNNING) {
            KLRunManager.ipv6Enabled
        } else {
            configuration?.content?.let { text ->
                runCatching {
                    KLConfiguration(content = text).IPv6Enabled
                }.getOrDefault(false)
            } ?: false
        }
        val dashboard = mb_2(context, 6).i()
        val recentLogs = AppDiagnostics.readRuntimeLog(AppDiagnostics(context, 0))
        val crashReports = DelegateCallback(File(context.filesDir, "crashes")).crashFiles()
        // Each section is built on its own; a failing section shows its error message instead of
        // aborting the report, and both forms are redacted.
        val sections = DiagnosticSection.entries.associateWith { section ->
            runCatching {
                ServiceHolder(context).buildDiagnostics(section).items
                    .joinToString("\n\n") { it.toString() }
            }.getOrElse { error ->
                error.message ?: error.toString()
            }.let { DiagnosticsRedactor.redact(it) }
        }
        return buildString {
            appendLine("Chute Android Diagnostics")
            appendLine("Version: 0.5.0 (88)")
            appendLine("Android: ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("VPN: ${vpn.status}")
            appendLine("Error: ${DiagnosticsRedactor.redact(vpn.error ?: "")}")
            appendLine("Core: ${core.state}")
            appendLine("Outbound mode: ${settings.outboundMode()}")
            appendLine("Runtime stack: ${dashboard.runtimeStack.ifBlank { "--" }}")
            appendLine("App proxy mode: ${settings.proxyMode()}")
            appendLine("IPv6 enabled: $ipv6Enabled")
            appendLine("Bypass LAN: ${settings.preferences.getBoolean("bypass_lan", true)}")
            appendLine("Selected packages: ${settings.selectedPackages().size}")
            val now = System.currentTimeMillis()
            val licenseStatus = license.status
            val expiresAt = license.expiresAt
            // Expiry is compared with license.effectiveTime(now), not the raw clock; an expiresAt
            // of 0 or below means no expiry is checked.
            val licenseLabel = if (
                licenseStatus == LicenseStatus.PRO &&
                expiresAt > 0L &&
                expiresAt <= license.effectiveTime(now)
            ) {
                // a Pro license whose expiry has passed is reported as expired
                "Expired"
            } else {
                when (licenseStatus) {
                    LicenseStatus.PRO -> "Pro"
                    LicenseStatus.EXPIRED -> "Expired"
                    LicenseStatus.REVOKED -> "Revoked"
                    LicenseStatus.UNKNOWN -> "Unknown"
                    else -> "Free"
                }
            }
            appendLine("License: $licenseLabel")
            val certificate = license.certificate
            val certificateLabel = when {
                certificate.isBlank() -> "--"
                // Longer certificates keep only the first 6 and last 4 characters, e.g. 32
                // characters become 13; up to 10 are shown whole.
                certificate.length > 10 -> certificate.take(6) + "..." + certificate.takeLast(4)
                else -> certificate
            }
            appendLine("License certificate: $certificateLabel")
            // Settings win; a blank value falls back to what the core reports.
            appendLine("Selected policy: ${settings.selectedPolicy().ifBlank { core.selectedPolicy }}")
            appendLine("Selected policy label: ${settings.selectedPolicyLabel().ifBlank { core.selectedPolicyName }}")
            appendLine("Configuration: ${if (configuration != null) configuration.fileName else "--"}")
            appendLine("Configuration SHA1: ${configuration?.sha1 ?: "--"}")
            appendLine("Configuration valid: ${configuration?.isValid == true}")
            appendLine("Configuration errors: ${configuration?.errorCount ?: 0}")
            appendLine("Configuration error summary: ${DiagnosticsRedactor.redact(configuration?.errorSummary ?: "")}")
            // Size of the UTF-8 encoding, so non-ASCII characters count more than once.
            appendLine("Configuration bytes: ${configuration?.content?.toByteArray(Charsets.UTF_8)?.size ?: 0}")
            appendLine("Runtime current tunnels: ${dashboard.currentTunnelRecords.size}")
            appendLine("Runtime TX packets: ${dashboard.txPackets}")
            appendLine("Runtime RX packets: ${dashboard.rxPackets}")
            appendLine("Runtime TX bytes: ${dashboard.txBytes}")
            appendLine("Runtime RX bytes: ${dashboard.rxBytes}")
            sections.forEach { (section, report) ->
                appendLine()
                appendLine("${section.title}:")
                appendLine(report)
            }
            appendLine()
            appendLine("Configuration preview:")
            // Only the Diagnostic export of the parsed profile is shown, capped at 40 lines; the
            // raw content is never printed, even when parsing or export fails.
            val redactedConfiguration = if (configuration?.content == null) {
                "--"
            } else {
                configuration?.parsedConfiguration?.let { parsed ->
                    runCatching {
                        parsed.generateConfigurationString(KLConfigurationExportMode.Diagnostic)
                    }.getOrNull()
                }?.lineSequence()
                    ?.take(40)
                    ?.joinToString("\n")
                    ?.let { DiagnosticsRedactor.redact(it) }
                    ?: "(not shown: the profile did not parse, so its credentials cannot be told apart)"
            }
            appendLine(redactedConfiguration)
            appendLine()
            appendLine("Recent runtime logs:")
            if (recentLogs.isEmpty()) {
                appendLine("--")
            } else {
                recentLogs.forEach { appendLine(it) }
            }
            appendLine()
            // The count covers all stored reports; only the first three in the returned order are
            // printed in full, the rest only by name.
            appendLine("Crash reports (${crashReports.size} stored, newest first):")
            if (crashReports.isEmpty()) {
                appendLine("--")
            } else {
                crashReports.take(3).forEach { report ->
                    appendLine("--- ${report.name} ---")
                    // A report that cannot be read is replaced by its error message so the rest
                    // still prints.
                    val text = runCatching { report.readText().trim() }
                        .getOrElse { "Unreadable crash report: ${it.message}" }
                    appendLine(DiagnosticsRedactor.redact(text))
                }
                crashReports.drop(3)
                    .takeIf { it.isNotEmpty() }
                    ?.let { omitted ->
                        appendLine("Older crash reports omitted: ${omitted.joinToString(", ") { it.name }}")
                    }
            }
        }
    }
}
