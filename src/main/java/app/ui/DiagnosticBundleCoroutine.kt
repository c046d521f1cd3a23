/*
 * Gathers device info, a host report stored as host-report.txt, the run marker path under
 * filesDir/klnekit and the runtime log if it exists, then returns the archive of the offline
 * diagnostic bundle built from them.
 */
package app.ui

import app.diagnostics.DiagnosticsReporter
import app.ui3.DeviceInfo
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.calreza.chute.AboutActivity
import java.io.File

class DiagnosticBundleCoroutine(
    private val activity: AboutActivity,
) {

    suspend fun invokeSuspend(): Any? {
        val deviceInfo = DeviceInfo.buildDeviceInfo()
        val hostReport = mapOf("host-report.txt" to DiagnosticsReporter(activity, 1).buildReport())
        val offlineRoot = KLPath("offline").apply { configShareParentPath(File(activity.filesDir, "klnekit").absolutePath) }
        // A null marker path fails here with IllegalStateException instead of passing null into
        // the bundle.
        val runMarker = checkNotNull(offlineRoot.runMarkerPath()) { "KLPath names no run marker under a configured share parent" }
        val runtimeLog = File(activity.filesDir, "logs/runtime.log").takeIf { it.isFile }?.absolutePath
        return KLDiagnosticBundle.buildOffline(deviceInfo, hostReport, runMarker, listOfNotNull(runtimeLog)).archive
    }
}
