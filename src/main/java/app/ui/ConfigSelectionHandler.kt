/*
 * Routes one callback argument to the configuration selection activity according to kind, casting
 * it to the type that branch expects. The branches open an entry's URL, store typed text, add an
 * option to the current profile in a background task, select or park a document, mark a document
 * for actions, open a document's error report, or hide the URL dialog and load a config id.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import components.ConfigurationEntry
import components.openConfigurationErrorReport
import app.chute.core.ChuteConfigurationDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import license.LicenseMessages
import profile.ConfigurationOption
import profile.ConfigurationProfile

/**
 * Callbacks of the configuration selection screen; [kind] selects the action.
 */
class ConfigSelectionHandler(val activity: ConfigurationSelectionActivity, val kind: Int) : (Any?) -> Any? {

    /**
     * Each branch casts p1 without checking it first, so an argument of the wrong type for the
     * chosen kind throws ClassCastException there.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val result = p1 as dd.a_2
                val url = (result.a.b as ConfigurationEntry).url
                // A null URL is passed on as an empty string.
                activity.openEntryUrl(url ?: "")
            }
            1 -> {
                val text = p1 as String
                activity.inputText.value = text
            }
            2 -> {
                val option = p1 as ConfigurationOption
                // Without a current profile the option is dropped and isProcessing is left
                // unchanged.
                val profile = activity.currentProfile.value as ConfigurationProfile?
                if (profile != null) {
                    // The flag is set before the launch, so it is already true when the IO task
                    // begins.
                    activity.isProcessing.value = true
                    // Fails when the license gate has not been set yet
                    activity.licenseFeatureGate
                    val featureName = activity.getString(R.string.cfg_feature_additional_configurations)
                    // The message is built here from the feature's string resource, before the
                    // launch, and the task receives it finished.
                    val message = LicenseMessages.featureRequired(activity, featureName)
                    activity.lifecycleScope.launch(
                        Dispatchers.IO,
                        block = AddConfigurationTask(profile, option, activity, message, null, 1)
                    )
                }
            }
            3 -> {
                val document = p1 as ChuteConfigurationDocument
                // A document that is not ready is stored as pending; only a ready document changes
                // selectedDocumentId.
                if (!document.isReady()) {
                    activity.pendingDocument.value = document
                } else {
                    activity.selectedDocumentId.value = document.id
                }
            }
            4 -> {
                val document = p1 as ChuteConfigurationDocument
                activity.actionDocument.value = document
            }
            5 -> {
                val document = p1 as ChuteConfigurationDocument
                openConfigurationErrorReport(activity, document.id)
            }
            else -> {
                // Any kind outside 0 to 5, negative ones included, lands here; the dialog flag is
                // cleared before loading starts.
                val configId = p1 as String
                activity.urlDialogVisible.value = false
                activity.loadFromUrl(configId)
            }
        }
        return Unit
    }
}
