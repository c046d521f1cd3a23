/*
 * A callable tied to an About screen and an integer code: calling it branches on that code and
 * does exactly one thing. It may clear the activity's message state, start another screen, share
 * or export diagnostics, reset the configuration selection, compose a support mail, open an
 * external link or a system settings page, or delete local logs. Results reach the user either as
 * a new activity or through activity.showMessage with a SUCCESS or FAIL notice. Only codes 0 to 22
 * are matched explicitly; any other value, negative ones included, falls to the branch that
 * deletes the logs directory.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.calreza.chute.AboutActivity
import com.calreza.chute.AcknowledgementsActivity
import com.calreza.chute.AppListActivity
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.ManualActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import com.calreza.chute.dashboard.remote.RemoteDashboardActivity
import com.calreza.chute.onboarding.OnboardingWizardActivity
import config.SettingsStore
import app.diagnostics.DiagnosticCategory
import app.diagnostics.DiagnosticsReporter
import java.io.File
import app.ui2.NoticeType
import app.ui3.Preconditions

// Runs one of the About screen actions, selected by mode
class GeoipDownloadCallback(val activity: AboutActivity, val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            // Code 0 sets the activity's message state back to null.
            0 -> activity.messageState.value = null
            1 -> activity.startActivity(Intent(activity, RemoteDashboardActivity::class.java))
            2 -> AboutActivity.openSection(activity, DiagnosticCategory.NETWORK)
            3 -> AboutActivity.openSection(activity, DiagnosticCategory.PROXY)
            4 -> AboutActivity.openSection(activity, DiagnosticCategory.ROUTE)
            5 -> {
                // The report is built as text by DiagnosticsReporter, created with the argument 1,
                // and is then sent as the body of a plain-text share.
                val report = DiagnosticsReporter(activity, 1).buildReport()
                val intent = Intent("android.intent.action.SEND")
                intent.type = "text/plain"
                intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.set_diagnostics_subject))
                intent.putExtra("android.intent.extra.TEXT", report)
                // The chooser wrapper lets the user pick the receiving app each time, with a title
                // taken from a string resource.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.set_export_diagnostics)))
            }

            // Only the suggested file name is produced here; what gets written to the chosen
            // location is decided by the callback the launcher was registered with.
            6 -> activity.diagnosticsExportLauncher.launch(KLDiagnosticBundle.suggestedFileName(true))
            7 -> {
                val configurationsDir = File(activity.filesDir, "configurations")
                val configurationPrefs = activity.applicationContext
                    .getSharedPreferences("Chute_Configuration", Context.MODE_PRIVATE)
                // The configurations directory is created if absent, but files already in it are
                // left alone; only the selection below is forgotten.
                configurationsDir.mkdirs()
                configurationPrefs.edit().remove("selected_configuration_file_name").apply()
                // A fresh SettingsStore is constructed, which also runs its one-time legacy
                // migration check before the policy keys are removed.
                SettingsStore(activity).clearPolicySelections()
                val message = activity.getString(R.string.set_configuration_selection_reset)
                activity.showMessage(message, NoticeType.SUCCESS)
            }

            8 -> activity.startActivity(Intent(activity, ManualActivity::class.java))
            9 -> {
                val intent = Intent("android.intent.action.SENDTO")
                // SENDTO with a mailto URI limits the handlers offered to mail apps.
                intent.data = Uri.parse("mailto:support@vendor.example")
                intent.putExtra(
                    "android.intent.extra.SUBJECT",
                    activity.getString(R.string.set_support_mail_subject, "0.6.0")
                )
                activity.startActivity(intent)
            }

            10 -> {
                val message = activity.getString(R.string.set_unable_open_link)
                activity.showMessage(message, NoticeType.FAIL)
            }

            11 -> AboutActivity.openLink(activity, "https://twitter.com/example_vendor")
            12 -> AboutActivity.openLink(activity, "https://vendor.example/")
            13 -> activity.startActivity(Intent(activity, AcknowledgementsActivity::class.java))
            14 -> AboutActivity.openLink(activity, "https://vendor.example/eula.html")
            15 -> AboutActivity.openLink(activity, "https://vendor.example/privacy.html")
            16 -> activity.startActivity(Intent(activity, LicenseActivity::class.java))
            17 -> activity.startActivity(Intent(activity, OnboardingWizardActivity::class.java))
            18 -> activity.startActivity(Intent(activity, AppListActivity::class.java))
            19 -> {
                // openSettingsPage reports by its Boolean result whether the page could be opened;
                // false leads to a FAIL notice, and codes 19 and 20 share this pattern.
                if (!Preconditions.openSettingsPage(activity, "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) {
                    val message = activity.getString(R.string.set_battery_settings_unavailable)
                    activity.showMessage(message, NoticeType.FAIL)
                }
            }

            20 -> {
                if (!Preconditions.openSettingsPage(activity, "android.settings.VPN_SETTINGS")) {
                    val message = activity.getString(R.string.set_always_on_vpn_unavailable)
                    activity.showMessage(message, NoticeType.FAIL)
                }
            }

            21 -> activity.startActivity(Intent(activity, NotificationSettingsActivity::class.java))
            22 -> activity.startActivity(Intent(activity, GeoIpDatabaseActivity::class.java))
            else -> {
                // Removes the logs directory and everything under it, and then shows the success
                // notice without checking what deleteRecursively returned.
                activity.filesDir.resolve("logs").deleteRecursively()
                val message = activity.getString(R.string.set_local_logs_removed)
                activity.showMessage(message, NoticeType.SUCCESS)
            }
        }
    }
}
