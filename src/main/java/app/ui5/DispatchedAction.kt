/*
 * Runs one of fourteen fixed actions when called with no arguments, chosen by kind and applied to
 * target using payload. Both objects are stored untyped and cast only when the action runs, so a
 * wrong type fails with ClassCastException at that point, not at construction. Kinds 0 to 12 each
 * expect their own pair of types. Any other kind, negatives included, treats target as a Context
 * and payload as a ChuteConfigurationDocument.
 */
package app.ui5

import android.content.Context
import android.content.Intent
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.ChutePolicyGroupOption
import app.chute.core.LinkDownload
import app.editor.ContentEditorViewModel
import license.LicenseStatus
import app.license.ProRequirement
import license.launchLicenseActivity
import state.IntStateUpdates
import util.ActivityLauncher
import util.DraftCleanup
import app.util2.ErrorReportLauncher

/**
 * Casts to generic function types such as Function1<SortOrder, Any?> only check Function1 at
 * runtime, so a mismatched parameter type surfaces inside the target's own invoke.
 */
@Suppress("UNCHECKED_CAST")
class DispatchedAction(
    val target: Any,
    val kind: Int,
    val payload: Any,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // Casts the ItemListModel's items.value to Iterable, passes it through oh.m_2.e0 and
            // hands the result to the target.
            0 -> {
                (target as Function1<Any?, Any?>).invoke(
                    oh.m_2.e0((payload as ItemListModel).items.value as Iterable<*>)
                )
            }
            1 -> {
                (target as Function1<SortOrder, Any?>).invoke(payload as SortOrder)
            }
            // Sets the payload's value to false before the editor finishes with a transition.
            2 -> {
                val activity = target as ConfigurationStructuredEditorActivity
                (payload as u0.v0_2<Boolean>).value = false
                activity.finishAfterTransition()
            }
            3 -> {
                val activity = target as ConfigurationTextEditorActivity
                val model = payload as ContentEditorViewModel
                // The elvis covers the whole call, so contentState.value is used both when
                // pendingJob is null and when it returns null.
                val filePath = model.pendingJob?.invoke() ?: model.contentState.value
                ActivityLauncher.launch(
                    activity,
                    Intent(
                        activity,
                        ConfigurationErrorReportActivity::class.java,
                    ).putExtra(
                        "com.calreza.chute.extra.ERROR_REPORT_CONTENT",
                        filePath,
                    ),
                )
            }
            // Target and payload are swapped compared with kind 2: the payload is the text editor,
            // and its draft at draftPath is cleared before it finishes.
            4 -> {
                (target as u0.v0_2<Boolean>).value = false
                DraftCleanup.clear(
                    payload as ConfigurationTextEditorActivity,
                    (payload).draftPath,
                )
                (payload).finishAfterTransition()
            }
            5 -> {
                val activity = target as ControlPanelActivity
                val feature = payload as ProRequirement
                // The alert is cleared first, then the license screen opens with source "alert"
                // and the feature's id.
                activity.licenseAlert.value = null
                activity.launchLicenseActivity("alert", feature.featureId)
            }
            6 -> {
                (target as Function1<ChutePolicyGroupOption, Any?>)
                    .invoke(payload as ChutePolicyGroupOption)
            }
            7 -> {
                (target as u0.v0_2<ActivationState>).value = ActivationState.Main
                // Stores one more than counter.g() through IntStateUpdates, so 3 becomes 4.
                val counter = payload as u0.a1_2
                IntStateUpdates.set(counter.g() + 1, counter)
            }
            8 -> {
                (target as MainActivity).handlePendingFile(
                    (payload as LinkDownload).document.fileName,
                )
            }
            9 -> {
                (target as MainActivity).handlePendingFile(
                    (payload as ChuteConfigurationDocument).fileName,
                )
            }
            10 -> {
                val activity = target as MainActivity
                (payload as () -> Any?).also {
                    activity.dialogState.value = null
                }.invoke()
            }
            11 -> {
                val activity = target as MainActivity
                val link = payload as String
                activity.pendingNotice.value = null
                activity.importFromLink(link)
            }
            12 -> {
                val activity = target as MainActivity
                val reason = payload as LicenseStatus
                activity.clearPendingNotice()
                // Seat-limit and other-device statuses open LicenseActivity directly with
                // activation started. REVOKED maps to "license_revoked", and every other status
                // maps to "license_expired".
                if (reason == LicenseStatus.SEATS_FULL || reason == LicenseStatus.OTHER_DEVICE) {
                    ActivityLauncher.launch(
                        activity,
                        Intent(
                            activity,
                            LicenseActivity::class.java,
                        )
                            .putExtra(
                                "com.calreza.chute.extra.ANALYTICS_SOURCE",
                                "main_notice",
                            )
                            .putExtra(
                                "com.calreza.chute.extra.START_ACTIVATION",
                                true,
                            ),
                    )
                } else {
                    activity.launchLicenseActivity(
                        "main_notice",
                        when (reason) {
                            LicenseStatus.REVOKED -> "license_revoked"
                            else -> "license_expired"
                        },
                    )
                }
            }
            else -> {
                // Fallback for every unmatched kind.
                val context = target as Context
                val document = payload as ChuteConfigurationDocument
                ErrorReportLauncher.launchErrorReport(
                    context,
                    document.fileName,
                )
            }
        }
    }
}
