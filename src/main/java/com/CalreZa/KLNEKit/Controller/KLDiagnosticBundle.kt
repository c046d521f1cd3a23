package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.google.gson.GsonBuilder
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The diagnostic bundle the app exports: a zip of the engine's state (status, features, the
 * profile and recent log lines, credentials and hidden servers taken out) or, while the engine
 * is down, of what the app hands in (device facts, its reports, the last run marker and logs).
 */
object KLDiagnosticBundle {
    private const val MAXIMUM_ENTRY_BYTES = 4 * 1024 * 1024
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create()

    class Bundle(val archive: ByteArray, val entryNames: List<String>)

    fun suggestedFileName(offline: Boolean = false): String {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        return if (offline) "chute-diagnostics-offline-$stamp.zip" else "chute-diagnostics-$stamp.zip"
    }

    /** The running engine's bundle, with [sidecarReports] (name to text, or any value as JSON) from the app. */
    fun build(sidecarReports: Any?): Bundle {
        val entries = linkedMapOf<String, String>()
        for (route in listOf("status", "features", "health", "config", "rules", "dns")) {
            val answer = KLControllerServer.handleInProcessAPI("GET", "/api/$route", ByteArray(0))
            entries["$route.json"] = gson.toJson(KLControlCredentialPass.safeObjectForDiagnostics(answer.body))
        }
        entries["log.txt"] = KLLogManager.recentLogEntries().joinToString("\n") { entry ->
            KLControlCredentialPass.diagnosticText("${entry["time"]} ${entry["level"]} ${entry["text"]}")
        }
        addSidecar(entries, sidecarReports)
        return zip(entries)
    }

    /** The bundle for when the engine does not run: what the app gathered, the run marker and log files. */
    fun buildOffline(deviceInfo: Any?, reports: Map<String, String>, runMarkerPath: String, logPaths: List<String>): Bundle {
        val entries = linkedMapOf<String, String>()
        entries["device.txt"] = when (deviceInfo) {
            is Map<*, *> -> deviceInfo.entries.joinToString("\n") { "${it.key}: ${it.value}" }
            is Iterable<*> -> deviceInfo.joinToString("\n") { item -> (item as? Pair<*, *>)?.let { "${it.first}: ${it.second}" } ?: item.toString() }
            else -> deviceInfo?.toString().orEmpty()
        }
        reports.forEach { (name, text) -> entries[name] = KLControlCredentialPass.diagnosticText(text) }
        File(runMarkerPath).takeIf { it.isFile }?.let { entries["last-run.json"] = it.readText() }
        logPaths.map(::File).filter { it.isFile }.forEach { file ->
            entries["logs/${file.name}"] = KLControlCredentialPass.diagnosticText(tail(file))
        }
        entries["engine.txt"] = "app ${KLRunManager.getAppName()} ${KLRunManager.getAppVersion()}, running ${KLRunManager.running}"
        return zip(entries)
    }

    private fun addSidecar(entries: MutableMap<String, String>, sidecar: Any?) {
        when (sidecar) {
            null -> Unit
            is Map<*, *> -> sidecar.forEach { (name, value) ->
                entries["app/$name"] = KLControlCredentialPass.diagnosticText(value as? String ?: gson.toJson(value))
            }
            else -> entries["app/reports.json"] = KLControlCredentialPass.diagnosticText(gson.toJson(sidecar))
        }
    }

    /** The last 4 MiB of a log file. */
    private fun tail(file: File): String = RandomAccessFile(file, "r").use { input ->
        val start = (input.length() - MAXIMUM_ENTRY_BYTES).coerceAtLeast(0)
        val bytes = ByteArray((input.length() - start).toInt())
        input.seek(start)
        input.readFully(bytes)
        bytes.toString(Charsets.UTF_8)
    }

    private fun zip(entries: Map<String, String>): Bundle {
        val archive = KLZipArchive()
        val names = entries.filter { (name, text) ->
            archive.addEntry(name, text.toByteArray(Charsets.UTF_8).let { if (it.size > MAXIMUM_ENTRY_BYTES) it.copyOf(MAXIMUM_ENTRY_BYTES) else it })
        }.keys.toList()
        return Bundle(archive.finish(), names)
    }
}
