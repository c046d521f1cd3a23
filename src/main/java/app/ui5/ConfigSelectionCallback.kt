/*
 * Handles one result value in c, read according to mode: 0 treats it as a picked Uri, 1 as a QR
 * ScanResult, and any other mode as a Boolean permission answer. Failures are reported by setting
 * importStatus on the activity. j starts the QR scan when its camera check returns
 * PERMISSION_GRANTED, and otherwise asks for the permission via contentPickerLauncher.
 */
package app.ui5

import android.content.pm.PackageManager
import android.net.Uri
import app.feedback.StatusKind
import app.feedback.StatusMessage
import app.jobs.ActivityJob
import app.scan.ScanResult
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R

class ConfigSelectionCallback(val activity: ConfigurationSelectionActivity, val mode: Int) : e.b_2, k9.e_2 {
    override fun c(value: Any?) {
        val activityObj = activity
        val int = mode
        when (int) {
            0 -> {
                val uri = value as Uri?
                if (uri != null) {
                    val featureName = activityObj.getString(R.string.cfg_feature_importing_configuration)
                    if (activityObj.canAddConfiguration(featureName)) {
                        mi.w_2.w(androidx.lifecycle.t0_2.g(activityObj), ti.d.c, null, ActivityJob(activityObj, uri, null, 12), 2)
                    }
                }
            }
            1 -> {
                val scanResult = value as ScanResult
                val content = scanResult.contents
                // Null, empty or whitespace-only contents are reported as a failure instead of
                // reaching handleScanResult.
                if (content.isNullOrBlank()) {
                    activityObj.importStatus.value = StatusMessage(StatusKind.FAIL, activityObj.getString(R.string.cfg_qr_scan_cancelled), 2.0f)
                } else {
                    activityObj.handleScanResult(content)
                }
            }
            else -> {
                if (value as Boolean) {
                    activityObj.startQrScan()
                } else {
                    activityObj.importStatus.value = StatusMessage(StatusKind.FAIL, activityObj.getString(R.string.cfg_camera_permission_required), 3.0f)
                }
            }
        }
    }

    override fun j(exception: Exception) {
        val activityObj = activity
        if (b9.ta_2.a(activityObj, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            activityObj.startQrScan()
        } else {
            activityObj.contentPickerLauncher.b("android.permission.CAMERA", null)
        }
    }
}
