/*
 * Applies the outcome of a configuration import to the activity's UI state: kind 0 handles a
 * remote download, and any other kind handles a share-link import. On success it selects the new
 * file, refreshes the list and posts a notice to importStatus. On failure it posts the activity's
 * error message with duration value 3.0.
 */
package app.ui5

import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.LinkDownload
import notice.Notice
import app.ui2.NoticeType

fun handleConfigResult(kind: Int, result: Result<Any>, activity: ConfigurationSelectionActivity) {
    if (kind == 0) {
        val status = activity.importStatus
        if (result.isSuccess) {
            // The success value must be a ChuteConfigurationDocument here; any other type throws
            // ClassCastException.
            val doc = result.getOrNull() as ChuteConfigurationDocument
            activity.selectedFileName.value = doc.fileName
            activity.refreshConfigurations()
            // A document with errors is still selected and kept; only the notice differs, and it
            // reports the error count.
            if (!doc.isValid()) {
                status.value = Notice(NoticeType.FAIL, activity.getString(R.string.cfg_downloaded_with_errors, doc.countErrors()), 3.0f)
            } else {
                status.value = Notice(NoticeType.SUCCESS, activity.getString(R.string.cfg_remote_configuration_downloaded), 1.5f)
                // hasScannedCode is reset only after an error-free download.
                activity.hasScannedCode.value = false
            }
        }
        result.exceptionOrNull()?.let {
            status.value = Notice(NoticeType.FAIL, activity.errorMessage(it), 3.0f)
        }
        // remoteImportRunning is cleared after both success and failure; the share-link branch has
        // no such flag.
        activity.remoteImportRunning.value = false
    } else {
        val status = activity.importStatus
        if (result.isSuccess) {
            val doc = (result.getOrNull() as LinkDownload).document
            activity.selectedFileName.value = doc.fileName
            activity.refreshConfigurations()
            status.value = Notice(NoticeType.SUCCESS, activity.getString(R.string.cfg_share_link_imported), 1.5f)
            // Only a successful share-link import opens the structured editor on the new document.
            ConfigurationSelectionActivity.openStructuredEditor(activity, doc)
        }
        result.exceptionOrNull()?.let {
            status.value = Notice(NoticeType.FAIL, activity.errorMessage(it), 3.0f)
        }
    }
}
