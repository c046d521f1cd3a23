/*
 * Assembles a plain-text diagnostics report from live VPN and core state, stored settings, the
 * license record, the selected configuration, runtime logs and stored crash files. A reporter
 * keeps only a context, and each buildReport call reads all sources afresh, so two calls can
 * differ. Error text, category sections, the configuration error summary and preview, and crash
 * text pass through redact before they are appended. Several reads are wrapped in runCatching and
 * fall back to a placeholder, false or zero instead of throwing.
 */
package app.diagnostics

import android.content.Context
import android.os.Build
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import app.license.LicenseManager
import app.license.LicenseStatus
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLConfigurationExportMode
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import config.SettingsStore
import crashlog.CrashLog
import java.io.File

/**
 * Holds the context chosen by kind; nothing else is kept between reports.
 */
class DiagnosticsReporter(context: Context, kind: Int) {
    // kind 1 keeps the given context, every other kind uses the application context
    val context: Context = when (kind) {
        1 -> context
        else -> context.applicationContext
    }

    /**
     * Gathers all inputs first, then writes header lines, per-category sections, the configuration
     * preview, recent logs and crash reports in that fixed order, returning one string that ends
     * with a newline.
     */
    fun buildReport(): String {
        val vpn = VpnController.stateStore.value
        val core = ChuteCoreManager.state.value
        val settings = SettingsStore(context)
        // The guarded read: without the native library the record reads as the default (free) one.
        val license = LicenseManager(context).current()
        // The repository sanitises a stored selection (writing it back) and clears one that
        // points at a missing file, so building a report can update preferences.
        val configuration = runCatching { ConfigurationRepository(context).loadSelectedConfiguration() }.getOrNull()
        // While the VPN is running, the runtime's own flag is reported; otherwise the selected
        // configuration text is parsed, and both a missing configuration and a parse failure give
        // false.
        val ipv6Enabled = if (vpn.status == VpnStatus.RUNNING) {
            KLRunManager.ipv6Enabled
        } else {
            configuration?.content?.let { text ->
                runCatching {
                    KLConfiguration(content = text).IPv6Enabled
                }.getOrDefault(false)
            } ?: false
        }
        // A failing record lookup reports 0 tunnels instead of aborting the report.
        val currentTunnels = runCatching { KLRecordManager.currentRecords().size }.getOrDefault(0)
        val recentLogs = AppDiagnostics.readRuntimeLog(AppDiagnostics(context, 0))
        val crashReports = CrashLog(File(context.filesDir, "crashes")).reports()
        // Each category is built on its own; a failing one shows its error message instead of
        // aborting the report, and both forms are redacted.
        val sections = DiagnosticCategory.entries.associateWith { category ->
            runCatching {
                // associateWith keeps enum declaration order, so sections print in the order
                // DiagnosticCategory declares them.
                DiagnosticsCollector.collect(context, category).asText()
            }.getOrElse { error ->
                error.message ?: error.toString()
            }.let { redact(it) }
        }
        return buildString {
            appendLine("Chute Android Diagnostics")
            appendLine("Version: 0.5.0 (88)")
            appendLine("Android: ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("VPN: ${vpn.status}")
            appendLine("Error: ${redact(vpn.error ?: "")}")
            appendLine("Core: ${core.state}")
            appendLine("Outbound mode: ${settings.outboundMode}")
            appendLine("Runtime stack: ${vpn.runtimeStack.ifBlank { "--" }}")
            appendLine("App proxy mode: ${settings.appProxyMode}")
            appendLine("IPv6 enabled: $ipv6Enabled")
            // Reads the raw preference and uses true as the default when the key was never stored.
            appendLine("Bypass LAN: ${settings.prefs.getBoolean("bypass_lan", true)}")
            appendLine("Selected packages: ${settings.proxySelectedPackages.size}")
            val now = System.currentTimeMillis()
            val licenseStatus = license.status
            val expiresAt = license.expiresAtMillis
            // An expiresAt of 0 or below means no expiry is checked.
            val licenseLabel = if (
                licenseStatus == LicenseStatus.PRO &&
                expiresAt > 0L &&
                expiresAt <= now
            ) {
                // a Pro license whose expiry has passed is reported as expired
                "Expired"
            } else {
                // Reached for every status except a lapsed Pro, so a Pro with expiresAt 0 or in
                // the future prints Pro, while expiresAt = now - 1 takes the branch above and
                // prints Expired.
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
            // Long certificates are cut to their first six and last four characters, so a
            // 16-character value prints as 13 characters with an ellipsis, and values of 10 or
            // fewer characters print whole.
            val certificateLabel = when {
                certificate.isBlank() -> "--"
                certificate.length > 10 -> certificate.take(6) + "..." + certificate.takeLast(4)
                else -> certificate
            }
            appendLine("License certificate: $certificateLabel")
            // A blank stored policy name falls back to the core's selected policy, and the label
            // line below falls back in the same way.
            appendLine("Selected policy: ${settings.selectedGlobalPolicyName.ifBlank { core.selectedPolicy }}")
            appendLine("Selected policy label: ${settings.selectedGlobalPolicyShownName.ifBlank { core.selectedPolicyName }}")
            appendLine("Configuration: ${if (configuration != null) configuration.fileName else "--"}")
            appendLine("Configuration SHA1: ${configuration?.sha1 ?: "--"}")
            appendLine("Configuration valid: ${configuration?.isValid == true}")
            appendLine("Configuration errors: ${configuration?.countErrors() ?: 0}")
            appendLine("Configuration error summary: ${redact(configuration?.errorSummary() ?: "")}")
            // Counts UTF-8 bytes rather than characters, so a non-ASCII character adds more than
            // one.
            appendLine("Configuration bytes: ${configuration?.content?.toByteArray(Charsets.UTF_8)?.size ?: 0}")
            appendLine("Runtime current tunnels: $currentTunnels")
            appendLine("Runtime TX bytes: ${core.traffic.txTotal}")
            appendLine("Runtime RX bytes: ${core.traffic.rxTotal}")
            sections.forEach { (section, report) ->
                appendLine()
                appendLine("${section.label}:")
                appendLine(report)
            }
            appendLine()
            appendLine("Configuration preview:")
            // No content prints --. Content that fails to parse or export prints a notice instead
            // of raw text, because redaction works on the parsed form. Only the first 40 lines of
            // the diagnostic export are shown.
            val redactedConfiguration = if (configuration?.content == null) {
                "--"
            } else {
                configuration?.configuration?.let { parsed ->
                    runCatching {
                        parsed.generateConfigurationString(KLConfigurationExportMode.Diagnostic)
                    }.getOrNull()
                }?.lineSequence()
                    ?.take(40)
                    ?.joinToString("\n")
                    ?.let { redact(it) }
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
            appendLine("Crash reports (${crashReports.size} stored, newest first):")
            if (crashReports.isEmpty()) {
                appendLine("--")
            } else {
                // Only the first three files in the list are printed in full, and the rest are
                // named on one line, so five reports print three bodies and two names. An
                // unreadable file prints its error message in place of its text.
                crashReports.take(3).forEach { report ->
                    appendLine("--- ${report.name} ---")
                    val text = runCatching { report.readText().trim() }
                        .getOrElse { "Unreadable crash report: ${it.message}" }
                    appendLine(redact(text))
                }
                crashReports.drop(3)
                    .takeIf { it.isNotEmpty() }
                    ?.let { omitted ->
                        appendLine("Older crash reports omitted: ${omitted.joinToString(", ") { it.name }}")
                    }
            }
        }
    }

    /** Credentials and secrets in [text] masked, as the engine's log does. */
    private fun redact(text: String): String = KLLogManager.redactedText(text)
}
