/*
 * Runs one of three dashboard actions, chosen by the integer fixed at construction. Kind 0 shares
 * a list of log lines as plain text through a chooser, and kind 1 shares a tunnel detail string
 * the same way. Any other kind removes the DNS record of an entry and then launches a delayed
 * reload. The argument is untyped, so each branch casts it to the type it expects, and a wrong
 * type for the kind throws ClassCastException.
 */
package app.dashboard

import android.content.Intent
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.calreza.chute.R
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Three fixed actions; discriminator in ctor. */
class DashboardActionHandler(private val activity: RuntimeDashboardActivity, private val kind: Int) :
    (Any) -> Unit {
    override fun invoke(p1: Any) {
        when (kind) {
            0 -> {
                // The cast checks only that p1 is a List; the element type is not verified.
                @Suppress("UNCHECKED_CAST")
                val lines = p1 as List<String>
                // An empty list opens nothing; otherwise the lines are joined with newlines into
                // one text body.
                if (lines.isNotEmpty()) {
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Chute Runtime Logs")
                        putExtra(Intent.EXTRA_TEXT, lines.joinToString("\n"))
                    }
                    activity.startActivity(
                        Intent.createChooser(
                            share,
                            activity.getString(R.string.dash_export_logs_chooser_title),
                        ),
                    )
                }
            }

            1 -> {
                val content = p1 as String
                // Empty or whitespace-only content opens no chooser.
                if (content.isNotBlank()) {
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Chute Tunnel Detail")
                        putExtra(Intent.EXTRA_TEXT, content)
                    }
                    activity.startActivity(
                        Intent.createChooser(
                            share,
                            activity.getString(R.string.dash_share_tunnel_chooser_title),
                        ),
                    )
                }
            }

            else -> {
                val record = p1 as DnsEntry
                // Fails early when the repository has not been initialized yet.
                val repository = activity.repository
                // The DNS manager is called only for entries that have a record. runCatching
                // swallows any failure from the removal, so the reload below still starts.
                if (record.hasDnsRecord) {
                    runCatching {
                        KLDNSManager.removeRecordForDomain(record.domain)
                    }
                }
                // Kind 2 of DashboardLoadCoroutine waits 300 ms and then assigns repo.i() to the
                // repository's state flow.
                activity.lifecycleScope.launch(block = DashboardLoadCoroutine(activity, 2))
            }
        }
    }
}
