/*
 * Builds an offline diagnostic archive from an ActionBatch snapshot, a named host report, a
 * run-marker path from a KLPath under the app's klnekit directory, and an optional runtime log.
 * KLDiagnosticBundle.buildOffline combines these, and its archive is returned.
 */
package app.ui5

import app.diagnostics2.DiagnosticsReport
import app.util2.ActionBatch
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.calreza.chute.AboutActivity
import java.io.File

class OfflineReportCollector(
    val activity: AboutActivity,
) {
    fun collect(): Any? {
        val sidecarReports = ActionBatch.snapshot()
        val reports = mapOf(
            "host-report.txt" to DiagnosticsReport(activity, 1).buildReport(),
        )

        val sharePath = KLPath("offline")
        sharePath.configShareParentPath(File(activity.filesDir, "klnekit").absolutePath)
        // A null run marker stops collection with IllegalStateException, so no bundle is built
        // without it.
        val runMarker = sharePath.runMarkerPath()
            ?: throw IllegalStateException("KLPath names no run marker under a configured share parent")

        // The runtime log is only attached when it exists.
        val runtimeLog = File(activity.filesDir, "logs/runtime.log").takeIf { it.isFile }

        return KLDiagnosticBundle.buildOffline(
            sidecarReports,
            reports,
            runMarker,
            listOfNotNull(runtimeLog?.absolutePath),
        ).archive
    }
}
