/*
 * Handles results for a configuration-selection screen: a picked file, a QR scan or a camera
 * permission answer, chosen by kind. It also has an error path that opens the in-app camera. Each
 * result is cast to the type its kind expects. User-visible failures are written to the activity's
 * cameraStatus state as an ErrorInfo with MessageType.FAIL.
 */
package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import app.background.SuspendTaskContinuation
import app.ui3.checkPermissionState
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import tasks.ErrorCallback
import results.ResultCallback
import kotlinx.coroutines.Dispatchers
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import spinner.ErrorInfo
import spinner.MessageType
import scanner.ScanResult

class ConfigCallbacks(
    val activity: ConfigurationSelectionActivity,
    // 0: picked configuration file, 1: QR scan result, otherwise camera permission result.
    val kind: Int,
) : ResultCallback, ErrorCallback {
    override fun onResult(result: Any?) {
        when (kind) {
            0 -> {
                val uri = result as Uri?
                if (uri != null) {
                    val importingConfigMsg =
                        activity.getString(R.string.cfg_feature_importing_configuration)
                    // A null Uri skips everything, and the import starts only when confirmImport
                    // returns true for the importing message.
                    if (activity.confirmImport(importingConfigMsg)) {
                        // The import runs on Dispatchers.IO in lifecycleScope, so the coroutine is
                        // cancelled when the activity's lifecycle ends. SuspendTaskContinuation
                        // with selector 2 carries the activity and the uri.
                        activity.lifecycleScope.launch(
                            Dispatchers.IO,
                            block = SuspendTaskContinuation(activity, uri, null, 2),
                        )
                    }
                }
            }
            1 -> {
                val scan = result as ScanResult
                val text = scan.text
                // Null or whitespace-only text counts as a cancelled scan: it shows a failure and
                // imports nothing. For example, "  " is not passed to importFromText.
                if (text == null || text.isBlank()) {
                    val cancelledMsg = activity.getString(R.string.cfg_qr_scan_cancelled)
                    activity.cameraStatus.value = ErrorInfo(MessageType.FAIL, cancelledMsg, 2.0f)
                } else {
                    activity.importFromText(text)
                }
            }
            else -> {
                val granted = result as Boolean
                if (granted) {
                    activity.openCamera()
                } else {
                    val permissionRequiredMsg =
                        activity.getString(R.string.cfg_camera_permission_required)
                    // A denial shows the permission-required text with 3.0f, where a cancelled
                    // scan passes 2.0f.
                    activity.cameraStatus.value = ErrorInfo(MessageType.FAIL, permissionRequiredMsg, 3.0f)
                }
            }
        }
    }

    /**
     * The exception is never inspected, so every error leads to the same path: the camera opens at
     * once if the permission is granted, otherwise the permission launcher runs and its answer
     * comes back through onResult.
     */
    override fun onError(e: Exception) {
        // Fall back to the in-app camera, asking for the permission first when needed.
        if (checkPermissionState(
                activity,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            activity.openCamera()
        } else {
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA, null)
        }
    }
}
