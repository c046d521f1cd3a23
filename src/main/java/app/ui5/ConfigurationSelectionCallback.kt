/*
 * Sends results from ConfigurationSelectionActivity's scan, file, share and download flows back
 * into the activity. kind picks the route and fixes the type that p must have. Several routes only
 * set a state value. Kind 2 starts a background import, and the last route clears scanRequested
 * before importing from a link.
 */
package app.ui5

import ad.a_2
import androidx.lifecycle.lifecycleScope
import app.chute.core.ChuteConfigurationDocument
import app.response.RemoteEntry
import app.util2.ErrorReportLauncher
import app.util2.zc_2
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Callback shared by several ConfigurationSelectionActivity handlers; kind selects the handler.
class ConfigurationSelectionCallback(
    val activity: ConfigurationSelectionActivity,
    val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(p: Any?): Any? {
        when (kind) {
            0 -> {
                // A missing text field in the scan payload becomes an empty string instead of
                // null.
                val payload = (p as a_2).a.b as zc_2
                activity.handleScanResult(payload.c.orEmpty())
            }
            1 -> {
                activity.scannedText.value = p as String
            }
            2 -> {
                val item = p as RemoteEntry
                val selection = activity.pendingSelection.value
                // With no pending selection, the picked entry is ignored. Otherwise
                // remoteImportRunning is set and the pro-required message is resolved here, before
                // the import moves to Dispatchers.IO.
                if (selection != null) {
                    activity.remoteImportRunning.value = true
                    val proRequiredMessage = activity.licenseFeatureGate.requiresProMessage(
                        activity,
                        activity.getString(R.string.cfg_feature_additional_configurations),
                    )
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        activity.importRemoteConfiguration(selection, item, proRequiredMessage)
                    }
                }
            }
            3 -> {
                val doc = p as ChuteConfigurationDocument
                // An invalid document is held in pendingFileImport; only a valid one updates
                // selectedFileName.
                if (!doc.isValid()) {
                    activity.pendingFileImport.value = doc
                } else {
                    activity.selectedFileName.value = doc.fileName
                }
            }
            4 -> {
                activity.pendingShareLink.value = p as ChuteConfigurationDocument
            }
            5 -> {
                val doc = p as ChuteConfigurationDocument
                ErrorReportLauncher.launch(activity, doc.fileName)
            }
            else -> {
                val link = p as String
                activity.scanRequested.value = false
                activity.importFromDownloadLink(link)
            }
        }
        return Unit
    }
}
