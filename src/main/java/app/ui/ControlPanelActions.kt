/*
 * Runs one fixed action on the control panel screen each time it is called, chosen by the integer
 * `kind` given at construction. Most kinds only set a state field on the host activity: visibility
 * flags are set to true or false, and notices are set to null. A few kinds do more work: they copy
 * the HTTP API token, launch the diagnostic export, purge DNS records, or open the license screen.
 * Some kinds repeat the same effect, so 1 and 13 do the same thing, as do 3 and 16, and 4 and 18.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import spinner.MessageType
import app.util.ActivityStarter
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

/**
 * Any kind outside 0–19 falls to the `else` branch, which clears `licenseNotice`, the same as kind
 * 5.
 */
class ControlPanelActions(private val activity: ControlPanelActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        val host = activity
        when (kind) {
            0 -> host.pendingAction.value = null
            1 -> host.performPrimaryAction()
            2 -> host.menuExpanded.value = false
            3 -> host.detailsVisible.value = false
            4 -> host.dnsPurgeConfirmVisible.value = false
            5 -> host.licenseNotice.value = null
            6 -> host.errorNotice.value = null
            7 -> host.dnsPurgeConfirmVisible.value = true
            8 -> {
                // The cast needs `httpApiToken` to hold a non-null String. A blank token copies
                // nothing and shows no message.
                val token = host.httpApiToken.value as String
                if (!token.isBlank()) {
                    val systemService = host.getSystemService(ClipboardManager::class.java)
                    // If `ClipboardManager` is unavailable, the copy is skipped, but the success
                    // message below is still shown.
                    systemService?.setPrimaryClip(ClipData.newPlainText("Chute HTTP API token", token))
                    val string = host.getString(R.string.cp_http_api_token_copied)
                    host.showMessage(string, MessageType.SUCCESS)
                }
            }
            9 -> host.detailsVisible.value = true
            10 -> {
                // The export launches with the suggested file name only when the enabled flag is
                // true. Otherwise the tap does nothing.
                if (host.diagnosticExportEnabled.value as Boolean) host.diagnosticExportLauncher.launch(KLDiagnosticBundle.suggestedFileName())
            }
            11 -> host.menuExpanded.value = true
            12 -> host.aboutVisible.value = false
            13 -> host.performPrimaryAction()
            14 -> ActivityStarter.start(host, Intent(host, LicenseActivity::class.java))
            15 -> host.aboutVisible.value = true
            16 -> host.detailsVisible.value = false
            17 -> {
                // The confirmation is hidden before the purge runs, so it closes whether the purge
                // succeeds or fails.
                host.dnsPurgeConfirmVisible.value = false
                // Any failure while purging counts as an unsuccessful purge.
                val purged = runCatching {
                    KLDNSManager.purgeRecords()
                    true
                }.getOrDefault(false)
                // For example, a purge that throws gives `purged = false`, which shows
                // `cp_dns_purge_failed` as a FAIL message.
                val string = host.getString(if (purged) R.string.cp_dns_purged else R.string.cp_dns_purge_failed)
                host.showMessage(string, if (purged) MessageType.SUCCESS else MessageType.FAIL)
            }
            18 -> host.dnsPurgeConfirmVisible.value = false
            19 -> {
                host.licenseNotice.value = null
                // The notice is cleared first, so it is gone when the user returns from the
                // license screen.
                ActivityStarter.start(host, Intent(host, LicenseActivity::class.java))
            }
            else -> host.licenseNotice.value = null
        }
    }
}
